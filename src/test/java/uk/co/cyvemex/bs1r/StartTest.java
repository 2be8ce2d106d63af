/*
 * Checks that each build's activity starts the way the launcher starts it. launcherActivities asks
 * the package manager which activities of this app's package answer a MAIN intent in the LAUNCHER
 * category, and launch refuses any class not among them before it drives the class to a resumed
 * state. The store build must then report the log tag "BS1R". The online build must log once under
 * "EOSSDK", and its first "BS1R" entry must say it is not connected.
 */
package uk.co.cyvemex.bs1r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Limiting the intent to this app's package means only activities from its own manifest
     * resolve.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The activities that the manifest names launcher activities. */
    static List<String> launcherActivities() {
        List<String> launchable = new ArrayList<>();
        // The returned names are fully qualified class names, so launch can compare them with
        // Class.getName.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher(), 0)) {
            launchable.add(info.activityInfo.name);
        }
        return launchable;
    }

    /** Starts an activity as the launcher does, once the manifest names it a launcher activity. */
    static <T extends Activity> T launch(Class<T> activityClass) {
        // An activity that the manifest does not declare as a launcher activity fails the test
        // here instead of being started.
        assertTrue(launcherActivities().contains(activityClass.getName()));
        Context context = RuntimeEnvironment.getApplication();
        // setup() runs create, start, post-create, resume and visible in that order, which is why
        // the tests can assert isResumed.
        return Robolectric.buildActivity(activityClass, launcher().setClass(context, activityClass)).setup().get();
    }

    @Test
    public void storeBuildStarts() {
        MainActivity activity = launch(MainActivity.class);

        assertTrue(activity.isResumed());
        assertEquals("BS1R", activity.getLogTag());
    }

    @Test
    public void onlineBuildStartsAndTellsTheEngineTheNetworkStatus() {
        uk.co.cyvemex.bs1r.epic.MainActivity activity = launch(uk.co.cyvemex.bs1r.epic.MainActivity.class);

        assertTrue(activity.isResumed());
        // Exactly one entry, so starting the online build calls the SDK's init only once.
        assertEquals(1, ShadowLog.getLogsForTag("EOSSDK").size());
        assertEquals("networkStatusChange: not connected", ShadowLog.getLogsForTag("BS1R").get(0).msg);
    }
}
