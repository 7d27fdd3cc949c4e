/*
 * Runs the passenger's main map screen: it tracks the device position, regularly reports it with a
 * reverse-geocoded address to the API server, fetches nearby taxis to draw on a MapView, and lets
 * the user hold a button to record a voice request that is uploaded on release. onCreate starts a
 * version check and the Intro screen, whose OK result (request 0) either reads the stored member
 * id or opens Join (request 2); only a known cwnum reaches CallGCM, which sets up push, the map
 * and the map refresh timer. Network calls run on worker threads and hand their results to
 * Handlers that change views on the UI thread. Shared fields such as POIX/POIY, myPosition, cwnum
 * and mItems carry state between the location listener, the timers and those threads.
 */
package ktc.taxi.user;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends MapActivity {

	/**
	 * Shown while recording; RecordTimer advances it once per second, and both the release path
	 * and the timeout path hide it and reset it to 0.
	 */
	ProgressBar maintimeBar;
	/**
	 * Set only in CallGCM, so it stays null until a member id is known.
	 */
	public static Context mContext;
    public static String PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	/**
	 * Filled in onActivityResult after Intro returns; Login sends it to identify the member.
	 */
	String phoneNumber = "";
	/**
	 * Default base URL; onCreate replaces it with the value saved under "APISERVER" when present,
	 * and every endpoint is built by appending a path to it.
	 */
	String APISERVER = "http://203.0.113.10:83/Vayos/ApiService/";

	/**
	 * Member id. When it is read from preferences, the text "null" (not a Java null) marks a user
	 * who has not registered.
	 */
	String cwnum = "";
	String addr1 = "";
	String addr2 = "";
	String sms = "";

	/**
	 * Result code of the last CallSend, read by call_handler; only "1", "-1", "-2" and "0" produce
	 * a message.
	 */
	String rtnValue = "";

	public String versionName = "";
	public String versionCode = "";
	public String serverVersionName = "";

	/**
	 * Written by InternetChech before each network call and read by the caller and by
	 * call_handler.
	 */
	boolean bNetwork = false;
	/**
	 * Blocks a second Setting screen from repeated taps; cleared when request code 1 returns OK.
	 */
	boolean bSetting = false;

	private LocationManager locM;
	private String bestProvider;
	private Criteria cri;
	private Location currentLocation;
	private LocationListener locL;
	/**
	 * Milliseconds kept as text because the value comes from preferences; ConnectionTimer parses
	 * it as the tick length of connTimer.
	 */
	private String GpsInterval = "60000";
	private int nGpsInterval = 20 * 1000; // 20초

	/**
	 * Tick length of MapTimer: 30,000 ms between taxi-list refreshes.
	 */
	private int mapInterval = 30 * 1000; // 30초마다 업데이트

	/**
	 * Last reverse-geocoded address, trimmed, written by sendLocation; while it is empty the voice
	 * call and the taxi refresh both do nothing.
	 */
	String myPosition = "";
	/**
	 * First two words of myPosition joined by "!", built when the call button is pressed.
	 */
	String sendAddress = "";

	Handler handlerRecord;
	private Intent intent_Service;
	private PendingIntent sender_Service;

	private AlarmManager am = null;

	/**
	 * Taxis returned by GetCarPos; workThread fills it on a worker thread and ShowOrder draws it
	 * through Maphandler.
	 */
	private List<TextItem> mItems = new ArrayList<TextItem>();
	/**
	 * True until the first ShowOrder, which then centers and zooms the map once and shows a
	 * completion message.
	 */
	boolean bCheck = true;

	/**
	 * One taxi row from GetCarPos; the coordinates stay as the server's strings and are parsed
	 * only when drawn.
	 */
	public class TextItem {
		String item_cwnum;
		String item_hp;
		String item_name;

		String item_poix;
		String item_poiy;

		public TextItem(String cwnum, String hp, String name, String poix,
				String poiy) {
			this.item_cwnum = cwnum;
			this.item_hp = hp;
			this.item_name = name;
			this.item_poix = poix;
			this.item_poiy = poiy;
		}
	}

	/**
	 * Runs on the UI thread after CallSend; a missing network takes priority over any rtnValue
	 * left from an earlier call.
	 */
	final Handler call_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (bNetwork == false) {
				toast("인터넷 연결을 확인하세요.");
			} else {
				if (rtnValue.equals("1")) {
					toast("호출하였습니다.");
				} else if (rtnValue.equals("-1")) {
					toast("회원정보 확인에 실패하였습니다.");
				} else if (rtnValue.equals("-2")) {
					toast("현재위치에서 호출가능한\n택시가 없습니다.");
				} else if (rtnValue.equals("0")) {
					toast("호출실패 하였습니다.");
				}
			}
		}
	};

	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	Drawable drawable2;

	GeoPoint mypoint;
	GeoPoint point2;
	MyItemizedOverlay itemizedOverlay;
	MyItemizedOverlay itemizedOverlay2;

	/**
	 * Repeating taxi refresh, created in CycleTimer and cancelled in onDestroy.
	 */
	CountDownTimer MapTimer;
	PowerManager mPm;
    PowerManager.WakeLock mWakeLock;

    /**
     * The launching intent, handed back unchanged with RESULT_OK whenever this screen finishes.
     */
    Intent startintent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved server URL takes priority over the default, so later requests use the same
		// address that Login stores.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity_main);
		APISERVER = getSharedPreferences("kic_taxi_user", MODE_PRIVATE).getString("APISERVER", APISERVER);

		startintent = this.getIntent();

        mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "EmptyCar");

		// GetVersion does network I/O, so it runs off the UI thread; version_handler then compares
		// the versions on the UI thread.
		try {
			new Thread(new Runnable() {
				public void run() {
					GetVersion();
					Message msg = version_handler.obtainMessage();
					version_handler.sendMessage(msg);
				}
			}).start();
		} catch (Exception ex) {
			toast(ex.toString());
		}

		// Views are bound before InitProc because location callbacks started there end in handler,
		// which writes to positiontv.
		InitControls();

		InitProc();

		// Intro runs as request code 0; its OK result triggers the phone number read, the
		// membership lookup and CallGCM.
		try {
			new Thread(new Runnable() {
				public void run() {
					Intent In = new Intent(MainActivity.this, Intro.class);
					In.putExtra("APISERVER", APISERVER);
					startActivityForResult(In, 0);
				}
			}).start();
		} catch (Exception ex) {
			toast(ex.toString());
		}
	}

	/**
	 * Binds the progress bar, the Setting and History buttons and the hold-to-talk call button.
	 */
	public void InitControls() {

		maintimeBar = (ProgressBar) findViewById(R.id.maintimebar);

		Button btn01 = (Button) findViewById(R.id.btn01);

		btn01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bSetting == false) {
					bSetting = true;
				} else {
					return;
				}
				// Setting receives the current member data; its return is request code 1, which
				// also reloads the distance preference.
				Intent iSetting = new Intent(MainActivity.this, Setting.class);
				iSetting.putExtra("APISERVER", APISERVER);
				iSetting.putExtra("cwnum", cwnum);
				iSetting.putExtra("phoneNumber", phoneNumber);
				iSetting.putExtra("add1", addr1);
				iSetting.putExtra("add2", addr2);
				iSetting.putExtra("sms", sms);
				startActivityForResult(iSetting, 1);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		Button btn02 = (Button) findViewById(R.id.btn02);

		btn02.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// History also uses request code 1, so returning from it clears bSetting and
				// reloads the distance as well.
				Intent iHistory = new Intent(MainActivity.this, TRS_History.class);
				iHistory.putExtra("APISERVER", APISERVER);
				iHistory.putExtra("cwnum", cwnum);
				startActivityForResult(iHistory, 1);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		Button btnCall = (Button) findViewById(R.id.btn04);
		// A touch listener rather than a click listener, so pressing starts recording and
		// releasing stops it.
		btnCall.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						Log.e("녹음중", "택시호출");
						// An empty address means no geocoded position yet; the GPS check may open
						// a consent dialog that leads to location settings.
						if (myPosition.equals("")) {
							MessageBox("위치정보오류", "주소정보가 없습니다.\n");
							chkGpsService();
						} else {
							// The address needs at least two words; for "A B C" the request
							// address becomes "A!B".
							String arr[] = myPosition.split(" ");
							if (arr.length < 2) {
								MessageBox("위치정보오류", "자세한 주소정보가 없습니다.");
							} else {
								sendAddress = arr[0] + "!" + arr[1];
								// ConnectionSend refreshes the reported position on its own thread
								// while RecordStart begins recording and the countdown.
								ConnectionSend();
								RecordStart();
							}
						}
					} catch (Exception e) {
						;
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The bar is reset here on the UI thread; RecordStop runs on a worker thread
					// because it uploads the file.
					try {
					    maintimeBar.setProgress(0);
					    maintimeBar.setVisibility(View.INVISIBLE);
						new Thread(new Runnable() {
							public void run() {
								RecordStop();
							}
						}).start();
					} catch (Exception ex) {
					    maintimeBar.setProgress(0);
					    maintimeBar.setVisibility(View.INVISIBLE);
						Log.e("Upload", ex.getMessage());
					}
					return true;
				} else {
					return false;
				}
			}
		});

		positiontv = (TextView) findViewById(R.id.positiontv);

		positiontv = (TextView) findViewById(R.id.positiontv);
	}

	/**
	 * Loads saved settings (GpsInterval defaults to 60000 ms, distance to "10000"), starts
	 * location tracking and starts the periodic location report.
	 */
	public void InitProc() {
		SharedPreferences pref = MainActivity.this.getSharedPreferences(
				"kic_taxi_user", MODE_PRIVATE);
		GpsInterval = pref.getString("GpsInterval", "60000").toString();
		
		sDistance = pref.getString("distance", "10000");
		
		MapDataLoad();

		ConnectionTimer();
		connTimer.start();
	}

	/**
	 * Asks Login2 for the member behind phoneNumber and stores cwnum, nickname, push setting and
	 * the current server; addresses and phone only go into fields. A key missing from the reply
	 * leaves the old value untouched.
	 */
	private void Login() {

		InternetChech();

		ConvertUtil Conv = new ConvertUtil();

		String Senduri = "hp=" + phoneNumber + ",type=택시,level2=고객";

		HashMap Rmap = Conv.DownloadAPIData(APISERVER + "Login2/", Senduri, "1",
				"OwnerInfo", "");

		SharedPreferences.Editor editor;
		SharedPreferences pref;

		pref = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		editor = pref.edit();

		if (Rmap.containsKey("cwnum")) {
			editor.putString("cwnum", Rmap.get("cwnum").toString());
			cwnum = Rmap.get("cwnum").toString();
		}

		if (Rmap.containsKey("addr01")) {
			addr1 = Rmap.get("addr01").toString();
		}

		if (Rmap.containsKey("addr02")) {
			addr2 = Rmap.get("addr02").toString();
		}

		if (Rmap.containsKey("phone")) {
			sms = Rmap.get("phone").toString();
		}

		if (Rmap.containsKey("name")) {
			editor.putString("NickName", Rmap.get("name").toString());
		}

		if (Rmap.containsKey("push")) {
			editor.putString("Push", Rmap.get("push").toString());
		}

		editor.putString("APISERVER", APISERVER);
		editor.commit();
	}

	/**
	 * Runs CallSend on a worker thread, then posts call_handler so the result message is shown on
	 * the UI thread.
	 */
	private void CallTaxi() {

		new Thread(new Runnable() {
			public void run() {
				try {
					CallSend();
					Message msg = call_handler.obtainMessage();
					call_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Sends a taxi call with the encoded coordinates and sendAddress; when offline it returns
	 * without touching rtnValue.
	 */
	public void CallSend() {

		InternetChech();
		if (bNetwork == false) {
			return;
		}

		String sendPOIX = "";
		String sendPOIY = "";

		ConvertUtil Conv = new ConvertUtil();

		// Coordinates use "!" for the decimal point and a fixed length: 127.0276 becomes
		// "127.027600000000", then "127!027600000000", cut to 9 characters "127!02760". A value of
		// zero or less is sent as empty.
		if (POIX > 0) {
			sendPOIX = (Double.toString(POIX) + "00000000").replace(".", "!").substring(0, 9);
		}
		if (POIY > 0) {
			// Latitude keeps 8 characters: 37.4979 gives "37!49790".
			sendPOIY = (Double.toString(POIY) + "00000000").replace(".", "!").substring(0, 8);
		}

		String Senduri = "cwnum=" + cwnum + "," + "poix=" + sendPOIX + ","
				+ "poiy=" + sendPOIY + "," + "address=" + sendAddress;
		Log.i("TaxiCall", Senduri);

		HashMap Rmap = Conv.DownloadAPIData(APISERVER + "TaxiCall/", Senduri, "1",
				"Common", "");

		if (Rmap.containsKey("rtnValue")) {
			rtnValue = Rmap.get("rtnValue").toString();
		}
	}

	/**
	 * Stops a second start and lets RecordStop run only once per recording, whichever of release
	 * or timeout reaches it first.
	 */
	private boolean isRecording = false;
	public MediaRecorder recorder;

	/**
	 * Gives vibration and sound feedback, then records microphone audio to
	 * kic_taxi_user/TRSSendMessage.mp4 on external storage, replacing any earlier file at that
	 * path.
	 */
	private void RecordStart() {
		if (isRecording)
			return; // 녹음중일때

		isRecording = true; // 녹음중으로 변경

		ConvertUtil cUtil = new ConvertUtil();

		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(300);

		try {
			// A failure to play the sound is ignored so it cannot stop the recording.
			MediaPlayer mp = MediaPlayer.create(this, R.raw.biff);
			mp.setVolume(1.0f, 1.0f);
			mp.start();
		} catch (Exception e) {

		}

		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath(), "kic_taxi_user");

		if (!dir.exists()) {
			dir.mkdirs();
		}

		// A recorder still held is stopped and released before a new one is made, because every
		// recording goes to the same file.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(dir.getAbsolutePath()
				+ "/TRSSendMessage.mp4");
		// The countdown starts only when prepare and start both succeed.
		try {
			recorder.prepare();
			recorder.start();
			RecordTimer();
		} catch (IllegalStateException e) {
			Toast.makeText(getApplicationContext(),
					"error : " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public String FileName = "";

	/**
	 * Seconds elapsed in the current recording, also used as the progress value.
	 */
	int val = 0;

	boolean RecordTimeOut = false;

	/**
	 * Loops through Handler messages: the first runs at once and sets val to 1, and each message
	 * schedules the next one a second later while val ≤ 10. The message that makes val 11, about
	 * 10 seconds in, stops and uploads. An earlier release clears isRecording, so the next message
	 * does nothing and the loop ends.
	 */
	private void RecordTimer() {
		val = 0;

		maintimeBar.setProgress(val);
		maintimeBar.setVisibility(View.VISIBLE);
		handlerRecord = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (isRecording) {
    					val++;
    					maintimeBar.setProgress(val);
    					if (val <= 10)
    						handlerRecord.sendEmptyMessageDelayed(0, 1000);
    					else {
    						RecordTimeOut = true;

    						// 여기서 녹음종료
    					    maintimeBar.setProgress(0);
    					    maintimeBar.setVisibility(View.INVISIBLE);
    						new Thread(new Runnable() {
    							public void run() {
    								RecordStop();
    							}
    						}).start();
    						toast("시간 초과로 자동 전송 되었습니다.");
    					}
					}
				} catch (Exception e) {
				    maintimeBar.setProgress(0);
				    maintimeBar.setVisibility(View.INVISIBLE);
					toast("음성호출 전송 실패");
				}
			}
		};
		handlerRecord.sendEmptyMessage(0);
	}

	/**
	 * Synchronized, and checks isRecording, because the release path and the timeout path each
	 * call it from their own thread and only one of them may upload. It stops the recorder,
	 * uploads the file, deletes it and registers the returned index.
	 */
	private synchronized void RecordStop() {
		if (!isRecording)
			return; // 녹음중이아닐때

		isRecording = false;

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

		String sUploadIdx = null;

		ConvertUtil cUtil = new ConvertUtil();

		HashMap Rmap = new HashMap<String, String>();

		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath(), "kic_taxi_user");
		String FilePath = dir.getPath() + "/TRSSendMessage.mp4";
		String ServerUrl = APISERVER + "UploadFile_Ver3";

		FileInputStream mFileInputStream = null;
		HttpURLConnection conn = null;
		try {
			File sourceFile = new File(FilePath);
			mFileInputStream = new FileInputStream(sourceFile);

			URL connectUrl = new URL(ServerUrl);

			// open connection
			conn = (HttpURLConnection) connectUrl
					.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
						+ "*****");

			// write data
			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());

			// Each chunk is what available() reports, capped at 1 MB: a 300 KB file is read in one
			// 300 KB buffer. When nothing is left, bufferSize becomes 0, read returns 0 and the
			// loop ends.
			int bytesAvailable = mFileInputStream.available();
			int maxBufferSize = 1024 * 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it out
			int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {

				dos.write(buffer, 0, bytesRead);
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			}

			// get response
			int serverResponseCode = conn.getResponseCode();
			if (serverResponseCode == 200) {
				InputStream is = conn.getInputStream();
				if (is != null) {
					sUploadIdx = ParsingData(is);
				}
			}

			mFileInputStream.close();
			dos.flush();
			dos.close();

			// The recording is deleted once the request has completed, whatever the response, so
			// it is not sent again.
			if (sourceFile != null && sourceFile.exists()) {
				sourceFile.delete();
			}

			// A second request ties the upload index to the member, coordinates, search distance
			// and type. Missing coordinates go out as "0" here, where CallSend sends them empty.
			if (sUploadIdx != null) {
				String sendPOIX = "0";
				String sendPOIY = "0";
				if (POIX > 0) {
					sendPOIX = (Double.toString(POIX) + "00000000").replace(".", "!")
							.substring(0, 9);
				}
				if (POIY > 0) {
					sendPOIY = (Double.toString(POIY) + "00000000").replace(".", "!")
							.substring(0, 8);
				}

				String Senduri = "cwnum=" + cwnum + "," + "idx=" + sUploadIdx
						+ "," + "poix=" + sendPOIX + "," + "poiy=" + sendPOIY
						+ "," 
						+ "distance=" + sDistance + "," 
						+ "type=택시";

				cUtil.DownloadAPIData(APISERVER + "UploadFileInfo_Group_Ver3_1/",
						Senduri, "1", "Common", "");
			}

		} catch (Exception e) {
			Log.i("RecordStop", e.toString());
		} finally {
			// Runs after success or failure alike, so the file stream is closed and the connection
			// released in every case.
			try {
				if (mFileInputStream != null) mFileInputStream.close();
			} catch (IOException e) {}
			if (conn != null) conn.disconnect();
		}

	}

	/**
	 * Pull-parses the reply and returns the text of the first rtnValue element; it returns null
	 * when none is found or parsing fails.
	 */
	public String ParsingData(InputStream input) {

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(new InputStreamReader(input));

			int parserEvent = parser.next();
			String tag;
			String text;
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				tag = parser.getName();
				if (tag != null && tag.equals("rtnValue")) {
					text = parser.nextText();
					return text;
				}
				parserEvent = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled. Request codes: 0 is Intro, 1 is Setting or History, 2 is
		// Join.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			if (requestCode == 0) {

				// Intro returning no data means continue; returning data means the whole app
				// should close.
				if (data == null) {
					try {
						TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						phoneNumber = mTelephonyMgr.getLine1Number();

						// A number with an international prefix loses its first three characters
						// and gains a leading "0": "+8210…" becomes "010…".
						if (phoneNumber.subSequence(0, 1).equals("+")) {
							phoneNumber = "0"
									+ phoneNumber.substring(3,
											phoneNumber.length());
						}

					} catch (Exception e) {
						Log.i("Jorin", e.toString());
						// Any failure here, such as a null number, leaves the phone number empty.
						phoneNumber = "";
					}

					try {
						SharedPreferences pref = MainActivity.this
								.getSharedPreferences("kic_taxi_user",
										MODE_PRIVATE);

						// Each default is the text "null"; only cwnum is tested, and its "null"
						// means no member id was ever stored.
						cwnum = pref.getString("cwnum", "null");

						addr1 = pref.getString("addr01", "null");

						addr2 = pref.getString("addr02", "null");

						sms = pref.getString("sms", "null");

						// With no stored member id, Join opens as request 2; otherwise push and
						// the map start.
						if (cwnum.equals("null")) {
							Intent iJoin = new Intent(MainActivity.this,
									Join.class);
							iJoin.putExtra("APISERVER", APISERVER);
							startActivityForResult(iJoin, 2);
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						} else {
							CallGCM();
						}

					} catch (Exception e) {
						Log.i("onActivityResult", e.toString());
					}

				} else {
					try {
						setResult(RESULT_OK, startintent);
						finish();
					} catch (Exception e) {
						Log.i("onActivityResult", e.toString());
					}
				}
			} else if (requestCode == 1) {
				try {
					
					bSetting = false;
					SharedPreferences pref = MainActivity.this
					.getSharedPreferences("kic_taxi_user",
							MODE_PRIVATE);
					sDistance = pref.getString("distance", "500");
					
				} catch (Exception ex) {
					Log.i("onActivityResult", ex.toString());
				}
			} else if (requestCode == 2) {
				try {
					// Join returns "x" as cwnum when the user quits registration, and this screen
					// then closes too.
					String Stutas = data.getStringExtra("cwnum");
					if (Stutas.equals("x")) {
						setResult(RESULT_OK, startintent);
						finish();
					} else {

						cwnum = data.getStringExtra("cwnum");

						addr1 = data.getStringExtra("addr01");

						addr2 = data.getStringExtra("addr02");

						sms = data.getStringExtra("phone");

						SharedPreferences pref = getSharedPreferences(
								"kic_taxi_user", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						// Only cwnum is saved, which is enough for the next start to skip Join.
						editor.putString("cwnum", cwnum);
						editor.commit();
						
						CallGCM();
						
					}
				} catch (Exception ex) {
					Log.i("onActivityResult", ex.toString());
				}
			}
		}
	}

	TextView positiontv;

	// 현재 위치 받아옴
	private void MapDataLoad() {
		// Sets POIX/POIY to a first value and registers the location listener; the GPS check may
		// show a consent dialog but does not stop the rest.
		chkGpsService();
		try {
			bestProvider = LocationManager.NETWORK_PROVIDER;
			locM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			currentLocation = locM
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			locL = new MyLocationListener();

			// The network provider is used when it already has a fix, otherwise GPS; either way
			// updates come at most every 10 s and after 5 m of movement.
			if (currentLocation != null) {
				locM.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 10000, 5, locL);
			} else {
				locM.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						10000, 5, locL);
			}

			// Without a fix, the last saved coordinates are used; a saved "0" means none was
			// stored, and the field stays 0.
			if (currentLocation == null) {

				SharedPreferences pref = getSharedPreferences("kic_taxi_user",
						MODE_PRIVATE);
				String tmpX = pref.getString("POIX", "0");
				String tmpY = pref.getString("POIY", "0");

				if (tmpX.equals("0")) {
				} else {
					POIX = Double.parseDouble(tmpX);
				}
				if (tmpY.equals("0")) {
				} else {
					POIY = Double.parseDouble(tmpY);
				}
			} else {
				POIX = currentLocation.getLongitude();
				POIY = currentLocation.getLatitude();
			}

		} catch (Exception e) {
			// Any failure leaves the position at (0,0), which ShowMe and workThread treat as
			// unknown.
			POIX = 0;
			POIY = 0;
		}
	}

	/**
	 * Longitude (POIX) and latitude (POIY) in degrees; 0 on either axis counts as "no position"
	 * throughout.
	 */
	public double POIX = 0, POIY = 0;

	public class MyLocationListener implements LocationListener {
		/**
		 * Each fix is saved so MapDataLoad can fall back to it on the next start, then the
		 * position is reported and the taxi list refreshed.
		 */
		public void onLocationChanged(Location loc) {

			POIX = loc.getLongitude();
			POIY = loc.getLatitude();

            SharedPreferences pref = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("POIX",Double.toString(POIX));
            editor.putString("POIY",Double.toString(POIY));
            editor.commit();

            ConnectionSend();

            MapReFresh();
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

    /**
     * Search radius sent with GetCarPos and with voice uploads, kept as the text read from
     * preferences.
     */
    public String sDistance;

	/**
	 * Copies myPosition into positiontv after sendLocation, because views may only change on the
	 * UI thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			positiontv.setText(myPosition);
		}

	};

	/**
	 * Runs after workThread. Since workThread has already redrawn the own marker, an empty or
	 * failed fetch leaves only that marker.
	 */
	final Handler Maphandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (mItems.size() > 0) {
					ShowOrder();
				}

			} catch (Exception e) {

			}
		}

	};

	/**
	 * Runs on a worker thread: it reverse-geocodes, stores the coordinates and address, and
	 * reports them to KtcCarPositionUpdate. Nothing is sent while offline or when geocoding gives
	 * no address.
	 */
	private void sendLocation() {

		InternetChech();
		if (bNetwork == false) {
			return;
		}

		String sendPOIX = "";
		String sendPOIY = "";

		// Latitude comes first; trim removes the two newlines that showNowHere appends.
		myPosition = showNowHere(POIY, POIX, false);

		myPosition = myPosition.trim();

		if (myPosition.equals("")) {
			return;
		}

		ConvertUtil Conv = new ConvertUtil();

		if (POIX > 0) {
			sendPOIX = (Double.toString(POIX) + "00000000").replace(".", "!").substring(0, 9);
		}
		if (POIY > 0) {
			sendPOIY = (Double.toString(POIY) + "00000000").replace(".", "!").substring(0, 8);
		}

		SharedPreferences.Editor editor;
		SharedPreferences pref;

		pref = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		editor = pref.edit();
		editor.putString("POIX", Double.toString(POIX));
		editor.putString("POIY", Double.toString(POIY));
		editor.putString("Address", myPosition);
        editor.commit();

		// The request uses "," between fields, so spaces become "!" and commas "."; "A B, C"
		// becomes "A!B.!C".
		String sendPosition = myPosition.replace(" ", "!").replace(",", ".");

		String Senduri = "cwnum=" + cwnum + "," + "poix=" + sendPOIX + ","
				+ "poiy=" + sendPOIY + "," + "address=" + sendPosition;

		HashMap Rmap = Conv.DownloadAPIData(APISERVER + "KtcCarPositionUpdate/",
				Senduri, "1", "Common", "");

	}

	/**
	 * Joins admin area, locality and thoroughfare with spaces, skipping nulls, and appends "\n\n"
	 * when anything was found. With no result, get(0) throws and the catch returns "".
	 */
	private String showNowHere(double currentlati, double currentlongi,
			boolean point) {

		StringBuilder sb = new StringBuilder();
		String curAdr = "";
		try {
			Geocoder goeCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
			List<Address> listAddress = goeCoder.getFromLocation(currentlati,
					currentlongi, 1);

			if (listAddress.get(0).getAdminArea() != null) {
				sb.append(listAddress.get(0).getAdminArea());
				sb.append(" ");
			}

			if (listAddress.get(0).getLocality() != null) {
				sb.append(listAddress.get(0).getLocality());
				sb.append(" ");
			}

			if (listAddress.get(0).getThoroughfare() != null) {
				sb.append(listAddress.get(0).getThoroughfare());
			}

			if (("").equals(sb.toString())) {
			} else {
				sb.append("\n\n");
			}
			curAdr = sb.toString();

		} catch (Exception e) {
			curAdr = "";
		}

		return curAdr;

	}

	/**
	 * Drives the periodic location report; cancelled in finishApp.
	 */
	private CountDownTimer connTimer;

	private void ConnectionTimer() {
		// Runs 130 * 10000 = 1,300,000 ms; with the default 60000 ms tick that is about 21 reports
		// before onFinish starts it again, so reporting continues until it is cancelled.
		connTimer = new CountDownTimer(130 * 10000,
				Integer.parseInt(GpsInterval)) {

			@Override
			public void onTick(long millisUntilFinished) {
				try {

					ConnectionSend();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				ConnectionPool();
			}
		};
	}

	/**
	 * Runs sendLocation on a worker thread, then handler refreshes the label; the timer, the
	 * location listener and the call button all call it, so several runs can overlap.
	 */
	private void ConnectionSend() {

		new Thread(new Runnable() {
			public void run() {
				try {
					sendLocation();
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Restarting the same timer makes the 1,300,000 ms cycle repeat indefinitely.
	 */
	private void ConnectionPool() {
		connTimer.start();
	}

    HashMap map;

	/**
	 * Adds a new overlay for the own position to the map's overlay list; workThread clears that
	 * list before calling it again.
	 */
	public void ShowMe() { // 아이콘 표시해주는 부분

		mapOverlays = mapView.getOverlays();
		itemizedOverlay = new MyItemizedOverlay(drawable, mapView);

		// Without a position a fixed default point is used and the map moves and zooms there; with
		// a real position, the first ShowOrder does the centering.
		if (POIX == 0 || POIY == 0) {
			mypoint = new GeoPoint((int) (37566793),
					(int) (126978157));
		} else {
			// GeoPoint takes microdegrees: 37.4979 becomes 37497900.
			mypoint = new GeoPoint((int) (POIY * 1E6),
					(int) (POIX * 1E6));
		}

		OverlayItem overlayitem = new OverlayItem(mypoint, "내위치", null);
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);

		if (POIX == 0 || POIY == 0) {
			MapController mapControl = mapView.getController();
			mapControl.animateTo(mypoint);
			mapControl.setZoom(20);
		}
	}

	/**
	 * Builds one overlay from mItems; a taxi whose coordinate strings are 7 characters or shorter
	 * is left off the map.
	 */
	public void ShowOrder() {
		itemizedOverlay2 = new MyItemizedOverlay(drawable2, mapView);

		for (int i = 0; i < mItems.size(); i++) {

			if (mItems.get(i).item_poix.length() > 7
					&& mItems.get(i).item_poiy.length() > 7) {
				point2 = new GeoPoint(
						(int) (Double.parseDouble(mItems.get(i).item_poiy) * 1E6),
						(int) (Double.parseDouble(mItems.get(i).item_poix) * 1E6));

				OverlayItem overlayitem2 = new OverlayItem(point2,
						mItems.get(i).item_name, mItems.get(i).item_hp);
				itemizedOverlay2.addOverlay(overlayitem2);
			}
		}
		mapOverlays.add(itemizedOverlay2);

		if (bCheck == true) {
			bCheck = false;
			MapController mapControl = mapView.getController();
			mapControl.animateTo(mypoint);
			mapControl.setZoom(20);
			toast("정보 수신 완료");
		}

	}

	/**
	 * Required by MapActivity; false because no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Same 1,300,000 ms span as connTimer, ticking every 30,000 ms: about 43 refreshes before
	 * onFinish restarts it.
	 */
	private void CycleTimer() {
		MapTimer = new CountDownTimer(130 * 10000, mapInterval) {

			@Override
			public void onTick(long millisUntilFinished) {
				try {
					MapReFresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				MapConnectionPool();
			}
		};
	}

	public void MapConnectionPool() {
		MapTimer.start();
	}

	/**
	 * Runs workThread on a worker thread, then Maphandler draws on the UI thread; errors are
	 * swallowed, so a failed fetch draws no taxis.
	 */
	public void MapReFresh() {

		new Thread(new Runnable() {
			public void run() {
				try {
					workThread();
					Message msg = Maphandler.obtainMessage();
					Maphandler.sendMessage(msg);
				} catch (Exception e) {

				}
			}
		}).start();

	}

	/**
	 * Does nothing until position, address and the overlay list all exist. mapOverlays is set only
	 * by ShowMe from CallGCM, so no refresh happens before a member id is known.
	 */
	public void workThread() {

		if (POIX == 0 || POIY == 0 || myPosition.equals("") || mapOverlays == null) {
		} else {

			String sendPOIX = "";
			String sendPOIY = "";

			if (POIX > 0) {
				sendPOIX = (Double.toString(POIX) + "00000000").replace(".", "!")
						.substring(0, 9);
			}
			if (POIY > 0) {
				sendPOIY = (Double.toString(POIY) + "00000000").replace(".", "!")
						.substring(0, 8);
			}

			// The list and the overlays are reset before the fetch, so the map shows only the own
			// marker until Maphandler draws the new taxis.
			mItems.clear();

			// 지도 오버레이는 지도를 그리는 UI 스레드에서 바꾼다
			runOnUiThread(new Runnable() {
				public void run() {
					mapOverlays.clear();

					ShowMe();
				}
			});

			String sendaddr = "";

			String arr[] = myPosition.split(" ");
			if (arr.length < 2) {
				sendaddr = myPosition.replace(" ", "!");
			} else {
				sendaddr = arr[0] + "!" + arr[1];
			}

			ConvertUtil Conv = new ConvertUtil();

			try {

				String Senduri = "cwnum=" + cwnum + "," + "poix=" + sendPOIX
						+ "," 
						+ "poiy=" + sendPOIY + "," 
						+ "distance=" + sDistance + "," 
						+ "type=택시";

				// The code expects each key's value to be a comma-separated list, where index i of
				// every list describes the same taxi; they are split back into parallel arrays
				// below.
				map = Conv.DownloadAPIData(APISERVER + "GetCarPos/",
						Senduri, "2", "ArrayOfTaxiPos", "TaxiPos");

				if (map.containsKey("cwnum")) {

					String sCwnum[] = null;
					String sHp[] = null;
					String sName[] = null;
					String sPoix[] = null;
					String sPoiy[] = null;

					sCwnum = map.get("cwnum").toString().split(",");
					sHp = map.get("hp").toString().split(",");
					sName = map.get("name").toString().split(",");
					sPoix = map.get("poix").toString().split(",");
					sPoiy = map.get("poiy").toString().split(",");

					// The loop follows the poix list; a taxi with "0" for either coordinate is
					// skipped. The 50 ms sleep per entry means 20 taxis take about a second.
					for (int i = 0; i < sPoix.length; i++) {

						if (sPoix[i].equals("0")) {
						} else {
							if (sPoiy[i].equals("0")) {
							} else {
								mItems.add(new TextItem(sCwnum[i], sHp[i],
										sName[i], sPoix[i], sPoiy[i]));
							}
						}

						Thread.sleep(50);
					}
				}

			} catch (Exception e) {
				// Any error, such as a missing key or a shorter list, ends the refresh and keeps
				// the taxis added so far.
				return;
			}

		}
	}

	public void CallGCM() {

		try {
			intent_Service = new Intent(this, NotiService.class); // 알람 서비스
			sender_Service = PendingIntent.getService(this, 0, intent_Service,
					0);
			// The first service run is 10 s from now, then every 600,000 ms (10 minutes); the am
			// check stops later calls from scheduling it again.
			long firstime = SystemClock.elapsedRealtime();
			firstime += 1000 * 10; // 10초 후에 알람설정
			if (am == null) {
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
						1000 * 60 * 10, sender_Service); // 10분간격
			}

			mContext = this;
			GCMRegistrar.checkDevice(mContext);
			GCMRegistrar.checkManifest(mContext);
			// Registration is dropped and requested again on every call, and requested once more
			// if the id is still empty.
			GCMRegistrar.unregister(mContext);
			GCMRegistrar.register(mContext, PROJECT_ID);

			if (GCMRegistrar.getRegistrationId(mContext).equals("")) {
				GCMRegistrar.register(mContext, PROJECT_ID);
			}
			GCMRegistrar.getRegistrationId(mContext);

			// The map is set up here, after membership is settled. ShowMe must run before MapTimer
			// starts, because workThread needs mapOverlays.
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true);
			drawable = this.getResources().getDrawable(
					R.drawable.brm_main_taxi_icon1);
			drawable2 = this.getResources().getDrawable(
					R.drawable.brm_main_taxi_icon3);

			ShowMe(); // 아이콘 표시

			CycleTimer();
			MapTimer.start();

		} catch (Exception ex) {
			Log.i("CallGCM", ex.getMessage());
		}
	}

	/**
	 * Returns true when the allowed-providers setting contains "gps"; otherwise it shows a consent
	 * dialog whose accept button opens location settings, and returns false.
	 */
	private boolean chkGpsService() {
		String gps = android.provider.Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (gps.indexOf("gps", 0) >= 0) {

			// 사용 상태라면
			return true;
		} else {
			// GPS OFF 상태인 경우, GPS 설정 화면으로 가는 다이얼로그 출력
			LinearLayout firstll = (LinearLayout) View.inflate(this,
					R.layout.popdialog, null); // 해당 레이아웃을 인플레이션함

			new AlertDialog.Builder(this).setTitle("위치정보 수집 이용 약관") // 다이얼로그

					.setView(firstll) // 띄우고자 하는 레이아웃
					.setPositiveButton("수락", new DialogInterface.OnClickListener() { // 예버튼생성.

						public void onClick(DialogInterface dialog, int which) {// 예를 누르면
							// GPS설정 화면으로 이동

							Intent gpsOptionsIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							gpsOptionsIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(gpsOptionsIntent);
						}
					}).setNegativeButton("닫기", new DialogInterface.OnClickListener() { // 아니오버튼

						public void onClick(DialogInterface dialog, int which) {
							// 아무것도 안 함
						}
					}).show();
			return false;
		}

	}

	/**
	 * Reads the installed version, then asks the server for the current one. serverVersionName
	 * stays "" when the reply lacks versionName, and version_handler treats that as "no update".
	 */
	private void GetVersion() {
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
			versionCode = String.valueOf((getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionCode));

			ConvertUtil Conv = new ConvertUtil();

			HashMap rmap = new HashMap<String, String>();

			String nameVer = "code=new_taxi_user";

			rmap = Conv.DownloadAPIData(APISERVER + "KtcApplicationVersion/",
					nameVer, "1", "ApplicationVersion", "");

			String tmpserverVersionName = "";

			if (rmap.containsKey("versionName")) {
				tmpserverVersionName = rmap.get("versionName").toString();
				serverVersionName = tmpserverVersionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
	}

	/**
	 * bNetwork becomes true only when Wi-Fi or mobile is actually connected; being available is
	 * not enough.
	 */
	private void InternetChech() {
		/* 인터넷 연결 유무 */
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifiAvail = wifi != null && wifi.isAvailable();
		boolean isWifiConn = wifi != null && wifi.isConnected();
		boolean isMobileAvail = mobile != null && mobile.isAvailable();
		boolean isMobileConn = mobile != null && mobile.isConnected();

		if (!isWifiConn && !isMobileConn) {
			bNetwork = false;
		} else {
			bNetwork = true;
		}
	}

	public void MessageBox(String title, String str) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(str);
		alert.setIcon(R.drawable.brm_icon_taxi_128);
		alert.setPositiveButton("닫기", null);
		alert.show();
	}

	/**
	 * Must be called on the UI thread; a null text is shown as "NULL".
	 */
	public void toast(String str) {
		if (str == null) {
			str = "NULL";
		}
		Toast.makeText(this, str.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only a non-empty server version that differs from the installed one shows the dialog; its
	 * button closes the app and opens the store page.
	 */
	final Handler version_handler = new Handler() {
		public void handleMessage(Message msg) {

			toast("버전 : " + versionName);

			// An empty server version means the request failed, which is no reason to update.
			if (serverVersionName.equals(versionName) || serverVersionName.equals("")) {
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("최신 버전이 아닙니다.");
				builder.setMessage("업데이트가 필요합니다.\n"
						+ "확인을 누르시면 마켓으로 이동합니다.\n" + "이동 후 '업데이트' 를 눌러주세요.");

				builder.setPositiveButton("업데이트",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finishApp();
								String uri = "market://details?id=ktc.taxi.user";
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(uri));
								startActivity(intent);
							}
						});
				builder.show();

			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true still allows the menu to open.
		return true;
	}

	// BACK KEY 눌렀을 경우 종료
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only asks; returning true consumes it, so the screen closes only through
		// finishApp when "예" is chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("종료");
				builder.setIcon(R.drawable.brm_icon_taxi_128);
				builder.setMessage("종료 하시겠습니까?");

				builder.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finishApp();
							}
						});
				builder.setNegativeButton("아니오",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();

			} catch (Exception e) {
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the location report timer, returns OK with startintent to the caller and finishes;
	 * errors are ignored.
	 */
	public void finishApp() {
		try {
			toast("종료합니다");

			connTimer.cancel();

			setResult(RESULT_OK, startintent);

			finish();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// MapTimer exists only after CallGCM and locL only after MapDataLoad reaches it, hence the
		// null checks.
		super.onDestroy();
		// 종료 후에는 지도 갱신과 위치 수신을 멈춘다
		if (MapTimer != null)
			MapTimer.cancel();
		if (locL != null)
			locM.removeUpdates(locL);
	}

}
