/*
 * Shows the signed-in customer's history of voice messages from a server and lets the user play or
 * answer them. SetList checks connectivity, shows a progress dialog and runs WorkSetList on a
 * worker thread. WorkSetList downloads comma-joined columns, builds list rows and, on the UI
 * thread, swaps in the reply as the shared map and refills the adapter; the handler then attaches
 * the adapter and closes the dialog. A tap matches the row's file name against the map and plays
 * that file from external storage. A long press opens a push-to-talk dialog that records while the
 * button is held and uploads on release or after about ten seconds, guarded by the isRecording and
 * isSending flags.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TRS_History extends Activity {
	
	/**
	 * Last server reply: each key (fileName, myID, myCode, strName, hp, time) holds all rows'
	 * values joined by commas, in the same order. It stays null until a load that contains a
	 * fileName key.
	 */
	HashMap map;
	ListView list;
	String cwnum = "";
	/**
	 * Endpoint names are appended straight to this value, e.g. APISERVER + "TRS_History/", so it
	 * must already end where a path segment can follow.
	 */
	String APISERVER = "";
	AlertDialog dialog; 
	EditText txtData;
	IconTextView temp;
	IconTextListAdapter adapter;
	/**
	 * Id shared by showDialog, dismissDialog and onCreateDialog for the loading spinner.
	 */
	private final int PROGRESS_DIALOG = 0;
	private CountDownTimer connTimer; 
	/**
	 * Set when the mic is pressed again while a recording or upload is still active; the next
	 * release then skips starting another upload. RecordStop clears it.
	 */
	boolean isSending = false;
	/**
	 * Set by a long press so the click event that follows it does not also play audio; the
	 * repeating timer clears it within about 5 seconds.
	 */
	private boolean longClicked = false;
	
	public MediaRecorder recorder;
	public MediaPlayer player;
	public MediaPlayer playerBiff;
	public String FileName = "";
	Handler handlerRecord;
	/**
	 * Progress bar in the record dialog that counts recording seconds; reassigned on each OpenMic.
	 */
	ProgressBar timeBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// The adapter is built before initProc so the click listeners can use it; any failure
		// during setup is shown as a toast.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.all_trs_history_b);
		
		// 리스트부분 생성
		list = (ListView) findViewById(R.id.list);
		adapter = new IconTextListAdapter(this);
		
		try
		{
			// main에서 넘어온 값을 저장
			Intent intent = getIntent();
			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");
			
			initControls();
			initProc();
			
			SetList();
		}
		catch(Exception e)
		{
			toast(e.toString());
		}	
	}
	
	private void initControls()
	{	
		// 녹음 시작 알림음
		playerBiff = MediaPlayer.create(this, R.raw.biff); 
		Button btnMain = (Button)findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {	
				finish();
			}	
		});
		Button btnRe = (Button)findViewById(R.id.btnRe);
		btnRe.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {	
				SetList();
			}	
		});
		
		// ConnectionTimer only builds the timer, so start must follow it; connTimer is null before
		// that call.
		ConnectionTimer();
		connTimer.start();
		
		//Audio 볼륨 높이기
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		// Raises the media stream to its maximum; flag 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
	
	private void initProc()
	{
		// 아이템 입력 이벤트 설정
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Finds the file to play by comparing the row's fileName (index 4) with each map
			// entry; the last match wins and, with no match, fName stays empty.
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView parent, View v, int position, long id) {

				// 클릭된 행에 대한 열별 데이터를 가져오기
				IconTextItem carInfo = (IconTextItem)adapter.getItem(position);				
				String[] carInfoData = carInfo.getData();
				
				// 맵에서 데이터를 가져오기
				String[] fileName = map.get("fileName").toString().split(",");
				String[] myID = map.get("myID").toString().split(",");
				String[] myCode = map.get("myCode").toString().split(",");
				String[] strName = map.get("strName").toString().split(",");
				String[] hp = map.get("hp").toString().split(",");
				String[] time = map.get("time").toString().split(",");
				
				String fName = "";
				
				//map 데이터 안의 플레이용 데이터와 데이터를 가져오기 위해 선택한 데이터와 비교
				for(int i=0; i < fileName.length; i++)
				{		
					if(carInfoData[4].toString().equals(fileName[i].toString()))
					{						
						fName = fileName[i].toString();
					}
				}
				
				// 롱클릭이 아닐 시 재생
				if(longClicked == false)
				{
					playTRS(fName);
				}	
			}
		});
		
		// 롱클릭 시 음성메시지 보내기로 연결
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			// Loops over myID but indexes fileName with the same i, so every column must have at
			// least as many entries as myID.
			@SuppressWarnings("unchecked")
			public boolean onItemLongClick(AdapterView arg0, View arg1,int position, long arg3) {

				// 클릭된 행에 대한 열별 데이터를 가져오기
				IconTextItem carInfo = (IconTextItem)adapter.getItem(position);				
				String[] carInfoData = carInfo.getData();
				
				// 맵에서 데이터를 가져오기
				String[] fileName = map.get("fileName").toString().split(",");
				String[] myID = map.get("myID").toString().split(",");
				String[] myCode = map.get("myCode").toString().split(",");
				String[] strName = map.get("strName").toString().split(",");
				String[] hp = map.get("hp").toString().split(",");
				String[] time = map.get("time").toString().split(",");
				
				
				//map 데이터 안의 플레이용 데이터와 데이터를 가져오기 위해 선택한 데이터와 비교
				for(int i=0; i < myID.length; i++)
				{					
					if(carInfoData[4].toString().equals(fileName[i].toString()))
					{	
						longClicked = true;
						// A target id of "0" is refused with a toast; any other id opens the
						// record dialog with that id and code.
						if(myID[i].toString().equals("0"))
						{
							toast("콜센터에는 음성을 보낼 수 없습니다.");
						}
						else
						{
							//음성 보내기 연결
							OpenMic(myID[i].toString(),myCode[i].toString());
						}
					}
				}
				// Returning false lets the normal click follow, which is why longClicked is set
				// first.
				return false;
			}
		});
	}
	
	// 파일 재생
	public void playTRS(String fName)
	{
		// 재생 중 이 파일이 있다면 정지를 먼저 수행
		if ( player != null ) { 
			player.stop();
			player.release(); 
			player = null; 
		} 
		
		// 지정된 경로의 해당 이름 파일을 재생
		try 
		{
			// Plays the named file from the app folder on external storage; the server list
			// supplies only the name.
			File path = new File(
					android.os.Environment.getExternalStorageDirectory().getAbsolutePath(),
					"kic_taxi_user");
			
			player = new MediaPlayer();
			player.setDataSource(path.getAbsolutePath() + "/"+ fName);
			// prepare runs synchronously on the UI thread and returns only when the file is ready
			// to play.
			player.prepare();
			player.start();			
		} 
		catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// A player that failed to load is released and cleared so the next playTRS does not
			// call stop on it.
			e.printStackTrace();
			// 재생하지 못한 플레이어는 버린다(다음 재생 때 stop 이 실패하지 않도록)
			player.release();
			player = null;
		} 
	}
	
	
	/**
	 * True from the mic press until RecordStop finishes or fails; it blocks a second recording and
	 * keeps the record timer ticking.
	 */
	private boolean isRecording;
	
	// 음성보내기
	String TargetNum;
	String TargetCode;
	ProgressDialog progressDialog;
	/**
	 * Builds a new dialog on each long press. The close button has no listener, so it only
	 * dismisses the dialog.
	 */
	private void OpenMic(String tNum, String tCode)
	{
		
		// 팝업을 띄우기
		RelativeLayout dialogView = (RelativeLayout) View.inflate(this, R.layout.all_pop, null);
        Button btnMic = (Button) dialogView.findViewById(R.id.btnMic);
        timeBar = (ProgressBar) dialogView.findViewById(R.id.drtimebar);
        TargetNum = tNum;
        TargetCode = tCode;
        dialog = new AlertDialog.Builder(this)
        .setView(dialogView)
        .setTitle("음성 보내기")
        .setPositiveButton("닫기", null)
        .show();

        // 음성 보내기 버튼 "눌렀을 시 녹음시작" 눌렀다 땠을 시 녹음멈춤씩 수행
        btnMic.setOnTouchListener(new View.OnTouchListener() { 
            @SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
            	// A press starts recording only when none is active; otherwise it marks isSending
            	// so the matching release sends nothing.
            	if (event.getAction() == MotionEvent.ACTION_DOWN) { 
            		if(isRecording == false)
            		{
            			isRecording = true;
            			try
            			{   
        		    		Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE); 
        		    		vibe.vibrate(300); // 기기 진동

        		    		// 녹음 시작 음 생성
            				try
                        	{
                        		playerBiff.start();
                        	}
                        	catch(Exception e)
                        	{}
            				
                    		File path = new File(
                    				android.os.Environment.getExternalStorageDirectory().getAbsolutePath(),
                    				"kic_taxi_user");
                    		// Creates the app folder on first use so the recorder has somewhere to
                    		// write.
                    		if(path.exists() == false)
                    		{ 
		       			         path.mkdirs();
		       			    }
			    		
                    		// A leftover recorder is stopped and released before a new one takes
                    		// the microphone.
                    		if(recorder != null)
                    		{
                    			recorder.stop();
                    			recorder.release();
                    			recorder = null;
                    			
                    		}
                    		// MediaRecorder needs source, format, encoder and output file set in
                    		// this order before prepare. Every recording overwrites the same file.
                    		recorder = new MediaRecorder(); 
                    		recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
                    		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); 
                    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);                         
                    		recorder.setOutputFile(path.getAbsolutePath() + "/TRSSendMessage.mp4");
                    		
                    		try { 
                    			recorder.prepare(); 
                    			recorder.start(); 
                    			
                    			// The ten-second timer starts only after recording has started.
                    			RecordTimer();
 
                    		} catch (IllegalStateException e) { 
                    			Toast.makeText(getApplicationContext(), "error : " + e.getMessage(), Toast.LENGTH_LONG) 
                    			.show(); 
                    			e.printStackTrace(); 
                    		} catch (IOException e) { 
                    			e.printStackTrace(); 
                    		}
                		}
            			catch(Exception e)
            			{
            				
            			}
            		}
            		else
            		{
            			isSending = true;
            			
            			toast("전송중 입니다.\n잠시후 사용해주세요.");
            		}
            		return true;
                }
                // Moves are consumed so the held button stays the touch target until release.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                 return true;
                }
                // Release hides the bar and runs RecordStop on a worker thread, since it does
                // network I/O, which Android does not allow on the main thread.
                if (event.getAction() == MotionEvent.ACTION_UP) { // 땔때 녹음 멈춤 

                	 if(isSending == false)
                     {
                		try
                		{
                			timeBar.setProgress(0);
	            			timeBar.setVisibility(View.INVISIBLE);
                		
		                    // 전송 시작
			                new Thread(new Runnable() {
								public void run() { 
									RecordStop();
								}		
							}).start();
                		}
	                    catch (Exception e)
	                    {
	            	        Log.e("Upload", e.getMessage());
	            	        isRecording = false;
	                		isSending = false;
	            	        recorder = null;
	            	        timeBar.setProgress(0);
                			timeBar.setVisibility(View.INVISIBLE);
	                    }
                		
                		// The sent message is shown without waiting for the upload result, and it
                		// is skipped when the timeout has already sent the recording.
                		if(RecordTimeOut == false)
                		{
                			toast("전송되었습니다.");
                		}
                     }
                	 return true;
                }
                return false;
            }
        });
	}	
	
	// 음성 이력 목록 조회
	public void SetList()
	{
		String isNetwork = "true";
		
		try
		{
			// wifi 또는 3G 네트워크 조회
			isNetwork = InternetChech();
			
			// 네트워크가 정상적일 때 작업
			if(isNetwork.equals("true"))
			{	
				// 응답이 있을 때까지 메시지 보여주기
				showDialog(PROGRESS_DIALOG );
				
				// 자료조회를 수행한다.
				new Thread(new Runnable() {
						public void run() { 
							WorkSetList();
							Message msg = handler.obtainMessage();
							handler.sendMessage(msg);
						}
					}
				).start();
			}
			else // 네트워크가 비정상적일 때 작업
			{
				// With no connection, a dialog asks the user to retry on a working mobile or Wi-Fi
				// link, and nothing is loaded.
				MessageBox("인터넷 오류","WIFI 를 꺼 주시거나, 3G 접속이 원활할 때 시도해 주세요 \n상단 아이콘이 H 로 변경이 되었는지 확인합니다.");
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Runs on the worker thread started by SetList and must not touch views directly.
	 */
	private void WorkSetList()
	{	
		ConvertUtil convert = new ConvertUtil();
		
		try
		{
			// 자료구조에 따라서 List 로 조회 할것인지, Map 으로 조회할 것인지 결정
			String params = "myID="+cwnum+","+"myCode="+"고객";
			final HashMap reply = convert.DownloadAPIData(APISERVER+"TRS_History/", params,"2","ArrayOfTRSMessage","TRSMessage");
			
			// With no fileName key the adapter and map keep their previous items. The handler
			// message is still sent, so the dialog is still dismissed.
			if (reply.containsKey("fileName")==false) return;

			// 배열로 다시 변환하기
			String[] fileName = reply.get("fileName").toString().split(",");
			String[] myID = reply.get("myID").toString().split(",");
			String[] myCode = reply.get("myCode").toString().split(",");
			String[] strName = reply.get("strName").toString().split(",");
			String[] hp = reply.get("hp").toString().split(",");
			String[] time = reply.get("time").toString().split(",");
			
			// 리스트에 데이터 입력하기
			final List<IconTextItem> rows = new ArrayList<IconTextItem>();
			
			// Builds one row per myID entry in the fixed order name, hp, code, time, file name.
			for(int ii = 0; ii < myID.length; ii++)
			{
				rows.add(new IconTextItem(strName[ii].toString(), 
						                        hp[ii].toString(), 
						                        myCode[ii].toString(), 
						                        time[ii].toString(), 
						                        fileName[ii].toString()));
			}
			// The list view reads the map and the adapter on the UI thread, so both change there.
			runOnUiThread(new Runnable() {
				public void run() {
					map = reply;
					adapter.removiItemAll();
					for (IconTextItem row : rows) adapter.addItem(row);
				}
			});
		}
		catch(Exception e)
		{
			// A failed download closes the spinner here; the adapter and map keep their previous
			// contents.
			dismissDialog(PROGRESS_DIALOG);
		}
	}
	
	
	/**
	 * Seconds counted by the record timer, written into timeBar as its progress.
	 */
	int val = 0;
	/**
	 * Set when the timer sends the recording, so the later release does not show a second sent
	 * message.
	 */
	boolean RecordTimeOut = false;
	
	// 녹음을 멈추고 녹음 파일 업로드하기
	private synchronized void RecordStop()
	{
		if (isRecording == true)
		{
			ConvertUtil convert = new ConvertUtil();		
			HashMap map = new HashMap();
			String params = "";
			File path;
			if ( recorder == null ) { return; } 
			try {
				// stop throws when nothing was captured, for example after a very short press;
				// that recording is dropped and nothing is uploaded.
				recorder.stop();
			} catch (RuntimeException e) {
				// 녹음된 것이 없으면(짧게 누름, 녹음 시작 실패) 보내지 않는다.
				recorder.release();
				recorder = null;
				isRecording = false;
				return;
			}
		    recorder.release(); 
		    recorder = null;
		    
		    path = new File(
					android.os.Environment.getExternalStorageDirectory().getAbsolutePath(),
					"kic_taxi_user");
		    
		    // Same fixed path that OpenMic records to.
		    String fileName = path.getPath()+"/TRSSendMessage.mp4";
		    String urlString = APISERVER+"UploadFile_Ver2"; 
			        
			FileInputStream mFileInputStream = null;
			HttpURLConnection conn = null;
			try
	        {
				mFileInputStream = new FileInputStream(new File(fileName));
	            URL connectUrl = new URL(urlString);
	            conn = (HttpURLConnection) connectUrl.openConnection();
	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Connection", "Keep-Alive");
	            String boundary = "*****";

	            // The file bytes are written as the raw POST body after this header.
	            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="	+ boundary);
	            DataOutputStream dos;
	            dos = new DataOutputStream(conn.getOutputStream());

	            // available() gives the remaining bytes of the local file. A 2,500,000-byte file
	            // is read as 1,048,576, then 1,048,576, then 402,848; available then returns 0,
	            // read returns 0 and the loop ends. An empty file never enters the loop.
	            int bytesAvailable = mFileInputStream.available();
	            int maxBufferSize = 1048576;
	            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
	            byte[] buffer = new byte[bufferSize];
	            int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
	            while (bytesRead > 0) {
	                dos.write(buffer, 0, bytesRead);
	                bytesAvailable = mFileInputStream.available();
	                bufferSize = Math.min(bytesAvailable, maxBufferSize);
	                bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
	            }

	            // Reading the response code completes the request and waits for the server.
	            int serverResponseCode = conn.getResponseCode();
	            String serverResponseMessage = conn.getResponseMessage().toString();

	            mFileInputStream.close();
	            dos.flush();
	            dos.close(); 
	            
	            // 업로드한 음성 파일 정보 등록
	            params = "myID="+cwnum+","+"myCode="+"고객"+","+"targetID="+TargetNum+","+"targetCode="+TargetCode;
				map = convert.DownloadAPIData(APISERVER+"UploadFileInfo_Ver2/", params,"1","Common","");
	            isRecording = false;
				isSending = false;
	        }
	        catch (Exception e)
	        {
	            isSending = false;
	            isRecording = false;
	            recorder = null;
	            timeBar.setProgress(0);
    			timeBar.setVisibility(View.INVISIBLE);
	        } finally {
	        	try {
	        		if (mFileInputStream != null) mFileInputStream.close();
	        	} catch (IOException e) {}
	        	if (conn != null) conn.disconnect();
	        }
		}
	}

	
	// 최대 녹음 시간 10초 타이머
	private void RecordTimer() {
		val = 0;
		RecordTimeOut = false;
		timeBar.setProgress(0);
		timeBar.setVisibility(View.VISIBLE);
		handlerRecord = new Handler() {
			
            public void handleMessage(Message msg) { 
            	try{
            		val++;
            		timeBar.setProgress(val);
            		if(val <= 10)
					{
	            		if(isRecording == true)
	            		{
	            			handlerRecord.sendEmptyMessageDelayed(0, 1000);
	            		}
					}
					else
					{
						if(isRecording == true)
	            		{
	            			// The automatic send uses the same worker-thread RecordStop as a
	            			// normal release.
	            			RecordTimeOut = true;
	            			timeBar.setProgress(0);
	            			timeBar.setVisibility(View.INVISIBLE);
	            			
	            			// 전송 시작
	    	                new Thread(new Runnable() {
	    						public void run() { 
	    							RecordStop();
	    						}		
	    					}).start();
	    	                
	    	                toast("시간 초과로 자동 전송 되었습니다.");
	            		}
					}
            	}
            	catch(Exception e)
            	{
            		// A failure in a tick stops the count and hides the bar.
            		isRecording = false;
            		timeBar.setProgress(0);
        			timeBar.setVisibility(View.INVISIBLE);
            		toast("음성호출 전송 실패");
            	}
            } 
        };
        handlerRecord.sendEmptyMessage(0); 
	}
	
	
	// Toast 사용하기
	public void toast(String msg)
	{
		// A null message is shown as the text NULL instead of failing.
		if (msg == null) msg = "NULL";
		Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Back closes the screen directly.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Created with the activity on the main thread, so it can touch the list. Setting the adapter
	 * again makes the list show the refilled items.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 스레드에서 발생한 메시지 핸들링
			list.setAdapter(adapter);	
			dismissDialog(PROGRESS_DIALOG );
		}
	};
	
	/**
	 * showDialog calls this once per id and then reuses the same ProgressDialog for later calls.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:		
			progressDialog = new ProgressDialog(TRS_History.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("정보를 읽는 중입니다.");		
			return progressDialog;
		default:
			return null;
		}
	}
	
	/**
	 * Cancelling the timer stops onFinish from restarting it; both players are released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 화면을 떠나면 반복 타이머를 멈추고 플레이어를 놓는다
		if (connTimer != null) connTimer.cancel();
		if (player != null) player.release();
		if (playerBiff != null) playerBiff.release();
		finish();
	}
	
	/**
	 * Simple alert with one close button that only dismisses it.
	 */
	public void MessageBox(String Subject,String Msg){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(Subject);
		alertbox.setMessage(Msg);
		alertbox.setIcon(R.drawable.brm_icon_taxi_128);
		
		alertbox.setPositiveButton("닫기",null);

		alertbox.show();
	}
	
	@Override public void onStart() { super.onStart(); }
	@Override public void onPause() { super.onPause();}
	@Override public void onResume() { super.onResume(); }
	@Override public void onStop() { super.onStop(); }

	
	// wifi 또는 3G 연결 여부 확인
	private String InternetChech()
	{
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifiAvail = wifi != null && wifi.isAvailable();
		boolean isWifiConn = wifi != null && wifi.isConnected();
		boolean is3gAvail = mobile != null && mobile.isAvailable();
		boolean is3gConn = mobile != null && mobile.isConnected();
		
		String isNetwork = "true";
		if(isWifiConn == false && is3gConn == false)
		{
			isNetwork = "false";
		}		

		return isNetwork;
	}
	
	// 롱클릭 상태를 주기적으로 초기화하는 반복 타이머
	private void ConnectionTimer()
	{
		// 1,300,000 ms with a 5,000 ms interval gives 260 ticks, about 21.7 minutes. onFinish
		// starts it again, so it repeats until onDestroy cancels it.
		connTimer = new CountDownTimer(1300000, 5000) {
		  
		  // 5초마다 롱클릭 상태 초기화
		  public void onTick(long millisUntilFinished) {		   
		   // Each 5-second tick clears longClicked, so clicks are ignored for at most about 5
		   // seconds after a long press.
		   try{
			   ConnectionSend();
		   }
		    catch (Exception e)
		    { 
				e.printStackTrace();
		    } 		   
	  	  }
		  // 타이머 종료 시 다시 시작
		  public void onFinish() {
			  // Restarts the same timer when its full run ends.
			  ConnectionPool();
		  }
		};
	}
	
	// 롱클릭 상태 초기화
	private void ConnectionSend()
	{
		new Thread(new Runnable() {
			public void run() { 
				
				try
		    	{
					longClicked = false;
		    	}
		    	catch(Exception e)
		    	{}
			}		
		}).start();
	}	
	/**
	 * CountDownTimer.start begins again from the full duration.
	 */
	private void ConnectionPool()
	{
		connTimer.start();
	}
	
	
	/**
	 * @데이터 구조체
	 * @param Drawable mIcon : 대표 이미지 아이콘 (사용 안함)
	 * @param String[] mData : 본문 들어가는 자료
	 */
	public class IconTextItem {
		
		private Drawable mIcon;
		/**
		 * Column values in the order name, hp, code, time, file name when built by the
		 * five-argument constructor.
		 */
		private String[] mData;
		
	    private boolean mSelectable = true;
	    
	    public IconTextItem(Drawable icon, String[] text) {
	    	mIcon = icon;
	    	mData = text;
	    }
	    
	    /**
	     * Index 4 must hold the file name, because the click handlers match rows on getData()[4].
	     */
	    public IconTextItem(String strName, String hp, String myCode, String time, String fileName)
	    {
	    	mData = new String[5];
	    	mData[0] = strName;
	    	mData[1] = hp;
	    	mData[2] = myCode;
	    	mData[3] = time;
	    	mData[4] = fileName;
	     }
	    
	    public boolean isSelectable() {
	    	return mSelectable;
	    }
	    public void setSelectable(boolean selectable) {
	    	mSelectable = selectable;
	    }
	    public String[] getData() {
		   	 return mData;
	    }
	    /**
	     * Returns null for an index past the end, e.g. index 5 on a five-value row.
	     */
	    public String getData(int inx) {
	    	if ((mData != null) && (mData.length >inx)) {
	    		return mData[inx];
	    	}
	    	return null;
	    }
	    public void setData(String[] data) {
	    	mData = data; 
	    }
	    public void setIcon(Drawable icon) {
	    	mIcon = icon;
	    } 
	   	public Drawable getIcon() {
	   		return mIcon;
	   	}
		/**
		 * Reports only equality: 0 when both rows have the same length and equal values, otherwise
		 * -1, never 1. It throws IllegalArgumentException when this row has no data.
		 */
		public int compareTo(IconTextItem other) {
			if(mData != null) {
				String[] compareString = other.getData();
				if((mData.length == compareString.length)) { 
					for(int i=0; i<mData.length; i++) 
						if(!(mData[i].equals(compareString[i]))) return -1;
					return 0;
				} 
				else {
					return -1;
				}
			} else {
				throw new IllegalArgumentException();
			}
		}
	}
	
	// 리스트 뷰 하나에 들어가는 항목
	public class IconTextView extends LinearLayout  {

		IconTextItem aItem;
		private TextView mText01;
		private TextView mText02;
		private TextView mText03;
		private TextView mText04;
		private TextView mText05;

		/**
		 * Inflates the row layout into this view itself and fills the five text fields from data
		 * indexes 0 to 4.
		 */
		public IconTextView(Context context, IconTextItem aItem) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.all_trs_history_listitem, this, true);
			
			mText01 = (TextView) findViewById(R.id.data1);
			mText01.setText(aItem.getData(0));
			
			mText02 = (TextView) findViewById(R.id.data2);
			mText02.setText(aItem.getData(1));
			
			mText03 = (TextView) findViewById(R.id.data3);
			mText03.setText(aItem.getData(2));
			
			mText04 = (TextView) findViewById(R.id.data4);
			mText04.setText(aItem.getData(3));
			
			mText05 = (TextView) findViewById(R.id.data5);
			mText05.setText(aItem.getData(4));

			this.aItem = aItem;
		}

		public void setIcon(Drawable icon) {
		} 
		
		/**
		 * Indexes outside 0 to 4 change nothing.
		 */
		public void setText(int inx, String words) {
			if (inx==0) mText01.setText(words) ;
			else if (inx==1) mText02.setText(words) ;
			else if (inx==2) mText03.setText(words) ;
			else if (inx==3) mText04.setText(words) ;
			else if (inx==4) mText05.setText(words) ;
		} 

		/**
		 * Returns the second text field, the one holding index 1.
		 */
		public TextView getText1() {
			return mText02;
		}
		
		public IconTextItem getIconTextItem() {
			return aItem;
		}
	}
	
	
	// 리스트 뷰 확장 기능
	public class IconTextListAdapter extends BaseAdapter  {

	    public IconTextListAdapter(Context c) {
	        mContext = c;
	    }

	    public void addItem(IconTextItem it) { mItems.add(it); }
	    public void removiItemAll() {mItems.clear();}
	    public void setListItems(List<IconTextItem> list) { mItems = list; }

	    // 각 그리기에 필요한 override 기본 기능들
	    public boolean areAllItemsSelectable() { return false; }
	    /**
	     * An out-of-range position counts as not selectable instead of throwing.
	     */
	    public boolean isSelectable(int position) {
	            try { return mItems.get(position).isSelectable();
	            } catch (IndexOutOfBoundsException aioobe)  {return false; }
	    }
	    public int getCount() {
	        return mItems.size();
	    }
	    /**
	     * Throws IndexOutOfBoundsException for a position outside the list.
	     */
	    public Object getItem(int position) {
	        return mItems.get(position);
	    }
	    public long getItemId(int position) {
	        return position;
	     }
	    /**
	     * New rows are built from the item; recycled rows get their five texts reset. The calls
	     * for indexes 5 and 6 pass null from getData and are ignored by setText.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	       IconTextView btn;
	       if (convertView == null) {
	             btn = new IconTextView(mContext, mItems.get(position));
	       } else {
	    	     btn = (IconTextView) convertView;
	    	     btn.setText(0, mItems.get(position).getData(0));
	    	     btn.setText(1, mItems.get(position).getData(1));
	    	     btn.setText(2, mItems.get(position).getData(2));
	    	     btn.setText(3, mItems.get(position).getData(3));
	    	     btn.setText(4, mItems.get(position).getData(4));
	    	     btn.setText(5, mItems.get(position).getData(5));
	    	     btn.setText(6, mItems.get(position).getData(6));
	       }
	       return btn;
	    }

	    /**
	     * setListItems replaces this list with the caller's list object, so later changes to that
	     * list show up here.
	     */
	    private List<IconTextItem> mItems = new ArrayList<IconTextItem>();
	    private Context mContext;
	 
	}
}
