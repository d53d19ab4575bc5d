/*
 * Checks opening, deleting, sharing and selecting on the sent images, videos and GIFs grids
 * through the helpers in ScreenHelper. Each case writes files, opens a screen through
 * MainActivity, turns on selection with the toggle and taps cells by name or position. The share
 * checks differ per screen: videos go through a chooser, and the share intent's stream list shows
 * exactly which files are still selected.
 */
package apps.darkmode.darkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The sent images, videos and GIFs screens, used from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest extends ScreenHelper {

    @Test
    public void sentImagesOpenAsImages() throws Exception {
        checkOpen(SENT_IMAGES, "a.jpg", "image/*");
    }

    @Test
    public void videosOpenAsVideos() throws Exception {
        checkOpen(VIDEOS, "a.mp4", "video/*");
    }

    @Test
    public void gifsOpenAsVideos() throws Exception {
        checkOpen(GIFS, "a.mp4", "video/*");
    }

    @Test
    public void sentImagesDeleteTheCheckedFiles() throws Exception {
        checkDelete(SENT_IMAGES, ".jpg", R.id.sent_NumFile_tv);
    }

    @Test
    public void videosDeleteTheCheckedFilesWithTheirThumbnails() throws Exception {
        checkDelete(VIDEOS, ".mp4", R.id.receivedVideo_NumFile_tv);
    }

    @Test
    public void gifsDeleteTheCheckedFilesWithTheirThumbnails() throws Exception {
        checkDelete(GIFS, ".mp4", R.id.receivedVideo_NumFile_tv);
    }

    @Test
    public void sentImagesShareTheCheckedFiles() throws Exception {
        // chooser is false here and for GIFs, while the videos screen wraps its send intent in a
        // chooser.
        checkShare(SENT_IMAGES, ".jpg", false, false);
    }

    @Test
    public void videosShareTheCheckedFilesThroughAChooser() throws Exception {
        checkShare(VIDEOS, ".mp4", true, false);
    }

    @Test
    public void gifsShareTheCheckedFiles() throws Exception {
        checkShare(GIFS, ".mp4", false, false);
    }

    // Deleted files leave the selection: share sends only what is checked after the delete.
    @Test
    public void videosShareOnlyFilesCheckedAfterADelete() throws Exception {
        // Only b is kept, since a is deleted before the share and must not come back in the stream
        // list.
        put(VIDEOS.folder, "a.mp4", 10);
        File b = put(VIDEOS.folder, "b.mp4", 10);
        open(VIDEOS.button);
        click(VIDEOS.toggle);
        tap(VIDEOS, "a.mp4");
        click(VIDEOS.delete);
        confirm();
        tap(VIDEOS, "b.mp4");
        click(VIDEOS.share);
        // The videos screen starts a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // A stream list holding just b's file URI shows that the deleted a left the selection and
        // b was added once.
        assertEquals(Collections.singletonList(Uri.fromFile(b)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void gifsShareNothingOnceTheCheckedFilesAreDeleted() throws Exception {
        // a is checked and deleted; b is never checked, so after the delete nothing is selected.
        put(GIFS.folder, "a.mp4", 10);
        put(GIFS.folder, "b.mp4", 10);
        open(GIFS.button);
        click(GIFS.toggle);
        tap(GIFS, "a.mp4");
        click(GIFS.delete);
        confirm();
        click(GIFS.share);
        // No activity starts; only the toast for an empty selection appears.
        assertNull(started());
        assertEquals("Please Select Atleast one GIF file", ShadowToast.getTextOfLatestToast());
    }

    /** Puts 15 files (more cells than the screen shows) in the folder, opens the screen and starts selecting. */
    private AdapterView<?> selectIn(Screen screen) throws Exception {
        // Names 10 to 24 all have two digits, so ordering by name and by number agree, and 15
        // cells are more than the grid shows at once.
        for (int i = 10; i < 25; i++) {
            put(screen.folder, i + ".mp4", 10);
        }
        open(screen.button);
        click(screen.toggle);
        return activity.findViewById(screen.list);
    }

    // Rebinding a checked cell with a recycled view does not add its file to the selection again.
    @Test
    public void gridsSelectAFileOnceHoweverItsCellIsRebound() throws Exception {
        for (Screen screen : new Screen[] {SENT_IMAGES, VIDEOS, GIFS}) {
            AdapterView<?> grid = selectIn(screen);
            // First tap checks cell 0's file.
            tapAt(screen, 0);
            scrollTo(grid, grid.getCount() - 1);
            scrollTo(grid, 0);
            // Scrolling away and back rebinds cell 0; if the rebind had added its file again, this
            // second tap would drop only one copy and share would still find a file.
            tapAt(screen, 0);
            click(screen.share);
            // Nothing starts, so the one tap to check and one to uncheck left the selection empty.
            assertNull(screen.folder, started());
        }
    }

    // Cancelling selection drops checked files whose cells are out of sight.
    @Test
    public void gridsCancelTheSelectionOfCellsOutOfSight() throws Exception {
        for (Screen screen : new Screen[] {SENT_IMAGES, VIDEOS, GIFS}) {
            AdapterView<?> grid = selectIn(screen);
            // Cell 0 is checked and then scrolled out of sight before selection mode is turned off
            // and on again.
            tapAt(screen, 0);
            scrollTo(grid, grid.getCount() - 1);
            click(screen.toggle);
            click(screen.toggle);
            click(screen.share);
            // Share finds nothing, so turning the toggle off cleared the file even though its cell
            // was not on screen.
            assertNull(screen.folder, started());
        }
    }

    @Test
    public void sentImagesWithNothingCheckedOnlyToast() throws Exception {
        // Sent images use the same delete toast as the documents screens, while videos and GIFs
        // have their own wording for both delete and share.
        checkNothingSelected(SENT_IMAGES, ".jpg", "First select some files to darkmode_delete!", "Please select atleast one file");
    }

    @Test
    public void videosWithNothingCheckedOnlyToast() throws Exception {
        checkNothingSelected(VIDEOS, ".mp4", "Select some files to darkmode_delete first!", "Please Select Atleast one Video");
    }

    @Test
    public void gifsWithNothingCheckedOnlyToast() throws Exception {
        checkNothingSelected(GIFS, ".mp4", "Select some files to darkmode_delete first!", "Please Select Atleast one GIF file");
    }
}
