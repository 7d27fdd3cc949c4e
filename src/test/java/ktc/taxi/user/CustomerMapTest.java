/*
 * Drives the customer's map end to end against ApiServer. Taxis registered and placed through the
 * base helpers appear as markers, and the overlays are rebuilt after the main looper advances 30
 * seconds. Taps show the shared balloon and its click dials. MapOrder and NotiService read and
 * send positions. Each test sets up server data and the location manager before starting the
 * activity, then uses waitFor because the server calls finish off the main thread.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The customer's map, its balloons, MapOrder and NotiService. */
public class CustomerMapTest extends AppTestBase {

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The customer's map, started where the device last knew its position. */
    private MainActivity customerMap(final int taxis) throws Exception {
        // The geocoder answer and a last known network fix are set before startup, so the first
        // map load already has a position and an address.
        geocodeTo("서울특별시", "중구", "태평로1가");
        shadowOf(locations()).setLastKnownLocation("network", fix("network", 126.9779692, 37.5662952));
        final MainActivity main = startCustomer();
        // Each refresh replaces itemizedOverlay2 rather than updating it, so the check reads the
        // field anew on every poll.
        waitFor(() -> main.itemizedOverlay2 != null && main.itemizedOverlay2.size() == taxis);
        return main;
    }

    @Test
    public void mapShowsOwnMarkerAndRefreshesTaxisWithinTheChosenDistance() throws Exception {
        // With distance 1000 stored, only the near taxi is expected at first; the far one is
        // placed about 6 km east of the device.
        prefs("kic_taxi_user").edit().putString("distance", "1000").commit();
        String near = register("01011112222", "김기사", "기사");
        String far = register("01033334444", "이기사", "기사");
        placeAt(near, "126!98231", "37!56811", "서울특별시!중구!태평로1가");
        placeAt(far, "127!05012", "37!56811", "서울특별시!성동구!성수동");

        final MainActivity main = customerMap(1);
        assertEquals("내위치", main.itemizedOverlay.getItem(0).getTitle());
        assertEquals("김기사", main.itemizedOverlay2.getItem(0).getTitle());

        // CallGCM schedules NotiService every 10 minutes, and the alarm's PendingIntent names the
        // service it starts.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(NotiService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Counts the distinct registration ids among the started services' extras; exactly one
        // means the device registered once.
        assertEquals(1, shadowOf(app).getAllStartedServices().stream()
                .map(i -> i.getStringExtra("registration_id")).filter(id -> id != null).distinct().count());
        // Running the GCM starts lets GCMIntentService report the id to the server, whose success
        // is logged as result 1.
        runStartedServices();
        waitFor(() -> ShadowLog.getLogsForTag("GCMIntentService").stream()
                .anyMatch(l -> l.msg.equals("서버 등록 결과:1")));

        // The far taxi is moved next to the device, and advancing 30 seconds triggers the next
        // refresh, which should now show both taxis.
        placeAt(far, "126!98011", "37!56711", "서울특별시!중구!태평로1가");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> main.itemizedOverlay2.size() == 2);

