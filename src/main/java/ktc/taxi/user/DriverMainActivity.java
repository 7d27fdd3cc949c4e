/*
 * Runs the driver's startup as a chain of activity results. onCreate wires the setting and history
 * buttons, then opens DriverIntro with request 0. An OK result from DriverIntro reads the line
 * number and the stored cwnum, then either opens DriverJoin with request 2 or goes straight to
 * CallGCM. Every path that ends the driver side finishes with RESULT_OK and the starting intent,
 * so the caller gets the same result whether login returned data, sign-up was abandoned or the
 * user confirmed exit.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;

/**
 * The driver side's start, which SelectUserType opens for result: DriverIntro logs in, DriverJoin
 * signs up a driver with no cwnum, and then the DriverNotiService alarm and GCM are started.
 */
public class DriverMainActivity extends Activity {

	String phoneNumber = "";
	/**
	 * This is only a fallback: onCreate replaces it with the APISERVER stored in the
	 * kic_taxi_driver preferences when one exists.
	 */
	String APISERVER = "http://203.0.113.10:83/Vayos/ApiService/";
	String cwnum = "";

	private AlarmManager am = null;
	Intent startintent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_main);

		// Kept so that every exit hands the caller back the intent this activity was started with.
		startintent = this.getIntent();
		APISERVER = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE).getString("APISERVER", APISERVER);

		Button btnSetting = (Button) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iSetting = new Intent(DriverMainActivity.this, DriverSetting.class);
				iSetting.putExtra("APISERVER", APISERVER);
				iSetting.putExtra("cwnum", cwnum);
				iSetting.putExtra("phoneNumber", phoneNumber);
				startActivityForResult(iSetting, 1);
			}
		});

		Button btnHistory = (Button) findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iHistory = new Intent(DriverMainActivity.this, DriverTRS_History.class);
				iHistory.putExtra("APISERVER", APISERVER);
				iHistory.putExtra("cwnum", cwnum);
				startActivityForResult(iHistory, 1);
			}
		});

		// Started after the buttons are wired. cwnum and phoneNumber stay empty until this result
		// arrives, so a button pressed earlier passes empty values.
		Intent In = new Intent(DriverMainActivity.this, DriverIntro.class);
		In.putExtra("APISERVER", APISERVER);
		startActivityForResult(In, 0);
	}

	public void CallGCM() {
		try {
			Intent intent_Service = new Intent(this, DriverNotiService.class); // 알람 서비스
			PendingIntent sender_Service = PendingIntent.getService(this, 0, intent_Service, 0);
			long firstime = SystemClock.elapsedRealtime() + 1000 * 10; // 10초 후에 알람설정
			// The alarm is set only while am is still null, so calling CallGCM again on the same
			// instance doesn't schedule it again.
			if (am == null) {
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
						1000 * 60 * 10, sender_Service); // 10분간격
			}

			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// An empty registration id means the device has not registered yet; otherwise the
			// stored id is kept and register is not called.
			if (GCMRegistrar.getRegistrationId(this).equals("")) {
				GCMRegistrar.register(this, MainActivity.PROJECT_ID);
			}
		} catch (Exception ex) {
			Log.i("CallGCM", ex.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled child activity stops handling here and leaves this activity as it is.
		if (resultCode != RESULT_OK) return;

		SharedPreferences pref = getSharedPreferences("kic_taxi_driver", MODE_PRIVATE);
		if (requestCode == 0) {
			// If DriverIntro returns any data, the whole driver side closes instead of going on to
			// sign-up or GCM.
			if (data != null) {
				setResult(RESULT_OK, startintent);
				finish();
				return;
			}
			try {
				TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = mTelephonyMgr.getLine1Number();
				// Drops the plus sign and a two-digit country code and prefixes 0: +821012345678
				// becomes 0 + 1012345678 = 01012345678. A null or empty number makes this line
				// throw, and the catch leaves an empty string.
				if (phoneNumber.subSequence(0, 1).equals("+")) {
					phoneNumber = "0" + phoneNumber.substring(3, phoneNumber.length());
				}
			} catch (Exception e) {
				phoneNumber = "";
			}

			// The literal text null marks a driver with no stored cwnum, and only that driver is
			// sent to DriverJoin.
			cwnum = pref.getString("cwnum", "null");
			if (cwnum.equals("null")) {
				Intent iJoin = new Intent(DriverMainActivity.this, DriverJoin.class);
				iJoin.putExtra("APISERVER", APISERVER);
				startActivityForResult(iJoin, 2);
			} else {
				CallGCM();
			}
		} else if (requestCode == 2) {
			String Stutas = data.getStringExtra("cwnum");
			// A cwnum of x from DriverJoin means sign-up was abandoned. Any other value is saved,
			// so later starts skip DriverJoin.
			if (Stutas.equals("x")) {
				setResult(RESULT_OK, startintent);
				finish();
			} else {
				cwnum = Stutas;
				pref.edit().putString("cwnum", cwnum).commit();
				CallGCM();
			}
		}
	}

	// BACK KEY 눌렀을 경우 종료
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is answered with a confirm dialog. Only the positive button finishes the activity,
		// and returning true stops the default back handling from closing it too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("종료");
			builder.setIcon(R.drawable.brm_icon_taxi_driver_128);
			builder.setMessage("종료 하시겠습니까?");
			builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK, startintent);
					finish();
				}
			});
			builder.setNegativeButton("아니오", null);
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
