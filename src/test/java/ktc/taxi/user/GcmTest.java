/*
 * Covers GCM: registering an id through GCMRegistrar and running the services it queues, then the
 * pushes that open no screen, namely CallTaxi toasts, voice downloads while a call is active, and
 * ChatGroup messages saved to a local SQLite database. The TYPE preference under kic_taxi picks
 * whose preferences and folder the push handling uses, so each test sets it before pushing.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** GCM registration and the pushes that open no screen. */
public class GcmTest extends AppTestBase {

    @Test
    public void registrationIdIsSavedOnTheServerOrAFailureToastShows() throws Exception {
        // TYPE DRIVER makes registration read cwnum and APISERVER from kic_taxi_driver.
        prefs("kic_taxi").edit().putString("TYPE", "DRIVER").commit();
        prefs("kic_taxi_driver").edit().putString("cwnum", register(PHONE, "김기사", "기사")).commit();
        GCMRegistrar.register(app, MainActivity.PROJECT_ID);
        // runStartedServices runs what GCMRegistrar queued; success is visible only as the log
        // line reporting server result 1.
        runStartedServices();
        waitFor(() -> ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("서버 등록 결과:1")));
        String id = GCMRegistrar.getRegistrationId(app);
        assertFalse(id.isEmpty());

        // A path the stub does not serve makes the server save fail, which toasts the GCM failure
        // while the local registration id stays the same.
        prefs("kic_taxi_driver").edit().putString("APISERVER", api.replace("ApiService", "Missing")).commit();
        GCMRegistrar.register(app, MainActivity.PROJECT_ID);
        runStartedServices();
        waitFor(() -> ShadowToast.showedToast("GCM 설정 실패:알림 메시지를 못받을 수 있습니다. \n다시 로그인 해 주세요."));
        assertEquals(id, GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void callTaxiPushToastsItsFields() throws Exception {
        // Both of two back-to-back pushes toast, each joining cwnum, hp and startaddr with ", ".
        push("Code", "CallTaxi", "cwnum", "7", "hp", PHONE, "startaddr", "서울특별시 중구");
        push("Code", "CallTaxi", "cwnum", "8", "hp", PHONE, "startaddr", "부산광역시 중구");
        waitFor(() -> ShadowToast.showedToast("8, " + PHONE + ", 부산광역시 중구"));
        assertTrue(ShadowToast.showedToast("7, " + PHONE + ", 서울특별시 중구"));
    }

    @Test
    public void busyPhoneOnlyDownloadsTheVoiceIntoTheSidesFolder() throws Exception {
        String customer = register(PHONE, "홍길동", "고객");
        String driver = register("01011112222", "김기사", "기사");
        sendVoice(driver, "기사", customer, "고객");
        // An off-hook call state makes a voice push download only, so no activity starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        prefs("kic_taxi").edit().putString("TYPE", "USER").commit();
        // With TYPE USER the file lands in the kic_taxi_user folder, holding the stub's "voice of"
        // plus the sender's cwnum.
        push("Code", "voice", "voice_FileName", "1.mp4");
        final File user = new File(Environment.getExternalStorageDirectory(), "kic_taxi_user/1.mp4");
        waitFor(() -> user.exists() && user.length() > 0);
        assertEquals("voice of " + driver, new String(Files.readAllBytes(user.toPath()), "UTF-8"));

        prefs("kic_taxi").edit().putString("TYPE", "DRIVER").commit();
        // CallVoiceTaxi under TYPE DRIVER downloads into the kic_taxi_driver folder instead.
        push("Code", "CallVoiceTaxi", "cwnum", customer, "voice", "1.mp4");
        final File drivers = new File(Environment.getExternalStorageDirectory(), "kic_taxi_driver/1.mp4");
        waitFor(() -> drivers.exists() && drivers.length() > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chatPushesAreSavedWithTheDateAndRoomOnce() throws Exception {
        // Two messages for room 12: only the first row keeps date and room, and the second stores
        // them as null, as the expected strings show.
        push("Code", "ChatGroup", "chatGroup_id", "12", "chatGroup_name", "김기사", "chatGroup_msg", "안녕하세요",
                "chatGroup_date", "2026-12-16", "chatGroup_time", "10:00");
        push("Code", "ChatGroup", "chatGroup_id", "12", "chatGroup_name", "이기사", "chatGroup_msg", "반갑습니다",
                "chatGroup_date", "2026-12-16", "chatGroup_time", "10:01");
        final File db = app.getDatabasePath("ChattingHistory.db");
        // The service writes in the background, so poll the row count; the table name
        // ChattingHistoty is used as it stands.
        waitFor(() -> rows(db) == 2);
        SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = read.rawQuery("SELECT date, room, id, data, time FROM ChattingHistoty ORDER BY idx", null);
        c.moveToFirst();
        assertEquals("2026-12-16|12|김기사|안녕하세요|10:00", row(c));
        c.moveToNext();
        assertEquals("null|null|이기사|반갑습니다|10:01", row(c));
        c.close();
        read.close();
    }

    /**
     * Joins five columns with "|"; a null column shows up as "null" through string concatenation.
     */
    private static String row(Cursor c) {
        return c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4);
    }

    /** The saved rows, or 0 while the service has not made its table yet. */
    private static int rows(File db) {
        // Until the service creates the database and table, opening or querying throws, and that
        // counts as zero rows.
        try {
            SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = read.rawQuery("SELECT idx FROM ChattingHistoty", null);
            int n = c.getCount();
            c.close();
            read.close();
            return n;
        } catch (RuntimeException notYet) {
            return 0;
        }
    }
}
