/*
 * Registers a driver by name and phone number, then logs in and returns the login details to the
 * caller. The submit button checks the agreement box and the name, then MemberJoin runs the
 * registration request on a worker thread, and joinhandler handles the reply on the main thread.
 * For a new or existing member it calls loginProc, which shows a progress dialog, runs Login on
 * another thread and lets handler finish with the server's fields placed in the activity's intent.
 * isLogin is the shared state: empty when idle, "1" while joining, "13" after a failed
 * connectivity check.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class DriverJoin extends Activity 
{
	/**
	 * Base URL from the launching intent. Endpoint names are appended to it directly.
	 */
	String APISERVER = "";
	Button btnSubmit;
	Button btnAgree;
	/**
	 * While this is "1", further submits are ignored. joinhandler resets it to empty at the end of
	 * every join.
	 */
	String isLogin = "";
	ProgressDialog progressDialog;
	/**
	 * Id of the managed progress dialog built in onCreateDialog.
	 */
	private final int PROGRESS_DIALOG = 0;

	EditText txtPhoneNumber;
	EditText txtName;
	
	/**
	 * The launching intent is reused as the result. Login adds cwnum and address extras to it, and
	 * handler returns it.
	 */
	Intent intent = null;
	/**
	 * Registration reply code. "null" marks a failed request or a missing field, and "9" marks an
	 * existing member.
	 */
	String rtnValue = "";
	String phoneNumber = "";
	
	Aes128CargomanImpl aes;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_all_login);

		intent = getIntent();
		APISERVER = intent.getStringExtra("APISERVER");
		aes = new Aes128CargomanImpl();
		
		try
		{
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Prefills the number field. A lookup failure leaves it empty for the user to type,
			// and a leading "+" is replaced by 0 after dropping three characters.
			phoneNumber = tm.getLine1Number();
			
			if(phoneNumber.subSequence(0, 1).equals("+"))
			{
				phoneNumber = "0" + phoneNumber.substring(3);
			}
			
		} catch(Exception e) {
			Log.i("Tavin",e.toString());
			phoneNumber = ""; 
		}
		initControls();
	}
	
	public void initControls()
	{
		// 유저 입력 컨트롤.
		txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
		txtName = (EditText) findViewById(R.id.txtName);
		
		txtPhoneNumber.setText(phoneNumber);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnAgree = (Button) findViewById(R.id.btnAgree);
		
		btnSubmit.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					CheckBox chk = (CheckBox) findViewById(R.id.checkBox);
					if(chk.isChecked())
					{
						String strName = txtName.getText().toString();
						
						if(strName.equals("") == true)
						{
							toast("이름을 입력하셔야 합니다.");
						}
						else 
						{
							// The field's edited value replaces the detected number, so what the
							// user typed is what gets registered and logged in.
							phoneNumber = txtPhoneNumber.getText().toString();
							MemberJoin(); 
						}
					}
					else
					{
						toast("약관에 동의해 주셔야 진행됩니다.");
					}
				}
				catch(Exception e)
				{
				}
			}
		});
		
		btnAgree.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			}
		});
		
		
	}
	
	private void MemberJoin()
	{
		// Only one join runs at a time. Taps while isLogin is "1" are ignored.
		if(isLogin.equals(""))
		{
			isLogin = "1"; // 가입중
		
			Thread adlPlayThread = new Thread(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						ProcJoin();
						Message msg = joinhandler.obtainMessage();
						joinhandler.sendMessage(msg);
					} 
					catch (Exception e) 
					{
						// Resetting here allows another submit when no message reaches
						// joinhandler.
						isLogin = "";
						e.printStackTrace();
					}
				}
			});
			adlPlayThread.start();
			
		}
		
	}
	
	final Handler joinhandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// Offline is checked first because ProcJoin returns without touching rtnValue in that
			// case. "9" and any other code except "null" both go on to login.
			if (isLogin.equals("13")) 
			{
				toast("인터넷 연결을 확인하세요.");
			}
			else if(rtnValue.equals("null"))
			{
				toast("회원 가입중 오류 입니다.\n1500-0000 로 문의 바랍니다.");
			}
			else if(rtnValue.equals("9"))
			{
				toast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다.");
				loginProc();
			}
			else
			{
				toast("가입 축하드립니다.\n로그인을 진행합니다.");
				loginProc();
			}
			// Reset after every outcome, including offline, so the next submit can try again.
			isLogin = "";
		}
	};
	
	private void ProcJoin()
	{
		// Sets isLogin to "13" when offline. Only joinhandler's reset clears it.
		InternetChech();

		if (isLogin.equals("13")) 
		{
			return;
		}
		else
		{
			try 
			{
				ConvertUtil util = new ConvertUtil();
				HashMap<String, Object> map = new HashMap<String, Object>();

				OkHttpClient client = new OkHttpClient();

				// Each field is encrypted separately with newlines stripped. The name is read from
				// the text field on this worker thread.
				RequestBody formBody = new FormBody.Builder()
						.add("hp",aes.Encrypt(phoneNumber).toString().replace("\n",""))
						.add("name",aes.Encrypt(txtName.getText().toString()).toString().replace("\n",""))
						.add("level1",aes.Encrypt("택시").toString().replace("\n",""))
						.add("level2",aes.Encrypt("기사").toString().replace("\n",""))
						.build();

				Request request = new Request.Builder()
						.url(APISERVER+"KtcMemberRegist3")
						.post(formBody)
						.build();

				Response response = client.newCall(request).execute();
				if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

				InputStream in = response.body().byteStream();
				map = util.ParsingData(in, "1", "Common", "");

				// A reply without rtnValue is treated like a failed request.
				if (map.containsKey("rtnValue")) { rtnValue = map.get("rtnValue").toString(); }
				else { rtnValue = "null"; }

			}
			catch (Exception e)
			{
				rtnValue = "null";
			}
		}
	}
	
	/**
	 * Shows the progress dialog before the worker starts. handler dismisses it after deciding the
	 * outcome.
	 */
	private void loginProc()
	{
		try
		{
			showDialog(PROGRESS_DIALOG);

			Thread adlPlayThread = new Thread(new Runnable()
			{
				public void run()
				{
					Login();
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				}
			});
			adlPlayThread.start();

		} 
		catch(Exception e)
		{
		}

	}

	final Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
            if (isLogin.equals("13")) 
            {
        		MessageBox("알림","인터넷이 되지 않습니다.. \n인터넷을 확인해 주세요. ");
            }
            else
            {
            	// getStringExtra gives null when Login found no cwnum, and String.valueOf turns
            	// that into "null". So a missing value and a literal "null" both count as failure.
            	if(String.valueOf(intent.getStringExtra("cwnum")).equals("null"))
            	{
            		MessageBox("로그인","로그인실패");
            	}
            	else
            	{
            		// The returned intent carries the cwnum, addr01, addr02 and phone extras set
            		// by Login.
            		setResult(RESULT_OK, intent);    		
            		finish();
            	}
            }
			
            dismissDialog(PROGRESS_DIALOG);
		}
	};
	
	/**
	 * Sends a comma-separated parameter string to Login2/ through ConvertUtil.DownloadAPIData.
	 * cwnum, the addresses and phone go into the result intent, while name, push and APISERVER go
	 * to preferences.
	 */
	private void Login()
	{
		InternetChech();

		if (isLogin.equals("13")) 
		{
			return;
		}

		ConvertUtil util = new ConvertUtil();

		String parameter = "hp=" + phoneNumber + ",type=택시,level2=기사"; 
		HashMap<String, Object> map = util.DownloadAPIData(APISERVER + "Login2/", parameter, "1", "OwnerInfo", "");

		// Preferebces 관련.
		SharedPreferences pref = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		// 관리번호
		if (map.containsKey("cwnum")) 
		{
			intent.putExtra("cwnum", map.get("cwnum").toString());
		}

		// 주소01
		if (map.containsKey("addr01")) 
		{
			intent.putExtra("addr01", map.get("addr01").toString());
		}

		// 주소02
		if (map.containsKey("addr02")) 
		{
			intent.putExtra("addr02", map.get("addr02").toString());
		}
		// 전화번호
		if (map.containsKey("phone")) 
		{
			intent.putExtra("phone", map.get("phone").toString());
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
		
		edit.commit();

	}
	/**
	 * Reports offline by setting isLogin to "13" instead of returning a value, and never clears
	 * the flag.
	 */
	private void InternetChech()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean  isWifiAvail = ni != null && ni.isAvailable();
		boolean isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileAvail = ni != null && ni.isAvailable();
		boolean isMobileConn = ni != null && ni.isConnected();
		
		if (!isWifiConn && !isMobileConn)
		{
			isLogin = "13";
		}
	}
	
	
	/**
	 * Back never closes the screen directly. Choosing yes returns cwnum "x" to the caller in place
	 * of a server value.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		if ((keycode == KeyEvent.KEYCODE_BACK))
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("종료");
				builder.setMessage("종료 하시겠습니까?");
				builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = getIntent();
        		    	intent.putExtra("cwnum", "x");
        		    	setResult(RESULT_OK, intent);
        		    	finish();
					}
				});
				builder.setNegativeButton("아니오", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}
				});
				builder.show();
			}
			catch (Exception e)
			{
			}
			// 종료 여부는 대화상자에서 결정
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	
   @Override
   protected Dialog onCreateDialog(final int id)
   {

      // For managed dialogs the platform calls this once per id and reuses the dialog for later
      // showDialog calls.
      switch (id)
      {
         case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(DriverJoin.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로그인 중입니다..\n\n잠시만 기다려 주세요..");
            return progressDialog;
         default:
            return null;
      }
   }
   
   /**
    * Only informs the user. Closing it leaves the activity open so the user can try again.
    */
   public void MessageBox(String title,String msg)
   {
   	AlertDialog.Builder ad = new AlertDialog.Builder(this);
   	ad.setTitle(title);
   	ad.setMessage(msg);
   	ad.setPositiveButton("닫기", null);
   	ad.show();
   }
   /**
    * A null message is shown as the text NULL.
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
}
