/*
 * Resolves the launcher activity from the merged manifest instead of naming it, runs its full
 * lifecycle, then builds whatever activity it started. With no pattern saved in fresh preferences,
 * the launcher is expected to finish itself and hand over to pattern setup.
 */
package com.obtavex.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.obtavex.callrecorder.activity.SampleSetPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system does: the manifest's MAIN/LAUNCHER activity, and the screen it
 * leads to. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoPatternOpensPatternSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first launcher entry in this package. If there were none, it would
        // throw IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Setting the component makes the built activity receive the same intent the system would
        // deliver.
        launch.setClassName(app, launcher.activityInfo.name);
        // setup runs create, start, post-create, resume and visible, so any redirect in those
        // callbacks has already happened.
        Activity start = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // The activity the launcher started. If nothing was started this is null, and the next
        // line throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Printed for the start command's output; the assertions below decide the result.
        System.out.println("Launcher " + start.getLocalClassName() + (start.isFinishing() ? " closed" : " open")
                + "; screen shown: " + shown.getLocalClassName() + " \"" + shown.getTitle() + "\"");

        assertTrue(start.isFinishing());
        assertEquals(SampleSetPatternActivity.class, shown.getClass());
    }
}
