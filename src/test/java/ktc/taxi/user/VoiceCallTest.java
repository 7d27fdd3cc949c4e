/*
 * Exercises the customer's voice taxi call from two entry points, the map screen's held btn04 and
 * the widget's separate record and send buttons. Each upload is checked by polling the history of
 * a driver that nearDriver placed about 430 m from the customer's point. HomeScreen captures the
 * views the widget publishes, placeWidget inflates them, and press clicks a button and drains the
 * main looper. Each scenario then runs its failure paths in order: the recording limit sending on
 * its own, a busy microphone, missing settings and no connectivity.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import android.content.ComponentName;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The voice taxi call from the map's button and from the home-screen widget. */
@Config(shadows = VoiceCallTest.HomeScreen.class)
public class VoiceCallTest extends AppTestBase {
    /** The home screen's part: it shows the views that the widget hands to AppWidgetManager. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        static RemoteViews shown;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            shown = views;
        }
    }

    /**
     * Takes one to three address parts and passes absent ones to geocodeTo as null; address[0] is
     * read unconditionally, so at least one part is required. The last known fix is the same point
     * that customerWidgetSettings stores as POIX and POIY.
     */
    private MainActivity customerAt(String... address) throws Exception {
        geocodeTo(address[0], address.length > 1 ? address[1] : null, address.length > 2 ? address[2] : null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("network", fix("network", 126.9779692, 37.5662952));
        final MainActivity main = startCustomer();
        waitFor(() -> !main.myPosition.equals(""));
        return main;
    }

    private String nearDriver() throws Exception {
        String driver = register("01011112222", "김기사", "기사");
        // Coordinates and address use '!' for '.' and ' ', the form that ApiServer's
        // KtcCarPositionUpdate turns back with replace. Worked distance: 0.0043° of longitude is
        // about 380 m at this latitude and 0.0018° of latitude about 200 m, about 430 m in all.
        placeAt(driver, "126!98231", "37!56811", "서울특별시!중구!태평로1가");
        return driver;
    }

    @Test
    public void heldButtonRecordsAndCallsTheTaxisNearby() throws Exception {
        final String driver = nearDriver();
        MainActivity main = customerAt("서울특별시", "중구", "태평로1가");
        View btn04 = main.findViewById(R.id.btn04);
        touch(btn04, MotionEvent.ACTION_DOWN);
        recorded("kic_taxi_user");
        touch(btn04, MotionEvent.ACTION_UP);
        // The upload has not finished when ACTION_UP returns, so the driver's history is polled
        // until a message with a fileName shows up.
        waitFor(() -> history(driver, "기사").containsKey("fileName"));
        HashMap message = history(driver, "기사");
        assertEquals(main.cwnum, message.get("myID"));
        assertEquals("고객", message.get("myCode"));
        assertEquals("voice of the caller", voiceFile((String) message.get("fileName")));

        touch(btn04, MotionEvent.ACTION_DOWN);
        recorded("kic_taxi_user");
        // The second hold is never released: advancing the main looper 11 seconds must trigger the
        // automatic send and its timeout toast.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("시간 초과로 자동 전송 되었습니다."));
        // The history's fileName is split on commas, so two parts mean the timed-out recording
        // arrived as a second file.
        waitFor(() -> String.valueOf(history(driver, "기사").get("fileName")).split(",").length == 2);

        DeviceMicrophone.busy = true;
        touch(btn04, MotionEvent.ACTION_DOWN);
        touch(btn04, MotionEvent.ACTION_UP);
        waitFor(() -> main.recorder == null);
    }

    @Test
    public void missingOrShortAddressShowsItsDialog() throws Exception {
        MainActivity main = startCustomer();
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        // The first press, made before any location exists, must show the no-address dialog; the
        // expected text includes its trailing newline and is matched exactly.
        assertEquals("주소정보가 없습니다.\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        main = customerAt("서울특별시");
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        assertEquals("자세한 주소정보가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void customerWidgetSettings(String type) {
        // commit() writes synchronously, so the next press already sees these values. cwnum is not
        // written, so callers add it when a test needs a known customer.
        prefs("kic_taxi").edit().putString("TYPE", type).commit();
        prefs("kic_taxi_user").edit().putString("POIX", "126.9779692").putString("POIY", "37.5662952")
                .putString("Address", "서울특별시 중구 태평로1가").commit();
    }

    /** The widget placed on the home screen: the host's update broadcast, then its views shown. */
    private View placeWidget() {
        // Targets widget id 1; idling the main looper lets the widget's update run, so
        // HomeScreen.shown is filled before it is read.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        ShadowLooper.idleMainLooper();
        // apply() inflates the captured views into a tree the tests can search by id; if no update
        // ever reached HomeScreen, shown is null and this throws.
        return HomeScreen.shown.apply(app, new FrameLayout(app));
    }

    private static void press(View widget, int button) {
        widget.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetOpensTheAppAndRecordsAndSendsAVoiceCall() throws Exception {
        View widget = placeWidget();
        press(widget, R.id.widget_mainbtn);
        assertEquals(SelectUserType.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final String driver = nearDriver();
        String customer = register(PHONE, "홍길동", "고객");
        customerWidgetSettings("USER");
        prefs("kic_taxi_user").edit().putString("cwnum", customer).commit();
        press(widget, R.id.widget_voicecallrecordbtn);
        assertTrue(ShadowToast.showedToast("녹음중입니다."));
        recorded("kic_taxi_user");
        press(widget, R.id.widget_voicecallsendbtn);
        assertTrue(ShadowToast.showedToast("전송하였습니다."));
        waitFor(() -> history(driver, "기사").containsKey("fileName"));
        assertEquals(customer, history(driver, "기사").get("myID"));

        press(widget, R.id.widget_voicecallrecordbtn);
        recorded("kic_taxi_user");
        // The widget's limit is waited out with 31 seconds of main looper time, not the 11 used
        // for the map's button.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("시간 초과로 자동 전송 되었습니다."));
        waitFor(() -> String.valueOf(history(driver, "기사").get("fileName")).split(",").length == 2);

        DeviceMicrophone.busy = true;
        press(widget, R.id.widget_voicecallrecordbtn);
        // The default is true, so a missing isRecording key fails just as a stored true does.
        assertFalse(prefs("kic_taxi_user").getBoolean("isRecording", true));
        assertEquals(null, Widget.recorder);

        DeviceMicrophone.busy = false;
        press(widget, R.id.widget_voicecallrecordbtn);
        // Recording works again once the microphone is free; after wifiOnly(false), the send must
        // end in the check-your-connection toast, which is polled for rather than asserted at
        // once.
        wifiOnly(false);
        press(widget, R.id.widget_voicecallsendbtn);
        waitFor(() -> ShadowToast.showedToast("인터넷 연결을 확인하세요."));
    }

    @Test
    public void widgetRecordsOnlyForACustomerWithPositionAndCwnum() {
        View widget = placeWidget();
        customerWidgetSettings("DRIVER");
        press(widget, R.id.widget_voicecallrecordbtn);
        assertTrue(ShadowToast.showedToast("사용자용으로 로그인후 사용해주세요."));

        customerWidgetSettings("USER");
        press(widget, R.id.widget_voicecallrecordbtn);
        assertTrue(ShadowToast.showedToast("사용자정보가 없습니다.\n앱을 실행하여 로그인후 사용해주세요."));

        prefs("kic_taxi_user").edit().putString("cwnum", "1").putString("Address", "").commit();
        press(widget, R.id.widget_voicecallrecordbtn);
        assertTrue(ShadowToast.showedToast("위치정보를 확인 중 입니다.\n잠시후 사용해주세요."));
        // The default is false here, so a key that was never written passes too; only a stored
        // true fails.
        assertFalse(prefs("kic_taxi_user").getBoolean("isRecording", false));
    }
}
