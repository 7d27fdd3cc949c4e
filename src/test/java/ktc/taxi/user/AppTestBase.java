/*
 * Gives each test a new ApiServer on a free local port and a device set up the way the apps
 * expect. It adds helpers that act as other phones, the GCM host, the microphone, the geocoder and
 * the user. startServer must run before any helper, because api, app and the stored server
 * addresses all come from it. stopServer resets the static shadow state, so one test's geocoder
 * answer or busy microphone never reaches the next test. Helper calls block on HTTP while the
 * app's own calls finish elsewhere, so waitFor pumps the main looper until a condition holds.
 */
package ktc.taxi.user;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import apistub.ApiServer;
import cargoman.aes128.Aes128CargomanImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the API server stand-in on 127.0.0.1 for each test, points both sides' settings at it and
 * sets the device's part: a phone number, granted permissions and a GPS provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.DeviceGeocoder.class, AppTestBase.DeviceMicrophone.class})
public abstract class AppTestBase {
    /** The device's geocoder: every Geocoder the app makes gives the answer that the test set. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Robolectric makes a separate shadow for each Geocoder, so the answer is kept in a static
         * field. An empty list means no address is found.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /** The device's microphone: while busy it can't be prepared, and stop throws when it never started. */
    @Implements(MediaRecorder.class)
    public static class DeviceMicrophone extends ShadowMediaRecorder {
        /**
         * Static so a test can set it before the app creates its MediaRecorder.
         */
        static boolean busy;
        /**
         * Tracked per recorder, so stop checks whether this particular recorder got through start.
         */
        private boolean started;

        @Implementation
        protected void prepare() {
            // Throws before the base prepare runs, so a busy recorder never reaches the prepared
            // state.
            if (busy) throw new IllegalStateException("microphone busy");
            super.prepare();
        }

        @Implementation
        protected void start() {
            super.start();
            started = true;
        }

        @Implementation
        protected void stop() {
            if (!started) throw new IllegalStateException("stop failed");
            super.stop();
        }
    }

