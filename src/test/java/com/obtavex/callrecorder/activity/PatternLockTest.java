/*
 * Walks the pattern library's screens as a user would: draw, press the right button, draw again,
 * press again, then answer the recovery-key dialog. Drawing is simulated by calling the activity's
 * OnPatternListener directly. The three tests cover first setup and unlocking, changing the
 * pattern from MainActivity's menu, and resetting it with the recovery key. Each test starts from
 * fresh preferences.
 */
package com.obtavex.callrecorder.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtavex.callrecorder.AppConfig;
import com.obtavex.callrecorder.R;
import com.obtavex.callrecorder.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.PatternView.Cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    /**
     * Two four-cell patterns with no cell in common, so their hashes differ.
     */
    static final List<Cell> PATTERN = Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 1));
    static final List<Cell> OTHER = Arrays.asList(Cell.of(2, 0), Cell.of(2, 1), Cell.of(2, 2), Cell.of(1, 2));

    private final Application app = RuntimeEnvironment.getApplication();

    /** What PatternView hands its listener when a finger lifts off a drawn pattern. */
    private static void draw(Activity activity, List<Cell> pattern) {
        ((PatternView.OnPatternListener) activity).onPatternDetected(pattern);
    }

    private static void rightButton(Activity activity) {
        // On the set screen this button continues and then confirms. On the confirm screen it
        // opens ForgotActivity, as forgotPatternNeedsTheRecoveryKey shows.
        activity.findViewById(me.zhanghai.android.patternlock.R.id.pl_right_button).performClick();
    }

    /**
     * AlertDialog nests the view given to setView inside its own layout, so the search goes depth
     * first through the decor view.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the pattern, redraws it to confirm, and enters the recovery key. */
    private Activity setPattern(Intent intent, List<Cell> pattern, String key) {
        // The intent is passed through, so the change flow builds this screen with the exact
        // intent the confirm screen started.
        Activity set = Robolectric.buildActivity(SampleSetPatternActivity.class, intent).setup().get();
        // The first draw and press record the pattern. The second draw and press confirm it, which
        // stores the hash and then shows onConfirmed's dialog.
        draw(set, pattern);
        rightButton(set);
        draw(set, pattern);
        rightButton(set);
        // The latest dialog is the recovery-key prompt from onConfirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the activity start and finish triggered by the dialog button are processed.
        shadowOf(Looper.getMainLooper()).idle();
        return set;
    }

    /**
     * Type 0 is the unlock case that leads to MainActivity; type 1 is MainActivity's
     * change-pattern case.
     */
    private Activity confirm(int type) {
        return Robolectric.buildActivity(SampleConfirmPatternActivity.class,
                new Intent(app, SampleConfirmPatternActivity.class).putExtra("type", type)).setup().get();
    }

    private void assertNextStarted(Class<?> expected) {
        assertEquals(expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setPatternSavesItAndOnlyTheRightPatternUnlocks() {
        Activity set = setPattern(new Intent(), PATTERN, "blue");
        // The stored value is the library's hash of the same cells, not the cells themselves.
        assertEquals(PatternUtils.patternToSha1String(PATTERN), Utils.getPrefString(app, AppConfig.PATTERN_PASS));
        assertEquals("blue", Utils.getPrefString(app, AppConfig.FORGOT_KEY));
        assertNextStarted(MainActivity.class);
        // The finish comes from SetPatternActivity's onConfirmed, which runs only after the key
        // dialog.
        assertTrue(set.isFinishing());

        Activity wrong = confirm(0);
        // A wrong pattern starts nothing and leaves the lock screen up.
        draw(wrong, OTHER);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(wrong.isFinishing());

        Activity right = confirm(0);
        draw(right, PATTERN);
        assertNextStarted(MainActivity.class);
        assertTrue(right.isFinishing());
    }

    @Test
    public void changePatternFromTheMenuReplacesTheOldOne() {
        Utils.setPrefString(app, AppConfig.PATTERN_PASS, PatternUtils.patternToSha1String(PATTERN));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem goes through onOptionsItemSelected, which starts the confirm screen with
        // type 1.
        shadowOf(main).clickMenuItem(R.id.action_change_pattern);
        Intent confirmIntent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity takes the most recent start, so MainActivity's earlier permission
        // request is still queued; it is cleared here.
        shadowOf(app).clearNextStartedActivities();

        Activity confirm = Robolectric.buildActivity(SampleConfirmPatternActivity.class, confirmIntent).setup().get();
        // With type 1, a correct pattern leads to pattern setup instead of MainActivity.
        draw(confirm, PATTERN);
        Intent setIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SampleSetPatternActivity.class.getName(), setIntent.getComponent().getClassName());

        setPattern(setIntent, OTHER, "green");
        // The new hash replaces the old one under the same key.
        assertEquals(PatternUtils.patternToSha1String(OTHER), Utils.getPrefString(app, AppConfig.PATTERN_PASS));
    }

    @Test
    public void forgotPatternNeedsTheRecoveryKey() {
        String saved = PatternUtils.patternToSha1String(PATTERN);
        Utils.setPrefString(app, AppConfig.PATTERN_PASS, saved);
        Utils.setPrefString(app, AppConfig.FORGOT_KEY, "blue");
        Activity confirm = confirm(0);
        // On the confirm screen the right button opens ForgotActivity.
        rightButton(confirm);
        Intent forgotIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForgotActivity.class.getName(), forgotIntent.getComponent().getClassName());

        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, forgotIntent).setup().get();
        EditText key = forgot.findViewById(R.id.edt_key);
        // Both an empty entry and a wrong one must leave the hash untouched, show the wrong-key
        // toast and start nothing.
        for (String wrong : new String[]{"", "red"}) {
            key.setText(wrong);
            forgot.findViewById(R.id.btn_ok).performClick();
            assertEquals(saved, Utils.getPrefString(app, AppConfig.PATTERN_PASS));
            assertEquals(forgot.getString(R.string.forgot_wrong_key), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        key.setText("blue");
        forgot.findViewById(R.id.btn_ok).performClick();
        // A matching key empties the hash and opens pattern setup.
        assertEquals("", Utils.getPrefString(app, AppConfig.PATTERN_PASS));
        assertNextStarted(SampleSetPatternActivity.class);
    }
}
