/*
 * Shows a driver's voice message history as a list, plays a message when a row is tapped, and
 * records and uploads a reply clip after a long press. On creation the activity reads the user
 * number and API base URL from its intent. A worker thread then fetches the history and fills the
 * adapter on the UI thread, after which a handler attaches the adapter and closes the spinner. The
 * reply is kept in a field so the tap handlers can find a row's sender by its file name. The reply
 * popup's hold-to-talk button records to one fixed file, and either releasing it or a ten-second
 * timer hands off to a synchronized upload on a background thread.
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

/**
 * Holds both the list screen and the record-and-send popup state; the fields below are shared
 * between UI callbacks, a countdown timer and worker threads.
 */
public class DriverTRS_History extends Activity {
	
	/**
	 * User number from the launching intent; it is sent as myID in both API calls and passed on to
	 * the map screen.
	 */
	String cwnum = "";
	IconTextListAdapter adapter;
	ListView list;
	/**
	 * Last reply from the history call, keyed by field name with comma-joined values; the click
	 * listeners split it again to find a row's sender, so it must be set before any row is tapped.
	 */
	HashMap map;
	
	/**
	 * Drives the one-second recording ticks; it is set to null once the ten-second limit or an
	 * error ends the count.
	 */
	Handler handlerRecord;
	
	
	private final int PROGRESS_DIALOG = 0;
	IconTextView temp;
	public MediaPlayer player;
	public MediaPlayer playerBiff;
	public MediaRecorder recorder;
	/**
	 * Base URL for the API; endpoint names such as TRS_History/ and UploadFile_Ver2 are appended
	 * to it directly, with no separator added.
	 */
	String APISERVER="";
	
	EditText txtData;
	
	
	/**
	 * True from the mic press that starts a recording until RecordStop finishes or fails; a second
	 * press while it is true is treated as a press during sending.
	 */
	boolean isRecording = false;
	
	/**
	 * Set when the mic is pressed during a recording so that press's release does not start
	 * another stop; RecordStop clears it.
	 */
	boolean isSending = false;
	
	/**
	 * Set by a long press so the click that follows it does not also play the clip; the connection
	 * timer clears it within five seconds.
	 */
	private boolean longClicked = false;
	
	private CountDownTimer connTimer;
	
	ProgressDialog progressDialog;
	AlertDialog dialog;
	
	public String FileName = "";
	
	/**
	 * Sender of the long-pressed row, captured when the popup opens and sent as targetID and
	 * targetCode after the upload.
	 */
	String TargetNum;
	String TargetCode;

	// Shows the loaded list once the background load has finished
	final Handler handler = new Handler() {
		// Runs on the main thread after the runOnUiThread update queued by WorkSetList, because
		// both go through the main looper in that order, so the adapter is already filled when it
		// is attached.
		public void handleMessage(Message msg) {
			list.setAdapter(adapter);
			dismissDialog(PROGRESS_DIALOG);
		}
	};

