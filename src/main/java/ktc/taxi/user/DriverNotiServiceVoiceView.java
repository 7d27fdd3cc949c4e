/*
 * Alerts the driver to an incoming voice message, downloads its audio, shows it in a dialog and
 * lets the driver record and send a spoken reply. onCreate vibrates and calls checkTRS, which
 * pauses other media, plays the alert sound and, on a worker thread, reads the message details
 * from shared preferences and downloads the audio file. A complete download posts to handleTRS,
 * which builds the dialog with PopView and plays the file. Holding the reply button records with
 * MediaRecorder while RecordTimer counts seconds; releasing the button or reaching the time limit
 * runs RecordStop on a worker thread, which uploads the recording and then reports the sender and
 * target IDs. isRecording, recorder, player and timeBar are shared by UI callbacks, the handlers
 * and those worker threads.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DriverNotiServiceVoiceView extends Activity  {
	
	/**
	 * Default API base, replaced in onCreate by the "APISERVER" preference when present;
	 * RecordStop appends endpoint names directly, so it must end with a slash.
	 */
	private String APISERVER = "http://203.0.113.10:83/Vayos/ApiService/";
	private String cwnum;
	/**
	 * Filled by the checkTRS worker thread from the "voice_" preferences; FileName is both the
	 * download URL suffix and the local file name in the kic_taxi_driver folder.
	 */
	public String FileName , strName , hp , time ;
	ProgressBar timeBar;
	public String group_code;  
	public String targetID, targetCode;  
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same preferences file the checkTRS worker reads; a missing cwnum becomes the empty
		// string.
		SharedPreferences Prefs = this.getSharedPreferences("kic_taxi_driver",MODE_PRIVATE);
		cwnum = Prefs.getString("cwnum", "").toString();
		APISERVER = Prefs.getString("APISERVER", APISERVER);
	
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		long milliseconds = 500;
		vibrator.vibrate(milliseconds);
		
		// Must exist before checkTRS runs, because checkTRS starts it at once; the reply button
		// reuses it as the beep when recording starts.
		playerBiff = MediaPlayer.create(DriverNotiServiceVoiceView.this, R.raw.biff);
		checkTRS();

		toast("음성이 도착하였습니다.");
		// The activity never sets its own content; its visible UI is the AlertDialog built in
		// PopView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = this.getWindow(); 
		// The extra defaults to false, so the screen is turned on unless the sender explicitly
		// passes true.
		boolean bScreenOff  = getIntent().getBooleanExtra("screen_off", false);
		if(!bScreenOff){
			win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}		

	}

	/**
	 * Runs only from handleTRS on the main thread, after the download finished, so the sender
	 * fields are already loaded; it also assigns timeBar, which RecordTimer and the reply button
	 * need.
	 */
	private void PopView(){
		LinearLayout layout = (LinearLayout) View.inflate(DriverNotiServiceVoiceView.this, R.layout.driver_voice_view, null);
		TextView lblContent = (TextView) layout.findViewById(R.id.lblContent);
		Button btnClose = (Button) layout.findViewById(R.id.btnClose);
		Button btnReply = (Button) layout.findViewById(R.id.btnReply);
		Button btnMap = (Button) layout.findViewById(R.id.btnMap);
		Button btnCall = (Button) layout.findViewById(R.id.btnCall);
		Button btnRewind = (Button) layout.findViewById(R.id.btnRewind);
		
		

		timeBar = (ProgressBar) layout.findViewById(R.id.timebar);
		
		String content = "";
		content = "보낸 사람  : " + strName +"\n";
		content += "구분  : " + targetCode +"\n";
		content += "연락처  : " + hp +"\n";
		content += "보낸 시간  : " + time +"\n";
		lblContent.setText(content);
		
		
		// Replay releases any current player and plays the downloaded file again from the start
		// with a fresh MediaPlayer.
		btnRewind.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)  {
				//TRS 음성 실행
				try{
					if(player != null) {
						player.stop();
						player.release();
						player = null;  
					}

					try{
                    	 // Other playback is paused two ways, a music-service command broadcast
                    	 // plus a synthesized pause key down and up, each in its own try so one
                    	 // failure does not skip the rest.
                    	 Intent bt  = new Intent("com.android.music.musicservicecommand");
                         bt.putExtra("command", "pause");
                         sendBroadcast(bt);
                         try {
                             Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                             buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                             sendOrderedBroadcast(buttonUp, null);
                         } catch (Exception e) {e.printStackTrace();}
                         
                         try {
                             Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                             buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                             sendOrderedBroadcast(buttonDown, null);
                         } catch (Exception e) {e.printStackTrace();}
                         
						File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
						player = new MediaPlayer();
						player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp)  {
							}
						});
						// Same path checkTRS downloaded into.
						player.setDataSource(sd.getAbsolutePath() + "/" + FileName);
						player.setVolume(1.0f, 1.0f);
						player.prepare();                  
						player.start();
					} catch (IllegalArgumentException e) { e.printStackTrace(); }
					catch (IllegalStateException e) {e.printStackTrace();}
					catch (IOException e) {e.printStackTrace();}						 
				}catch (Exception e) {}       
			}
		});	
		 
		// Push-to-talk: ACTION_DOWN starts recording and ACTION_UP stops and sends; returning true
		// for DOWN and MOVE keeps the gesture, so the UP event reaches this listener.
		btnReply.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					// Set before the recorder starts so repeated DOWN events cannot open a second
					// recorder; RecordStop clears it.
					if(!isRecording) {
						isRecording = true;	
					
						try{
							
							Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
							long milliseconds = 300;
							vibrator.vibrate(milliseconds);
							
							try{
								 Intent bt  = new Intent("com.android.music.musicservicecommand");
		                         bt.putExtra("command", "pause");
		                         sendBroadcast(bt);
		                         
		                         try {
		                             Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		                             buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		                             sendOrderedBroadcast(buttonUp, null);
		                         } catch (Exception e) {e.printStackTrace();}
		                         
		                         try {
		                             Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		                             buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
		                             sendOrderedBroadcast(buttonDown, null);
		                         } catch (Exception e) {e.printStackTrace();}
		                         
								 playerBiff.setVolume(1.0f, 1.0f);
								 playerBiff.start();
							}catch (Exception e) {}       
								 
							File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
							if(!sd.exists()){
								sd.mkdirs();
							}						
							if(recorder != null) {
								recorder.stop();
								recorder.release();
								recorder = null;  
							}
							recorder = new MediaRecorder(); 
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
							recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); 
							// Every reply goes to this fixed file, overwriting the last one;
							// RecordStop uploads from the same path.
							recorder.setOutputFile(sd.getAbsolutePath() + "/TRSSendMessage.mp4"); 
				          
							try { 
								recorder.prepare(); 
								recorder.start(); 
								// The timer starts only when prepare and start succeed; on failure
								// isRecording stays true and RecordStop later finds a recorder
								// that cannot stop and returns without sending.
								RecordTimer();//음성 녹음 
							} catch (java.lang.IllegalStateException e) {
								Toast.makeText(getApplicationContext(),"error : " + e.getMessage(), Toast.LENGTH_LONG).show(); 
								e.printStackTrace(); 
							} catch (IOException e) { e.printStackTrace(); }
						}catch (Exception e) {}

					}
					return true;
				}else if (event.getAction() == MotionEvent.ACTION_MOVE){
					return true;
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					
					// The bar is hidden here on the UI thread, while RecordStop runs on a worker
					// thread because it does network I/O.
					try { 
						timeBar.setProgress(0);
						timeBar.setVisibility(View.INVISIBLE);
						Thread thd = new Thread(new Runnable() {
							public void run() {  
								RecordStop();//음성 녹음 
							}
						});
						thd.start();
					}catch (Exception e) {
						Log.e("Upload", e.getMessage());
						recorder = null;
						timeBar.setProgress(0);
						timeBar.setVisibility(View.INVISIBLE);	
					}	
					// RecordTimeOut is true when the timer already stopped the recording and
					// showed its own message; this toast appears as soon as the worker starts,
					// before the upload result is known.
					if(!RecordTimeOut){
						toast("전송되었습니다.");
					}
					// The activity closes while the upload thread keeps running and still reads
					// this activity's fields.
					finish();
					return true;
				}
				return false;
			}
		});

	    
	    btnMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            	if(player.isPlaying()){
    					player.stop();
    				}
	            	 // The map screen gets the server base, the driver's own ID and the sender's
	            	 // targetID as customercwnum.
	            	 Intent i = new Intent(DriverNotiServiceVoiceView.this, DriverMapOrder.class);
	     		     i.putExtra("APISERVER", APISERVER);
	     		     i.putExtra("cwnum", cwnum);
	     		     i.putExtra("customercwnum", targetID);
	     		     startActivity(i);
	            }      
	      });  
	    
	    btnCall.setOnClickListener(new View.OnClickListener() 
	      {
			public void onClick(View v) {
				if(player.isPlaying()){
					player.stop();
				}
				// ACTION_DIAL opens the dialer with the sender's number filled in; it does not
				// place the call.
				Intent phone = new Intent("android.intent.action.DIAL",Uri.parse("tel:" + hp));
				startActivity(phone);
	        }
	      });

	    btnClose.setOnClickListener(new View.OnClickListener() 
	      {
			public void onClick(View v) {
	        	if(player.isPlaying()){
					player.stop();
				}
	        	finish();
	        }
	      });
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(DriverNotiServiceVoiceView.this);
	    alt_bld.setView(layout).show();
	}
	/**
	 * Shared by the touch listener, the timer handler and the RecordStop worker thread.
	 */
	private boolean isRecording = false;
	public MediaRecorder recorder;
	public MediaPlayer player;
	MediaPlayer playerBiff;
	private String Notice;
	 
	@Override
	public void onDestroy() {
		super.onDestroy();  
		// Every destruction of this screen asks for the app process to be ended.
		requestKillProcess(this);  
	}	
	
	/**
	 * Below API 8 the package is restarted at once; otherwise a named thread loops forever over
	 * the running processes, calling restartPackage each time this app's process is at background
	 * importance or lower and yielding otherwise.
	 */
	public void requestKillProcess(Context mContext) {  
		// Build.VERSION.SDK is a string, hence the parse.
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {  
			ActivityManager am = (ActivityManager)mContext.getSystemService(Activity.ACTIVITY_SERVICE);  
			am.restartPackage(getPackageName());  
		}  
		else {  
			final Context context = mContext;  
			Thread thread = new Thread(new Runnable() {   
				public void run() {  
					ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);  
					String packageName = getApplicationInfo().processName;  
					while (true) {  
						List appProcesses = am.getRunningAppProcesses();  
						Iterator it = appProcesses.iterator();  
						while(it.hasNext()){  
							ActivityManager.RunningAppProcessInfo rapi = (ActivityManager.RunningAppProcessInfo)it.next();  
							if (rapi.processName.equals(packageName)) {  
								// A larger importance value means a less important process, so
								// this is true once the app is in the background.
								if (rapi.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {    
									am.restartPackage(getPackageName());  
									break;  
								}  
								else {    
									Thread.currentThread().yield();   
									break;  
								}  
							}  
						}  
					}  
				}  
			}, "Process Killer");  
			thread.start();  
		}  
	}
	
	private NotificationManager nm;
	
	public void MessageBox(String Title,String Message){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(Title);
		dlg.setMessage(Message);
		dlg.setPositiveButton("닫기", null);
		dlg.show();
	}
	
	public void toast(String toastString) {
		// A null message becomes the literal "NULL" so makeText always gets text.
		if (toastString == null) toastString = "NULL";
			Toast.makeText(this, toastString.toString(), Toast.LENGTH_LONG).show();
	}
	 
	int val = 0;
	Handler handlerRecord;
	boolean RecordTimeOut = false;
	/**
	 * Counts recording seconds on the main-thread handler: the first tick runs at once with val 1,
	 * and each tick up to val 10 schedules the next 1000 ms later. At val 11, about ten seconds
	 * in, a recording still running is stopped and sent; if isRecording became false earlier, no
	 * tick is rescheduled and the chain ends.
	 */
	private void RecordTimer() {
		val = 0;
		timeBar.setProgress(0);
		timeBar.setVisibility(View.VISIBLE);
		
		// Created from onTouch on the main thread, so ticks run there and may touch timeBar
		// directly.
		handlerRecord = new Handler() {
			public void handleMessage(Message msg) {
				try{
					val++;
					timeBar.setProgress(val);
					if(val <= 10){
						if(isRecording){
							handlerRecord.sendEmptyMessageDelayed(0, 1000);  
						}
					}else{
						if(isRecording){  
							// Lets a later ACTION_UP skip its own success toast.
							RecordTimeOut = true;
							timeBar.setProgress(0);					
							timeBar.setVisibility(View.INVISIBLE);
							Thread thd = new Thread(new Runnable() {
								public void run() {  								
									RecordStop();//음성 녹음 
								}
							});
							thd.start();
							toast("시간 초과로 자동 전송 되었습니다.");
							finish();
						}
						handlerRecord = null;
					}					
				}catch (Exception e) {
					toast("음성호출 전송 실패");
					timeBar.setProgress(0);
					timeBar.setVisibility(View.INVISIBLE);
				}
			}
		};
		handlerRecord.sendEmptyMessage(0);
	}
	/**
	 * Pauses other media and plays the alert, then downloads the message audio on a worker thread;
	 * only a complete download leads to the dialog.
	 */
	public void checkTRS(){
		
		try{
			 Intent bt  = new Intent("com.android.music.musicservicecommand");
             bt.putExtra("command", "pause");
             sendBroadcast(bt);

             try {
                 Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                 buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                 sendOrderedBroadcast(buttonUp, null);
             } catch (Exception e) {e.printStackTrace();}
             
             try {
                 Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                 buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                 sendOrderedBroadcast(buttonDown, null);
             } catch (Exception e) {e.printStackTrace();}
             
			 playerBiff.setVolume(1.0f, 1.0f);
			 playerBiff.start();
		}catch (Exception e) {}
		
		new ConvertUtil();
		Thread thd = new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences Prefs = getSharedPreferences("kic_taxi_driver",MODE_PRIVATE);
					FileName = Prefs.getString("voice_FileName", "").toString();
					strName = Prefs.getString("voice_strName", "").toString();
					hp = Prefs.getString("voice_hp", "").toString();
					time = Prefs.getString("voice_time", "").toString();
					targetID = Prefs.getString("voice_targetID", "").toString();
					targetCode = Prefs.getString("voice_targetCode", "").toString();
					
					
					// The download URL is the TRSSERVER preference, or the default, with FileName
					// appended as is.
					URLConnection cn = new URL(Prefs.getString("TRSSERVER", "http://203.0.113.10:83/Vayos_TRS/") + FileName).openConnection();
					cn.getContentLength();
					InputStream in = null;
					FileOutputStream fos = null;
					BufferedOutputStream bout = null;
					boolean downloadComplete = false;		
					try { 
						in = cn.getInputStream();
						File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
						if(!sd.exists()){sd.mkdirs();}
						File dstFile = new File(sd.getAbsolutePath() + "/" + FileName);
						// Comparing canonical paths rejects names that resolve outside the folder;
						// for example "../x.mp4" lands in the parent, the IOException leaves
						// downloadComplete false, and no dialog appears.
						String basePath = sd.getCanonicalPath() + File.separator;
						if(!dstFile.getCanonicalPath().startsWith(basePath)) {
							throw new IOException("invalid file name");
						}
						// An older file with the same name is deleted first, so the file holds
						// only this download.
						if(!dstFile.exists()) {
							dstFile.createNewFile();
						}else{
							dstFile.delete();
							dstFile.createNewFile();
						}
						fos = new FileOutputStream(dstFile);
						bout = new BufferedOutputStream(fos);   
						byte[] buffer = new byte[1024];
						int read;
						// read returns -1 at end of stream, which ends the copy.
						while ((read = in.read(buffer)) > 0) { 
							bout.write(buffer, 0, read);
						}
						downloadComplete = true;
					} catch (Exception e) {
						e.printStackTrace(); 
					} finally {
						// Each close has its own try, so a stream that is still null after an
						// earlier failure does not stop the others from closing.
						try { 
							bout.close(); 
						} catch (Exception e) {}
						try { 
							fos.close(); 
						} catch (Exception e) {}
						try { 
							in.close(); 
						} catch (Exception e) {}
					}					
					// On any failure no message is posted, and the activity stays open with no
					// dialog.
					if(downloadComplete) {
						handleTRS.sendMessage(handleTRS.obtainMessage()); 	
					}
				} catch (Exception e) {}
			}
		});
		thd.start();
	}
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there, where PopView must run.
	 */
	final Handler handleTRS = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);		
				if(player != null) {
					player.stop();
					player.release();
					player = null;  
				}
 		   
				try{
					PopView();
					File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
					player = new MediaPlayer();
					player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp)  {
						}
					});
					player.setDataSource(sd.getAbsolutePath() + "/" + FileName);
					player.setVolume(1.0f, 1.0f);
					player.prepare();                  
					player.start();
				} catch (IllegalArgumentException e) { e.printStackTrace(); }
				catch (IllegalStateException e) {e.printStackTrace();}
				catch (IOException e) {e.printStackTrace();}						 
			}catch (Exception e) {}
		}
	};
	
	/**
	 * Synchronized so the timeout thread and the release thread run it one after the other; the
	 * second finds recorder already null and sends nothing.
	 */
	private synchronized void RecordStop(){
		if(isRecording){
			ConvertUtil mUtil = new ConvertUtil();
			HashMap<String, Object> items = new HashMap<String, Object>();

			if (recorder != null){
				try {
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
				
				File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
				String OpenFileName = sd.getPath()+"/TRSSendMessage.mp4";
				String actionUrl = APISERVER + "UploadFile_Ver2";

				FileInputStream mFileInputStream = null;
				HttpURLConnection conn = null;
				try {
					mFileInputStream = new FileInputStream(new File(OpenFileName));
					URL connectUrl = new URL(actionUrl);

					// The header declares multipart with this boundary, but the body written below
					// is only the raw file bytes.
					String boundary = "*****";

					conn = (HttpURLConnection)connectUrl.openConnection();
					conn.setDoInput(true); 
					conn.setDoOutput(true); 
					conn.setUseCaches(false); 
					conn.setRequestMethod("POST");

					conn.setRequestProperty("Connection", "Keep-Alive"); 
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

					DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
					// For a local file available() gives the bytes left, read in chunks of at most
					// 1 MiB. A 300 KB file fills a 300 KB buffer in one read; then available() is
					// 0, the next read asks for 0 bytes and returns 0, and the loop ends. An empty
					// file writes nothing.
					int bytesAvailable = mFileInputStream.available(); 
					int maxBufferSize = 1024*1024; 
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);

					byte[] buffer = new byte[bufferSize];
					int bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 
					while (bytesRead > 0) {
					  dos.write(buffer, 0, bytesRead);
					  bytesAvailable = mFileInputStream.available(); 
					  bufferSize = Math.min(bytesAvailable, maxBufferSize); 
					  bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 
					} 

					// Reading the response code completes the request; any status other than 200
					// throws and is reported through the catch below.
					int serverResponseCode=conn.getResponseCode();
					String serverResponseMessage=conn.getResponseMessage().toString();
					if(serverResponseCode != HttpURLConnection.HTTP_OK) throw new IOException(serverResponseMessage);

					mFileInputStream.close();
					dos.flush();
					dos.close();     
					
					// Comma-separated key=value pairs; myCode is a fixed literal, and targetID and
					// targetCode come from the message being answered.
					String paramRecord = "myID=" + cwnum + "," 
							+ "myCode=기사,"
							+ "targetID=" + targetID + ","
							+ "targetCode=" + targetCode;
					
					String callUrl = APISERVER + "UploadFileInfo_Ver2/";
					// Sent only after the file upload returned 200; the returned map is not
					// examined.
					HashMap readResult = mUtil.DownloadAPIData(callUrl, paramRecord,"1","Common","");
					// Cleared only after both requests, so a new press is ignored while a send is
					// in progress.
					isRecording = false;
				}catch(Exception e) {
					isRecording = false; 
					recorder = null;
					// The worker thread cannot touch views, so the bar reset and failure toast are
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							timeBar.setProgress(0);
							timeBar.setVisibility(View.INVISIBLE);
							toast("음성호출 전송 실패");
						}
					});
				}finally {
					try {
						if(mFileInputStream != null) mFileInputStream.close();
					}catch(IOException e) {}
					// Runs on both success and failure, so the connection is always released.
					if(conn != null) conn.disconnect();
				}
			}
		}
	}	

}
