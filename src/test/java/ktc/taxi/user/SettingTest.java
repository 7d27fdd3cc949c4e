/*
 * Tests Setting and DriverSetting. Each loads the member's name from the stub and saves the name
 * and push flag back through it. The customer screen also stores the distance choice in
 * preferences, both move the music stream volume with a seek bar, and switching sides writes the
 * other TYPE and reopens SelectUserType over a cleared stack. The helper checks that switch for
 * both sides.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The customer's and the driver's settings. */
public class SettingTest extends AppTestBase {

    /**
     * A switch must store the other side's TYPE, finish, and start SelectUserType with
     * FLAG_ACTIVITY_CLEAR_TOP so earlier screens are dropped.
     */
    private void assertSwitchReopensSelection(Activity setting, String type) {
        assertEquals(type, prefs("kic_taxi").getString("TYPE", ""));
        assertTrue(setting.isFinishing());
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(SelectUserType.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void customerSettingsSaveNamePushAndDistanceAndSwitchToDriver() throws Exception {
        prefs("kic_taxi").edit().putString("TYPE", "USER").commit();
        MainActivity main = startCustomer();
        main.findViewById(R.id.btn01).performClick();
        Intent toSetting = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(main.cwnum, toSetting.getStringExtra("cwnum"));
        Setting setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        assertEquals("홍길동", ((EditText) setting.findViewById(R.id.editName)).getText().toString());
        // The getString default here is also "500", so this only shows that no other distance has
        // been written yet.
        ShadowLooper.idleMainLooper();
        assertEquals("500", prefs("kic_taxi_user").getString("distance", "500"));

        ((EditText) setting.findViewById(R.id.editName)).setText("길동");
        setting.findViewById(R.id.btnModify).performClick();
        waitFor(() -> ShadowToast.showedToast("저장 되었습니다."));
        // An unserved path makes the same save toast "save failed".
        setting.APISERVER = api + "gone/";
        setting.findViewById(R.id.btnModify).performClick();
        waitFor(() -> ShadowToast.showedToast("저장 실패"));
        setting.APISERVER = api;
        // The push button turns push to "N" on the server, and the name saved earlier reads back
        // as "길동".
        setting.findViewById(R.id.btnPushCheck).performClick();
        waitFor(() -> "N".equals(call("Login2/", "hp=" + PHONE + ",level2=고객", "OwnerInfo").get("push")));
        assertEquals("길동", call("Login2/", "hp=" + PHONE + ",level2=고객", "OwnerInfo").get("name"));

        ((Spinner) setting.findViewById(R.id.Spin_distance)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("3000", prefs("kic_taxi_user").getString("distance", ""));
        ((SeekBar) setting.findViewById(R.id.mVolumnSeekBar)).setProgress(3);
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // The main button returns a result that MainActivity reads into sDistance.
        setting.findViewById(R.id.btnMain).performClick();
        shadowOf(main).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("3000", main.sDistance);

        setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        assertEquals("길동", ((EditText) setting.findViewById(R.id.editName)).getText().toString());
        // Since push is now "N", a reopened screen shows the uncheck button.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.btnPushUnCheck).getVisibility());
        setting.findViewById(R.id.btnUser).performClick();
        assertSwitchReopensSelection(setting, "DRIVER");
    }

    @Test
    public void settingForAnUnknownMemberSaysItFailed() throws Exception {
        // cwnum 99 was never registered, so saving fails.
        Intent intent = new Intent(app, Setting.class).putExtra("APISERVER", api).putExtra("cwnum", "99");
        Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
        setting.findViewById(R.id.btnModify).performClick();
        waitFor(() -> ShadowToast.showedToast("저장 실패"));
    }

    @Test
    public void driverSettingsSaveNameAndPushAndSwitchToCustomer() throws Exception {
        prefs("kic_taxi").edit().putString("TYPE", "DRIVER").commit();
        String driver = register(PHONE, "김기사", "기사");
        Intent intent = new Intent(app, DriverSetting.class).putExtra("APISERVER", api).putExtra("cwnum", driver);
        DriverSetting setting = Robolectric.buildActivity(DriverSetting.class, intent).setup().get();
        ((EditText) setting.findViewById(R.id.editName)).setText("김택시");
        // In DriverSetting the push button alone also saves the typed name along with push "N".
        setting.findViewById(R.id.btnPushCheck).performClick();
        waitFor(() -> ShadowToast.showedToast("저장 되었습니다."));
        assertEquals("김택시", call("Login2/", "hp=" + PHONE + ",level2=기사", "OwnerInfo").get("name"));
        assertEquals("N", call("Login2/", "hp=" + PHONE + ",level2=기사", "OwnerInfo").get("push"));
        DriverSetting reopened = Robolectric.buildActivity(DriverSetting.class, intent).setup().get();
        assertEquals("김택시", ((EditText) reopened.findViewById(R.id.editName)).getText().toString());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.btnPushUnCheck).getVisibility());
        ((SeekBar) setting.findViewById(R.id.mVolumnSeekBar)).setProgress(4);
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        setting.findViewById(R.id.btnDriver).performClick();
        assertSwitchReopensSelection(setting, "USER");
    }
}
