/*
 * Robolectric tests of WhiteListActivity and the database behind it. The first test goes offline
 * with no listed numbers and expects the alert and no banner. The second adds two numbers, checks
 * the rows and removes both through the confirm dialog, checking the adapter and the database each
 * time. The third runs DBHelper.onUpgrade and checks that whitelist and call-record inserts still
 * work. Each test works on a fresh Robolectric application, so the database starts empty.
 */
package com.obtavex.callrecorder.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavex.callrecorder.FakeContacts;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.database.DBHelper;
import com.obtavex.callrecorder.model.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the adapter's view for the position from scratch (no convert view) and reads the text
     * of the TextView with that id, so each call reflects the adapter's current data.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void emptyListSaysSoAndNoBannerOffline() {
        // A null active network makes the device look offline when the activity starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void listedNumbersShowNamesAndAreRemovedAfterAsking() {
        FakeContacts.install().names.put("5551234", "Alice");
        DBHandler db = new DBHandler(app);
        db.addWhiteList(new CallLog("5559876", 1L));
        db.addWhiteList(new CallLog("5551234", 2L));
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.alert).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        ListView list = activity.findViewById(R.id.list_view);
        // 5551234 was added with timestamp 2 and 5559876 with 1, so row 0 being 5551234 means the
        // list is expected newest first.
        assertEquals("Alice", row(list, 0, R.id.call_name));
        assertEquals("5551234", row(list, 0, R.id.call_number));
        // Only 5551234 has a fake contact, so this row shows its number in the name column.
        assertEquals("5559876", row(list, 1, R.id.call_name));

        // left is the row count expected after each removal, 1 and then 0; position 0 is clicked
        // each time because the remaining row moves up.
        for (int left = 1; left >= 0; left--) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work queued on the main looper so the count is read after the removal has
            // been applied.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, list.getAdapter().getCount());
        }
        // The removals must reach the database as well as the adapter.
        assertEquals(0, db.getWhiteList().size());
        // With the last number gone the alert shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void upgradeMakesBothTablesAgain() {
        DBHelper helper = new DBHelper(app);
        // Upgrading from 1 to 2 on the live database is expected to leave both tables usable.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        DBHandler db = new DBHandler(app);
        db.addWhiteList(new CallLog("5551234", 1L));
        assertEquals(1, db.getWhiteList().size());
        db.insertCallRec(new CallLog("Alice", "5551234", 65, 3, 1L, true, false, ""));
        // Two entries for one record, because this list also holds a day header, which records()
        // in RecordCallTest filters out.
        assertEquals(2, db.getListCallRec(DBHandler.REC.SHOW_ALL.ordinal(), true).size());
    }
}
