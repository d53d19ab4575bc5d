/*
 * Checks the selection toggle on all five screens: turning it off hides share and delete, clears
 * every checked file and makes taps open files again. A second test taps the toggle, delete and
 * share while the screen's scan is still queued, then checks the scan still lists the file.
 */
package apps.darkmode.darkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToggleTest extends ScreenHelper {

    /** Cancel hides the share and delete buttons, drops the selection, and taps open files again. */
    @Test
    public void cancellingSelectionClearsItOnEveryScreen() throws Exception {
        Screen[] screens = {SENT_IMAGES, VIDEOS, GIFS, DOCUMENTS, SENT_DOCUMENTS};
        for (Screen screen : screens) {
            // a.pdf is used in every folder, since only the file's presence matters here.
            put(screen.folder, "a.pdf", 10);
            open(screen.button);
            click(screen.toggle);
            tap(screen, "a.pdf");
            // Turning the toggle off while a.pdf is checked must both hide the buttons and drop
            // the selection.
            click(screen.toggle);
            assertEquals(View.GONE, activity.findViewById(screen.share).getVisibility());
            assertEquals(View.GONE, activity.findViewById(screen.delete).getVisibility());
            tap(screen, "a.pdf");
            // Out of selection mode the same tap opens the file instead of checking it.
            assertEquals(screen.folder, Intent.ACTION_VIEW, started().getAction());
            click(screen.toggle);
            click(screen.delete);
            // Turned back on with nothing checked, delete shows no dialog, which proves the
            // earlier check on a.pdf was dropped.
            assertNull(screen.folder, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    // The buttons work before the screen's scan has ended.
    @Test
    public void everyScreenTakesTapsBeforeItsScanEnds() throws Exception {
        for (Screen screen : new Screen[] {SENT_IMAGES, VIDEOS, GIFS, DOCUMENTS, SENT_DOCUMENTS}) {
            put(screen.folder, "a.pdf", 10);
            // start leaves the scan queued, so the three clicks below land before any file is
            // listed.
            start(screen.button);
            activity.findViewById(screen.toggle).performClick();
            activity.findViewById(screen.delete).performClick();
            activity.findViewById(screen.share).performClick();
            // Only now do the scan and the clicks' main-thread work run; one row must show, so the
            // early taps neither failed nor hid the list.
            settle();
            assertEquals(screen.folder, 1, list(screen.list).getChildCount());
        }
    }
}
