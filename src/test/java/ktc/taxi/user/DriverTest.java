/*
 * Exercises the driver side: DriverMainActivity hands off to DriverIntro and DriverJoin through
 * startActivityForResult, and each test builds the next screen from the captured intent and
 * delivers its result back by hand. Preferences under kic_taxi_driver carry cwnum, nickname and
 * the last position between these screens and DriverNotiService. Further tests cover what starts
 * after login, the map showing the driver's and a customer's position, and the service reporting
 * the driver's position to the stub.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The driver's start, the customer's map and DriverNotiService. */
public class DriverTest extends AppTestBase {

    /**
     * One key-down event reused for back presses, since these screens are driven through onKeyDown
     * directly.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Pops the next intent the activity started for a result and fails unless it targets the
     * expected class; each call consumes one intent, so repeated calls walk through the starts in
     * order.
     */
    private Intent nextForResult(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void newDriverSignsUpStartsTheBackgroundPartsAndQuits() throws Exception {
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        Intent toIntro = nextForResult(main, DriverIntro.class);
        assertEquals(api, toIntro.getStringExtra("APISERVER"));
        final DriverIntro intro = Robolectric.buildActivity(DriverIntro.class, toIntro).setup().get();
        // Advances the main looper by ten seconds of simulated time so DriverIntro can finish; the
        // "null" cwnum is then polled in case it is written after that.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(intro.isFinishing());
        waitFor(() -> "null".equals(prefs("kic_taxi_driver").getString("cwnum", "")));

        // A null result with no driver on file makes DriverMainActivity open DriverJoin next.
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, null);
        Intent toJoin = nextForResult(main, DriverJoin.class);
        final DriverJoin join = Robolectric.buildActivity(DriverJoin.class, toJoin).setup().get();
        ((CheckBox) join.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) join.findViewById(R.id.txtName)).setText("김기사");
        join.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> join.isFinishing());
        shadowOf(main).receiveResult(toJoin, Activity.RESULT_OK, shadowOf(join).getResultIntent());
        assertEquals("1", prefs("kic_taxi_driver").getString("cwnum", ""));

        // After the sign-up result, an alarm whose PendingIntent targets DriverNotiService has
        // been scheduled, and a service with the c2dm REGISTRATION action has been started.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(DriverNotiService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(app).getNextStartedService().getAction());

        // The settings and history buttons pass cwnum and the API address on to their screens.
        main.findViewById(R.id.btnSetting).performClick();
        assertEquals("1", nextForResult(main, DriverSetting.class).getStringExtra("cwnum"));
        main.findViewById(R.id.btnHistory).performClick();
        assertEquals(api, nextForResult(main, DriverTRS_History.class).getStringExtra("APISERVER"));

        // Back and then the positive button finish the driver side with RESULT_OK.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void driverIntroLogsInAsTheDriverNotTheCustomerOfTheSamePhone() throws Exception {
        // The same phone is registered as customer and as driver; DriverIntro must pick the driver
        // record, so the saved cwnum and nickname are the driver's.
        register(PHONE, "홍길동", "고객");
        String driver = register(PHONE, "김기사", "기사");
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        Intent toIntro = nextForResult(main, DriverIntro.class);
        final DriverIntro intro = Robolectric.buildActivity(DriverIntro.class, toIntro).setup().get();
        waitFor(() -> intro.isFinishing());
        assertEquals(driver, prefs("kic_taxi_driver").getString("cwnum", ""));
        assertEquals("김기사", prefs("kic_taxi_driver").getString("NickName", ""));
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, null);
        assertEquals(driver, main.cwnum);
        assertEquals(PHONE, main.phoneNumber);
    }

    @Test
    public void deniedPermissionOrQuittingSignUpEndsTheDriverSide() throws Exception {
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        Intent toIntro = nextForResult(main, DriverIntro.class);
        DriverIntro intro = Robolectric.buildActivity(DriverIntro.class, toIntro).create().get();
        // A single denied permission is enough to end with result "permission" and close
        // DriverMainActivity.
        intro.onRequestPermissionsResult(1, new String[] {"a"}, new int[] {-1});
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("permission", shadowOf(intro).getResultIntent().getStringExtra("result"));
        shadowOf(main).receiveResult(toIntro, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        assertTrue(main.isFinishing());

        // A second run: a null Intro result opens DriverJoin, and backing out of it with a
        // confirmation also finishes DriverMainActivity with RESULT_OK.
        main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        shadowOf(main).receiveResult(nextForResult(main, DriverIntro.class), Activity.RESULT_OK, null);
        Intent toJoin = nextForResult(main, DriverJoin.class);
        DriverJoin join = Robolectric.buildActivity(DriverJoin.class, toJoin).setup().get();
        join.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(main).receiveResult(toJoin, Activity.RESULT_OK, shadowOf(join).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void driverMapShowsOwnPositionAndTheCustomer() throws Exception {
        String customer = register(PHONE, "홍길동", "고객");
        placeAt(customer, "126!98231", "37!56811", "서울특별시!중구!태평로1가");
        Intent intent = new Intent(app, DriverMapOrder.class).putExtra("APISERVER", api).putExtra("cwnum", "2")
                .putExtra("customercwnum", customer);
        // With no driver position saved in preferences, the map opens a dialog titled as a GPS
        // error.
        Robolectric.buildActivity(DriverMapOrder.class, intent).setup();
        assertEquals("GPS오류", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The saved POIX/POIY strings become the driver's own marker: 37.5662952 degrees gives
        // getLatitudeE6 37566295, the fraction below a microdegree dropped.
        prefs("kic_taxi_driver").edit().putString("POIX", "126.9779692").putString("POIY", "37.5662952")
                .putString("Address", "서울특별시 중구 태평로1가").commit();
        final DriverMapOrder map = Robolectric.buildActivity(DriverMapOrder.class, intent).setup().get();
        assertEquals(37566295, map.itemizedOverlay.getItem(0).getPoint().getLatitudeE6());
        // The customer overlay appears only after the server lookup returns, so poll until
        // itemizedOverlay2 exists; its first item carries the customer's name and phone.
        waitFor(() -> map.itemizedOverlay2 != null);
        assertTrue(map.mapView.getOverlays().contains(map.itemizedOverlay));
        assertEquals("홍길동", map.itemizedOverlay2.getItem(0).getTitle());
        assertEquals(PHONE, map.itemizedOverlay2.getItem(0).getSnippet());
    }

    @Test
    public void driverNotiServiceSendsTheDriverPosition() throws Exception {
        String driver = register(PHONE, "김기사", "기사");
        // The service reports for the cwnum saved under kic_taxi_driver, with its place taken from
        // the geocoder stub and the last GPS location.
        prefs("kic_taxi_driver").edit().putString("cwnum", driver).commit();
        geocodeTo("서울특별시", "중구", "태평로1가");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", 126.9779692, 37.5662952));

        Service service = Robolectric.buildService(DriverNotiService.class).create().get();
        // Invokes WorkSetList by name through ReflectionHelpers; it saves POIX and sends the
        // position, so a GetCarPos search near that point returns the driver's name.
        ReflectionHelpers.callInstanceMethod(service, "WorkSetList");
        assertEquals("126.9779692", prefs("kic_taxi_driver").getString("POIX", ""));
        assertEquals("김기사", call("GetCarPos/", "poix=126!97796,poiy=37!56629,distance=100,type=택시", "TaxiPos").get("name"));
    }
}
