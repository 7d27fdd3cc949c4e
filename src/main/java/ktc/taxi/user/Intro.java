/*
 * Startup screen that logs in with the device's own line number and then hands control back with
 * RESULT_OK. On API 23 and up it first asks for six runtime permissions and continues from
 * onRequestPermissionsResult only once all are granted, while older devices go straight to
 * initialize. initialize checks connectivity and the line number, then LoginProc runs Login on a
 * worker thread, which posts the encrypted number to the server and saves the reply in the
 * kic_taxi_user preferences. loginhandler on the main thread repeats the login until cwnum is set,
 * and a separate 10-second timer ends the activity either way. Error dialogs also end it, putting
 * a reason in the result extras.
 */
package ktc.taxi.user;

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
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Intro extends Activity {
    ImageView imageFrame;
    int cnttime = 0;
    Handler handler;
    /**
     * Base address from the launching intent's APISERVER extra; endpoint names are appended with
     * no separator, so "Login3" goes directly after it.
     */
    String APISERVER = "";
    Aes128CargomanImpl aes;
    /**
     * Set by initialize to the normalized line number, or to null when it cannot be read; Login
     * encrypts it for each attempt.
     */
    String phoneNumber = "";
    /**
     * Stays empty until a login reply carries a cwnum; loginhandler checks it to decide between
     * retrying and finishing.
     */
    String cwnum = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.all_intro);

        aes = new Aes128CargomanImpl();
        // 외부 데이타 받는 부분
        Intent intent = getIntent();
        APISERVER = intent.getStringExtra("APISERVER");

        // Runtime permissions exist from API 23; below that they are granted at install, so
        // initialization starts at once.
        if( Build.VERSION.SDK_INT >= 23 ){
            checkVerify();
        }else{
            initialize();
        }
    }

    private void initialize(){
        if (!InternetChech()) {
            MessageBox("네트워크 오류", "인터넷연결을 확인 후 시작해주세요.");
        } else {
            try {
                // getLine1Number may return null or an empty string; either makes the prefix check
                // throw, and the catch turns that into phoneNumber = null.
                TelephonyManager localTelephonyManager = (TelephonyManager) this
                        .getSystemService("phone");
                phoneNumber = localTelephonyManager.getLine1Number();
                // An international form loses its first three characters and gains a leading 0,
                // e.g. "+12345678901" becomes "0345678901".
                if (phoneNumber.subSequence(0, 1).equals("+")) {
                    phoneNumber = "0" + phoneNumber.substring(3);
                }
            } catch (Exception e) {
                Log.i("Edan", e.toString());
                phoneNumber = null;
            }

            // Without a usable number no login is tried; closing the dialog ends the activity.
            if (phoneNumber == null) {
                MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
                return;
            } else if (phoneNumber.length() < 9) {
                MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
                return;
            }

            LoginProc();

            // Hard timeout: 10 000 ms after the first login starts, this finishes with RESULT_OK
            // and no data whether or not cwnum arrived; loginhandler's isFinishing check then
            // stops further retries.
            handler = new Handler() {
                public void handleMessage(Message msg) {

                    Intro.this.setResult(RESULT_OK, null);
                    Intro.this.finish();
                }
            };
            handler.sendEmptyMessageDelayed(0, 10000);
        }
    }

    @TargetApi(23)
    public void checkVerify(){
        // If any one of the six permissions is missing, all six are requested together under
        // request code 1, which onRequestPermissionsResult matches.
        int writeExternalStorage = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStorage = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int phone = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
        int audio = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
        int location = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if( writeExternalStorage != PackageManager.PERMISSION_GRANTED
                || readExternalStorage != PackageManager.PERMISSION_GRANTED
                || phone != PackageManager.PERMISSION_GRANTED
                || audio != PackageManager.PERMISSION_GRANTED
                || location != PackageManager.PERMISSION_GRANTED
                || coarse != PackageManager.PERMISSION_GRANTED){
            if( shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)
                    || shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)
                    || shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            }
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , android.Manifest.permission.READ_EXTERNAL_STORAGE
                    , android.Manifest.permission.READ_PHONE_STATE
                    , android.Manifest.permission.RECORD_AUDIO
                    , android.Manifest.permission.ACCESS_FINE_LOCATION
                    , android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }else{
            // Everything is already granted, so startup continues without a prompt.
            initialize();
        }
    }

    /**
     * Created on the main thread, so this runs there. While cwnum is still empty it starts another
     * login 100 ms later, until the activity finishes (at the latest by the 10-second timer), and
     * finishes once Login() has stored one.
     */
    final Handler loginhandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            // cwnum을 받을 때까지 로그인 재시도
            if( cwnum.equals("")) {
                postDelayed(new Runnable() {
                    public void run() {
                        LoginProc();
                    }
                }, 100);
            }else{
                Intro.this.setResult(RESULT_OK, null);
                Intro.this.finish();
            }
        }
    };


    public void LoginProc() {
        try {
            // The network call cannot run on the main thread, so Login runs here and the message
            // is sent afterwards whatever Login did, including an early offline return or a
            // swallowed error; loginhandler then decides from cwnum.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    Login();
                    Message mText = loginhandler.obtainMessage();
                    loginhandler.sendMessage(mText);
                }
            });
            th.start();
        } catch (Exception e) {
            toast(e.toString());
        }

    }

    private void Login() {
        try {
            // Offline returns without touching cwnum, so loginhandler schedules another attempt.
            if (!InternetChech()) return;
            ConvertUtil cvu = new ConvertUtil();
            HashMap<String, String> autoValues = new HashMap<String, String>();

            OkHttpClient client = new OkHttpClient();


            // Each field is encrypted and stripped of line breaks before form encoding; type and
            // level2 are fixed values, so only hp varies between calls.
            RequestBody formBody = new FormBody.Builder()
                    .add("hp", aes.Encrypt(phoneNumber).toString().replace("\n", ""))
                    .add("type", aes.Encrypt("택시").toString().replace("\n", ""))
                    .add("level2", aes.Encrypt("고객").toString().replace("\n", ""))
                    .build();

            Request request = new Request.Builder()
                    .url(APISERVER + "Login3")
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            // A non-2xx reply closes the body and throws; the empty catch below swallows it, so
            // cwnum stays empty and the retry loop goes on.
            if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
            // ConvertUtil turns the response stream into a key/value map; only keys present are
            // written, so a reply without addr02 leaves any addr02 stored earlier in place.
            autoValues = cvu.ParsingData(response.body().byteStream(), "1", "OwnerInfo", "");
            SharedPreferences settings = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (autoValues.containsKey("cwnum")) {
                editor.putString("cwnum", autoValues.get("cwnum").toString());
                // Setting the field here is what ends the retry loop at the next loginhandler
                // message.
                cwnum = autoValues.get("cwnum").toString();
            }
            if (autoValues.containsKey("addr01"))
                editor.putString("addr01", autoValues.get("addr01").toString());
            if (autoValues.containsKey("addr02"))
                editor.putString("addr02", autoValues.get("addr02").toString());
            if (autoValues.containsKey("phone"))
                editor.putString("sms", autoValues.get("phone").toString());
            if (autoValues.containsKey("name"))
                editor.putString("NickName", autoValues.get("name").toString());
            if (autoValues.containsKey("push"))
                editor.putString("Push", autoValues.get("push").toString());

            editor.putString("APISERVER", APISERVER);
            // commit writes synchronously on this worker thread, so the values are saved before
            // loginhandler can finish the activity.
            editor.commit();
        }catch (Exception e){

        }
    }

    public void toast(String message) {
        // A null message is shown as the text "NULL" instead of being passed to makeText.
        if (message == null) message = "NULL";
        Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Used for every startup error here, including the phone number ones; closing it always
     * returns "network" in the result extra and finishes.
     */
    public void MessageBox(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setIcon(R.drawable.brm_icon_taxi_128);
        builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = getIntent();
                intent.putExtra("result", "network");
                Intro.this.setResult(RESULT_OK, intent);
                Intro.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Only the connected state of Wi-Fi or mobile counts; a device online through any other
     * network type reads as offline.
     */
    private boolean InternetChech() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // wifi 는 무선랜을 이야기 합니다.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiAvailable = wifiInfo != null && wifiInfo.isAvailable();
        boolean isWifiConnect = wifiInfo != null && wifiInfo.isConnected();
        // mobile 은 3G나 LTE를 이야기 합니다.
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileAvailable = mobileInfo != null && mobileInfo.isAvailable();
        boolean isMobileConnect = mobileInfo != null && mobileInfo.isConnected();
        if (isWifiConnect || isMobileConnect) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, which Android delivers when the request is interrupted,
        // matches neither branch, so nothing further starts.
        if (requestCode == 1 && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                // -1 is PERMISSION_DENIED; the first denied permission shows a dialog that back or
                // outside taps cannot dismiss, and its button finishes with "permission" in the
                // result.
                if (grantResults[i] == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("알림");
                    builder.setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.");
                    builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = getIntent();
                            intent.putExtra("result", "permission");
                            Intro.this.setResult(RESULT_OK, intent);
                            Intro.this.finish();
                        }
                    }).setCancelable(false).show();
                    return;
                }
            }

            // Reached only when every returned result is granted.
            initialize();
        }
    }


}
