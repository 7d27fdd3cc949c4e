/*
 * Starts a driver session with no user input. On API 23 and up it first makes sure six runtime
 * permissions are granted. It then checks connectivity, reads the device's own line number and
 * logs in with it on a worker thread, which reports back through loginhandler. loginhandler
 * retries every 100 ms until the server returns a cwnum, then finishes with RESULT_OK. A separate
 * 10-second timer also finishes with RESULT_OK, so the result code alone does not show success; a
 * successful login leaves cwnum saved in preferences.
 */
package ktc.taxi.user;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cargoman.aes128.Aes128CargomanImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DriverIntro extends Activity 
{
	ImageView imageFrame;	 
	 
	Handler handler;
	int cnttime = 0;
	/**
	 * Base URL from the launching intent. Endpoint names such as Login3 are appended to it
	 * directly, so any trailing slash has to be part of this value.
	 */
	String APISERVER = "";
	Aes128CargomanImpl aes;
	/**
	 * Set once by initialize from the line number, and read later on the worker thread by Login.
	 */
	String phoneNumber = "";
	/**
	 * The literal string "null" means not logged in yet. loginhandler keeps retrying while it
	 * holds that value, and Login replaces it only when the response contains a cwnum.
	 */
	String cwnum = "null";
	  
	/**
	 * Below API 23, permissions are granted at install, so initialize runs directly. Otherwise
	 * checkVerify decides whether to start now or after the permission dialog.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.driver_all_intro);
	   aes = new Aes128CargomanImpl();
	   
	   Intent intent = getIntent();
	   APISERVER = intent.getStringExtra("APISERVER");

	   if (Build.VERSION.SDK_INT >= 23) 
		{
			checkVerify();	
		} 
		else 
		{
			initialize();
		}
	   
	}
	
	/**
	 * Every failure path here shows a MessageBox whose button finishes the activity, so neither
	 * the login nor the timeout is started after an error.
	 */
	private void initialize() {
		// 인터넷 연결 체크
		if (!InternetChech()) 
		{
			MessageBox("네트워크 오류", "인터넷연결을 확인 후 시작해주세요.");
		} 
		else 
		{
			try
			{
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// getLine1Number can return null or an empty string. Both make the next line
				// throw, and the catch turns that into phoneNumber = null.
				phoneNumber = tm.getLine1Number();
				if(phoneNumber.subSequence(0, 1).equals("+"))
				{
					// A number starting with "+" loses its first three characters and gets a
					// leading 0, e.g. "+821000000000" becomes "01000000000".
					phoneNumber = "0" + phoneNumber.substring(3);
				}
			} catch(Exception e) {
				Log.i("Tavin",e.toString());
				phoneNumber = null;
			}
			
			
			if(phoneNumber == null)
			{
				MessageBox("휴대전화번호 오류","휴대전화번호가 없습니다.");
				return;
			}
			else
			{
				// A number shorter than nine characters is treated the same as a missing one.
				if(phoneNumber.length() < 9)
				{
					MessageBox("휴대전화번호 오류","휴대전화번호가 없습니다.");
					return;
				}
			}
			
			// loginhandler checks isFinishing, so the retry loop stops once the timer below has
			// finished the activity.
			LoginProc();
			
			// 10초 후 결과와 함께 종료
			handler = new Handler()
			{
				public void handleMessage(Message msg) 
				{
					setResult(RESULT_OK, null);
					finish();
				}
			};
			
			// After 10000 ms the activity finishes with RESULT_OK and no data, whether or not
			// login succeeded.
			handler.sendEmptyMessageDelayed(0, 10000);
			
			
			
		}
	}

	/**
	 * SDK 23 이상에서는 위험권한을 매니페스트에 등록하더라도 런타임에 사용자의 허용이 필요함.
	 */
	@TargetApi(23)
	public void checkVerify() {

		// All six permissions must be granted before initialize runs. Each flag mirrors one
		// checkSelfPermission result.
		boolean writePermisionStorage = true;
		boolean readPermisionStorage = true;
		boolean readPermisionPhone = true;
		boolean audioRecode = true;
		boolean fineLocation = true;
		boolean coarseLocation = true;

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			writePermisionStorage = true;
		} else {
			writePermisionStorage = false;
		}

		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			readPermisionStorage = true;
		} else {
			readPermisionStorage = false;
		}

		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			readPermisionPhone = true;
		} else {
			readPermisionPhone = false;
		}

		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			audioRecode = true;
		} else {
			audioRecode = false;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			fineLocation = true;
		} else {
			fineLocation = false;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			coarseLocation = true;
		} else {
			coarseLocation = false;
		}

		if (writePermisionStorage && readPermisionStorage && readPermisionPhone && audioRecode && fineLocation
				&& coarseLocation) {
			initialize(); // 권한이 모두 허용되어 있다면 바로 시작.
		} else {
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
			}
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			}

			// Request code 1 is the value onRequestPermissionsResult matches. The dialog asks for
			// all six permissions even if only some are missing.
			requestPermissions(
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.RECORD_AUDIO,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
		}
	}

	/**
	 * One denied entry shows a non-cancelable dialog that finishes with result=permission.
	 * initialize runs only if every entry is granted. An empty grantResults array does nothing,
	 * leaving the activity open with no timeout started.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 1){ //권한 요청에 대한 응답. 배열로 넘어옴
			if(grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

						AlertDialog.Builder ad = new AlertDialog.Builder(this)
								.setTitle("알림")
								.setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.")
								.setPositiveButton("종료", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = getIntent();
										intent.putExtra("result","permission"); 
										setResult(RESULT_OK, intent);
										finish();

									}
								}).setCancelable(false);
						ad.show();
						// Returning after the first denial shows only one dialog and keeps
						// initialize from running.
						return;
					}
				}
				initialize();
			}
		}
	}

	/**
	 * Runs one login attempt off the main thread because Login does blocking network I/O. It
	 * always posts to loginhandler afterward, since Login catches its own exceptions.
	 */
	public void LoginProc()
	{
		try 
		{
			Thread adlPlayThread = new Thread(new Runnable()
			{
				public void run() 
				{
					Login();
					Message msg = loginhandler.obtainMessage();
					loginhandler.sendMessage(msg);
				}
			});
			adlPlayThread.start();
		} 
		catch(Exception e) 
		{
			toast(e.toString());
		}
	}
	
	// 로그인에 실패하면 다시 시도, 성공하면 종료
	final Handler loginhandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(isFinishing()) return; // 10초 제한이나 대화상자로 이미 종료
			// Each failed attempt schedules another one after 100 ms. Attempts continue until a
			// cwnum arrives or the activity is finishing.
			if(cwnum.equals("null"))
			{
				postDelayed(new Runnable()
				{
					public void run()
					{
						LoginProc();
					}
				}, 100);
			}
			else
			{
				setResult(RESULT_OK, null);
				finish();
			}
		}
	};
	
	/**
	 * Returns silently when offline, leaving cwnum unchanged so loginhandler retries.
	 */
	private void Login() 
	{
		try
		{
			if(InternetChech() == false)
			{
				return;
			}
			

			ConvertUtil util = new ConvertUtil();
			HashMap<String, Object> map = new HashMap<String, Object>();

			OkHttpClient client = new OkHttpClient();

			// Each field is encrypted with the aes field, and newlines are removed so every form
			// value is a single line.
			RequestBody formBody = new FormBody.Builder()
					.add("hp",aes.Encrypt(phoneNumber).toString().replace("\n",""))
					.add("type",aes.Encrypt("택시").toString().replace("\n",""))
					.add("level2",aes.Encrypt("기사").toString().replace("\n",""))
					.build();

			Request request = new Request.Builder()
					.url(APISERVER+"Login3")
					.post(formBody)
					.build();

			Response response = client.newCall(request).execute();
			// A non-2xx response is closed and rethrown as an IOException. The outer catch logs
			// it, leaving cwnum unchanged.
			if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

			InputStream in = response.body().byteStream();
			// Only keys present in the parsed map are written. Keys missing from the reply keep
			// their previous preference values.
			map = util.ParsingData(in, "1", "OwnerInfo", "");

			// Preferebces 관련.
			SharedPreferences pref = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();

			// 관리번호
			if (map.containsKey("cwnum")) 
			{
				edit.putString("cwnum", map.get("cwnum").toString());
				// Setting cwnum here is what ends the retry loop in loginhandler.
				cwnum = map.get("cwnum").toString();
			}

			// 주소01
			if (map.containsKey("addr01")) 
			{
				edit.putString("addr01", map.get("addr01").toString());
			}

			// 주소02
			if (map.containsKey("addr02")) 
			{
				edit.putString("addr02", map.get("addr02").toString());
			}
			// 전화번호
			if (map.containsKey("phone")) 
			{
				// The server's phone value is stored under the key sms.
				edit.putString("sms", map.get("phone").toString());
			}

			// 닉네임
			if (map.containsKey("name")) 
			{
				edit.putString("NickName", map.get("name").toString());
			}

			// 푸시
			if (map.containsKey("push")) 
			{
				edit.putString("Push", map.get("push").toString());
			}
			
			// APISERVER
			edit.putString("APISERVER", APISERVER);
			
			// commit writes synchronously, which is acceptable here because this runs on the
			// worker thread.
			edit.commit();

		}
		catch (Exception e) 
		{
			Log.i("Tavin", "Login: " + e);
		}
		
		
	}

	
	/**
	 * A null message is shown as the text NULL instead of failing.
	 */
	public void toast(String msg)
	{
		if(msg == null)
		{
			msg = "NULL";
		}
		msg = msg.toString();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Whatever the title, pressing the button returns RESULT_OK with result=network and finishes.
	 * Cancelling the dialog with back only dismisses it, because it is not marked non-cancelable.
	 */
	public void MessageBox(String title,String msg)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setIcon(R.drawable.brm_icon_taxi_driver_128);
		ad.setPositiveButton("닫기", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	Intent intent = getIntent();
	        	intent.putExtra("result","network"); 
	        	setResult(RESULT_OK, intent);
	        	finish();
	        	
	        }
	    });
		ad.show();
	}
	
	
	/**
	 * Only a connected Wi-Fi or mobile network counts. A network that is merely available returns
	 * false.
	 */
	private boolean InternetChech()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean  isWifiAvail = ni != null && ni.isAvailable();
		boolean isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileAvail = ni != null && ni.isAvailable();
		boolean isMobileConn = ni != null && ni.isConnected();
		
		if (isWifiConn || isMobileConn)
		{
			return true;
		}
		
		return false;
	}

	   
	
	 
	 
}
