/*
 * Receives an incoming voice message, plays it, and lets the user record and send a voice reply.
 * onCreate vibrates and calls checkTRS, which pauses other media, plays the alert sound and starts
 * a worker thread. That thread reads the sender details from shared preferences and downloads the
 * audio into the app's external-storage folder; on success it posts to handleTRS. handleTRS runs
 * on the UI thread, shows the PopView dialog and plays the file. Holding the reply button records
 * from the microphone while RecordTimer advances a progress bar, and releasing it or the timer
 * running out makes RecordStop upload the recording, with the shared isRecording flag ensuring
 * only one upload per recording.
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

public class NotiServiceVoiceView extends Activity{
    // TRS
	public MediaPlayer player;
    public String targetID;
    public String targetCode;
    private String cwnum;
    public String FileName;
    public String strName;
    public String hp;
    public String time;
    public String group_code;
    /**
     * Default base URL for upload calls; onCreate replaces it with the stored APISERVER preference
     * when one exists.
     */
    private String APISERVER = "http://203.0.113.10:83/Vayos/ApiService/";
    private String Notice;
    
    // 음성녹음
    public MediaRecorder recorder;
    /**
     * Set on reply press and cleared by RecordStop; the timer keeps ticking only while it is true.
     */
    private boolean isRecording = false;
    Handler handlerRecord;
    ProgressBar timeBar;
    /**
     * Progress-bar tick count, reset to 0 by RecordTimer and raised by one per second.
     */
    int val = 0;
    /**
     * Set when the timer has already auto-sent or the upload thread could not be started; it
     * suppresses the normal "sent" toast on finger-up.
     */
    boolean RecordTimeOut = false;
    
    PowerManager mPm;
    PowerManager.WakeLock mWakeLock;
    private NotificationManager nm;
    /**
     * Short alert sound, started by checkTRS on arrival and by the reply button when recording
     * begins.
     */
    MediaPlayer playerBiff;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = this.getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
        // Used as myID in the metadata that RecordStop sends after an upload; empty when never
        // stored.
        cwnum = prefs.getString("cwnum", "").toString();
        APISERVER = prefs.getString("APISERVER", APISERVER);
        
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(500); // 0.5초 동안 진동
        
        // Must be created before checkTRS runs, because checkTRS starts it; otherwise its
        // catch-all swallows the failure and no sound plays.
        playerBiff = MediaPlayer.create(NotiServiceVoiceView.this, R.raw.biff);
        
        // Returns at once; the popup appears later, only after the worker thread finishes the
        // download and posts to handleTRS.
        checkTRS();
        
        
        toast("음성이 도착하였습니다.");
        
        // No content view is set; the visible UI is the dialog that PopView builds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        Intent in = getIntent();
        // When the screen_off extra is false or absent, the window is flagged so that the arrival
        // wakes the display.
        if (!in.getBooleanExtra("screen_off", false)) {   
        //  화면을 켠다.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );   
        } 
        
           
    }
    
    // 발신자 정보 화면 표시
    private void PopView() {
	    // Builds and shows the sender dialog; strName, targetCode, hp and time were filled by the
	    // checkTRS thread before handleTRS called this.
	    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.voice_view, null) ;
	    TextView lblContent = (TextView) ll.findViewById(R.id.lblContent) ;
	    Button  btnClose = (Button) ll.findViewById(R.id.btnClose) ;
	    Button  btnReply = (Button) ll.findViewById(R.id.btnReply) ;
	    Button  btnRewind = (Button) ll.findViewById(R.id.btnRewind) ;
	    timeBar = (ProgressBar)ll.findViewById(R.id.timebar);
	    
	    String cont = "";
	    
	    cont += "보낸 사람" + "  : " + strName + "\n";
	    cont += "구분" + "  : " + targetCode + "\n";
	    cont += "연락처" + "  : " + hp + "\n";
	    cont += "보낸 시간" + "  : " + time + "\n";
	    
	    lblContent.setText(cont) ;
	    
	    // Replay: releases any current player, pauses other media, then plays the downloaded file
	    // again from the start.
	    btnRewind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                          if (player != null) {
                                  player.stop();
                                  player.release();
                                  player = null;
                          }
                        	 try {
                   			  // 모니터 플레이 중지
                   	          Intent i = new Intent("com.android.music.musicservicecommand");
                   	          i.putExtra("command", "pause");
                   	          sendBroadcast(i);
	        				
	        				// 일시정지 버튼을 누름을 의미한다.		
	        				try
	        				{
		        				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PAUSE); 
		        				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
		        				intent.putExtra(Intent.EXTRA_KEY_EVENT,event); 
		        				sendOrderedBroadcast(intent,null); 
		        			}
		        			catch(Exception e)
		        			{
		        				e.printStackTrace();
		        			}
		        			
	        				// 일시정지 버튼을 눌렀다가 놓음을 의미한다.
		        			try { 
		        				KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
		        				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
		        				intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
		        				sendOrderedBroadcast(intent, null);
		        			} catch (Exception e) {
		        				e.printStackTrace();
		        			}
		        			
	        				// Same folder and FileName that checkTRS saved the download to.
	        				File traceFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_user");
		                    player = new MediaPlayer();
		                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									
								}
							});
		                    player.setDataSource(traceFileDir.getAbsolutePath() + "/" + FileName);
		                    player.setVolume(1.0f, 1.0f);
		                    // prepare is synchronous; a missing or unreadable file throws here and
		                    // only a stack trace is printed.
		                    player.prepare();
	                        player.start();
	                       
                        	 
                         } catch (IllegalArgumentException e) {
                                 e.printStackTrace();
                         } catch (IllegalStateException e) {
                                 e.printStackTrace();
                         } catch (IOException e) {
                                 e.printStackTrace();
                         }
                 } catch (Exception e) {
                 }
			}
	    });
	    
	    // Press and hold to talk: ACTION_DOWN starts recording and ACTION_UP stops and sends.
	    // Returning true consumes the events so that the later ACTION_UP is delivered.
	    btnReply.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            // Ignores further presses while a recording is in progress, so a recording is
		            // never restarted midway.
		            if (!isRecording)
		            {
		            	isRecording = true ;
		            
			            try {
		       			  	 Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		       			  	 vibrator.vibrate(300); // 0.3초 동안 진동
		       			  	 
		       			  	try {
			          			// 모니터 플레이 중지
			                  	Intent i = new Intent("com.android.music.musicservicecommand");
			                  	i.putExtra("command", "pause");
			                  	sendBroadcast(i);
			     			 
			     			 // 일시정지 버튼을 누름을 의미한다.		
			     			 try
			     			 {
				     			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PAUSE); 
				     			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
				     			intent.putExtra(Intent.EXTRA_KEY_EVENT,keyEvent); 
				     			sendOrderedBroadcast(intent,null); 
				     		}
				     		catch(Exception e)
				     		{
				     			e.printStackTrace();
				     		}
				     			
			     			// 일시정지 버튼을 눌렀다가 놓음을 의미한다.
				     		try { 
				     			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
				     			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
				     			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
				     			sendOrderedBroadcast(intent, null);
				     		} catch (Exception e) {
				     			e.printStackTrace();
				     		}
				     		
				     		playerBiff.setVolume(1.0f, 1.0f);
				     		// The alert sound marks the start of recording for the user.
				     		playerBiff.start();
			            } catch (Exception e) {
			            	
			            }
            
			            File traceFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_user");
	    	      	 	if (!traceFileDir.exists())
	    	      	 	traceFileDir.mkdirs();
	                    
	     	            // Releases a leftover recorder before making a new one, since only one may
	     	            // hold the microphone.
	     	            if (recorder != null) {
	     	                  recorder.stop();
	     	                  recorder.release();
	     	                  recorder = null;
	     	            }
	
	     	            recorder = new MediaRecorder();
	     	            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	     	            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	     	            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
	     	            // Fixed file name, overwritten on each recording; RecordStop reads from
	     	            // the same path.
	     	            recorder.setOutputFile(traceFileDir.getAbsolutePath() + "/" + "TRSSendMessage.mp4");
		            	
		            	
	                     try {
		      	             recorder.prepare();
	                 	     recorder.start();
	                 	
	                 	
	                 	// The timer starts only after recording has actually begun. If prepare or
	                 	// start throws, no timer runs, and the later RecordStop sees stop() fail
	                 	// and sends nothing.
	                 	RecordTimer();
		               	  } 
	                    	
	                    catch (IllegalStateException e) {
			      	    Toast.makeText(getApplicationContext(), "error : " + e.getMessage(), Toast.LENGTH_LONG).show();
			      	    e.printStackTrace();
	                    	 } catch (IOException e) {
		      	    e.printStackTrace();
	                    }
			            } catch (Exception e) {
			            	
			            }
		            
                    }
		            
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					
					// Only a press that started recording leads to a send.
					if(isRecording)
		            {     
						
								timeBar.setProgress(0);
								// 4 is the value of View.INVISIBLE.
								timeBar.setVisibility(4);
						
						try {
		     				  // RecordStop does network I/O, so it runs on a worker thread; the
		     				  // activity finishes without waiting for the upload.
		     				  Thread thread = new Thread(new Runnable(){
							@Override
							public void run() {
								RecordStop();
							}});
							thread.start();

						  	} catch (Exception e) {
						  		Log.e("Upload", e.getMessage());	     	   
						  		RecordTimeOut = true;
						  		isRecording = false;
						  		recorder = null;
						  		
						  		timeBar.setProgress(0);
								timeBar.setVisibility(4);
								
						  	}
						  	
						  	// The toast reports only that sending began, since the upload is still
						  	// running on its thread.
						  	if(!RecordTimeOut)
								 toast("전송되었습니다.");
							
		    			finish();
		              
		            } 
					
					return true;
				}
				
				return false;
			}
		});
	    
	    btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops playback before closing the activity.
				if(player.isPlaying())
					player.stop();
				
				finish();
			}
	    });
        
	    // The dialog is the only UI this activity shows.
	    AlertDialog ad = new AlertDialog.Builder(this).setView(ll).show();		
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        requestKillProcess( this );
    }
    /**
     * Below API 8 it restarts the package at once. Otherwise a named thread keeps polling the
     * running processes, and when this app's main process reaches importance 400 or above
     * (background or lower), it calls restartPackage.
     */
    public void requestKillProcess(final Context ctx) {
        if( Integer.parseInt( Build.VERSION.SDK) < 8)
        { 
            // Less than 2.2
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService( Activity.ACTIVITY_SERVICE );             
            activityManager.restartPackage( getPackageName() );             
        } 
        else 
        { 
            // 2.2 and above
            new Thread(new Runnable() 
            { 
                public void run() 
                { 
                    ActivityManager tmpActivityManager = (ActivityManager) ctx.getSystemService( Activity.ACTIVITY_SERVICE );  
                    String mainProcessName = getApplicationInfo().processName;  
                    while( true ) 
                    { 
                        for ( ActivityManager.RunningAppProcessInfo tmpRunningTask : tmpActivityManager.getRunningAppProcesses() ) 
                        { 
                            if( tmpRunningTask.processName.equals( mainProcessName ) )
                            { 
                                if( tmpRunningTask.importance >= 400 )
                                { 
                                    tmpActivityManager.restartPackage( getPackageName() );  
                                    break;
                                }
                                // While the process is still in the foreground, it yields and
                                // polls again on the next pass of the outer loop.
                                Thread.yield();
                                break;
                            }
                        }
                    }
                }
            }, "Process Killer" ).start();
        }
    }
    
    /**
     * Shows a plain dialog with a title, a message and one dismiss button.
     */
    public void MessageBox(String Title, String Msg)
    {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(Title).setMessage(Msg);
        alertDialog.setPositiveButton("닫기", null).show();
    }
      
    public void toast(String msg)
    {
    	// A null message is shown as the literal text "NULL" rather than throwing.
    	if(msg == null) msg = "NULL";
    	Toast.makeText(NotiServiceVoiceView.this, msg.toString(), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Drives the recording progress bar and the time limit through a self-rescheduling handler.
     * Trace: the first tick runs at once (val=1), then one tick per second, so val reaches 10 at
     * about 9 s and 11 at about 10 s, which triggers the auto-send branch.
     */
    private void RecordTimer() {

    	val = 0;
    	timeBar.setProgress(0);
		// 0 is the value of View.VISIBLE.
		timeBar.setVisibility(0);

		handlerRecord = new Handler() {
	  		 
	  		 public void handleMessage(Message msg) {
	  			 try {
	  			 val++;
	  			 timeBar.setProgress(val);
	  			 if ( val <= 10 ) { 
	  				 if(isRecording == true) {
	  					// Reschedules only while recording, so the chain stops by itself once
	  					// RecordStop clears isRecording.
	  					handlerRecord.sendEmptyMessageDelayed(0, 1000);
	  				 }	                 	        
	  			 }
	               else
	               {   
	                 	 if(isRecording == true)
	                 	 {   
	                 		 // Marked before the upload starts; RecordStop's isRecording guard
	                 		 // keeps a later finger-up from uploading a second time.
	                 		 RecordTimeOut = true;
	                 		 timeBar.setProgress(0);
	                 		 timeBar.setVisibility(4);
	                 		
	                 		// 업로드
	                 		  Thread thread = new Thread(new Runnable(){
	   						@Override
	   						public void run() {
	   							RecordStop();
	   						}});
	   						thread.start();
	                 		 
	   						toast("시간 초과로 자동 전송 되었습니다.");
	                 		 finish();
	                 	 }
	               }	 
		  		 }
	  			 catch(Exception e)
	  			 {
	  				 
	  				 	 // Any error during a tick shows a failure toast and hides the bar, and it
	  				 	 // also stops further ticks.
	  				 	 toast("음성호출 전송 실패");
		                 isRecording = false;
		            	 timeBar.setProgress(0);
		                 timeBar.setVisibility(4);
	  			 }
	  		 }
	  	};
	  	// The first tick is immediate; later ticks come from handleMessage.
	  	handlerRecord.sendEmptyMessage(0);
	  	
    }  
    
    /**
     * Runs on the UI thread to pause other media and sound the alert, then downloads the message
     * on a worker thread.
     */
    public void checkTRS() {
    	// 모니터 플레이 중지
      try {
         	        Intent i = new Intent("com.android.music.musicservicecommand");
         	        i.putExtra("command", "pause");
         	        sendBroadcast(i);
				
				// 일시정지 버튼을 누름을 의미한다.		
				try
				{
    				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PAUSE); 
    				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
    				intent.putExtra(Intent.EXTRA_KEY_EVENT,event); 
    				sendOrderedBroadcast(intent,null); 
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    			
				// 일시정지 버튼을 눌렀다가 놓음을 의미한다.
    			try { 
    				KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
    				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON); 
    				intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
    				sendOrderedBroadcast(intent, null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        		
        		playerBiff.setVolume(1.0f, 1.0f);
        		playerBiff.start();
      } catch (Exception e) {
       	 
       }
      
      final ConvertUtil conv = new ConvertUtil();
	   Thread thread = new Thread(new Runnable(){
     public void run() {
	   	
      try {
   	      SharedPreferences prefs2 = NotiServiceVoiceView.this.getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
   	      // The incoming message's details are stored under voice_ keys in the same preferences
   	      // file; missing keys become empty strings.
   	      FileName = prefs2.getString("voice_FileName", "").toString();
   	      strName = prefs2.getString("voice_strName", "").toString();
   	      hp = prefs2.getString("voice_hp", "").toString();
   	      time = prefs2.getString("voice_time", "").toString();
   	      targetID = prefs2.getString("voice_targetID", "").toString();
   	      targetCode = prefs2.getString("voice_targetCode", "").toString();
   	   
   	      // The download URL is the stored TRSSERVER base, or the built-in default, with FileName
   	      // appended.
   	      URLConnection cc = new URL(prefs2.getString("TRSSERVER", "http://203.0.113.10:83/Vayos_TRS/") + FileName).openConnection();
   	      int fileSize = cc.getContentLength();
   	      boolean isDown = false;
	   	  InputStream in = null;
	  	  BufferedOutputStream bout = null;
	  	  FileOutputStream gum = null;
			try {
			    in = cc.getInputStream();
			    
			    // 수신한 음성을 저장할 디렉토리 생성
			    File traceFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_user");
			    if (!traceFileDir.exists())
			    	traceFileDir.mkdirs();
			    
			    // Rejects names that resolve outside the folder. For example, FileName "../x.mp4"
			    // gives a canonical path that does not start with baseDir, so an IOException is
			    // thrown, isDown stays false and nothing is shown.
			    File file = new File(traceFileDir.getAbsolutePath() + "/" + FileName);
			    String baseDir = traceFileDir.getCanonicalPath() + File.separator;
			    if (!file.getCanonicalPath().startsWith(baseDir)) {
			    	throw new IOException("Invalid file name: " + FileName);
			    }
			    // Any older file with the same name is deleted and recreated, so no old bytes
			    // remain after the new download.
			    if (!file.exists()) { // 파일이 이미 있으면 지우고 새로 만든다
			    	file.createNewFile();
			    } else {
			    	file.delete();
			    	file.createNewFile();
			    }				    
			    
			    gum = new FileOutputStream(file);
			    bout = new BufferedOutputStream(gum);
			    byte[] buffer = new byte[1024];
			    int read = 0;
					// Copies in chunks of up to 1 KB until read returns -1 at end of stream.
					while ((read = in.read(buffer)) > 0) {
					    bout.write(buffer, 0, read);
					}
					isDown = true;
					
			} catch (Exception e) {
			    e.printStackTrace();
			} finally {
			    // Each close has its own try, so a stream still null after an early failure does
			    // not stop the others from closing.
			    try {bout.close();} catch (Exception ignored) {}
			    try {gum.close();} catch (Exception ignored) {}
			    try {in.close();} catch (Exception ignored) {}
			}  
					
			// Only a completed download posts to handleTRS; on failure there is no popup and no
			// playback.
			if(isDown == true) {   	    	
				handleTRS.sendMessage(handleTRS.obtainMessage());	     	   
			}
      } catch (Exception e) {
	  		
		}
     }});
     thread.start();
	}
    
    /**
     * synchronized together with the isRecording check means that, of the finger-up thread and the
     * timer thread, only the first to enter uploads; the second returns at once.
     */
    private synchronized void RecordStop() {
    	
    	if(!isRecording)
    		return;
    	
    	this.isRecording = false;
		ConvertUtil conv = new ConvertUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		
		if (recorder == null) {
			return;
		}
		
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
		
		File traceFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_user");
		String strFileName = traceFileDir.getPath() + "/" + "TRSSendMessage.mp4";
		
		  HttpURLConnection conn = null;
		  FileInputStream fileInputStream = null;
		  DataOutputStream dos = null; 
		  // The request body written below is the recording's raw bytes, streamed in chunks of at
		  // most 1 MiB.
		  String boundary = "*****";
		  int bytesRead, bufferSize;
		  byte[] buffer;
		  int maxBufferSize = 1*1024*1024; 
		  String urlString = APISERVER + "UploadFile_Ver2";
		  
		  //녹음된 파일 읽어 오기.
		  try
		  {     
			   fileInputStream = new FileInputStream( new File(strFileName) );
	      
			   URL url = new URL(urlString);
			   conn = (HttpURLConnection) url.openConnection(); 
			   conn.setDoInput(true);
			   conn.setDoOutput(true);
			   conn.setUseCaches(false);
			   conn.setRequestMethod("POST");
			   
			   conn.setRequestProperty("Connection", "Keep-Alive");
			   conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			   
			   dos = new DataOutputStream( conn.getOutputStream() );

			   // Chunk size is whatever is still available, capped at 1 MiB. Trace for a
			   // 300,000-byte file: a 300,000-byte buffer, one full read, then available is 0,
			   // read returns 0 and the loop ends.
			   bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			   buffer = new byte[bufferSize];
			   bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			   
			  
		      while (bytesRead > 0)
		      { 
		           dos.write(buffer, 0, bytesRead);
		           bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
		           bytesRead = fileInputStream.read(buffer, 0, bufferSize);  
		      }
		      
		      // Reading the response code waits for the server's reply, so the upload has
		      // completed before the metadata is posted.
		      int serverResponseCode = conn.getResponseCode();
			   String serverResponseMessage = conn.getResponseMessage().toString();
			   fileInputStream.close();
			   
			   dos.flush();
			   dos.close();
			   
			   // Comma-separated key=value metadata tying the upload to this user and to the
			   // original sender, passed to ConvertUtil.DownloadAPIData with the
			   // UploadFileInfo_Ver2 path.
			   String param = "myID=" + this.cwnum + ",myCode=고객,targetID=" + targetID + ",targetCode=" + targetCode;
			   conv.DownloadAPIData(APISERVER + "UploadFileInfo_Ver2/", param, "1","Common","");
			   
	  } catch (Exception e) {
		  // On any failure it resets the recording state and hides the bar; no metadata is sent.
		  isRecording = false;
		  recorder = null;
		  timeBar.setProgress(0);
		  timeBar.setVisibility(4);
	  } finally {
	  	try {
	  		if (fileInputStream != null) fileInputStream.close();
	  	} catch (IOException e) {}
	  	// Disconnects whether or not the upload succeeded.
	  	if (conn != null) conn.disconnect();
	  }
	  timeBar.setProgress(0);
	  timeBar.setVisibility(4);
    }
    
    /**
     * Created during field initialisation, so it runs on the thread that built the activity (the
     * UI thread), where the dialog and player may be created.
     */
    final Handler handleTRS  = new Handler()  
	 {
	        @Override
	        public void handleMessage(Message msg) {
	                try
	                {
	                super.handleMessage(msg);
		                // Releases any earlier player so that only one playback exists before a
		                // new one starts.
		                if(player != null)
                        {
		                	player.stop();
		                	player.release();
		                	player = null;
                        }
		                
		                try
		                {
		                // The dialog is shown before playback starts, so it still appears even if
		                // the audio fails to play.
		                PopView();
		                
                        File traceFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_user");
                        player = new MediaPlayer();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								
							}
						});
                        player.setDataSource(traceFileDir.getAbsolutePath() + "/" + FileName);
                        player.setVolume(1.0f, 1.0f);
                        player.prepare();
                        player.start();
    		  	 }
                        catch (IllegalArgumentException e) {
                                e.printStackTrace();
                        } catch (IllegalStateException e) {
                                e.printStackTrace();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
	                }
	                catch (Exception e) {
	                }
	        }

	}; 
}
