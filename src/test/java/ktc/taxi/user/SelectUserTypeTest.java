/*
 * Checks SelectUserType: a button choice is stored as TYPE in kic_taxi and opens that side's main
 * activity for a result. Later starts skip the buttons and open the stored side at once, and any
 * result coming back, OK or canceled, finishes the selection screen.
 */
package ktc.taxi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SelectUserTypeTest extends AppTestBase {

    @Test
    public void choiceIsStoredOpensTheSideAndIsSkippedLater() {
        ActivityController<SelectUserType> c = Robolectric.buildActivity(SelectUserType.class).setup();
        SelectUserType select = c.get();
        // The driver button writes DRIVER before opening DriverMainActivity.
        select.findViewById(R.id.driverbtn).performClick();
        assertEquals("DRIVER", prefs("kic_taxi").getString("TYPE", ""));
        Intent opened = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(DriverMainActivity.class.getName(), opened.getComponent().getClassName());

        // With TYPE already saved, a new instance opens DriverMainActivity without a click.
        SelectUserType again = Robolectric.buildActivity(SelectUserType.class).setup().get();
        assertEquals(DriverMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(again).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());

        SelectUserType backedOut = Robolectric.buildActivity(SelectUserType.class).setup().get();
        // A canceled result finishes the screen just as an OK one does.
        shadowOf(backedOut).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(backedOut.isFinishing());
    }
}