    // The local form of the device's number. startServer stores it as +82 followed by 1012345678,
    // which DriverMainActivity turns back into this value.
    protected static final String PHONE = "01012345678";
    protected ApiServer server;
    protected String api;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.loadVersions("stubs/server/versions.properties"));
        // Port 0 lets the server pick a free port; the port it returns builds both base URLs.
        int port = server.start(0);
        api = "http://127.0.0.1:" + port + "/Vayos/ApiService/";
        app = RuntimeEnvironment.getApplication();
        // Both the customer and the driver preference files get the same addresses, so either
        // side's activities read them instead of their built-in defaults.
        for (String side : new String[] {"kic_taxi_user", "kic_taxi_driver"}) {
            prefs(side).edit().putString("APISERVER", api)
                    .putString("TRSSERVER", "http://127.0.0.1:" + port + "/Vayos_TRS/").commit();
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Stored in international form so the app's conversion from a plus prefix to a leading 0
        // is exercised.
        shadowOf(tm).setLine1Number("+82" + PHONE.substring(1));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Allowing gps keeps MainActivity from showing its location dialog; one test overrides
        // this with network only.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
    }

    @After
    public void stopServer() {
        // Static fields outlive the test instance, so they are put back before the next test runs.
        DeviceGeocoder.answer = Collections.emptyList();
        DeviceMicrophone.busy = false;
        server.stop();
    }

    protected SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the mode the activities pass.
        return app.getSharedPreferences(name, 0);
    }

    /** Another phone signs up through the same AES form the app posts; returns its cwnum. */
    protected String register(String hp, String name, String level2) throws Exception {
        Aes128CargomanImpl aes = new Aes128CargomanImpl();
        // Each field is encrypted with Aes128CargomanImpl and the response is closed unread. The
        // new cwnum is then read through Login2 with the same phone and level2.
        FormBody form = new FormBody.Builder().add("hp", aes.Encrypt(hp)).add("name", aes.Encrypt(name))
                .add("level1", aes.Encrypt("택시")).add("level2", aes.Encrypt(level2)).build();
        new OkHttpClient().newCall(new Request.Builder().url(api + "KtcMemberRegist3").post(form).build()).execute().close();
        return (String) call("Login2/", "hp=" + hp + ",type=택시,level2=" + level2, "OwnerInfo").get("cwnum");
    }

    /** Another phone reports its position and address, as the apps send them. */
    protected void placeAt(String cwnum, String poix, String poiy, String address) {
        call("KtcCarPositionUpdate/", "cwnum=" + cwnum + ",poix=" + poix + ",poiy=" + poiy + ",address=" + address, "Common");
    }

    /** The voice messages that the server holds for a member, as TRS_History lists them. */
    protected HashMap history(String id, String code) {
        return new ConvertUtil().DownloadAPIData(api + "TRS_History/", "myID=" + id + ",myCode=" + code, "2",
                "ArrayOfTRSMessage", "TRSMessage");
    }

    /** Another phone's voice message to a member: the recording's upload, then its sender and target. */
    protected void sendVoice(String fromId, String fromCode, String toId, String toCode) throws IOException {
        // The upload body names the sender, so a later voiceFile read shows whose recording the
        // server stored.
        new OkHttpClient().newCall(new Request.Builder().url(api + "UploadFile_Ver2")
                .post(RequestBody.create(null, "voice of " + fromId)).build()).execute().close();
        call("UploadFileInfo_Ver2/", "myID=" + fromId + ",myCode=" + fromCode + ",targetID=" + toId
                + ",targetCode=" + toCode, "Common");
    }

    /** A voice file as the server's Vayos_TRS folder serves it. */
    protected String voiceFile(String fileName) throws IOException {
        // Replaces the API path with the Vayos_TRS path on the same host and port, which matches
        // the TRSSERVER address written in startServer.
        return new OkHttpClient().newCall(new Request.Builder().url(api.replace("Vayos/ApiService/", "Vayos_TRS/")
                + fileName).build()).execute().body().string();
    }

    protected HashMap call(String name, String params, String root) {
        // Parameters are name=value pairs joined by commas. Mode 1 with no item element reads one
        // record under root into a map, while history uses mode 2 with an item element to join
        // repeated records.
        return new ConvertUtil().DownloadAPIData(api + name, params, "1", root, "");
    }

    /** A registered customer starts the app: MainActivity, Intro's login, then the map (CallGCM). */
    protected MainActivity startCustomer() throws Exception {
        // Registers the device's own number first so that Intro's login can find it on the server.
        register(PHONE, "홍길동", "고객");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request to start Intro may come after setup returns, so the test waits for it, then
        // runs Intro from that exact intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toIntro = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cleared so later checks of started activities don't see the Intro request again.
        shadowOf(main).clearNextStartedActivities();
        final Intro intro = Robolectric.buildActivity(Intro.class, toIntro).setup().get();
        waitFor(() -> intro.isFinishing());
        // Intro's result is not routed back on its own. Delivering RESULT_OK to MainActivity here
        // is what lets it go on to the map and CallGCM.
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, null);
        return main;
    }

    /** The host's part for started services: GCM's registration intents reach GCMIntentService. */
    protected void runStartedServices() {
        Intent i;
        // Drains every queued service start. Only GCMIntentService starts are run, each with start
        // id 1; all others are dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** A push from GCM: GCMIntentService started with a receive intent carrying the push's extras. */
    protected void push(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int k = 0; k < extras.length; k += 2) {
            // Extras come as alternating key and value, so an odd count makes extras[k + 1] throw.
            i.putExtra(extras[k], extras[k + 1]);
        }
        // One service instance is created on first use and reused, and each push gets the next
        // start id.
        if (gcm == null) gcm = Robolectric.buildService(GCMIntentService.class).create();
        gcm.withIntent(i).startCommand(0, ++pushes);
    }

    private ServiceController<GCMIntentService> gcm;
    private int pushes;

    /** The geocoder's answer for any position, as the device's geocoder would give it. */
    protected void geocodeTo(String admin, String locality, String thoroughfare) {
        // Only admin area, locality and thoroughfare are set; the map's address line is checked
        // against these three parts.
        Address a = new Address(Locale.KOREA);
        a.setAdminArea(admin);
        a.setLocality(locality);
        a.setThoroughfare(thoroughfare);
        DeviceGeocoder.answer = Collections.singletonList(a);
    }

    protected static Location fix(String provider, double lon, double lat) {
        // Takes longitude before latitude, so callers pass the numbers in x, y order, and stamps
        // the current time.
        Location l = new Location(provider);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The microphone's part: the recording's bytes where MediaRecorder was told to write them. */
    protected static void recorded(String folder) throws IOException {
        // Only the file is created here, so the folder must already exist under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/TRSSendMessage.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write("voice of the caller".getBytes("UTF-8"));
        out.close();
    }

    /** A Wi-Fi-only device: no mobile network at all, and its Wi-Fi connected or not. */
    protected void wifiOnly(boolean connected) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With the mobile entry removed, a lookup of the mobile network returns null, leaving
        // Wi-Fi as the only network.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The detailed state comes from the plain state's name, CONNECTED or DISCONNECTED, so the
        // two always agree.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** The back key pressed and released, as the device sends it. */
    protected static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the looper runs whatever the key posted, such as showing the exit dialog, before
        // the test checks it.
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the latest dialog, as the user does. */
    protected static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A voice file on the device's storage that its media player can play. */
    protected static String playable(String folder, String fileName) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        String path = new File(dir, fileName).getAbsolutePath();
        // Registers a 3000 ms duration with no preparation delay for that exact path, so a
        // MediaPlayer given the path can prepare and play it. No file is written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return path;
    }

    protected static void touch(View v, int action) {
        // Sends one event at point (1, 1) with zero times and no meta state; callers choose
        // ACTION_DOWN, ACTION_UP and so on.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the server. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up with an AssertionError after 10 seconds. Between checks it runs due main-looper
        // tasks and sleeps 20 ms so that worker threads can finish their HTTP calls.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