        geocodeTo("서울특별시", "종로구", "세종로");
        // A new network fix with a new geocoder answer must update the address line and send the
        // position. GetMyClient reads it back as 37.5729503 cut to five places, 37.57295.
        shadowOf(locations()).simulateLocation(fix("network", 126.9768013, 37.5729503));
        final TextView positiontv = (TextView) main.findViewById(R.id.positiontv);
        waitFor(() -> positiontv.getText().toString().startsWith("서울특별시 종로구 세종로"));
        String customer = prefs("kic_taxi_user").getString("cwnum", "");
        assertEquals("37.57295", call("GetMyClient/", "customer=" + customer, "TaxiPos").get("poiy"));
    }

    @Test
    public void noGpsProviderShowsTheLocationDialog() {
        // Without gps among the allowed providers, MainActivity asks for location consent instead
        // of starting the map.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("위치정보 수집 이용 약관",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void tappedTaxiShowsItsBalloonWhichDialsItsPhone() throws Exception {
        String taxi = register("01011112222", "김기사", "기사");
        placeAt(taxi, "126!98231", "37!56811", "서울특별시!중구!태평로1가");
        final MainActivity main = customerMap(1);
        // GeoPoint takes microdegrees, latitude first: 37.56811 becomes 37568110 and 126.98231
        // becomes 126982310, the taxi's own spot.
        GeoPoint at = new GeoPoint(37568110, 126982310);

        assertTrue(main.itemizedOverlay2.onTap(at, main.mapView));
        // The tap adds the balloon as a child of the map view.
        BalloonOverlayView balloon = (BalloonOverlayView) main.mapView.getChildAt(0);
        assertEquals("김기사", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        assertEquals("01011112222", ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());

        // After a refresh the overlay is a new object, and a tap through it must reuse the
        // existing balloon, so exactly one is shown.
        final MyItemizedOverlay before = main.itemizedOverlay2;
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> main.itemizedOverlay2 != before);
        main.itemizedOverlay2.onTap(at, main.mapView);
        assertEquals(1, shownBalloons(main));
        // The close button leaves no balloon shown.
        lastBalloon(main).findViewById(R.id.close_img_button).performClick();
        assertEquals(0, shownBalloons(main));

        main.itemizedOverlay2.onTap(at, main.mapView);
        assertEquals(1, shownBalloons(main));
        // Clicking the balloon body runs the taxi overlay's onBalloonTap, which opens the dialer
        // with the taxi's number.
        lastBalloon(main).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01011112222", dial.getDataString());

        // Tapping the own-position marker points the shared balloon's click at that overlay, and
        // its click starts nothing.
        main.itemizedOverlay.onTap(main.mypoint, main.mapView);
        lastBalloon(main).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static View lastBalloon(MainActivity main) {
        // The balloon added last sits at the end of the map's children.
        return main.mapView.getChildAt(main.mapView.getChildCount() - 1);
    }

    private static int shownBalloons(MainActivity main) {
        int shown = 0;
        // Only children whose title view is visible are counted, so hidden balloons are ignored.
        for (int i = 0; i < main.mapView.getChildCount(); i++) {
            if (main.mapView.getChildAt(i).findViewById(R.id.balloon_item_title).isShown()) shown++;
        }
        return shown;
    }

    @Test
    public void mapOrderShowsTaxisInTheStoredRegion() throws Exception {
        String taxi = register("01011112222", "김기사", "기사");
        String other = register("01033334444", "박기사", "기사");
        placeAt(taxi, "126!98231", "37!56811", "서울특별시!중구!태평로1가");
        placeAt(other, "129!07561", "35!17962", "부산광역시!중구!중앙동");
        // MapOrder reads its position from the stored POIX, POIY and Address values, not from the
        // location manager.
        prefs("kic_taxi_user").edit().putString("POIX", "126.978").putString("POIY", "37.566")
                .putString("Address", "서울특별시 중구 태평로1가").commit();

        Intent intent = new Intent(app, MapOrder.class).putExtra("APISERVER", api).putExtra("cwnum", "1");
        final MapOrder map = Robolectric.buildActivity(MapOrder.class, intent).setup().get();
        assertEquals("내위치", map.itemizedOverlay.getItem(0).getTitle());
        // With the second taxi placed far from the stored region, only one marker is expected.
        waitFor(() -> map.itemizedOverlay2 != null);
        assertEquals(1, map.itemizedOverlay2.size());
        assertEquals("김기사", map.itemizedOverlay2.getItem(0).getTitle());

        final MyItemizedOverlay before = map.itemizedOverlay2;
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> map.itemizedOverlay2 != before);
        // After the refresh the map still holds two overlays, so the rebuilt taxi overlay replaced
        // the old one instead of being added beside it.
        assertEquals(2, map.mapView.getOverlays().size());
    }

    @Test
    public void mapOrderWithoutStoredPositionShowsGpsError() {
        // With no stored POIX or POIY, MapOrder shows its GPS error dialog.
        Robolectric.buildActivity(MapOrder.class, new Intent(app, MapOrder.class).putExtra("APISERVER", api)).setup();
        assertEquals("GPS오류", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void notiServiceSendsTheCustomerPosition() throws Exception {
        String customer = register(PHONE, "홍길동", "고객");
        prefs("kic_taxi_user").edit().putString("cwnum", customer).commit();
        geocodeTo("서울특별시", "중구", "태평로1가");
        shadowOf(locations()).setLastKnownLocation("gps", fix("gps", 126.9779692, 37.5662952));

        ServiceController<NotiService> controller = Robolectric.buildService(NotiService.class).create();
        Service service = controller.get();
        // WorkSetList is called by reflection so that one pass runs without waiting for an alarm.
        // It stores the geocoded address and posts the last gps fix, read back as 37.56629.
        ReflectionHelpers.callInstanceMethod(service, "WorkSetList");
        assertEquals("서울특별시 중구 태평로1가", prefs("kic_taxi_user").getString("Address", ""));
        assertEquals("37.56629", call("GetMyClient/", "customer=" + customer, "TaxiPos").get("poiy"));

        // The new gps fix reaches the service's listener once the looper runs, so the next pass
        // sends 37.50000.
        shadowOf(locations()).simulateLocation(fix("gps", 127.5, 37.5));
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.callInstanceMethod(service, "WorkSetList");
        assertEquals("37.50000", call("GetMyClient/", "customer=" + customer, "TaxiPos").get("poiy"));
        controller.destroy();
        // Destroying the service must unregister its location listener.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }
}