	/**
	 * Any failure while reading extras or wiring controls is shown as a toast with the exception
	 * text, and the screen stays open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_all_trs_history_b);
		
		list = (ListView) findViewById(R.id.list);
		adapter = new IconTextListAdapter(this);
		
		try {
			Intent intent = getIntent();
			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");
			
			initControls();
			
			initProc();
			
			SetList();
			
		} catch (Exception ex) {
			toast(ex.toString());
		}
	}

	/**
	 * Loads the short cue sound, wires the close and reload buttons, starts the long-press reset
	 * timer, and raises the music stream to its maximum volume with flags 0, so no volume UI is
	 * shown.
	 */
	private void initControls() {
		
		playerBiff = MediaPlayer.create(DriverTRS_History.this, R.raw.biff);
		
		Button btnMain = (Button) findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnRe = (Button) findViewById(R.id.btnRe);
		btnRe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetList();
			}
		});
		
		
		// ConnectionTimer only builds the timer; start must follow it, or the long-press flag is
		// never cleared.
		ConnectionTimer();
		connTimer.start();
		
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int MaxVolume;
		MaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, MaxVolume, 0);
		
	}
	
	private void initProc() {
		// Tap handler: finds the tapped row's file name in the stored reply and plays that file,
		// unless a long press has just happened.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IconTextItem item = (IconTextItem) adapter.getItem(position);
				
				String[] arr = item.getData();
				
				String[] allFileName = map.get("fileName").toString().split(",");
				String[] allmyID = map.get("myID").toString().split(",");
				String[] allmyCode = map.get("myCode").toString().split(",");
				String[] allstrName = map.get("strName").toString().split(",");
				String[] allhp = map.get("hp").toString().split(",");
				String[] alltime = map.get("time").toString().split(",");
				
				String myFileName = "";
				
				// Compares column 4 of the row, the file name, with each entry of the reply; if
				// nothing matches, myFileName stays empty.
				for(int i=0;i<allFileName.length;i++){
					
					if(arr[4].toString().equals(allFileName[i].toString())) {
						myFileName=allFileName[i].toString();
					}
					
				}
				
				if(!longClicked){
					playTRS(myFileName);
				}
				
			}
		});
		
		// Long-press handler: finds the row's sender by file name and opens the reply popup, or
		// shows a toast instead when the sender's ID is "0".
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				IconTextItem item = (IconTextItem) adapter.getItem(position);
				
				String[] arr = item.getData();
				
				String[] allFileName = map.get("fileName").toString().split(",");
				String[] allmyID = map.get("myID").toString().split(",");
				String[] allmyCode = map.get("myCode").toString().split(",");
				String[] allstrName = map.get("strName").toString().split(",");
				String[] allhp = map.get("hp").toString().split(",");
				String[] alltime = map.get("time").toString().split(",");
				
				String myID = "";
				String myCode = "";
				
				// Loops over the myID count while indexing fileName with the same i, which relies
				// on the reply's fields being parallel arrays of equal length.
				for(int i=0;i<allmyID.length;i++){
					
					if(arr[4].toString().equals(allFileName[i].toString())) {
						
						// Set before the ID check, so even a refused sender blocks the click that
						// follows.
						longClicked = true;
						
						if(allmyID[i].toString().equals("0")) {
							toast("콜센터에는 음성을 보낼 수 없습니다.");
						} else {
							myID = allmyID[i].toString();
							myCode = allmyCode[i].toString();
							
							OpenMic(myID,myCode);
						}
						
					}
					
				}
				
				// Returning false leaves the event unconsumed, so the platform also delivers the
				// click; longClicked stops that click from playing audio.
				return false;
			}
		});
		
	}
	
	/**
	 * Releases any previous player first so only one clip plays at a time, then plays the named
	 * file from the kic_taxi_driver folder on external storage. If the folder is missing, nothing
	 * plays and player stays null. prepare() is synchronous, so the calling thread waits until the
	 * file is ready.
	 */
	public void playTRS(String fileName) {
		
		if(player!=null) {
			player.stop();
			player.release();
			player = null;
		}
		
		try {
			File path = new File(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath(), "kic_taxi_driver");
			
			if (path.exists()) {
				player = new MediaPlayer();
				
				player.setDataSource(path.getAbsolutePath() + "/" + fileName);
				player.prepare();
				player.start();
			}
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			e.printStackTrace();
			// 재생하지 못한 플레이어는 버린다(다음 재생 때 stop 이 실패하지 않도록)
			player.release();
			player = null;
		}
		
	}
	
	/**
	 * Builds the send popup for the chosen sender; timeBar, TargetNum, TargetCode and dialog are
	 * overwritten on each call, so RecordStop uses only the latest popup's target.
	 */
	private void OpenMic(final String idx, final String strcode ) {
		
		RelativeLayout layout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.driver_all_pop, null);
		
		Button btnMic = (Button)layout.findViewById(R.id.btnMic);
		Button btnCustomer = (Button)layout.findViewById(R.id.btnCustomer);
		
		timeBar = (ProgressBar)layout.findViewById(R.id.drtimebar);
		
		TargetNum = idx;
		TargetCode = strcode;
		
		dialog = 
		new AlertDialog.Builder(this)
			.setView(layout).setTitle("음성 보내기")
			.setPositiveButton("닫기", null).show();

		// Hold to talk: a press starts recording and a release stops it and uploads on a worker
		// thread; move events are consumed so the button keeps the gesture.
		btnMic.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN  ) {
                	if(!isRecording) {
                		
                		// Set before any setup, so a press during setup counts as busy; if setup
                		// fails, the release still calls RecordStop, whose stop() failure path
                		// resets it.
                		isRecording = true;
                		
                		try {
                			
                			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	                	vibrator.vibrate(300);

    	                	try{playerBiff.start();}catch(Exception ex){}
    	                	
                			File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"kic_taxi_driver");
                			if(!path.exists()){path.mkdirs();}
                			
                			// Stops and releases any recorder left from an earlier attempt before
                			// a new one writes the same output file.
                			if(recorder!=null) { 
                				recorder.stop(); 
                				recorder.release(); 
                				recorder = null; 
                			}
                			// MediaRecorder needs this order: audio source, then output format,
                			// then encoder and output file, then prepare and start.
                			recorder = new MediaRecorder();
                			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                			// Every recording overwrites this one file, which RecordStop reads
                			// back for the upload.
                			recorder.setOutputFile(path.getAbsolutePath() + "/TRSSendMessage.mp4");
                			
                			try {
                				recorder.prepare();
                				recorder.start();
                				
                				// The ten-second limit starts only after recording has actually
                				// begun.
                				RecordTimer();
                				
                			} catch (IllegalStateException e) {
                				Toast.makeText(getApplicationContext(), "error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                				e.printStackTrace();
                			} catch (IOException e) {
                				e.printStackTrace();
                			}
                		} catch (Exception ex) {}
                		
                	} else {
                		
                		// Marks this press as rejected so its release skips RecordStop; the
                		// recording in progress keeps running.
                		isSending = true;
                		
                		toast("전송중 입니다.\n잠시후 사용해주세요.");
                	}
            		
                	return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE  ) {
					return true;
				}
                if (event.getAction() == MotionEvent.ACTION_UP  ) {
                	
                	// The release of a rejected press is ignored; a normal release hides the timer
                	// bar and stops and uploads off the UI thread, because RecordStop does network
                	// I/O.
                	if(!isSending) {
                	
                		try {
                			
                			timeBar.setProgress(0);
        	            	timeBar.setVisibility(android.view.View.INVISIBLE);
        	            	
        	            	new Thread(new Runnable() {
        						public void run() { RecordStop(); }
        						}).start(); 
        	            	
            	        } catch (Exception e) {
            	            Log.e("Upload", e.getMessage());
            	            
            	            recorder = null;
            	            isSending = false;
            	            
                			timeBar.setProgress(0);
        	            	timeBar.setVisibility(android.view.View.INVISIBLE);
            	            
            	        }
                		
                		// The success toast appears right after the worker starts, before the
                		// upload result is known; it is skipped when the timer has already sent
                		// the clip.
                		if(!RecordTimeOut) {
                			toast("전송되었습니다.");
                		}
                	}
                	
                	return true;
                }
                return false;
            }
        });
		
		// On press rather than click, opens the map order screen for the chosen sender with the
		// same server and user values, then closes the popup.
		btnCustomer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN  ) {
                	
                	Intent intent = new Intent(DriverTRS_History.this, DriverMapOrder.class);
                	intent.putExtra("APISERVER", APISERVER);
            		intent.putExtra("cwnum", cwnum);
            		intent.putExtra("customercwnum", idx);
            		startActivity(intent);
            		dialog.dismiss();
                	
                	return true;
                }
                
                return false;
            }
        });
		
		
	}
	
	// Background
	public void SetList() {
		// Checks connectivity first; with a connection it shows the spinner and loads on a worker
		// thread that ends by messaging handler. Without one it shows an alert and leaves the list
		// as it is.
		try {
			
			String nCheck = InternetChech();
			
			if ( nCheck.equals("true")) {
				
				showDialog(PROGRESS_DIALOG);
				
				new Thread(new Runnable() {
					public void run() {
						
						WorkSetList();
						
						Message msg = handler.obtainMessage();
	                	handler.sendMessage(msg);
						
					}
				}).start(); 
			} else {
				MessageBox("인터넷 오류","WIFI 를 꺼 주시거나, 3G 접속이 원활할 때 시도해 주세요 \n" +
						"상단 아이콘이 H 로 변경이 되었는지 확인합니다.");
			}
			
		} catch (Exception ex) {}
	}
	
	// WorkThread
	private void WorkSetList() {
		
		ConvertUtil util = new ConvertUtil();
		
		try {
			// Parameters are comma-separated key=value pairs naming this user and a fixed role
			// label.
			String param ="myID="+cwnum+",myCode=기사";
			
			final HashMap reply = util.DownloadAPIData(APISERVER + "TRS_History/", param, "2", "ArrayOfTRSMessage", "TRSMessage");
						
			// With no "fileName" key the adapter and map are left as they were, and the handler
			// still attaches the adapter and closes the spinner.
			if(!reply.containsKey("fileName")) { 
				return; 
			}
			
			// Each field comes back as one comma-joined string, and index i across the split
			// arrays is one message; for example, fileName "a.mp4,b.mp4" with myID "7,0" gives two
			// rows, the second from a sender with ID 0.
			String[] allFileName = reply.get("fileName").toString().split(",");
			String[] allmyID = reply.get("myID").toString().split(",");
			String[] allmyCode = reply.get("myCode").toString().split(",");
			String[] allstrName = reply.get("strName").toString().split(",");
			String[] allhp = reply.get("hp").toString().split(",");
			String[] alltime = reply.get("time").toString().split(",");
			
			final List<IconTextItem> rows = new ArrayList<IconTextItem>();
			
			// The row count follows myID; columns are stored as name, hp, code, time and file
			// name, so column 4 is the file name the click handlers match on.
			for(int i=0; i<allmyID.length;i++) {
				
				rows.add(new IconTextItem(
						allstrName[i].toString(),
						allhp[i].toString(),
						allmyCode[i].toString(),
						alltime[i].toString(),
						allFileName[i].toString()
				));
				
			}
			// The list view reads the map and the adapter on the UI thread, so both change there.
			runOnUiThread(new Runnable() {
				public void run() {
					map = reply;
					adapter.removiItemAll();
					for (IconTextItem row : rows) adapter.addItem(row);
				}
			});
			
		} catch (Exception ex) {
			// Parsing failures close the spinner here; the list keeps its previous rows and map,
			// because only the UI-thread runnable replaces them.
			dismissDialog(PROGRESS_DIALOG);
		}
		
	}
	
	/**
	 * Synchronized because both the mic release and the timer timeout start it on separate
	 * threads; whichever runs second finds isRecording false or recorder null and does nothing. It
	 * stops the recorder, uploads the fixed file, then reports the upload with the user and target
	 * IDs to UploadFileInfo_Ver2.
	 */
	private synchronized void RecordStop() {
		
		if(isRecording){
			
			ConvertUtil util = new ConvertUtil();
			
			// This local map shadows the history field, so the upload-info reply never replaces
			// the list's data.
			HashMap map = new HashMap();
			
			if(recorder==null) {
			} else {
				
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
				
				String FilePath="";
				String UpURL = "";
				
				File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_taxi_driver");
				
				FilePath = path.getPath() + "/TRSSendMessage.mp4";
				UpURL = APISERVER + "UploadFile_Ver2";
				
				String boundary = "*****";
				int bytesRead, bytesAvailable, bufferSize;
				byte[] buffer;
				// At most 1 MiB is read per chunk.
				int maxBufferSize = 1024 * 1024;
				
				FileInputStream fileInputStream = null;
				HttpURLConnection conn = null;
				try {
					
					fileInputStream = new FileInputStream(new File(FilePath));
					URL kicurl = new URL(UpURL);
					conn = (HttpURLConnection) kicurl.openConnection();
					
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					
					conn.setRequestProperty("Connection", "Keep-Alive");
					
					conn.setRequestProperty("Content-Type", "multipart/form-data;"
							+ "boundary=" + boundary);
					
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					
					// Chunk sizes come from available(), the bytes left in the file; a 2.5 MiB
					// clip goes out as 1 MiB, 1 MiB and 0.5 MiB, then a zero-size read ends the
					// loop. The buffer keeps its first size, so a clip under 1 MiB uses one
					// exact-size buffer.
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					buffer = new byte[bufferSize];
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					
					while (bytesRead > 0) {
						dos.write(buffer, 0, bytesRead);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						
					}
					
					// Reading the response code sends the request; the whole body has already been
					// written by this point.
					int serverResponseCode = conn.getResponseCode();
					String serverResponseMessage = conn.getResponseMessage().toString();
					
					fileInputStream.close();
					
					dos.flush();
					dos.close();
					
					// Sent after the upload so the server can link the clip to this driver and the
					// popup's target.
					String param ="myID="+cwnum+",myCode=기사,targetID="+TargetNum+",targetCode="+TargetCode;
					
					map = util.DownloadAPIData(APISERVER + "UploadFileInfo_Ver2/", param, "1", "Common","");
					
					isRecording = false;
					isSending = false;
					
				} catch (Exception e) {
					// Any file or network failure resets both flags so the mic can be used again;
					// no message is shown.
					isSending = false;
        	        
					isRecording = false;
        	        recorder = null;
        	        
        			timeBar.setProgress(0);
		            timeBar.setVisibility(android.view.View.INVISIBLE);
					
				} finally {
					// Closes the stream and connection on every path; closing a FileInputStream
					// that is already closed has no effect.
					try {
						if (fileInputStream != null) fileInputStream.close();
					} catch (IOException e) {}
					if (conn != null) conn.disconnect();
				}
				
			}
		}
	}
	
	/**
	 * Progress bar of the current popup, advanced one step per second while recording.
	 */
	ProgressBar timeBar;
	/**
	 * Set when the ten-second limit has sent the clip, so the later release skips its own success
	 * toast.
	 */
	boolean RecordTimeOut = false;
	/**
	 * Seconds counted by RecordTimer for the current recording.
	 */
	int val = 0;
	
	/**
	 * Counts seconds on the UI thread by re-posting a message to itself every 1000 ms while
	 * recording. The first message runs at once and sets val to 1, so val reaches 11 and trips the
	 * limit about ten seconds after the start.
	 */
	private void RecordTimer() {

    	val = 0;
    	RecordTimeOut = false;
    	
    	timeBar.setProgress(0);
    	timeBar.setVisibility(android.view.View.VISIBLE);
    	
    	handlerRecord = new Handler() {
    		public void handleMessage(Message msg2) {
    			try {
					
    				val++;
    				timeBar.setProgress(val);
					
					// Past ten ticks, a recording still running is stopped and uploaded on a
					// worker thread; if the user has already released, the count just ends.
					if (val > 10) {
						
						if(isRecording) {
							RecordTimeOut = true;
							
							timeBar.setProgress(0);
	    		        	timeBar.setVisibility(android.view.View.INVISIBLE);
							
							new Thread(new Runnable() {
								public void run() { RecordStop(); }
								}).start(); 
							
	    		        	toast("시간 초과로 자동 전송 되었습니다.");
						}
						
						handlerRecord = null;
						
					} else {
						
						// The chain of delayed messages ends once recording stops, so releasing
						// the button also stops the count.
						if(isRecording) {
							handlerRecord.sendEmptyMessageDelayed(0, 1000);
						}
						
					}
				} catch (Exception e) {
					isRecording = false;
					timeBar.setProgress(0);
					timeBar.setVisibility(android.view.View.INVISIBLE);
					
					toast("음성호출 전송 실패");
					
					handlerRecord = null;
				}
    		}
    	};

    	handlerRecord.sendEmptyMessage(0);
    }
	
	// toast
	public void toast(String message) {
		// A null message, such as an exception with no text, is shown as NULL instead of failing.
		if (message == null) message = "NULL";
		Toast.makeText(DriverTRS_History.this, message.toString(), Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Back closes the screen and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	// Dialog
	protected Dialog onCreateDialog(int id) {

		// showDialog creates this once and caches it, then shows the cached dialog on later loads.
		switch (id) {

		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(DriverTRS_History.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("정보를 읽는 중입니다.");
			return progressDialog;
		default:
			return null;
		}
	}
	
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
	 * Modal message with one close button that does nothing else.
	 */
	public void MessageBox(String title,String text){
		
		AlertDialog.Builder ad = new AlertDialog.Builder(DriverTRS_History.this);
		
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setIcon(R.drawable.brm_icon_taxi_driver_128);
		ad.setPositiveButton("닫기", null);
		ad.show();
	}

	
	public void onStart(){
		super.onStart();
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Returns "true" when Wi-Fi or mobile data is connected and "false" otherwise; only the
	 * connected state decides the result.
	 */
	private String InternetChech(){
		
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifiAvail = wifi != null && wifi.isAvailable();
		boolean isWifiConn = wifi != null && wifi.isConnected();
		boolean isMobileAvail = mobile != null && mobile.isAvailable();
		boolean isMobileConn = mobile != null && mobile.isConnected();
		
		if(!isWifiConn && !isMobileConn){
			return "false";
		} else {
			return "true";
		}
		
	}
	
	
	/**
	 * Builds a countdown of 1,300,000 ms that ticks every 5,000 ms, about 260 ticks over roughly
	 * 21.7 minutes. Each tick clears the long-press flag, and onFinish restarts the countdown, so
	 * it repeats until onDestroy cancels it.
	 */
	private void ConnectionTimer() {
    	
    	connTimer = new CountDownTimer(1300000, 5000) {
			
			public void onTick(long millisUntilFinished) {
				
				try {
					
					ConnectionSend();
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
			}
			
			public void onFinish() {
				ConnectionPool();
			}
		};
    }
	
    /**
     * Clears longClicked on a short worker thread; the flag is a plain field shared with the UI
     * thread.
     */
    private void ConnectionSend() {
    	new Thread(new Runnable() {
    		public void run() { 
				try {
					
					longClicked = false;
					
				} catch (Exception ex) {}
			}
		}).start();
    }
	
    private void ConnectionPool() {
    	connTimer.start();
    }
	
	
	/**
	 * Row view that inflates the item layout into itself and shows the five columns of an
	 * IconTextItem in data1 to data5.
	 */
	public class IconTextView extends LinearLayout {
		private TextView mText01;
		private TextView mText02;
		private TextView mText03;
		private TextView mText04;
		private TextView mText05;
		
		IconTextItem aItem;
		
		public IconTextView(Context context, IconTextItem aItem) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		public void setIcon(Drawable img) {
		}
		
		/**
		 * Indices 0 to 4 map to the five text views; any other index is ignored.
		 */
		public void setText(int index, String data) {
			if (index == 0) {
				mText01.setText(data);
			} else if (index == 1) {
				mText02.setText(data);
			} else if (index == 2) {
				mText03.setText(data);
			} else if (index == 3) {
				mText04.setText(data);
			} else if (index == 4) {
				mText05.setText(data);
			}
			
		}
		
		/**
		 * Returns the view for the second column (index 1), not the first.
		 */
		public TextView getText1() { return mText02;}
		
		public IconTextItem getIconTextItem() { return aItem; }
	}
	
	/**
	 * Row model of five strings, stored by WorkSetList as name, hp, code, time and file name; only
	 * the second constructor sets an icon.
	 */
	public class IconTextItem {
		private Drawable mIcon;
		private String[] mData;
		private boolean mSelectable = true;
		
		/**
		 * The first parameter is stored as text in slot 0, the same as the others.
		 */
		public IconTextItem(String icon, String data1, String data2, String data3, String data4) {
			mData = new String[5];
			mData[0] = icon;
			mData[1] = data1;
			mData[2] = data2;
			mData[3] = data3;
			mData[4] = data4;
			
		}
		
		public IconTextItem(Drawable icon, String[] data) {
			mIcon = icon;
			mData = data;
		}
		
		public boolean isSelectable() { return mSelectable; }
		
		public void setSelectable(boolean selectable) { mSelectable = selectable; }
		
		public String[] getData() { return mData; }
		
		/**
		 * Returns null when no data is set or the index is past the end; a negative index still
		 * throws.
		 */
		public String getData(int index) {
			if (mData == null || index >= mData.length) {
				return null;
			}
			
			return mData[index];
		}
		
		public void setData(String[] data) { mData = data; }

		public void setIcon(Drawable icon) { mIcon = icon; }

		public Drawable getIcon() { return mIcon; }
		
		/**
		 * Equality test only: returns 0 when both arrays have equal length and entries, otherwise
		 * -1 and never a positive value; throws IllegalArgumentException when this item has no
		 * data.
		 */
		public int compareTo(IconTextItem other) {
			if (mData != null) {
				String[] otherData = other.getData();
				
				if (mData.length == otherData.length) {
					for (int i = 0; i < mData.length; i++) {
						if (!mData[i].equals(otherData[i])) { return -1;}
					}
				} else {
					return -1;
				}
			} else {
				throw  new IllegalArgumentException();
			}
			
			return 0;
		}
	}
	
	/**
	 * Adapter over an in-memory list that WorkSetList clears and refills on the UI thread.
	 */
	public class IconTextListAdapter extends BaseAdapter {
		private Context mContext;
		
		private List<IconTextItem> mItems = new ArrayList<IconTextItem>();
		
		public IconTextListAdapter(Context context) {
			mContext = context;
		}
		
		public void addItem(IconTextItem it) { mItems.add(it); }
		
		public void removiItemAll(){
			mItems.clear();
		}
		
		/**
		 * Keeps the caller's list object itself rather than a copy.
		 */
		public void setListItems(List<IconTextItem> list) { mItems = list; }
		
		public int getCount() { return mItems.size();}
		
		public Object getItem(int position) { return mItems.get(position); }
		
		public boolean areAllItemsSelectable() { return false;}
		
		/**
		 * A position out of range reports not selectable instead of throwing.
		 */
		public boolean isSelectable(int position) {
			try {
				return mItems.get(position).isSelectable();
			} catch (IndexOutOfBoundsException aioobe) {
				return false;
			}
		}
		
		public long getItemId(int position) { return position;}
		
		/**
		 * Reuses a recycled row by rewriting its texts; the calls for indices 5 and 6 get null
		 * from getData and setText ignores them, so only five columns change.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			IconTextView btv;
			
			if (convertView == null) {
				btv = new IconTextView(mContext, mItems.get(position));
				
			} else {
				btv = (IconTextView) convertView;
				
				btv.setText(0, mItems.get(position).getData(0));
				btv.setText(1, mItems.get(position).getData(1));
				btv.setText(2, mItems.get(position).getData(2));
				btv.setText(3, mItems.get(position).getData(3));
				btv.setText(4, mItems.get(position).getData(4));
				btv.setText(5, mItems.get(position).getData(5));
				btv.setText(6, mItems.get(position).getData(6));
			}
			
			return btv;
		}
	}
	
}
