/*
 * Opens the detail screen for one stored call and drives its action list by position: 0 listen, 1
 * add or delete note, 2 send, 3 call back, 4 exclude, 5 delete. An empty file named by the call's
 * timestamp is created where CallService saves recordings, so listen and send have a file to find.
 * The tests check the intents started, the rows changed and the views updated.
 */
package com.obtavex.callrecorder.activity;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.database.DBHandler;
import com.obtavex.callrecorder.model.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static com.obtavex.callrecorder.activity.MainActivityTest.DAY1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real DBHandler on Robolectric's fresh per-test database, reached through the same
     * application the activity uses.
     */
    private final DBHandler db = new DBHandler(app);
    private File recording;
    private RecordActionActivity activity;

    @Before
    public void setUp() throws IOException {
        db.insertCallRec(new CallLog("Alice", "5551234", 65, 3, DAY1, true, false, ""));
        // Named DAY1 with no extension, matching the row's timestamp and the name CallService
        // gives recordings.
        recording = new File(Environment.getExternalStorageDirectory(), AppConfig.DEFAULT_FOLDER_NAME + "/" + DAY1);
        recording.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so setup fails unless it starts
        // from exactly this new file.
        assertTrue(recording.createNewFile());
        activity = Robolectric.buildActivity(RecordActionActivity.class,
                new Intent(app, RecordActionActivity.class).putExtra("timestamp", DAY1)).setup().get();
    }

    private String action(int position) {
        ListView list = activity.findViewById(R.id.list_view);
        // An adapter item's toString is the label shown for that action.
        return list.getAdapter().getItem(position).toString();
    }

    private void tap(int position) {
        ListView list = activity.findViewById(R.id.list_view);
        // Passes the row's view and position as a real tap would, so the activity's item listener
        // runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void answerNoteDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        PatternLockTest.findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so anything the dialog button posted has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenAndSendFindTheRecordingAndItGetsItsNameBack() {
        tap(0);
        Intent listen = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listen.getAction());
        // Listening opens the extensionless file itself with an audio type.
        assertEquals(Uri.fromFile(recording), listen.getData());
        assertEquals("audio/*", listen.getType());

        // Send first renames the file to .mp3, then starts a chooser whose EXTRA_INTENT holds the
        // ACTION_SEND intent.
        tap(2);
        File mp3 = new File(recording.getPath() + ".mp3");
        assertTrue(mp3.exists());
        assertFalse(recording.exists());
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mp3, new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

        // Within ten minutes of looper time the .mp3 name is reverted, so later actions find the
        // extensionless file again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(recording.exists());
        assertFalse(mp3.exists());
    }

    @Test
    public void notesAreAddedOnlyWhenTypedAndCanBeDeleted() {
        tap(1);
        // An empty note changes nothing, and the row still offers to add one.
        answerNoteDialog("");
        assertEquals("", db.getCallLog(DAY1).getNotes());
        assertEquals(activity.getString(R.string.action_add_note), action(1));

        tap(1);
        answerNoteDialog("call back");
        assertEquals("call back", db.getCallLog(DAY1).getNotes());
        // The note is shown under the number, after a newline.
        assertEquals("5551234\ncall back", ((TextView) activity.findViewById(R.id.call_number)).getText().toString());
        assertEquals(activity.getString(R.string.action_delete_notes), action(1));

        // With a note present, the same row deletes it without asking.
        tap(1);
        assertEquals("", db.getCallLog(DAY1).getNotes());
        assertEquals(activity.getString(R.string.action_add_note), action(1));
    }

    @Test
    public void callBackExcludeAndDelete() {
        // Without the call permission it is asked for, and no call is started.
        tap(3);
        // Robolectric records requestPermissions as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission lets the second tap pass the check and place the call.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(3);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI is tel: plus the stored number, unformatted.
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        tap(4);
        // Excluding adds the number to DBHandler's block list.
        assertTrue(db.isBlockRecWithNumber("5551234"));

        tap(5);
        // Delete removes the row and closes the screen.
        assertNull(db.getCallLog(DAY1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void starTogglesFavouriteAndIconMatchesTheList() {
        ImageView callType = activity.findViewById(R.id.imv_call_type);
        // ic_down is the icon shown for Alice's row, which was stored with the incoming flag set.
        assertEquals(R.mipmap.ic_down, shadowOf(callType.getDrawable()).getCreatedFromResId());

        ImageView star = activity.findViewById(R.id.imv_favorite);
        star.performClick();
        // The count of 2 is the day-header row the list builds plus Alice's record, as
        // MainActivityTest's rows show.
        assertEquals(2, db.getListCallRec(DBHandler.REC.SHOW_IMPOTANT.ordinal(), true).size());
        assertEquals(R.mipmap.ic_star_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
        // A second tap unstars the record and restores the plain icon.
        star.performClick();
        assertFalse(db.getCallLog(DAY1).isFavorite());
        assertEquals(R.mipmap.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
