/*
 * Drives the customer side of the app through Robolectric against the local ApiServer stub.
 * MainActivity starts Intro for a result, and the test builds Intro from that very intent, waits
 * for it to finish, then hands the result back with receiveResult, so the chain of activities runs
 * as it would on a device. Preferences under kic_taxi_user carry the member's cwnum and nickname
 * between screens. The tests cover a registered member's login, a server version mismatch, a
 * denied permission, a first sign-up through Join, and Join's own exits.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import apistub.ApiServer;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The customer's start (version check, permissions, login) and sign-up. */
public class CustomerStartTest extends AppTestBase {

    /**
     * Returns the title of the latest dialog Robolectric recorded, or null when none has been
     * shown, so a test can assert that no dialog appeared.
     */
    private String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle().toString();
    }

    @Test
    public void startChecksTheVersionLogsInAndStartsTheMap() throws Exception {
        // register returns the member's cwnum, which later assertions compare against the saved
        // preference and MainActivity's field.
        final String cwnum = register(PHONE, "홍길동", "고객");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until MainActivity has queued its intent for Intro; reading it earlier would find
        // nothing.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toIntro = shadowOf(main).getNextStartedActivityForResult().intent;
        // Intro must receive the same API address the test base points at the stub, or its login
        // would go elsewhere.
        assertEquals(api, toIntro.getStringExtra("APISERVER"));
        // The version toast followed by no dialog shows that matching versions raise no update
        // prompt.
        waitFor(() -> ShadowToast.showedToast("버전 : 1.0"));
        assertNull(dialogTitle());

        final Intro intro = Robolectric.buildActivity(Intro.class, toIntro).setup().get();
        // Intro finishing with RESULT_OK after saving the cwnum and nickname shows that its login
        // found the registered phone.
        waitFor(() -> intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(cwnum, prefs("kic_taxi_user").getString("cwnum", ""));
        assertEquals("홍길동", prefs("kic_taxi_user").getString("NickName", ""));

        // Delivering Intro's result by hand is what lets MainActivity go on; with null data it
        // takes the phone and cwnum and builds its map overlays.
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, null);
        assertEquals(PHONE, main.phoneNumber);
        assertEquals(cwnum, main.cwnum);
        assertTrue(main.mapOverlays.size() > 0);

        // Back on the map opens a quit confirmation dialog instead of finishing at once.
        pressBack(main);
        assertEquals("종료", dialogTitle());
        assertFalse(main.isFinishing());
    }

    @Test
    public void differentServerVersionAsksForTheUpdate() throws Exception {
        // With the server stopped, a start still shows the version toast and no dialog, so an
        // unreachable server is not treated as a newer version.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("버전 : 1.0"));
        assertNull(dialogTitle());

        // A new stub reports 1.1 for new_taxi_user on a free port (start(0) returns the port
        // used), and the saved APISERVER preference is pointed at it so the next MainActivity
        // reads that address.
        Properties versions = new Properties();
        versions.setProperty("new_taxi_user", "1.1");
        server = new ApiServer(versions);
        api = "http://127.0.0.1:" + server.start(0) + "/Vayos/ApiService/";
        prefs("kic_taxi_user").edit().putString("APISERVER", api).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        // A server version that differs from the installed one brings up the
        // not-the-latest-version dialog.
        waitFor(() -> "최신 버전이 아닙니다.".equals(dialogTitle()));
    }

    @Test
    public void deniedPermissionEndsTheApp() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toIntro = shadowOf(main).getNextStartedActivityForResult().intent;
        Intro intro = Robolectric.buildActivity(Intro.class, toIntro).create().get();
        // One granted (0) and one denied (-1) result is enough for Intro to show the
        // permission-required message.
        intro.onRequestPermissionsResult(1, new String[] {"a", "b"}, new int[] {0, -1});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한을 허용해주셔야 앱을 이용할 수 있습니다.", shadowOf(d).getMessage().toString());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog leaves result extra "permission", the signal MainActivity ends on.
        assertEquals("permission", shadowOf(intro).getResultIntent().getStringExtra("result"));

        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    /** A new customer: Intro finds no member, Join signs up and logs in, and the map starts. */
    @Test
    public void newCustomerSignsUpAndLogsIn() throws Exception {
        // The geocoder stub and a last known network location give MainActivity a position before
        // any member exists.
        geocodeTo("부산광역시", "해운대구", "우동");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("network", fix("network", 129.1586, 35.1631));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toIntro = shadowOf(main).getNextStartedActivityForResult().intent;
        final Intro intro = Robolectric.buildActivity(Intro.class, toIntro).setup().get();
        waitFor(() -> intro.isFinishing());
        // With no member for the phone, Intro saves the literal string "null" as cwnum, and
        // MainActivity, given that result, opens Join instead of the map.
        assertEquals("null", prefs("kic_taxi_user").getString("cwnum", ""));
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, null);
        Intent toJoin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Join.class.getName(), toJoin.getComponent().getClassName());

        final Join join = Robolectric.buildActivity(Join.class, toJoin).setup().get();
        // Waits until MainActivity's myPosition is set, then feeds a new network location and runs
        // the main looper for a second so pending location callbacks run.
        waitFor(() -> !main.myPosition.isEmpty());
        shadowOf(lm).simulateLocation(fix("network", 129.1590, 35.1635));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PHONE, ((EditText) join.findViewById(R.id.txtPhoneNumber)).getText().toString());
        // Submit checks the terms box first and the name second; each failure only toasts and
        // sends nothing.
        join.findViewById(R.id.btnSubmit).performClick();
        assertTrue(ShadowToast.showedToast("약관에 동의해 주셔야 진행됩니다."));
        ((CheckBox) join.findViewById(R.id.checkBox)).setChecked(true);
        join.findViewById(R.id.btnSubmit).performClick();
        assertTrue(ShadowToast.showedToast("이름을 입력하셔야 합니다."));
        ((EditText) join.findViewById(R.id.txtName)).setText("홍길동");
        // With wifiOnly(false) the submit stops at the check-your-internet toast and no welcome
        // toast appears.
        wifiOnly(false);
        join.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> ShadowToast.showedToast("인터넷 연결을 확인하세요."));
        assertFalse(ShadowToast.showedToast("가입 축하드립니다.\n로그인을 진행합니다."));
        wifiOnly(true);
        ((EditText) join.findViewById(R.id.txtPhoneNumber)).setText("01099998888");
        join.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> join.isFinishing());
        assertTrue(ShadowToast.showedToast("가입 축하드립니다.\n로그인을 진행합니다."));
        assertEquals("1", call("Login2/", "hp=01099998888,type=택시,level2=고객", "OwnerInfo").get("cwnum"));

        // Passing Join's result intent back makes MainActivity save cwnum "1" and place its own
        // position as the first overlay item, titled as "my position".
        shadowOf(main).receiveResult(toJoin, Activity.RESULT_OK, shadowOf(join).getResultIntent());
        assertEquals("1", prefs("kic_taxi_user").getString("cwnum", ""));
        assertEquals("1", main.cwnum);
        assertEquals("내위치", main.itemizedOverlay.getItem(0).getTitle());
        assertFalse(main.isFinishing());
    }

    @Test
    public void joinTellsAnExistingMemberAndBackQuits() throws Exception {
        // Registering the phone first makes Join's submit find an existing member and toast that
        // it will log in.
        register(PHONE, "홍길동", "고객");
        Join join = Robolectric.buildActivity(Join.class, new Intent(app, Join.class).putExtra("APISERVER", api)).setup().get();
        ((CheckBox) join.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) join.findViewById(R.id.txtName)).setText("홍길동");
        join.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> ShadowToast.showedToast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다."));

        // A fresh Join shows a confirmation on back instead of finishing; the positive button sets
        // result extra cwnum "x" and finishes.
        Join quitting = Robolectric.buildActivity(Join.class, new Intent(app, Join.class).putExtra("APISERVER", api)).setup().get();
        pressBack(quitting);
        assertFalse(quitting.isFinishing());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("x", shadowOf(quitting).getResultIntent().getStringExtra("cwnum"));
        assertTrue(quitting.isFinishing());
    }
}
