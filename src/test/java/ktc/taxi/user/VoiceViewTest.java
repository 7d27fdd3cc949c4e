/*
 * Checks what a voice push does on each side. A stored voice message plus a push carrying its
 * fields make the app start a voice view, and the test then builds that activity from the same
 * intent to try its controls. Controls are looked up in the latest AlertDialog. Each rebuilt
 * instance starts a new player, so one intent also serves the close and busy-microphone checks.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** An incoming voice message or voice taxi call opens its voice view. */
public class VoiceViewTest extends AppTestBase {

    private Intent openedByPush() throws Exception {
        // peekNextStartedActivity leaves the intent queued while polling; getNextStartedActivity
        // then takes it, so a later call sees only newer starts.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static View button(int id) {
        // Always reads the most recent dialog, so after a new instance is built the ids resolve to
        // that instance's controls.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    private static void click(int id) {
        button(id).performClick();
    }

    @Test
    public void customerVoicePushPlaysRewindsRepliesAndCloses() throws Exception {
        final String driver = register("01011112222", "김기사", "기사");
        String customer = register(PHONE, "홍길동", "고객");
        prefs("kic_taxi").edit().putString("TYPE", "USER").commit();
        prefs("kic_taxi_user").edit().putString("cwnum", customer).commit();
        sendVoice(driver, "기사", customer, "고객");
        playable("kic_taxi_user", "1.mp4");

        push("Code", "voice", "voice_FileName", "1.mp4", "voice_strName", "김기사", "voice_hp", "01011112222",
                "voice_time", "2026-12-16 10:00:00", "voice_targetID", driver, "voice_targetCode", "기사");
        Intent open = openedByPush();
        assertEquals(NotiServiceVoiceView.class.getName(), open.getComponent().getClassName());
        // The push must already have saved the file name in kic_taxi_user by the time the view is
        // started.
        assertEquals("1.mp4", prefs("kic_taxi_user").getString("voice_FileName", ""));

        final NotiServiceVoiceView view = Robolectric.buildActivity(NotiServiceVoiceView.class, open).setup().get();
        // Playback has not begun when setup() returns, so the test polls for the player.
        waitFor(() -> view.player != null && view.player.isPlaying());
        String content = ((TextView) button(R.id.lblContent)).getText().toString();
        // The labels carry two spaces before the colon and are matched exactly, with values
        // matching the push's voice_strName and voice_hp.
        assertTrue(content.contains("보낸 사람  : 김기사") && content.contains("연락처  : 01011112222"));

        MediaPlayer first = view.player;
        click(R.id.btnRewind);
        // Rewind must replace the player with a new, playing one rather than seek the old one.
        assertNotSame(first, view.player);
        assertTrue(view.player.isPlaying());

        touch(button(R.id.btnReply), MotionEvent.ACTION_DOWN);
        recorded("kic_taxi_user");
        touch(button(R.id.btnReply), MotionEvent.ACTION_UP);
        // Releasing the reply control finishes the view at once, while the reply's upload is still
        // polled for afterwards.
        assertTrue(view.isFinishing());
        waitFor(() -> history(driver, "기사").containsKey("fileName"));
        assertEquals(customer, history(driver, "기사").get("myID"));

        final NotiServiceVoiceView again = Robolectric.buildActivity(NotiServiceVoiceView.class, open).setup().get();
        waitFor(() -> again.player != null && again.player.isPlaying());
        click(R.id.btnClose);
        assertTrue(again.isFinishing());

        DeviceMicrophone.busy = true;
        final NotiServiceVoiceView busy = Robolectric.buildActivity(NotiServiceVoiceView.class, open).setup().get();
        touch(button(R.id.btnReply), MotionEvent.ACTION_DOWN);
        touch(button(R.id.btnReply), MotionEvent.ACTION_UP);
        // With DeviceMicrophone.busy set, a reply hold and release must leave recorder null.
        waitFor(() -> busy.recorder == null);
    }

    /**
     * The driver's side adds map and dial controls: map starts DriverMapOrder with the customer's
     * cwnum as customercwnum, and call starts a tel: intent with the customer's phone.
     */
    @Test
    public void driverVoiceTaxiCallPlaysMapsDialsRepliesAndCloses() throws Exception {
        final String customer = register(PHONE, "홍길동", "고객");
        String driver = register("01011112222", "김기사", "기사");
        prefs("kic_taxi").edit().putString("TYPE", "DRIVER").commit();
        prefs("kic_taxi_driver").edit().putString("cwnum", driver).commit();
        sendVoice(customer, "고객", driver, "기사");
        playable("kic_taxi_driver", "1.mp4");

        push("Code", "CallVoiceTaxi", "cwnum", customer, "name", "홍길동", "hp", PHONE, "voice", "1.mp4",
                "regdate", "2026-12-16 10:00:00", "voice_targetCode", "고객");
        Intent open = openedByPush();
        assertEquals(DriverNotiServiceVoiceView.class.getName(), open.getComponent().getClassName());
        final DriverNotiServiceVoiceView view = Robolectric.buildActivity(DriverNotiServiceVoiceView.class, open).setup().get();
        waitFor(() -> view.player != null && view.player.isPlaying());
        assertTrue(((TextView) button(R.id.lblContent)).getText().toString().contains("보낸 사람  : 홍길동"));

        click(R.id.btnMap);
        // Activities are taken in order from the view's own shadow, so the map intent is read
        // before the dial intent is produced.
        Intent map = shadowOf(view).getNextStartedActivity();
        assertEquals(DriverMapOrder.class.getName(), map.getComponent().getClassName());
        assertEquals(customer, map.getStringExtra("customercwnum"));
        click(R.id.btnRewind);
        assertTrue(view.player.isPlaying());
        click(R.id.btnCall);
        assertEquals("tel:" + PHONE, shadowOf(view).getNextStartedActivity().getDataString());

        touch(button(R.id.btnReply), MotionEvent.ACTION_DOWN);
        recorded("kic_taxi_driver");
        touch(button(R.id.btnReply), MotionEvent.ACTION_UP);
        assertTrue(view.isFinishing());
        waitFor(() -> history(customer, "고객").containsKey("fileName"));
        assertEquals(driver, history(customer, "고객").get("myID"));

        final DriverNotiServiceVoiceView again = Robolectric.buildActivity(DriverNotiServiceVoiceView.class, open).setup().get();
        waitFor(() -> again.player != null);
        click(R.id.btnClose);
        assertTrue(again.isFinishing());
    }

    @Test
    public void voicePushOpensTheDriverViewButACallForACustomerOpensNothing() throws Exception {
        prefs("kic_taxi").edit().putString("TYPE", "DRIVER").commit();
        // The push carries no sender name or phone. The driver view is still chosen with TYPE set
        // to DRIVER, and the file name goes to kic_taxi_driver.
        push("Code", "voice", "voice_FileName", "1.mp4", "voice_targetID", "1", "voice_targetCode", "고객");
        assertEquals(DriverNotiServiceVoiceView.class.getName(), openedByPush().getComponent().getClassName());
        assertEquals("1.mp4", prefs("kic_taxi_driver").getString("voice_FileName", ""));

        prefs("kic_taxi").edit().putString("TYPE", "USER").commit();
        push("Code", "CallVoiceTaxi", "cwnum", "1", "voice", "1.mp4");
        // A start that must not happen can't be awaited, so a fixed 300 ms sleep and a main looper
        // drain give push handling time before asserting that nothing was started.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
