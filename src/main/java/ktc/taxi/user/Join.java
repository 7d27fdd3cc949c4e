/*
 * Sign-up screen: the user enters a name, confirms the prefilled phone number and ticks the terms
 * box, and the entry is then sent to the server's registration endpoint on a worker thread.
 * joinhandler reads the reply code on the main thread and, for a new or existing member, starts
 * loginProc, which shows a progress dialog and fetches the member's details on another thread.
 * handler then either shows a failure dialog or returns the activity's own intent, now carrying
 * cwnum, address and phone extras, with RESULT_OK. The isLogin string is shared between these
 * threads and handlers as a busy and offline flag, and the back key returns cwnum "x" after a
 * confirmation.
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
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Join extends Activity {
	String APISERVER = "";
	String isLogin = "";
	/**
	 * Set by ProcJoin to the server's rtnValue, or to "null" when the call fails or the reply
	 * lacks it; joinhandler branches on it.
	 */
	String rtnValue = "";
	EditText txtPhoneNumber;
	EditText txtName;
	String phoneNumber = "";
	Button btnSubmit;
	Button btnAgree;
	Aes128CargomanImpl aes;
	
	ProgressDialog progressDialog;
	private final int PROGRESS_DIALOG = 0;
	/**
	 * Holds the launching intent; Login adds reply fields to it as extras, and it is returned as
	 * the result on success.
	 */
	Intent intent=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_login);
		// 외부 데이타 받는 부분
		intent = getIntent();
		APISERVER = intent.getStringExtra("APISERVER");
		aes = new Aes128CargomanImpl();
		// 전화번호 세팅
		try {
			TelephonyManager localTelephonyManager = (TelephonyManager) this
					.getSystemService("phone");
			phoneNumber = localTelephonyManager.getLine1Number();
			// An international form loses its first three characters and gains a leading 0, e.g.
			// "+12345678901" becomes "0345678901".
			if (phoneNumber.subSequence(0, 1).equals("+")) {
				phoneNumber = "0" + phoneNumber.substring(3);
			}
		} catch (Exception e) {
			Log.i("Edan", e.toString());
			// An unreadable number just leaves the field empty for the user to type.
			phoneNumber = "";
		}
		initControls();
	}

	public void initControls() {
		txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
		txtName = (EditText) findViewById(R.id.txtName);
		txtPhoneNumber.setText(phoneNumber);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		btnAgree = (Button) findViewById(R.id.btnAgree);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					CheckBox checkBox01 = (CheckBox) findViewById(R.id.checkBox);
					// A join needs the terms box ticked and a non-empty name; the phone number is
					// taken from the field as typed, with no length check.
					if (checkBox01.isChecked()) {
						if (txtName.getText().toString().equals(""))
							toast("이름을 입력하셔야 합니다.");
						else {
							phoneNumber = txtPhoneNumber.getText().toString();
							MemberJoin();
						}
					} else {
						toast("약관에 동의해 주셔야 진행됩니다.");
					}
				} catch (Exception e) {

				}
			}
		});

		btnAgree.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			}
		});

	}

	private void MemberJoin() {

			// isLogin is "" when idle, "1" while a join runs and "13" when offline. A join starts
			// only from idle, and joinhandler resets it to "" after each attempt.
			if (isLogin.equals("")) {
				isLogin = "1";
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// 회원가입 처리
							ProcJoin();
							// 메시지 처리
							Message mText = joinhandler.obtainMessage();
							joinhandler.sendMessage(mText);
						} catch (Exception e) {
							isLogin = "";
							e.printStackTrace();
						}
					}
				});
				th.start();
		}
	}

	private void ProcJoin() {
		// InternetChech only ever sets isLogin to "13"; offline is then reported and cleared by
		// joinhandler.
		InternetChech();
		if (!isLogin.equals("13")) {
			try {
				ConvertUtil cvu = new ConvertUtil();
				HashMap<String, String> autoValues = new HashMap<String, String>();

				OkHttpClient client = new OkHttpClient();

				// All four fields are encrypted and stripped of line breaks; level1 and level2 are
				// fixed values.
				RequestBody formBody = new FormBody.Builder()
						.add("hp", aes.Encrypt(phoneNumber).toString().replace("\n", ""))
						.add("name", aes.Encrypt(txtName.getText().toString()).toString().replace("\n", ""))
						.add("level1", aes.Encrypt("택시").toString().replace("\n", ""))
						.add("level2", aes.Encrypt("고객").toString().replace("\n", ""))
						.build();

				Request request = new Request.Builder()
						.url(APISERVER+"KtcMemberRegist3")
						.post(formBody)
						.build();
				Response response = client.newCall(request).execute();
				if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
				// A missing rtnValue or any thrown error becomes the string "null", which
				// joinhandler shows as a join error.
				autoValues = cvu.ParsingData(response.body().byteStream(), "1", "Common", "");
				if (autoValues.containsKey("rtnValue"))
					rtnValue = autoValues.get("rtnValue").toString();
				else
					rtnValue = "null";
			} catch (Exception e) {
				rtnValue = "null";
			}
		}

	}

	/*
	 * 진행 대화상자를 띄우고 로그인 처리
	 */
	private void loginProc() {
		try {
			// showDialog creates the spinner through onCreateDialog on first use; handler
			// dismisses it once the login result arrives.
			showDialog(PROGRESS_DIALOG);
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Login();
					Message mText = handler.obtainMessage();
					handler.sendMessage(mText);
				}
			});
			th.start();
		} catch (Exception e) {

		}
	}

	private void Login() {
		InternetChech();
		if (isLogin.equals("13")) return;
		ConvertUtil cvu = new ConvertUtil();
		// This endpoint gets the values as one plain comma-separated string, e.g.
		// "hp=0101234,type=택시,level2=고객", handed to DownloadAPIData.
		String RESPONSE = "hp=" + phoneNumber + ",type=택시,level2=고객";
		HashMap<String, String> autoValues = cvu.DownloadAPIData(APISERVER + "Login2/", RESPONSE,
				"1", "OwnerInfo", "");
		SharedPreferences settings = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Reply fields go into the activity's own intent rather than preferences, except name,
		// push and APISERVER; handler returns that intent to the caller.
		if (autoValues.containsKey("cwnum"))
			intent.putExtra("cwnum", autoValues.get("cwnum").toString());
		if (autoValues.containsKey("addr01"))
			intent.putExtra("addr01", autoValues.get("addr01").toString());
		if (autoValues.containsKey("addr02"))
			intent.putExtra("addr02", autoValues.get("addr02").toString());
		if (autoValues.containsKey("phone"))
			intent.putExtra("phone", autoValues.get("phone").toString());
		if (autoValues.containsKey("name"))
			editor.putString("NickName", autoValues.get("name").toString());
		if (autoValues.containsKey("push"))
			editor.putString("Push", autoValues.get("push").toString());
		editor.putString("APISERVER", APISERVER);
		editor.commit();
	}

	// 로그인 결과 처리
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isLogin.equals("13"))
				MessageBox("알림", "인터넷이 되지 않습니다.. \n인터넷을 확인해 주세요. ");
			else {
				// A cwnum of "null" from the server, or none at all, counts as a failed login.
				// Otherwise the intent with the login extras is returned.
				if (String.valueOf(intent.getStringExtra("cwnum")).equals("null"))
					MessageBox("로그인", "로그인실패");
				else {
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			// Runs on every path, including after finish(), so the spinner is closed whatever the
			// outcome.
			dismissDialog(PROGRESS_DIALOG);
		}
	};

	final Handler joinhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Offline, no join was made, so only the offline toast shows.
			if (isLogin.equals("13"))
				toast("인터넷 연결을 확인하세요.");
			else if (rtnValue.equals("null")) {
				toast("회원 가입중 오류 입니다.\n1588-0000 로 문의 바랍니다.");

			} else if (rtnValue.equals("9"))
			{
				toast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다.");
				loginProc();
			}

			else
			{
				toast("가입 축하드립니다.\n로그인을 진행합니다.");
				loginProc();
			}

			// Reset after every outcome so the submit button can start another join.
			isLogin = "";
		}
	};

	private void InternetChech() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// wifi 는 무선랜을 이야기 합니다.
		NetworkInfo wifiInfo = manager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI);
		boolean isWifiAvailable = wifiInfo != null && wifiInfo.isAvailable();
		boolean isWifiConnect = wifiInfo != null && wifiInfo.isConnected();

		// mobile 은 3G나 LTE를 이야기 합니다.
		NetworkInfo mobileInfo = manager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		boolean isMobileAvailable = mobileInfo != null && mobileInfo.isAvailable();
		boolean isMobileConnect = mobileInfo != null && mobileInfo.isConnected();

		if (isWifiConnect || isMobileConnect) {

		} else {
			// Offline sets the flag to "13", which ProcJoin, Login and both handlers test.
			isLogin = "13";
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("종료");
				builder.setMessage("종료 하시겠습니까?");
				builder.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = getIntent();
								// The caller receives cwnum "x" as the value for a user who chose
								// to quit.
								intent.putExtra("cwnum", "x");
								setResult(RESULT_OK, intent);
								finish();
							}
						});

				builder.setNegativeButton("아니오",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				builder.show();
				// Returning true consumes the back key, so the activity stays until the user
				// answers the dialog.
				return true;

			}
		} catch (Exception e) {

		}
		// Other keys, and a back key whose dialog failed to build, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			// Managed dialog: built once for this id and reused by later showDialog calls.
			progressDialog = new ProgressDialog(Join.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로그인 중입니다..\n\n잠시만 기다려 주세요..");
			return progressDialog;
		default:
			return null;
		}
	}
	public void MessageBox(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(content);
		// Closing only dismisses the dialog, so the user stays on this screen and can try again.
		builder.setPositiveButton("닫기", null);
		builder.show();
	}

	public void toast(String message) {
		// A null message is shown as the text "NULL" instead of being passed to makeText.
		if (message == null)
			message = "NULL";
		Toast.makeText(Join.this, message.toString(), Toast.LENGTH_LONG).show();
	}
}
