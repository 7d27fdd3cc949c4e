/*
 * Runs a home-screen widget that records a short voice taxi request from the microphone and
 * uploads it to the API server. onUpdate wires the widget buttons, and onReceive handles the
 * record and send broadcasts after checking the saved login type, coordinates, address and member
 * number. RecordStart begins recording and RecordTimer ticks once a second. RecordStop runs on a
 * worker thread, from the send button or after a timeout; it stops the recorder, uploads the file,
 * reads back an index and posts the location details. Every step re-reads the isRecording
 * preference flag, and the static recorder carries the MediaRecorder from one broadcast to the
 * next.
 */
package ktc.taxi.user;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Widget extends AppWidgetProvider  {
	public static final String ACTION_MAIN = "com.android.widget.message.action.MAIN";
	public static final String ACTION_CALL = "com.android.widget.message.action.CALL";
	public static final String ACTION_VOICECALL_RECORD  = "com.android.widget.message.action.TAXI_VOICECALLRECORD";
	public static final String ACTION_VOICECALL_SEND  = "com.android.widget.message.action.TAXI_VOICECALLSEND";
	
	/**
	 * These location and account fields are reloaded from the kic_taxi_user preferences in each
	 * onReceive branch, so they hold whatever was last saved there.
	 */
	private String APISERVER = "";
	private String POIX;
	private String POIY;
	private String Address = "";
	private String cwnum = "";
	private boolean bNetwork;	
	private String rtnValue;
	/**
	 * Static, so the value set while handling the record broadcast is still there when RecordStop
	 * builds its upload parameters, even if another instance of this class handles the send
	 * broadcast.
	 */
	private static String sendAddress = "";
	
	private ComponentName recordWidget;	
    private AppWidgetManager WidgetManager;
    private RemoteViews remoteViews = null;
	public Context cont = null;
	/**
	 * Static, so the MediaRecorder started by one broadcast can be stopped by a later one;
	 * RecordStart releases any leftover instance before creating a new one.
	 */
	public static MediaRecorder recorder;
	public String FileName = "";
	public boolean isRecording = false;	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {	
		// Updating by ComponentName rather than by appWidgetIds applies the same views to every
		// placed instance of this widget.
		recordWidget = new ComponentName(context, Widget.class);
		remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget);

		Intent intent = new Intent(context, SelectUserType.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_mainbtn, pIntent );
		
		// The record and send buttons broadcast these custom actions, and onReceive dispatches on
		// them.
		Intent VoiceCallRecord = new Intent (ACTION_VOICECALL_RECORD);
		PendingIntent pIntentVoiceRecord = PendingIntent.getBroadcast(context, 0, VoiceCallRecord, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_voicecallrecordbtn, pIntentVoiceRecord );

		Intent VoiceSendRecord = new Intent (ACTION_VOICECALL_SEND);
		PendingIntent pIntentVoiceSend = PendingIntent.getBroadcast(context, 0, VoiceSendRecord, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_voicecallsendbtn, pIntentVoiceSend );

		WidgetManager  = appWidgetManager;
		appWidgetManager.updateAppWidget(recordWidget, remoteViews);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
	  	super.onReceive(context, intent);
	  	// Only the first context is kept; RecordStart, RecordStop and toast all use cont.
	  	if(cont == null) {
	  		cont = context;
	  	}
	
	  	String action = intent.getAction();
	  		  	
    	if(action.equals(ACTION_VOICECALL_RECORD)) {
    	   	//사용자 정보를 가져와서 비교한다.
        	SharedPreferences SP = context.getSharedPreferences("kic_taxi", Context.MODE_PRIVATE);
    		String UserType = SP.getString("TYPE", "");
    		if(!UserType.equals("USER")) {
    			toast("사용자용으로 로그인후 사용해주세요.");
    			return;
    		}
  
    		final SharedPreferences UserSP = context.getSharedPreferences("kic_taxi_user", Context.MODE_PRIVATE);
    		POIX = UserSP.getString("POIX", "0");
    		POIY = UserSP.getString("POIY", "0");
    		Address = UserSP.getString("Address", "");
    		APISERVER = UserSP.getString("APISERVER", "http://203.0.113.10:83/Magpie/ApiService/");
    		cwnum = UserSP.getString("cwnum", "");
    		   
	    	// A missing coordinate or address only produces a message. Recording starts only when
	    	// both coordinates and the address are saved and cwnum is present.
	    	if(POIX.equals("0") || POIY.equals("0") || Address.equals("")) {
	    		if(chkGpsService()) {
	    			//GPS 가 켜져 있지만 위치정보를 수신하지 못한경우 
	    			toast("위치정보를 확인 중 입니다.\n잠시후 사용해주세요.");	
	    		}else {
	    			toast("GPS를 사용으로 변경한후 사용해주세요.");
	    			return;
	    		}
	    	}else {   
	    		if(cwnum.equals("")) {
	    			toast("사용자정보가 없습니다.\n앱을 실행하여 로그인후 사용해주세요.");
	    			return;
	    		}else {	   
	    			//최종적으로 넘어가는 시.도 정보를 알아 내기 위하여 구분자로 잘라서 넘긴다.
					String NewAddress[] = Address.split(" ");
					if (NewAddress.length >= 2) {
						sendAddress = NewAddress[0] + "!" + NewAddress[1];
						RecordStart();
					}else {
						toast("자세한 주소정보를  얻지 못했습니다.\n잠시후 사용해주세요.");
					}
	    		}
	    	}
	    }else if(action.equals(ACTION_VOICECALL_SEND)) {
	    	//사용자 정보를 가져와서 비교한다.
        	SharedPreferences SP = context.getSharedPreferences("kic_taxi", Context.MODE_PRIVATE);
    		String UserType = SP.getString("TYPE", "");
    		if(!UserType.equals("USER")) {
    			toast("사용자용으로 로그인후 사용해주세요.");
    			return;
    		}
  
    		final SharedPreferences UserSP = context.getSharedPreferences("kic_taxi_user", Context.MODE_PRIVATE);
    		POIX = UserSP.getString("POIX", "0");
    		POIY = UserSP.getString("POIY", "0");
    		Address = UserSP.getString("Address", "");
    		APISERVER = UserSP.getString("APISERVER", "http://203.0.113.10:83/Magpie/ApiService/");
    		cwnum = UserSP.getString("cwnum", "");    	

    		// The saved flag, not the instance field, decides whether a recording is active,
    		// because the record and send buttons arrive as separate broadcasts.
    		isRecording = UserSP.getBoolean("isRecording", false);
    		if(isRecording) {
    			try {    				
    				// RecordStop does network I/O, so it runs off the main thread. The toast below
    				// shows before the upload finishes, and RecordStop toasts separately on
    				// failure.
    				new Thread(new Runnable() {	
    					public void run() {
    						RecordStop();						
    					}
    				}).start();   
    			} catch (Exception e) {
    				Log.e("Upload", e.getMessage());
    			}
    			toast("전송하였습니다.");
    		}else {
    			toast("녹음중이 아닙니다.\n녹음후 사용해주세요.");
    		}
	    }
	}
	
	private void RecordStart() {
		InternetChech();
		if(!bNetwork) {
			toast("인터넷 연결을 확인하세요.");
			return;
		}
		
		// Reading the flag first makes a second record press while recording do nothing except
		// show the recording message again.
		final SharedPreferences UserSP = cont.getSharedPreferences("kic_taxi_user", Context.MODE_PRIVATE);
		isRecording = UserSP.getBoolean("isRecording", false);
		if (!isRecording) {
			// The flag is saved before the recorder starts. The timer and RecordStop rely on it,
			// and both catch blocks set it back to false if prepare or start throws.
			isRecording = true;
			SharedPreferences.Editor ed = UserSP.edit();
			ed.putBoolean("isRecording", isRecording);
			ed.commit();

			ConvertUtil cu = new ConvertUtil();
			Vibrator vibrator = (Vibrator) cont.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);

            //음악재생
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(cont, R.raw.biff);
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.start();
            } catch(Exception e) {

            }

			File sdCard = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "kic_taxi_user");
			if (!sdCard.exists()) {
				sdCard.mkdirs();
			}
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// Always the same path, so each recording overwrites the previous one; RecordStop
			// uploads and then deletes this file.
			recorder.setOutputFile(sdCard.getAbsolutePath()+ "/TRSSendMessage.mp4");

			try {
				recorder.prepare();
				recorder.start();
				RecordTimer();
			} catch (IllegalStateException e) {
				Toast.makeText(cont.getApplicationContext(),
						"error : " + e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				recorder.release();
				recorder = null;
				ed.putBoolean("isRecording", false).commit();
			} catch (IOException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
				ed.putBoolean("isRecording", false).commit();
			}
		}
		
		toast("녹음중입니다.");
	}
	
	/**
	 * val counts timer ticks since RecordTimer was last called.
	 */
	int val = 0;
	boolean RecordTimeOut = false;
	Handler handlerRecord;
	/**
	 * Each tick reschedules itself after 1000 ms while the flag is true. The first tick fires at
	 * once with val=1, so val reaches 31 at about 30 seconds and RecordStop is triggered. Once
	 * RecordStop clears the flag, the next tick does not reschedule.
	 */
	private void RecordTimer() {
		val = 0;
		handlerRecord = new Handler() {
			public void handleMessage(Message msg) {
				try {
					final SharedPreferences UserSP = cont.getSharedPreferences("kic_taxi_user", Context.MODE_PRIVATE);	
					isRecording = UserSP.getBoolean("isRecording", false);					
					if (isRecording) {
						val++;
						if (val <= 30) {
							handlerRecord.sendEmptyMessageDelayed(0, 1000);
						} else {
							RecordTimeOut = true;
							new Thread(new Runnable() {					
								public void run() {
									RecordStop();
								}
							}).start();						
							toast("시간 초과로 자동 전송 되었습니다.");				
						}
					}
				} catch (Exception e) {
					toast("음성호출 전송 실패");
				}		
			}
		};
		handlerRecord.sendEmptyMessage(0);
	}
	
	/**
	 * Runs on a worker thread, so all user messages go through toast, which posts to the main
	 * looper.
	 */
	private void RecordStop() {	
		InternetChech();
		if(!bNetwork) {
			toast("인터넷 연결을 확인하세요.");
			return;
		}
		
		final SharedPreferences UserSP = cont.getSharedPreferences("kic_taxi_user", Context.MODE_PRIVATE);
		isRecording = UserSP.getBoolean("isRecording", false);
		if (isRecording) {
			// The flag is cleared before the recorder is stopped, so a pending timer tick ends
			// instead of starting a second upload.
			isRecording = false;
			SharedPreferences.Editor ed = UserSP.edit();
			ed.putBoolean("isRecording", isRecording);
			ed.commit();

			Vibrator vibrator = (Vibrator) cont.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
            //음악재생
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(cont, R.raw.biff);
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.start();
            } catch(Exception e) {
            }
			if (recorder == null)
				return;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// 녹음된 것이 없으면(짧게 누름, 녹음 시작 실패) 보내지 않는다.
				recorder.release();
				recorder = null;
				return;
			}
			recorder.release();
			recorder = null;

			// idx stays null unless the upload returns HTTP 200 and the response contains an
			// rtnValue element. A null idx skips the metadata call and reports failure.
			String idx = null;
			ConvertUtil cu = new ConvertUtil();
			HashMap<String, Object> result = new HashMap<String, Object>();

			File sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),	"kic_taxi_user");
			String filePath = sdCard.getPath()+ "/" + "TRSSendMessage" + ".mp4";

			String actionUrl = APISERVER + "UploadFile_Ver3";

			String boundary = "*****";

			FileInputStream fileInputStream = null;
			HttpURLConnection con = null;
			DataOutputStream dos = null;
			File upFile = null;

			String urlString = actionUrl;

			try {
				upFile = new File(filePath);
				fileInputStream = new FileInputStream(upFile);

				URL url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true); 
				con.setDoOutput(true); 
				con.setUseCaches(false); 
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

				dos = new DataOutputStream(con.getOutputStream());

				// Copies the file in chunks of at most 1 MiB, sized from available(). The loop
				// ends when read returns 0 or -1.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				
				//200 정상
				if(con.getResponseCode() == 200) {
					InputStream is = con.getInputStream();
					if(is != null) {
						idx = ParsingData(is);
					}
				}
				
				fileInputStream.close();
				dos.flush();
				dos.close();
				if (upFile != null && upFile.exists()) {
					upFile.delete();
				}

				if( idx != null ) {
					String URLInfo = APISERVER + "UploadFileInfo_Group_Ver3_1" + "/";
					// The coordinates are padded with eight zeros, the dot is replaced by "!", and
					// the result is cut to a fixed length. For example, POIX "127.1" becomes
					// "127!10000" (9 chars) and POIY "37.5" becomes "37!50000" (8 chars).
					String param = "cwnum=" + cwnum + ",idx=" + idx
							+ ",poix=" + (POIX + "00000000").replace(".", "!").substring(0, 9)
							+ ",poiy=" + (POIY + "00000000").replace(".", "!").substring(0, 8)
							+ ",address=" + sendAddress + ",type=택시";
					cu.DownloadAPIData(URLInfo, param, "1", "Common", "");
				} else {
					toast("음성호출 전송 실패");
				}
			} catch (Exception e) {
				Log.i("RecordStop", e.toString());
				toast("음성호출 전송 실패");
			} finally {
				try {
					// fileInputStream may already be closed on the success path; a second close is
					// wrapped so it cannot throw out of finally.
					if (fileInputStream != null) fileInputStream.close();
				} catch (IOException e) {}
				if (con != null) con.disconnect();
			}
		}
	}

	/**
	 * Returns the text of the first element named rtnValue. It returns null if the element is
	 * absent or parsing throws.
	 */
	public String ParsingData(InputStream is) {
		String temp = null;
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(is));

			int eventType = parser.next();

			// Returns the text of the first rtnValue element
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (name != null && name.equals("rtnValue")) {
					return parser.nextText();
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	private void CallTaxi() {
		new Thread(new Runnable() {
			public void run() {
				try {
					CallSend();
					
					Message message = call_handler.obtainMessage();
					call_handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
    final Handler call_handler = new Handler() {
 	   public void handleMessage(Message msg) {
 		   if(!bNetwork) {
					toast("인터넷 연결을 확인하세요.");
				}else {			
					 if(rtnValue.equals("1")) {
						 toast("호출하였습니다.");
					 }else if (rtnValue.equals("-1")) {
						 toast("회원정보 확인에 실패하였습니다.");
					 }else if (rtnValue.equals("-2")) {
						 toast("현재위치에서 호출가능한\n택시가 없습니다.");
					 }else if (rtnValue.equals("0")) {
						 toast("호출실패 하였습니다.");
					 }
				}
 	   }
    };
    
    /**
     * Sends a call request with the same padded coordinates as the upload metadata. rtnValue
     * changes only when the response map has that key, so an earlier value can remain.
     */
    public void CallSend() {   
    	InternetChech();
		if(!bNetwork) {			
			return;
		}
    	
    	ConvertUtil cu = new ConvertUtil();
		String URL = APISERVER + "TaxiCall"+ "/";
		String param = "cwnum=" + cwnum + 
					",poix=" + (POIX + "00000000").replace(".", "!").substring(0,9) + 
					",poiy=" + (POIY + "00000000").replace(".", "!").substring(0,8) + 
					",address=" +  sendAddress;
		
		HashMap<String, Object> result = cu.DownloadAPIData(URL, param, "1", "Common", "");
		if(result.containsKey("rtnValue")) {
			rtnValue = result.get("rtnValue").toString();
		}
	}

	/**
	 * bNetwork becomes true if either the Wi‑Fi or the mobile network reports connected.
	 * Availability alone is not enough.
	 */
	private void InternetChech(){
        ConnectivityManager manager = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiAvail = mobile != null && mobile.isAvailable();
        boolean isWifiConn = mobile != null && mobile.isConnected();
        mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileAvail = mobile != null && mobile.isAvailable();
        boolean isMobileConn = mobile != null && mobile.isConnected();
        if(!isWifiConn && !isMobileConn) {
        	bNetwork = false;
        }else {
        	bNetwork = true;
        }
	}
	
	/**
	 * Returns true when the allowed location providers setting contains "gps".
	 */
	private boolean chkGpsService() {
		int GpsCk = -1;
		String gs = android.provider.Settings.Secure.getString(cont
				.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		GpsCk = gs.indexOf("gps", 0);
		if (GpsCk >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void toast(String msg) {
		if(msg == null) {
			msg = "NULL";
		}
		final String text = msg;
		// RecordStop runs on a worker thread, so the toast is shown on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(cont, text, Toast.LENGTH_LONG).show();
			}
		});
	
	}
}
