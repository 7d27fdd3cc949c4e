/*
 * Receives push messages for the taxi app and turns them into actions on the device. onRegistered
 * sends the new registration ID to the API server from a worker thread, and handler shows the
 * outcome as a toast on the service's main thread. onMessage copies the push extras into instance
 * fields chosen by the Code extra and may store group chats in SQLite. showMessage then hands
 * control to handlerShow and blocks until it has read those fields. handlerShow either opens a
 * voice-message screen after saving the message details to shared preferences, or, while a call is
 * active, only downloads the voice file through SaveTRSData.
 */
package ktc.taxi.user;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GCMIntentService extends GCMBaseIntentService{
	/*************푸시요청을 처리하기 위한 토스트 함수*****************/
	//토스트 메시지를 출력하기 위한 핸들러 정의
	final Handler handler = new Handler() {
        // The Handler is created while the service object is constructed, so it is bound to that
        // thread's looper and its messages run there, not on the registration worker thread.
        public void handleMessage(Message msg) {
    	    try{
        		// arg1 is set by the registration thread in onRegistered: 0 when the server reply
        		// held rtnValue and 1 otherwise. Only 1 produces a visible toast, and exceptions
        		// are swallowed so a failed toast cannot break the handler's thread.
        		switch(msg.arg1){
        		case 0:
        			break;
        		case 1: 
        			toast("GCM 설정 실패:알림 메시지를 못받을 수 있습니다. \n다시 로그인 해 주세요.");
        			break;
        		}
    	    }catch(Exception e){        		
    	    }
        }
    }; 
	/**
	 * A null message is shown as the text NULL instead of failing in makeText. The push paths
	 * reach this method only through handler or handlerShow, so it runs on a thread with a looper.
	 */
	public void toast(String message){
		if(message == null)
			message = "NULL";
		Toast toast = Toast.makeText(this, message.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	/**
	 * Shows a single-button dialog whose close button has no listener, so tapping it only
	 * dismisses the dialog.
	 */
	public void MessageBox(String title, String message){
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm.setTitle(title);
		alert_confirm.setMessage(message);
		alert_confirm.setPositiveButton("닫기", null);
		alert_confirm.show();
	}
	/*************푸시요청을 처리하기 위한 토스트 함수*****************/
	public static final String SendGroupVoice_Acution = "ktc.magpie.TRS_Group.message";
	public static final String SendGroupVoice_Acition_ChatActivity = "ktc.magpie.TRS_Group_ChatActivity.message";
	public static final String ReceiveChat_Acution = "ktc.magpie.TRS_Group.chattingmessage";
	//notification bar id
	private static final int NOTISTATUSID = 1;
	public final int iTypeChat = 1;
	public final int iTypeVoice = 2;
	/**
	 * onRegistered loads APISERVER, cwnum and ServiceCheck from the user or driver preferences.
	 * APISERVER is the base URL to which SaveGCMID/ is appended.
	 */
	public String APISERVER;
	public String cwnum;	
    /**
     * Each push overwrites these fields, and handlerShow reads them later on the main thread, so
     * they describe only the latest push.
     */
    public String gcm_msg = null;
    public String Code = null;		//공통 코드 (넘기는 값 분류 코드_
    public String notice = null;		//공지사항 메시지
    public String noticeURL = null;	//공지사항 이미지 주소
    public String voice_FileName = null;	//음성메시지 파일명
    public String voice_strName = null;	//음성메시지 발신자 이름
    public String voice_hp = null;		//음성메시지 발신자 번호
    public String voice_time = null;		//음성메시지 발신시간
    public String voice_targetID = null;	//음성메시지 수신자 ID
    public String voice_targetCode = null;	//음성메시지 수신자 코드
    public String voiceGroup_FileName = null;	//그룹 음성메시지 파일명
    public String voiceGroup_strID = null;		//그룹 음성메시지 발신자 ID
    public String voiceGroup_RoomName = null;	//그룹 음성메시지 걜신 대상 그룹명
    public String voiceGroup_strName = null;	//그룹 음성메시지 발신자 이름
    public String voiceGroup_hp = null;		//그룹 음성메시지 발신자 번호
    public String voiceGroup_time = null;		//그룹 음성메시지 발신시간
    public String voiceGroupState = null;	//그룹 음성메시지 상태코드

    public String chatGroup_name = null;		//그룹 채팅 발신자 이름
    public String chatGroup_id = null;		//그룹 채팅 발신자 ID
    public String chatGroup_msg = null;		//그룹 채팅 메시지
    public String chatGroup_date = null;		//그룹 채팅 발신 날짜
    public String chatGroup_time = null;		//그룹 채팅 발신 시간
    
    public String ordernum = null;
    public String orderinfo = null;    		//공통 오더 정보
    public String ServiceCheck = null;
    
    Notification noti;	//노티바 
    NotificationManager NotifiMng;  
    //input information var
    String customer_cwnum;    
    /**
     * customer_cwnum, hp, poix, poiy, startaddr, endaddr and regdate are filled only by the
     * CallTaxi and CallVoiceTaxi branches of onMessage. regdate is saved as voice_time when a
     * voice call request is stored for the driver.
     */
    String hp;
    String poix;
    String poiy;
    String startaddr;
    String endaddr;
    String regdate;
    String voice;
	/**
	 * Created in onCreate, before any push is handled. SaveChatting opens and closes it for each
	 * chat message.
	 */
	MyDBHelper myhistoryDB;
    @Override
    public void onStart(Intent arg0, int arg1) {
		super.onStart(arg0, arg1);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// SaveChatting queries and inserts into the table named ChattingHistoty in these
		// statements, so the spelling must stay the same in both places.
		myhistoryDB = new MyDBHelper(this, "ChattingHistory.db", 1,
				"CREATE TABLE ChattingHistoty (idx INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, room TEXT, id TEXT, data TEXT, time TEXT)",
				"DROP TABLE IF EXISTS ChattingHistoty");
	}

	public GCMIntentService() {
        // The project ID is passed to GCMBaseIntentService as the sender ID used for registration.
        super(MainActivity.PROJECT_ID);
        Log.d("GCMIntentService", "GCM서비스 생성자 실행");
    }
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.d("GCMIntentService", "등록ID:"+registrationId);
    	// 사용자 타입에 따른 환경 설정 정보 로드
    	SharedPreferences pref_set;
    	// The kic_taxi preferences decide the role: TYPE defaults to USER, and any other value
    	// selects the driver preferences. handlerShow and SaveTRSData repeat the same choice.
    	if(getSharedPreferences("kic_taxi", MODE_PRIVATE).getString("TYPE", "USER").toString().equals("USER")){
    		pref_set = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
    	}else{
    		pref_set = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
    	}
    	cwnum = pref_set.getString("cwnum", "").toString();
    	APISERVER = pref_set.getString("APISERVER", "").toString();
    	ServiceCheck = pref_set.getString("ServiceCheck", "True").toString();
    	//서버에 등록된 내용을 갱신한다.
    	try {
    		//서버에 저장   
    		final String postData="cwnum="+cwnum+",GCMID="+registrationId;
    		// The request body is a comma-separated pair, for example cwnum=123,GCMID=abc. The
    		// network call runs on a new thread and reports back through handler, so the toast is
    		// shown from the looper thread.
    		new Thread(
    				new Runnable(){
    					public void run(){
    						ConvertUtil oConv = new ConvertUtil();
    						final HashMap<String, String> oriResult = new HashMap<String, String>();
    				    	HashMap<String, String> result = oConv.DownloadAPIData(APISERVER + "SaveGCMID/", postData, "1", "Common", "");
    						//핸들러 송신
    				    	Message handlerMessage = handler.obtainMessage();
    				    	//핸들러 메시지 전송
    				    	if(result.containsKey("rtnValue")){
    				    		// Success is judged only by whether rtnValue is present in the
    				    		// parsed reply, whatever its value.
    				    		handlerMessage.arg1 = 0;
    				    		Log.d("GCMIntentService", "서버 등록 결과:"+result.get("rtnValue").toString());
    				    	}else{
    				    		handlerMessage.arg1 = 1;
    				    		Log.d("GCMIntentService", "서버 등록 결과:"+"실패");
    				    	}
    				    	handler.sendMessage(handlerMessage);
    					}
    				}
    				).start();

		} catch (Exception e) {

		}
    }
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d("GCMIntentService", "해지ID:"+registrationId);
    } 
    @Override
    protected void onMessage(Context context, Intent intent) {
        {
            // Code selects which extras are copied. A Code that matches none of the branches
            // updates nothing and never calls showMessage.
            Bundle bundle = intent.getExtras();
            Code = bundle.getString("Code");
            //여기서 문자열을 추출하면 된다.
            if(Code.equals("notice")){
                notice = bundle.getString("Notice");
                showMessage();
            }else if(Code.equals("noticeWithImage")){
                notice = bundle.getString("Notice");
                noticeURL = bundle.getString("NoticeURL");
                showMessage();
            }else if(Code.equals("voice")){
                voice_FileName = bundle.getString("voice_FileName");
                voice_strName = bundle.getString("voice_strName");
                voice_hp = bundle.getString("voice_hp");
                voice_time = bundle.getString("voice_time");
                voice_targetID = bundle.getString("voice_targetID");
                voice_targetCode = bundle.getString("voice_targetCode");
                showMessage();
            }else if(Code.equals("voiceGroup")){
            	voiceGroup_FileName = bundle.getString("voiceGroup_FileName");
            	voiceGroup_strID = bundle.getString("voiceGroup_strID");
            	voiceGroup_RoomName = bundle.getString("voiceGroup_RoomName");
            	voiceGroup_strName = bundle.getString("voiceGroup_strName");
            	voiceGroup_hp = bundle.getString("voiceGroup_hp");
            	voiceGroup_time = bundle.getString("voiceGroup_time");
            	showMessage();
            }else if(Code.equals("voiceGroupState")){
            	voiceGroupState = bundle.getString("voiceGroupState");
            	showMessage();
            }else if(Code.equals("ChatGroup")){
            	chatGroup_name = bundle.getString("chatGroup_name");
            	chatGroup_id = bundle.getString("chatGroup_id");
            	chatGroup_msg = bundle.getString("chatGroup_msg");
            	chatGroup_date = bundle.getString("chatGroup_date");
            	chatGroup_time = bundle.getString("chatGroup_time");
            	// The chat is stored before showMessage runs. chatGroup_id is passed as the room
            	// argument and chatGroup_name as the sender.
            	SaveChatting(chatGroup_id, chatGroup_name, chatGroup_msg, chatGroup_date, chatGroup_time);
            	showMessage();
            }else if(Code.equals("CallTaxi")){
                customer_cwnum = bundle.getString("cwnum");
                hp = bundle.getString("hp");
                poix = bundle.getString("poix");
                poiy = bundle.getString("poiy");
                startaddr = bundle.getString("startaddr");
                endaddr = bundle.getString("endaddr");
                showMessage();
            }else if(Code.equals("CallVoiceTaxi")){
            	// For a voice taxi call, the customer's name and voice file reuse the
            	// voice_strName and voice_FileName fields. handlerShow then saves them under the
            	// same preference keys as a direct voice message.
            	customer_cwnum = bundle.getString("cwnum");
            	voice_strName = bundle.getString("name");
            	hp = bundle.getString("hp");
            	voice_FileName = bundle.getString("voice");
				poix = bundle.getString("poix");
				poiy = bundle.getString("poiy");
				regdate = bundle.getString("regdate");
				startaddr = bundle.getString("startaddr");
				endaddr = bundle.getString("endaddr");
				voice_targetCode = bundle.getString("voice_targetCode");
            	showMessage();
            }
        } 
    }
    private Handler handlerShow = new Handler(){

		@Override
		public void handleMessage(Message msg) {

            // Only CallTaxi, CallVoiceTaxi and voice lead to any action here. Other codes reach
            // handleMessage and fall through without effect.
            if(Code.equals("CallTaxi")){
            	toast(customer_cwnum +", " + hp + ", " + startaddr);
            }else{
            	if(Code.equals("CallVoiceTaxi")){
            		// Voice call requests go only to drivers: when the stored TYPE is USER the
            		// message is dropped.
            		SharedPreferences pref_set_user = getSharedPreferences("kic_taxi", MODE_PRIVATE);
            		String strUserType = pref_set_user.getString("TYPE", "USER").toString();
            		if(strUserType.equals("USER")){
            			return;
            		}
                    TelephonyManager tpm1 = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // While the phone is idle, the voice screen is opened. When it is ringing or
                    // in a call, the voice file is only downloaded in the background and no screen
                    // is launched.
                    switch(tpm1.getCallState()){
                    case TelephonyManager.CALL_STATE_IDLE:
                    	try{
                    		//백그라운드 실행 코드
                            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE); 
                            List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(10); 
                            for (ActivityManager.RunningTaskInfo info : Info) 
                            { 

                                if(info.topActivity.getPackageName().equals(getPackageName()))                    
                                { 

                                    ComponentName comp = info.topActivity;                            
                                } 


                            }
                    		
                    		// 환경 설정 정보 구성
                    		SharedPreferences pref_set_driver = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
            	            SharedPreferences.Editor pref_set_driver_edit = pref_set_driver.edit();

            	            // The screen receives the message through the kic_taxi_driver
            	            // preferences rather than intent extras. commit writes synchronously,
            	            // so the values are stored before the activity is launched.
            	            pref_set_driver_edit.putString("voice_FileName", voice_FileName);
            	            pref_set_driver_edit.putString("voice_strName", voice_strName);
            	            pref_set_driver_edit.putString("voice_hp", hp);
            	            pref_set_driver_edit.putString("voice_time", regdate);
            	            pref_set_driver_edit.putString("voice_targetID", customer_cwnum);
            	            pref_set_driver_edit.putString("voice_targetCode", voice_targetCode);
            	            pref_set_driver_edit.commit();

                    		    Intent intent = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);
                    		    // FLAG_ONE_SHOT lets this PendingIntent be sent once. send throws
                    		    // CanceledException if it can no longer be sent, and that
                    		    // exception is only logged.
                    		    PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT).send();
                    	}catch(PendingIntent.CanceledException e){
                    		e.printStackTrace();
                    	}
                    	break;
                    default:
                    	//회신 대기
                    	try{
                        	// SaveTRSData does network and file I/O, so it runs on its own thread
                        	// instead of the main thread where this handler runs.
                        	new Thread(new Runnable(){
        						public void run(){
        							SaveTRSData();
        						}
        					}).start();
                    	}catch(Exception e){
                    	}
                    	break;
                    }
                    
            	}else{
        			// Direct voice messages follow the same idle-or-busy split, but the
        			// preferences and the screen depend on the role: NotiServiceVoiceView for
        			// users and DriverNotiServiceVoiceView for drivers.
        			if(Code.equals("voice")){
        		        TelephonyManager tpm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        		        switch(tpm.getCallState()){
        		        case TelephonyManager.CALL_STATE_IDLE:
        					try{
        						SharedPreferences pref_set = getSharedPreferences("kic_taxi", MODE_PRIVATE);
        						String strType = pref_set.getString("TYPE", "USER").toString();
        						SharedPreferences pref_set_user = null;
        						if(strType.equals("USER")){
        		    				pref_set_user = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
        						}else{
        		    				pref_set_user = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
        						}					
        			            SharedPreferences.Editor pref_set_user_edit = pref_set_user.edit();

        			            pref_set_user_edit.putString("voice_FileName", voice_FileName);
        			            pref_set_user_edit.putString("voice_strName", voice_strName);
        			            pref_set_user_edit.putString("voice_hp", voice_hp);
        			            pref_set_user_edit.putString("voice_time", voice_time);
        			            pref_set_user_edit.putString("voice_targetID", voice_targetID);
        			            pref_set_user_edit.putString("voice_targetCode", voice_targetCode);
        			            pref_set_user_edit.commit();
        			            
        		    		    Intent intent;
        			    		if(strType.equals("USER")){
        		    		    intent = new Intent(getBaseContext(), NotiServiceVoiceView.class);
        			    		}else{
        		    		    intent = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);
        			    		}
        		    		    PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT).send();
                           	}catch(PendingIntent.CanceledException e){
                       			e.printStackTrace();
                       		}
        			                    	
        					break;
        		        default:
        					//회신 대기
        		        	try{
        	                	new Thread(new Runnable(){
        	    					public void run(){
        	    						SaveTRSData();
        	    					}
        	    				}).start();
        		        	}catch(Exception e){
        		        	}
        		        	break;
        		        }		
            		}
            	}
            }
		}  
    };
  	
	
    public void showMessage(){
    	// onMessage waits until handlerShow has read this push's fields, so that the next push
    	// cannot overwrite them first.
    	final CountDownLatch shown = new CountDownLatch(1);
    	// The posted runnable is queued behind the empty message on the same looper, so it counts
    	// down only after handleMessage returns. Because await blocks the caller, this must be
    	// called from a thread other than handlerShow's; onMessage runs on the intent service's
    	// worker thread.
    	handlerShow.sendEmptyMessage(0);
    	handlerShow.post(new Runnable(){
    		public void run(){
    			shown.countDown();
    		}
    	});
    	try{
    		// An interrupt ends the wait early and is otherwise ignored.
    		shown.await();
    	}catch(InterruptedException e){
    	}
    }
    
    @Override
    protected void onError(Context context, String errorId) {
        // Registration errors are only logged, and no retry is started here.
        Log.d("GCMIntentService", errorId);
    }
    /**
     * Stores one chat line per call in a compact form. The date is written only on the first row
     * of that day, and the room only when it differs from the most recent row that had a room, so
     * readers must carry both values forward. For example, messages from rooms A, A, B on one day
     * produce rows (date, A), (null, null), (null, B).
     */
    public void SaveChatting(String strRoomName, String strName, String strChattingMessage, String strSaveDate, String strSaveTime){

		try{
	        //SQLite DB 초기화
			SQLiteDatabase db = myhistoryDB.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			Cursor resultSet = null;
			// 오늘 날짜를 키 값으로 가진 데이터가 없을 경우만 신규 추가
			resultSet = db.rawQuery("SELECT * FROM ChattingHistoty where date like ?", new String[]{String.valueOf(strSaveDate)});
			if (resultSet.getCount() <= 0 ) {
				values.put("date", strSaveDate);
			}
			resultSet.close();
			
			// 이전 날짜 데이터와 같은 방일 경우 방 번호 추가하지 않음
			resultSet = db.rawQuery("SELECT room FROM ChattingHistoty where room is not null order by idx desc limit 0,1", null);
			if (resultSet.getCount() <= 0 ) {
				values.put("room", strRoomName);
			}else{
				// moveToNext positions the cursor on the single row returned by limit 0,1 before
				// getString reads its room column.
				resultSet.moveToNext();
				if (!resultSet.getString(0).equals(strRoomName)) {
					values.put("room", strRoomName);
				}
			}			
			
			values.put("id", strName);
			values.put("data", strChattingMessage);
			values.put("time", strSaveTime);
			db.insert("ChattingHistoty", null, values);
			resultSet.close();
	
		}catch (Exception e){
			e.printStackTrace();
			myhistoryDB.close();
		}
		// The helper is closed after every message, so each call reopens the database through
		// getWritableDatabase.
		myhistoryDB.close();
		return;

    }
    /**
     * Downloads voice_FileName from the TRSSERVER base URL of the current role, falling back to
     * the built-in default when the preference is absent. It writes the file into a folder on
     * external storage named after that role's preference file.
     */
    public void SaveTRSData(){
		try{
			String side = getSharedPreferences("kic_taxi", MODE_PRIVATE).getString("TYPE", "USER").equals("USER") ? "kic_taxi_user" : "kic_taxi_driver";
			URL url = new URL(getSharedPreferences(side, MODE_PRIVATE).getString("TRSSERVER", "http://203.0.113.10:82/Vayos_TRS/") + voice_FileName);
			URLConnection conn = url.openConnection();

			InputStream in = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			File file = null;
			try{
				in = conn.getInputStream();
				
				File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), side);
				if (!path.exists()) {
					path.mkdirs();
				}
				
				file = new File(path.getAbsolutePath() + "/" +  voice_FileName);
				String basePath = path.getCanonicalPath() + File.separator;
				// The canonical-path check stops a file name that leaves the folder, such as one
				// starting with ../, from being written. In that case the method returns without
				// saving anything.
				if (!file.getCanonicalPath().startsWith(basePath)) {
					return;
				}
				// An existing file of the same name is deleted and recreated, so the download
				// always replaces it.
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}
				
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				
				int i = 0;
				byte[] byteArray = new byte[1024];
				// Bytes are copied in 1024-byte chunks until read returns no more bytes, which is
				// -1 at the end of the stream.
				while((i = in.read(byteArray)) > 0){
					bos.write(byteArray, 0, i);
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
				// 받다 만 파일은 남기지 않는다
				if(file != null) file.delete();
			}finally{
				// bos and fos are still null when the failure happens before they are opened,
				// including after the early return. The resulting exceptions are swallowed here so
				// the remaining streams still get closed.
				try{
					bos.close();
				}catch(Exception e){}
				try{
					fos.close();
				}catch (Exception e){}
				if(in != null) in.close();
			}
			
		}catch(Exception e){
			// Failures in building the URL or opening the connection are only logged, so a
			// download that never starts leaves a log entry and no file.
			Log.i("SaveTRSData", e.toString());
		}
    }
	public void NotificationShow(int iCode){
	}
}
