package uk.co.cyvemex.bs1r;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.prineno.napp.EnginePlayer;
import uk.co.prineno.napp.ObbDownloader;
import uk.co.prineno.napp.VideoControls;

/**
 * The README's start command. Robolectric is the Android host: this starts each launcher activity
 * of the manifest the way the launcher does, then does the engine's part once on the store build:
 * it opens the expansion file dialog and attaches the video controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Activity store = null;
        for (String name : StartTest.launcherActivities()) {
            Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
            Activity activity = StartTest.launch(activityClass);
            System.out.println("started " + activityClass.getName() + ", log tag "
                    + ((uk.co.prineno.napp.MainActivity) activity).getLogTag());
            if (activity instanceof MainActivity) {
                store = activity;
            }
        }

        // The engine's part: the expansion file, when it is missing.
        if (ObbDownloader.initialise(store, "https://example.com/bs1r/main.obb",
                store.getFilesDir().getPath(), "main.obb", 50L * 1024 * 1024)) {
            ObbDownloader dialog = new ObbDownloader();
            dialog.show();
            printDialog(dialog);
            dialog.findViewById(uk.co.prineno.napp.R.id.OBBActionButton).performClick();
            printDialog(dialog);
        }

        // The engine's part: the video controls over its player.
        EnginePlayer player = new EnginePlayer();
        VideoControls controls = new VideoControls(store);
        controls.setMediaPlayer(player);
        controls.setAnchorViewGroup((ViewGroup) store.findViewById(android.R.id.content));
        controls.getChildAt(0).performClick();
        controls.getChildAt(1).performClick();
        controls.getChildAt(1).performClick();
        System.out.println("the player was told: " + player.told);
    }

    private static void printDialog(ObbDownloader dialog) {
        View button = dialog.findViewById(uk.co.prineno.napp.R.id.OBBActionButton);
        System.out.println("dialog: " + text(dialog, uk.co.prineno.napp.R.id.OBBProgressTotals) + ", "
                + text(dialog, uk.co.prineno.napp.R.id.OBBProgressPercent) + ", status '"
                + text(dialog, uk.co.prineno.napp.R.id.OBBStatusMessage) + "', button "
                + (button.getVisibility() == View.VISIBLE ? "'" + ((TextView) button).getText() + "'" : "hidden"));
    }

    private static CharSequence text(ObbDownloader dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
