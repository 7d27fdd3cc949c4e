/*
 * Shows a settings screen for a driver's nickname, push flag, user or driver type and media
 * volume. onCreate takes the server base address, phone number and cwnum from the launching intent
 * and reads the saved push flag and nickname, then Init binds the views and their listeners. Each
 * save runs sendUserSetting on a worker thread, which leaves the reply in rtnValue and rtnMsg, and
 * handler then reads those fields on the main thread to toast and persist. Changing the type
 * writes TYPE to a second preferences file and restarts at SelectUserType. loginProc follows the
 * same thread-then-handler pattern, with Login and loginhandler reloading the name and push flag.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class DriverSetting extends Activity {
	/**
	 * Base address that endpoint names such as "UserSetting2/" and "Login/" are appended to.
	 */
	String APISERVER="";
	/**
	 * rtnValue and rtnMsg are written by the worker thread and read by handler once its message
	 * arrives.
	 */
	String cwnum="",rtnValue="",rtnMsg="";
	String phoneNumber="";
	/**
	 * Set to "13" by InternetChech when neither wifi nor mobile is connected, and checked by
	 * loginhandler.
	 */
	String isLogin="";
	SharedPreferences prefs;
	//레이아웃 
	Button btnPushOn,btnPushOff,btnUser,btnDriver;
	TextView lblVolumn;
	/**
	 * Current nickname and push flag ("Y" or "N"); sendUserSetting sends sPush with each save.
	 */
	String sName,sPush;
	
	//환경 설정 테이터 
	EditText NickName;
	/** Progress Dialog */
    private final int PROGRESS_DIALOG=0;
    /** Progress Dialog */
    ProgressDialog progressDialog; 
    
    /** Audio manager to get the info and adjust the volume*/
	private AudioManager mAudioManager;
	
	private SeekBar mVolumnSeekBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_config);
		
		Intent intent=getIntent();
		APISERVER=intent.getStringExtra("APISERVER");
		phoneNumber=intent.getStringExtra("phoneNumber");
		cwnum=intent.getStringExtra("cwnum");
        SharedPreferences pref = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
        // Defaults to "Y", so push shows as on until a setting has been saved.
        sPush = pref.getString("Push", "Y").toString();  
        sName = pref.getString("NickName", "").toString(); 
        
        // Must run after setContentView, because Init looks up views in that layout.
        Init();
        
        
        
	}
	private void Init()
	{	NickName=(EditText)findViewById(R.id.editName);
		btnPushOn=(Button)findViewById(R.id.btnPushCheck);
		btnPushOff=(Button)findViewById(R.id.btnPushUnCheck);
		btnUser=(Button)findViewById(R.id.btnUser);
		btnDriver=(Button)findViewById(R.id.btnDriver);
		
        // Kept in "kic_taxi", separate from the "kic_taxi_driver" file that holds push and
        // nickname; TYPE defaults to "USER".
        prefs=getSharedPreferences("kic_taxi", MODE_PRIVATE); 
        String TYPE = prefs.getString("TYPE","USER").toString(); 
        // Exactly one type button is visible, and it names the current type; tapping it switches
        // to the other type.
        if(TYPE.equals("USER"))
		{
	        btnUser.setVisibility(View.VISIBLE);
	        btnDriver.setVisibility(View.INVISIBLE);
		}
		else
		{
	        btnDriver.setVisibility(View.VISIBLE);
	        btnUser.setVisibility(View.INVISIBLE);
		}
        
        
		// The music stream's maximum and current index seed the seek bar, so bar positions map
		// directly to volume steps.
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		int iMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int iCurr = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		
		
		NickName.setText(sName);
		
		  Button btnMain=(Button)findViewById(R.id.btnMain);
		  btnMain.setOnClickListener(new View.OnClickListener(){
				        @Override
				        public void onClick(View view){
							 // Returns the same intent that started this screen, with RESULT_OK.
							 Intent returnIntent = getIntent();  
						      setResult(RESULT_OK, returnIntent);   
						      DriverSetting.this.finish();
				        }
		  });
		  
		  
		  
		  // Any value other than "Y" shows push as off.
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
		  
		  // The visible off button means push is currently off, so tapping it turns push on. The
		  // button changes at once, but the preferences change only if the server replies "1".
		  btnPushOff.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view){
		        	btnPushOff.setVisibility(View.INVISIBLE);
					  btnPushOn.setVisibility(View.VISIBLE);
					  sPush="Y";
					  SaveSetting();
		        }
		  });
		  btnPushOn.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view){
		        	btnPushOff.setVisibility(View.VISIBLE);
		        	btnPushOn.setVisibility(View.INVISIBLE);
		        	sPush="N";
		        	SaveSetting();
		        }
		  });		 
		  
		  // A visible user button means the type is USER, so tapping stores DRIVER and returns to
		  // type selection.
		  btnUser.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view){

		        	btnDriver.setVisibility(View.VISIBLE);
			        btnUser.setVisibility(View.INVISIBLE);
			        //저장 
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("TYPE", "DRIVER");
			        editor.commit();  
		        	
			        // The screen finishes before SelectUserType starts. CLEAR_TOP removes any
			        // activities above an existing SelectUserType, and NEW_TASK lets the start run
			        // outside this activity's task.
			        finish();
			        
					//매인으로이동
					Intent i = new Intent(DriverSetting.this, SelectUserType.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DriverSetting.this.startActivity(i);
		        }
		  });
		  
		  btnDriver.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view){
		        	btnUser.setVisibility(View.VISIBLE);
			        btnDriver.setVisibility(View.INVISIBLE);
			        
			        //저장 
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("TYPE", "USER");
			        editor.commit();  
		        	
			        finish();
			        
					//매인으로이동
					Intent i = new Intent(DriverSetting.this, SelectUserType.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DriverSetting.this.startActivity(i);
		        }
		  });
		  
		  
		  // sName is updated here, but sendUserSetting reads the EditText again, so the text sent
		  // is whatever the field holds when the worker thread runs.
		  Button btnModify=(Button)findViewById(R.id.btnModify);
		  btnModify.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view){
		        	//닉네임변경 
		        	sName=NickName.getText().toString();
					SaveSetting(); 
		        }
		  });
	      
		  lblVolumn=(TextView) findViewById(R.id.lblVolumn);
	      mVolumnSeekBar = (SeekBar)findViewById(R.id.mVolumnSeekBar); 
	      mVolumnSeekBar.setMax(iMax); 
	      mVolumnSeekBar.setProgress(iCurr); 
	      mVolumnSeekBar.setOnSeekBarChangeListener(seekBarListener);
	      
	      // The label is set once here and afterwards by seekBarListener.
	      lblVolumn.setText("볼륨 조절 >> "+ iCurr);
	}
	/**
	 * The server call runs off the main thread. The toast is posted through handler, as a failure
	 * when sendUserSetting throws.
	 */
	private void SaveSetting(){
	    Thread logindata = new Thread(new Runnable() { 
	    	  public void run(){ 
				try {
					sendUserSetting();
					// obtainMessage yields what 0, the same as the catch branch's empty message,
					// so handler tells success from failure only through rtnValue, which the catch
					// resets to "".
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg); 
				}
				catch(Exception e) { e.printStackTrace(); rtnValue = ""; handler.sendEmptyMessage(0);} 
	    }
	    }); 
	    logindata.start();
	}
	
	/**
	 * Posts the nickname and push flag, and sets rtnValue to the reply's rtnValue or to "". rtnMsg
	 * is overwritten only when the reply has errorMsg and otherwise keeps its earlier value.
	 */
	private void sendUserSetting()
    {	
		ConvertUtil convertUtil=new ConvertUtil();
		//값 얻어오기
		// 쉼표는 항목 구분자이므로 주소처럼 '.'로 보낸다
		String name=NickName.getText().toString().replace(",", ".");
		
		//api 형식 만들기 
		String param="";
		// Builds comma-separated key=value pairs; for example, cwnum "12", nickname "Ace, 7" and
		// push "Y" give "cwnum=12,name=Ace. 7,push=Y".
		param+="cwnum="+cwnum;
		param+=",name="+name;
		param+=",push="+sPush;
		
		//rtn에 데이터 넣기
		HashMap<String, String> rtn = convertUtil.DownloadAPIData(APISERVER+"UserSetting2/", param,"1","Common","");
		
		//저장 결과값 
		if(rtn.containsKey("rtnValue")){rtnValue=rtn.get("rtnValue").toString();}
		else{rtnValue="";}
		//메세지 결과값 
		if(rtn.containsKey("errorMsg")){rtnMsg=rtn.get("errorMsg").toString();}	
    }
	/**
	 * Built in a field initializer on the thread that creates the activity, so handleMessage runs
	 * there and can touch views.
	 */
	final Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
	      		// Only "1" counts as saved. Preferences then get sPush and the field's current
	      		// text, not sName.
	      		if(rtnValue.equals("1"))
	      		{
	      			toast("저장 되었습니다."); 
	      			getSharedPreferences("kic_taxi_driver", MODE_PRIVATE).edit().putString("Push", sPush)
	      					.putString("NickName", NickName.getText().toString()).commit();
	      		}
	      		else
	      		{
	      			toast("저장 실패");
	      		}
        } 
	}; 
	/**
	 * Shows the spinner dialog and fetches the profile on a worker thread; loginhandler applies
	 * the result and closes the dialog.
	 */
	private void loginProc()
    {	
    	try
    	{
    		showDialog(PROGRESS_DIALOG);
    	    Thread logindata = new Thread(new Runnable() { 
    	 
    		@Override 
    		public void run(){ 
    		    Login(); 
    			
    		    Message msg = loginhandler.obtainMessage();
    		    loginhandler.sendMessage(msg); 
    	    }
    	    }); 
    	    logindata.start();
    	}
    	catch(Exception e){}
    }
    final Handler loginhandler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
        	// "13" means InternetChech found no connection; any other value applies the fetched
        	// push flag and name.
        	if(isLogin.equals("13"))
      		{
      			MessageBox("알림", "인터넷이 되지 않습니다. \n인터넷을 확인해 주세요. ");  
      		}
      		else
      		{	
      			
      			
      			// The literal string "null" is treated like "N".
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
      		// Closes the dialog opened by showDialog in loginProc, on both branches.
      		dismissDialog(PROGRESS_DIALOG);  
        }
	};
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() { 
        // progress is the volume index itself; flags 0 changes the volume without showing any
        // system volume UI.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if(seekBar.getId() == R.id.mVolumnSeekBar){
                    //Set the system volume
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    //Update the label with the SeekBar value
                    lblVolumn.setText("볼륨"+">>"+Integer.toString(progress)); 
               }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            
        }        
      };
	/**
	 * The request is sent even when InternetChech sets isLogin to "13"; the flag only changes
	 * which branch loginhandler takes.
	 */
	private void Login()
	{
		//인터넷 체크
		InternetChech();
		//사용자 기본 자료 전송 
		ConvertUtil convertUtil=new ConvertUtil();
		//api 형식 만들기 
		String param="";
		param+="hp="+phoneNumber;

		//rtn에 데이터 넣기
		HashMap<String, String> rtn = convertUtil.DownloadAPIData(APISERVER+"Login/", param,"1","OwnerInfo","");
		
		
		//로그인 결과값 
		if(rtn.containsKey("name")){sName=rtn.get("name").toString();}	
		// sName and sPush change only for keys present in the reply, so missing keys keep earlier
		// values.
		if(rtn.containsKey("push")){sPush=rtn.get("push").toString();}		
	
	}
	private void InternetChech()
	{
		//인터넷 체크 
		
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isWifiAvail=false;
		boolean isWifiConn=false;
		boolean isMobileAvail=false;
		boolean isMobileConn=false;

		NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// getNetworkInfo can return null for a network type the device lacks, hence the null
		// checks before each call.
		isWifiAvail = mWifi != null && mWifi.isAvailable();
		isWifiConn = mWifi != null && mWifi.isConnected();
		isMobileAvail = mMobile != null && mMobile.isAvailable();
		isMobileConn = mMobile != null && mMobile.isConnected();

		// Only the connected states decide the result. isLogin is set to "13" here and never
		// cleared by this method.
		if (!isWifiConn && !isMobileConn) {
		isLogin="13"; 	
		}	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Back behaves like btnMain and returns RESULT_OK with the start intent; the key is still
	     // passed to super.
	     if(keyCode == KeyEvent.KEYCODE_BACK) 
	     {
	      try {
	    		 setResult(RESULT_OK, getIntent());   
	    	     finish();
	      }
	      catch (Exception e) {setResult(RESULT_OK, getIntent());finish();}
	            
	    }
	    return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog it returns; an unknown id gets
		// null.
		switch(id){
       	case PROGRESS_DIALOG:
       		progressDialog = new ProgressDialog(DriverSetting.this);
       		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       		progressDialog.setMessage("정보를 가져오는 중입니다.\n\n잠시만 기다려 주세요.");
       		return progressDialog;
       
       	default:
       		return null;
       }			
	}
	
	
	public void MessageBox(String title,String msg)
    {   	
    	// A null listener on the close button just dismisses the box.
    	new  AlertDialog.Builder(this) 
    	.setTitle(title) 
    	.setMessage(msg) 
    	.setPositiveButton("닫기", null) 
    	.show();   	
    }	
     
	public void toast(String message){ 
	    // A null message is shown as the text "NULL" instead of failing.
	    if (message == null) { 
	     message = "NULL"; 
	    } 
	    Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show(); 
	}
}
