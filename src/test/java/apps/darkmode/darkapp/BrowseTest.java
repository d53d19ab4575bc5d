/*
 * Checks what each of the five screens lists after MainActivity switches to it, using files that
 * ScreenHelper writes under WhatsApp/Media on the test's external storage. Each test puts files
 * first, then opens the screen, which runs the scan to the end before the counts, total sizes and
 * visible rows are read. Further cases cover empty folders, a folder path that is a plain file,
 * and leaving a screen while its scan still waits in the paused executor.
 */
package apps.darkmode.darkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each screen, opened from MainActivity, lists the files put in its folder with their totals. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ScreenHelper {

    @Test
    public void sentImagesListsTheFolder() throws Exception {
        put("WhatsApp Images/Sent", "a.jpg", 1024 * 1024);
        put("WhatsApp Images/Sent", "b.jpg", 1024 * 1024);
        // A zero-byte .nomedia file sits beside the images but does not add to the count of 2.
        put("WhatsApp Images/Sent", ".nomedia", 0);
        open(R.id.btn_sent_images);
        assertEquals(" Number of Files: 2 ", text(R.id.sent_NumFile_tv));
        // Two files of 1048576 bytes make 2097152 bytes, shown as 2.00 MB, so one MB here is 1024
        // × 1024 bytes.
        assertEquals("Total File Size: 2.00 MB", text(R.id.sent_TotalSize_tv));
        assertEquals(2, list(R.id.gridview_sentImages).getChildCount());
    }

    @Test
    public void videosListTheFolderWithCachedThumbnails() throws Exception {
        put("WhatsApp Video", "v.mp4", 1024 * 1024);
        open(R.id.btn_videos);
        assertEquals("Number of Videos: 1", text(R.id.receivedVideo_NumFile_tv));
        assertEquals("Total Video Size: 1.00 MB", text(R.id.receivedVideo_TotalSize_tv));
        assertEquals(1, list(R.id.gridview_received_video).getChildCount());
        // The thumbnail is cached under WFC/Temp as the video's file name plus ".jpeg", and it
        // must hold data rather than exist empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "WhatsApp/WFC/Temp/v.mp4.jpeg").length() > 0);
    }

    @Test
    public void gifsListTheFolderWithCachedThumbnails() throws Exception {
        put("WhatsApp Animated Gifs", "g1.mp4", 512 * 1024);
        put("WhatsApp Animated Gifs", "g2.mp4", 512 * 1024);
        open(R.id.btn_gifs);
        assertEquals("Number of Gifs: 2", text(R.id.receivedVideo_NumFile_tv));
        // Two files of 524288 bytes sum to exactly one 1024 × 1024 MB, shown as "1.00 MB".
        assertEquals("Total Gifs Size: 1.00 MB", text(R.id.receivedVideo_TotalSize_tv));
        assertEquals(2, list(R.id.gridview_received_video).getChildCount());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "WhatsApp/WFC/Temp/g2.mp4.jpeg").length() > 0);
    }

    @Test
    public void documentsListOnlyDocumentFiles() throws Exception {
        put("WhatsApp Documents", "report.pdf", 3 * 1024 * 1024);
        // A .jpg in the documents folder is not counted, and the file in the Sent subfolder is not
        // listed either, so only report.pdf gives the count of 1 and the 3.00 MB total.
        put("WhatsApp Documents", "photo.jpg", 1024);
        put("WhatsApp Documents/Sent", "sent.txt", 1024);
        open(R.id.btn_documents);
        assertEquals(" Number of Files: 1", text(R.id.recAudio_NumFile_tv));
        assertEquals("Total File Size: 3.00 MB", text(R.id.recAudio_TotalSize_tv));
        View row = list(R.id.listView_recAudio).getChildAt(0);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.row_file_name_tv)).getText().toString());
        assertEquals("Size: 3.00 MB", ((TextView) row.findViewById(R.id.row_file_size_tv)).getText().toString());
        // The date is checked only by its shape, two digits, two digits, four digits, since the
        // file's modification time is whenever the test ran.
        assertTrue(((TextView) row.findViewById(R.id.row_date_tv)).getText().toString().matches("Last Modified: \\d\\d-\\d\\d-\\d{4}"));
    }

    @Test
    public void sentDocumentsListOnlyDocumentFiles() throws Exception {
        put("WhatsApp Documents/Sent", "a.docx", 1024 * 1024);
        put("WhatsApp Documents/Sent", "b.doc", 1024 * 1024);
        put("WhatsApp Documents/Sent", "c.mp3", 1024);
        open(R.id.btn_sent_documents);
        assertEquals(" Number of Files: 2", text(R.id.sentAudio_NumFile_tv));
        assertEquals("Total File Size: 2.00 MB", text(R.id.sentAudio_TotalSize_tv));
        assertEquals(2, list(R.id.listView_SentAudio).getChildCount());
    }

    @Test
    public void emptyFoldersShowTheirMessageAndHideTheToggle() {
        // Each entry holds the button that opens a screen, the message view it shows when nothing
        // is found, and the selection toggle that must be hidden; videos and GIFs share one
        // layout, and so do the two document screens.
        int[][] screens = {
                {R.id.btn_sent_images, R.id.no_image_found, R.id.show_all_or_not},
                {R.id.btn_videos, R.id.no_video_found, R.id.show_all_or_not_videos},
                {R.id.btn_gifs, R.id.no_video_found, R.id.show_all_or_not_videos},
                {R.id.btn_documents, R.id.no_audio_found, R.id.show_all_or_not_rec_audio},
                {R.id.btn_sent_documents, R.id.no_audio_found, R.id.show_all_or_not_SentAudio},
        };
        for (int[] screen : screens) {
            open(screen[0]);
            // open launches a new activity each time, so every screen is checked from a fresh
            // start with empty folders.
            TextView message = activity.findViewById(screen[1]);
            assertEquals(View.VISIBLE, message.getVisibility());
            assertTrue(message.getText().length() > 0);
            assertEquals(View.GONE, activity.findViewById(screen[2]).getVisibility());
        }
    }

    // A folder that cannot be read lists nothing.
    @Test
    public void sentImagesShowTheirMessageWhenTheFolderCannotBeRead() throws Exception {
        // A plain file named Sent takes the place of the folder, so the screen cannot list it and
        // must fall back to its empty message with a count of 0.
        put("WhatsApp Images", "Sent", 10);
        open(R.id.btn_sent_images);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_image_found).getVisibility());
        assertEquals(" Number of Files: 0 ", text(R.id.sent_NumFile_tv));
    }

    // A screen left before its scan ends lets the scan end without it.
    @Test
    public void screensLeftBeforeTheirScanEndsLetItEnd() throws Exception {
        // Sent images is left out because its button is the one that navigates away; a.pdf is used
        // for every folder, since only whether a file is present matters here.
        for (Screen screen : new Screen[] {VIDEOS, GIFS, DOCUMENTS, SENT_DOCUMENTS}) {
            put(screen.folder, "a.pdf", 10);
            // start leaves the scan queued in the paused executor, so the click below replaces the
            // screen while the scan has not yet run.
            start(screen.button);
            click(R.id.btn_sent_images);
            // The click's settle runs the orphaned scan; reaching this check shows that scan
            // finished without failing on its detached screen.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_image_found).getVisibility());
        }
    }
}
