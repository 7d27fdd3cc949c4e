/*
 * Settings screen for the taxi user app, covering push on/off, nickname, search distance, media
 * volume and switching between user and driver type. On start it reads the saved values from the
 * "kic_taxi_user" preferences and the type from "kic_taxi", then Init fills the views and attaches
 * the listeners. Push and nickname changes go to the server on a worker thread, and the handler
 * stores them locally only when the reply has rtnValue "1". Distance, volume and type are applied
 * at once on the device without a server call. A second path (loginProc, Login, loginhandler)
 * loads name and push from the server behind a progress dialog.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class Setting extends Activity 
{
	/**
	 * Base address from the starting intent; endpoint names such as "Login/" are appended to it
	 * directly, so any separator must already be part of it.
	 */
	String APISERVER = "";
	EditText NickName;
	Button btnPushOn;
	Button btnPushOff;
	Button btnUser;
	Button btnDriver;
	Spinner spnDistance;
	SharedPreferences prefs;
	
	/**
	 * Normally "Y" or "N" from preferences, but Login can overwrite it with whatever text the
	 * server sends, including "null".
	 */
	String sPush;
	String sName;
	String sDistance;
	
	private AudioManager mAudioManager;
	private SeekBar mVolumnSeekBar;
	TextView lblVolumn;
	
	/**
	 * cwnum comes from the intent and goes with every save; rtnValue and rtnMsg are written on the
	 * worker thread and read later by the handler.
	 */
	String cwnum = "";
	String rtnValue = "";
	String rtnMsg = "";
	
	String phoneNumber = "";
	/**
	 * Set to "13" by InternetChech when neither Wi-Fi nor mobile data is connected.
	 */
	String isLogin = "";
	
	/**
	 * The bar's maximum is the music stream's own maximum, so progress is used as the volume level
	 * as is; flag 0 changes the volume without showing the system volume panel.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onProgressChanged(SeekBar seek, int progress, boolean b) {
			int seekId = seek.getId();
			switch (seekId){
			case R.id.mVolumnSeekBar:
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				lblVolumn.setText("볼륨>>" + Integer.toString(progress));
				break;
			}
		}
		
		public void onStartTrackingTouch(SeekBar seek) {
		}
		
		public void onStopTrackingTouch(SeekBar seek) {
		}
    };	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);

        Intent intent = getIntent();
        APISERVER = intent.getStringExtra("APISERVER");
		phoneNumber = intent.getStringExtra("phoneNumber");
		cwnum = intent.getStringExtra("cwnum");
        
		//기존 저장값 읽어오기
		SharedPreferences prefs = getSharedPreferences("kic_taxi_user", Activity.MODE_PRIVATE);
		// A first run with nothing saved starts with push on.
		sPush = prefs.getString("Push", "Y").toString();
		sName = prefs.getString("NickName", "").toString();

		sDistance = prefs.getString("distance", "500");	//기본값 500m
        
        // Init must come after these reads because it fills the views from sPush, sName and
        // sDistance.
        Init();		
    }
	
	private void Init() 
	{
	
		NickName = (EditText)findViewById(R.id.editName);
		btnPushOn = (Button)findViewById(R.id.btnPushCheck);
		btnPushOff = (Button)findViewById(R.id.btnPushUnCheck);
		
		spnDistance = (Spinner)findViewById(R.id.Spin_distance);

		btnUser = (Button)findViewById(R.id.btnUser);
		btnDriver = (Button)findViewById(R.id.btnDriver);
		
		//kic타입 읽어오기
		prefs = getSharedPreferences("kic_taxi", Activity.MODE_PRIVATE);
		String type = prefs.getString("TYPE", "USER").toString();
		
		// Only the button for the current type is visible, and tapping it switches to the other
		// type.
		if(type.equals("USER"))
		{
			//버튼
			btnUser.setVisibility(View.VISIBLE);
			btnDriver.setVisibility(View.INVISIBLE);
		}
		else
		{
			//버튼
			btnDriver.setVisibility(View.VISIBLE);
			btnUser.setVisibility(View.INVISIBLE);
		}
		
		//볼륨값
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
        NickName.setText(sName);
        
        // Exactly one push button is visible and it shows the current state; any value other than
        // "Y" shows the off button.
        if(sPush.equals("Y"))
        {
        	btnPushOn.setVisibility(View.VISIBLE);
        	btnPushOff.setVisibility(View.INVISIBLE);
        }
        else
        {
        	btnPushOn.setVisibility(View.INVISIBLE);
        	btnPushOff.setVisibility(View.VISIBLE);
        }
               
        Button btnMain = (Button)findViewById(R.id.btnMain);
        
        btnMain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
        		// Returns RESULT_OK with the intent that started this screen, the same as the back
        		// key does.
        		setResult(RESULT_OK, getIntent());
	        	finish();
			}
		});
        
        // The off button is only visible while push is off, so tapping it turns push on: sPush
        // goes from "N" to "Y" and the request sends push=Y.
        btnPushOff.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btnPushOff.setVisibility(View.INVISIBLE);
				btnPushOn.setVisibility(View.VISIBLE);
				sPush = "Y";
				
				//저장
				SaveSetting();
			}
		});
        
        btnPushOn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btnPushOff.setVisibility(View.VISIBLE);
				btnPushOn.setVisibility(View.INVISIBLE);
				sPush = "N";
				
				//저장
				SaveSetting();
			}
		});
        
        Button btnModify = (Button)findViewById(R.id.btnModify);
        btnModify.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// sName changes here, but sendUserSetting and the handler read the name from the
				// EditText again.
				sName = NickName.getText().toString();
				
				//저장
				SaveSetting();	
			}
		});
        
        //기사로 적용
        btnUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btnDriver.setVisibility(View.VISIBLE);
				btnUser.setVisibility(View.INVISIBLE);
				
				//type값 저장
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("TYPE", "DRIVER");
				edit.commit();
        		
				finish();
				
				Intent intent = new Intent(Setting.this, SelectUserType.class);
				// CLEAR_TOP removes the activities above an existing SelectUserType in the task,
				// and NEW_TASK lets it start in its own task if needed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});       
        
        btnDriver.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				btnUser.setVisibility(View.VISIBLE);
				btnDriver.setVisibility(View.INVISIBLE);
				
				//type값 저장
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("TYPE", "USER");
				edit.commit();
				
				finish();
				
				Intent intent = new Intent(Setting.this, SelectUserType.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});
        
        
        //볼륨조절
		lblVolumn = (TextView)findViewById(R.id.lblVolumn);
		mVolumnSeekBar = (SeekBar) findViewById(R.id.mVolumnSeekBar);
		mVolumnSeekBar.setMax(max);//max
		// Progress is set before the listener is attached, so filling in the current volume does
		// not call setStreamVolume.
		mVolumnSeekBar.setProgress(cur);//current
		mVolumnSeekBar.setOnSeekBarChangeListener(seekBarListener);
		lblVolumn.setText("볼륨 조절 >> " + cur);

		//거리 선택 스핀
		int spinnerIndex = 0;
		// These indexes must match the spinner's entry order (1km, 3km, 5km, 10km) and the switch
		// in onItemSelected. Any other stored value shows index 3, including the default "500".
		if(sDistance.equals("1000"))
		{
			spinnerIndex=0;//1km
		}
		else if(sDistance.equals("3000"))
		{
			spinnerIndex=1;//3km
		}
		else if(sDistance.equals("5000"))
		{
			spinnerIndex=2;//5km
		}
		else
		{
			spinnerIndex=3;//10km
		}
		// Selected at once, before the listener below is set, so this first selection is not
		// reported and a stored value that the spinner lacks, such as the default "500", stays.
		spnDistance.setSelection(spinnerIndex, false);
		
		spnDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int location,
					long arg3) 
			{
				// For example, picking the third entry (location 2) stores "5000", which the
				// mapping above turns back into index 2 the next time the screen opens.
				switch(location)
				{
				case 0:
					 sDistance = "1000";
					 break;
				case 1:
					 sDistance = "3000";
					 break;
				case 2:
					 sDistance = "5000";
					 break;
				case 3:
					 sDistance = "10000";
					 break;
				}
				
				 //기본값 저장	
		    	SharedPreferences prefs = getSharedPreferences("kic_taxi_user", Activity.MODE_PRIVATE);					
		    	SharedPreferences.Editor edit = prefs.edit();
		    	edit.putString("distance", sDistance);
		    	edit.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	}

	private void SaveSetting() 
	{
		 // The request runs on its own thread; the handler, created on the main thread, then shows
		 // the toast and writes preferences there.
		 new Thread(new Runnable() 
		    {
		        public void run()
		        {
		            try 
		            {
		            	sendUserSetting();
		            		    		           	
		            	final Message message = handler.obtainMessage();
		            	handler.sendMessage(message);		            	
		            }
		            catch (Exception e) {e.printStackTrace(); rtnValue = ""; handler.sendEmptyMessage(0);}
		        }
		    }).start();
		
	}
	
	private void sendUserSetting() 
	{
		ConvertUtil fun = new ConvertUtil();
		// Commas separate the fields, so a comma in the name is sent as '.', as in addresses.
		String name = NickName.getText().toString().replace(",", ".");
		
		// For example, cwnum "A1", name "Kim, J" and push "Y" give "cwnum=A1,name=Kim. J,push=Y".
		final String postData = "cwnum=" + cwnum + ",name=" + name + ",push=" + sPush;
		HashMap<String, String> hmResultMap = fun.DownloadAPIData(APISERVER + "UserSetting2/", postData, "1", "Common", "");
		
		// A reply without "rtnValue" counts as a failed save.
		if (hmResultMap.containsKey("rtnValue")) 	rtnValue = hmResultMap.get("rtnValue").toString();
		else rtnValue = "";
		// When the reply has no errorMsg, rtnMsg keeps the text from the previous save.
		if (hmResultMap.containsKey("errorMsg")) 	rtnMsg = hmResultMap.get("errorMsg").toString();
	
	}
	
	final Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(final Message msg)
    	{
    		// Only "1" counts as success; on failure the stored Push and NickName stay as they
    		// were, even though the buttons already show the new push state.
    		if (rtnValue.equals("1"))
    		{
    			toast("저장 되었습니다.");
    			getSharedPreferences("kic_taxi_user", Activity.MODE_PRIVATE).edit().putString("Push", sPush)
    					.putString("NickName", NickName.getText().toString()).commit();
    		}
    		else 
    		{
    			toast("저장 실패");
    		}
    	}
    };
	
	//로그인
	private void loginProc() 
	{
		try
		{
			// The first showDialog builds the dialog through onCreateDialog; loginhandler
			// dismisses it on both of its branches.
			showDialog(PROGRESS_DIALOG);

			new Thread(new Runnable() 
		    {
		        public void run()
		        {
		            // Login fills sName, sPush and isLogin on this worker thread, and the message
		            // then hands them to loginhandler on the main thread.
		            Login();
		            final Message message = loginhandler.obtainMessage();
		            loginhandler.sendMessage(message);
		        }
		    }).start();
		}
		catch (Exception e) {}
	}
	
	final Handler loginhandler = new Handler()
    {
    	@Override
    	public void handleMessage(final Message msg)
    	{
    		// With no network, the fields are not applied to the views and a notice is shown
    		// instead.
    		if(isLogin.equals("13"))
			{
				MessageBox("알림", "인터넷이 되지 않습니다. \n인터넷을 확인해 주세요. ");
			}
			else
			{   		
				// A literal "null" from the server is treated as push off.
				if(sPush.equals("null") || sPush.equals("N"))
				{
					btnPushOn.setVisibility(View.INVISIBLE);
		        	btnPushOff.setVisibility(View.VISIBLE);
				}
				else
				{
					btnPushOn.setVisibility(View.VISIBLE);
		        	btnPushOff.setVisibility(View.INVISIBLE);
				}
				
				// A literal "null" name is shown as an empty field.
				if(sName.equals("null"))
				{
					NickName.setText("");
				}
				else
				{
					NickName.setText(sName);
				}
			}
			
			//Login Dialog 숨기기
			dismissDialog(PROGRESS_DIALOG);
    	}
    };
    
    private void Login() 
	{
    	// The check only sets isLogin; the request below is sent either way.
    	InternetChech();
    	
    	ConvertUtil fun = new ConvertUtil();	
		final String postData = "hp=" + phoneNumber;
		HashMap<String, String> hmResultMap = fun.DownloadAPIData(APISERVER + "Login/", postData, "1", "OwnerInfo", "");
		
		// Keys missing from the reply leave the values read from preferences in place.
		if (hmResultMap.containsKey("name")) 			sName = hmResultMap.get("name").toString();
		if (hmResultMap.containsKey("push")) 			sPush = hmResultMap.get("push").toString();
		
	}
    
    private void InternetChech() 
    {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
		// 와이파이 접속 상태 확인
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiAvailable = wifi != null && wifi.isAvailable();
		boolean isWifiConnect = wifi != null && wifi.isConnected();

		// gprs 접속 상태 확인
		NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isGPRSAvailable = gprs != null && gprs.isAvailable();
		boolean isGPRSConnect = gprs != null && gprs.isConnected();

		// Only a live connection counts; a network that is merely available is not enough.
		if (!isWifiConnect && !isGPRSConnect)
		{
			isLogin = "13";
		}
	}
	
    private final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) 
		{
			case PROGRESS_DIALOG:
				// Spinner-style dialog; after the first build it is reused through the showDialog
				// and dismissDialog calls.
				progressDialog = new ProgressDialog(Setting.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("정보를 가져오는 중입니다.\n\n잠시만 기다려 주세요.");
				return progressDialog;
			default:
			return null;
		}
	}
	  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_BACK) 
        {	//이전 눌렀을때
        	try
        	{
	        	// The back key returns RESULT_OK with the starting intent, matching the main
	        	// button, and the catch does the same.
	        	setResult(RESULT_OK, getIntent());
	        	finish();
        	}
        	catch (Exception e) {setResult(RESULT_OK, getIntent());
	        	finish();}
        }        		
		
		// super is still called and its result returned, for the back key as well as for all other
		// keys.
		return super.onKeyDown(keyCode, event);
	}
	
	public void MessageBox(String Title, String Msg) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Title);
		alert.setMessage(Msg);
		// With a null listener, the button only closes the dialog.
		alert.setPositiveButton("닫기", null);
		alert.show();
	}

	//토스트
	public void toast(String msg)
	{
		// A null message is shown as "NULL", so Toast never gets null text.
		if(msg == null)
			msg = "NULL";
		Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
	}
}
