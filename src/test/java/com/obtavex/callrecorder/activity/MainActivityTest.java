/*
 * Drives MainActivity against a real DBHandler holding three calls on two days. It checks each
 * tab's rows and where the day headers fall, one row's text, item clicks and the menu actions.
 * Robolectric gives each test a fresh database and preferences, so setUp's rows are the only data.
 * Pages are found by their position argument after the main looper is idled, so the fragments have
 * built their lists.
 */
package com.obtavex.callrecorder.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;
import com.obtavex.callrecorder.service.CallService;
import com.obtavex.callrecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fixed instant in seconds, the unit CallLog timestamps use. DAY2 is exactly 86400 seconds
     * later, so the two calls get separate day headers.
     */
    static final long DAY1 = 1_700_000_000L;
    static final long DAY2 = DAY1 + 24 * 3600;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        DBHandler db = new DBHandler(app);
        // The first boolean is the incoming flag, so Alice and Carol appear under Incoming and Bob
        // under Outgoing.
        db.insertCallRec(new CallLog("Alice", "5551234", 65, 3, DAY1, true, false, ""));
        db.insertCallRec(new CallLog("Bob", "5559876", 10, 1, DAY2, false, false, ""));
        db.insertCallRec(new CallLog("Carol", "5550000", 5, 1, DAY2 + 60, true, false, ""));
        // Stars the record stored at DAY2, Bob's, which is why Important lists only Bob.
        db.updateFavorite(DAY2, true);
        // setup runs the full lifecycle, which starts CallService and requests permissions.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = main.findViewById(R.id.pager);
        // The permission request is started as an activity.
        shadowOf(app).clearNextStartedActivities();
    }

    private ListView shownList() {
        // Idling runs the fragment transactions and any list loading posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by the position argument MainActivity gives them, because the
            // manager may also hold neighbouring pages the pager keeps alive.
            if (fragment.getArguments().getInt("position") == pager.getCurrentItem()) {
                return fragment.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no list shown");
    }

    /** The shown rows: "-" for a day header, else the contact's name. */
    private List<String> shownRows() {
        List<String> rows = new ArrayList<>();
        ListView list = shownList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CallLog log = (CallLog) list.getAdapter().getItem(i);
            // A non-null session title marks a header row.
            rows.add(log.getSessionTitle() != null ? "-" : log.getContactName());
        }
        return rows;
    }

    private Menu menu() {
        // A MenuBuilder filled by onCreateOptionsMenu supplies real items, including the
        // SearchView, to pass to onOptionsItemSelected.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void fourListsShowTheirRecordsUnderDayHeaders() {
        // The service is started with no action, so only its component is checked.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));

        // Rows run newest first. On DAY2 Carol is a minute after Bob, so she comes first under
        // that day's header.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("-", "Carol", "Bob", "-", "Alice"),
                Arrays.asList("-", "Carol", "-", "Alice"),
                Arrays.asList("-", "Bob"),
                Arrays.asList("-", "Bob"));
        String[] titles = {"All", "Incoming", "Outgoing", "Important"};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertEquals(expected.get(i), shownRows());
        }

        pager.setCurrentItem(0);
        ListView list = shownList();
        // Position 4 in the All list is Alice: header, Carol, Bob, header, Alice.
        View alice = list.getAdapter().getView(4, null, list);
        // 65 seconds formats as 01:05 through convertTime, followed by the stored size of 3 kB on
        // the next line.
        assertEquals("01:05\n3 kB", ((TextView) alice.findViewById(R.id.txt_duration)).getText().toString());
        list.performItemClick(alice, 4, 4);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActionActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen is opened with the record's timestamp, DAY1.
        assertEquals(DAY1, open.getLongExtra("timestamp", 0));
        // A day header opens nothing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // null means no activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sortFlipsAndSearchFindsByNameOrNumber() {
        Menu menu = menu();
        // The first sort flips newest-first to oldest-first, so within DAY2 Bob now comes before
        // Carol.
        main.onOptionsItemSelected(menu.findItem(R.id.action_sort));
        assertEquals(Arrays.asList("-", "Alice", "-", "Bob", "Carol"), shownRows());
        main.onOptionsItemSelected(menu.findItem(R.id.action_sort));
        assertEquals(Arrays.asList("-", "Carol", "Bob", "-", "Alice"), shownRows());

        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting goes through onQueryTextSubmit, which keeps the direction, newest-first again
        // after two flips.
        search.setQuery("Bob", true);
        assertEquals(Arrays.asList("-", "Bob"), shownRows());
        // A digits-only query matches Carol's number 5550000, so search covers numbers as well as
        // names.
        search.setQuery("0000", true);
        assertEquals(Arrays.asList("-", "Carol"), shownRows());
    }

    @Test
    public void menuOpensExclusionsAndSwitchesRecording() {
        Menu menu = menu();
        main.onOptionsItemSelected(menu.findItem(R.id.action_exclusions));
        assertEquals(WhiteListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Checked on a fresh install because SERVICE_OFF is unset and reads as false.
        assertTrue(menu.findItem(R.id.action_recording).isChecked());
        main.onOptionsItemSelected(menu.findItem(R.id.action_recording));
        assertTrue(Utils.getPrefBoolean(app, AppConfig.SERVICE_OFF));
        main.onOptionsItemSelected(menu.findItem(R.id.action_recording));
        assertFalse(Utils.getPrefBoolean(app, AppConfig.SERVICE_OFF));
    }
}
