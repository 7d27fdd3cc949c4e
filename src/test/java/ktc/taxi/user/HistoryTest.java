/*
 * Tests TRS_History and DriverTRS_History, the voice message lists. Voices are placed on the stub
 * with sendVoice, and the list is polled until its adapter fills. Clicking an item plays the
 * downloaded file, and a long press opens a dialog whose microphone button records a reply and
 * sends it to the sender, which is checked by reading the stub's history for the recipient. The
 * customer test also covers a failed refresh, a busy microphone and the no-network dialog; the
 * driver test also opens the customer's map.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The customer's and the driver's voice history. */
public class HistoryTest extends AppTestBase {

    /**
     * Calls the long-click listener directly, with a null view and the row position used as both
     * position and id.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Holds the dialog's microphone button, speaks and lets go. */
    private static void replyByMic(String folder) throws Exception {
        View mic = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnMic);
        touch(mic, MotionEvent.ACTION_DOWN);
        recorded(folder);
        touch(mic, MotionEvent.ACTION_UP);
    }

    @Test
    public void customerHistoryListsPlaysAndRepliesToTheSender() throws Exception {
        final String driver = register("01011112222", "김기사", "기사");
        MainActivity main = startCustomer();
        sendVoice(driver, "기사", main.cwnum, "고객");
        main.findViewById(R.id.btn02).performClick();
        Intent toHistory = shadowOf(main).getNextStartedActivityForResult().intent;
        final TRS_History history = Robolectric.buildActivity(TRS_History.class, toHistory).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Item data 0 is the sender's name, 1 the phone, and 4 the file name that playable uses
        // below.
        TRS_History.IconTextItem item = (TRS_History.IconTextItem) list.getAdapter().getItem(0);
        assertEquals("김기사", item.getData(0));
        assertEquals("01011112222", item.getData(1));

        // A second voice shows up only after the refresh button reloads the list.
        sendVoice(driver, "기사", main.cwnum, "고객");
        history.findViewById(R.id.btnRe).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);

        // playable prepares the file named by item data 4 in the user folder so the item click can
        // start the player.
        playable("kic_taxi_user", item.getData(4));
        list.performItemClick(null, 1, 1);
        assertTrue(history.player.isPlaying());

        // An unserved path makes the refresh fail; the progress dialog still closes, and the rows
        // already loaded stay playable.
        history.APISERVER = api + "gone/";
        history.findViewById(R.id.btnRe).performClick();
        waitFor(() -> !history.progressDialog.isShowing());
        list.performItemClick(null, 1, 1);
        assertTrue(history.player.isPlaying());
        history.APISERVER = api;

        // A long-press reply toasts "sent", and the stub then records a file from this customer's
        // cwnum with the customer code.
        longPress(list, 0);
        replyByMic("kic_taxi_user");
        assertTrue(ShadowToast.showedToast("전송되었습니다."));
        waitFor(() -> history(driver, "기사").containsKey("fileName"));
        assertEquals(main.cwnum, history(driver, "기사").get("myID"));
        assertEquals("고객", history(driver, "기사").get("myCode"));

        // With the microphone marked busy, the reply attempt ends with the activity's recorder
        // null.
        DeviceMicrophone.busy = true;
        longPress(list, 0);
        replyByMic("kic_taxi_user");
        waitFor(() -> history.recorder == null);
    }

    @Test
    public void callCentreCannotBeRepliedToAndNoNetworkShowsItsDialog() throws Exception {
        String customer = register(PHONE, "홍길동", "고객");
        String driver = register("01011112222", "김기사", "기사");
        sendVoice(driver, "기사", customer, "고객");
        Intent intent = new Intent(app, TRS_History.class).putExtra("APISERVER", api).putExtra("cwnum", customer);
        final TRS_History history = Robolectric.buildActivity(TRS_History.class, intent).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A myID of "0" in the item map marks the call centre, so the long press refuses with a
        // toast instead of opening the reply dialog.
        history.map.put("myID", "0");
        longPress(list, 0);
        assertTrue(ShadowToast.showedToast("콜센터에는 음성을 보낼 수 없습니다."));

        // A disconnected mobile network makes the refresh show the internet-error dialog instead
        // of loading.
        ShadowConnectivityManager cm = shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        history.findViewById(R.id.btnRe).performClick();
        assertEquals("인터넷 오류", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void driverHistoryListsACallPlaysItRepliesAndOpensTheCustomerMap() throws Exception {
        final String customer = register(PHONE, "홍길동", "고객");
        String driver = register("01011112222", "김기사", "기사");
        sendVoice(customer, "고객", driver, "기사");
        Intent intent = new Intent(app, DriverTRS_History.class).putExtra("APISERVER", api).putExtra("cwnum", driver);
        final DriverTRS_History history = Robolectric.buildActivity(DriverTRS_History.class, intent).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        DriverTRS_History.IconTextItem item = (DriverTRS_History.IconTextItem) list.getAdapter().getItem(0);
        assertEquals("홍길동", item.getData(0));

        playable("kic_taxi_driver", item.getData(4));
        list.performItemClick(null, 0, 0);
        assertTrue(history.player.isPlaying());

        longPress(list, 0);
        replyByMic("kic_taxi_driver");
        // The driver's reply reaches the customer's history with the driver's cwnum as sender.
        waitFor(() -> history(customer, "고객").containsKey("fileName"));
        assertEquals(driver, history(customer, "고객").get("myID"));

        longPress(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Touching the customer button starts DriverMapOrder with the sender's cwnum and closes
        // the dialog.
        touch(dialog.findViewById(R.id.btnCustomer), MotionEvent.ACTION_DOWN);
        Intent map = shadowOf(history).getNextStartedActivity();
        assertEquals(DriverMapOrder.class.getName(), map.getComponent().getClassName());
        assertEquals(customer, map.getStringExtra("customercwnum"));
        assertTrue(!dialog.isShowing());
    }
}
