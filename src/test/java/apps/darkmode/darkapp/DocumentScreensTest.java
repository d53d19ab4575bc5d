/*
 * Checks opening, deleting, sharing and selecting on the received and sent documents screens
 * through the helpers in ScreenHelper. Each case writes files, opens the screen through
 * MainActivity, enters selection mode with the toggle and taps rows by file name. The last two
 * tests drive list recycling and the rescan after a delete step by step, using press and the
 * paused executor to stop between stages.
 */
package apps.darkmode.darkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.darkmode.darkapp.Cleaner_detail_Acts.darkmode_AudioProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The received and sent documents screens, used from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest extends ScreenHelper {

    // The type comes from the text after the last dot of a name with several dots.
    @Test
    public void documentsOpenWithTheTypeOfTheirLastExtension() throws Exception {
        // With "v1.2.pdf" the text after the first dot would be "2.pdf", so only taking the last
        // extension yields application/pdf.
        checkOpen(DOCUMENTS, "v1.2.pdf", "application/pdf");
    }

    @Test
    public void sentDocumentsOpenWithTheTypeOfTheirLastExtension() throws Exception {
        checkOpen(SENT_DOCUMENTS, "v1.2.pdf", "application/pdf");
    }

    @Test
    public void documentsDeleteTheCheckedFiles() throws Exception {
        checkDelete(DOCUMENTS, ".pdf", R.id.recAudio_NumFile_tv);
    }

    @Test
    public void sentDocumentsDeleteTheCheckedFiles() throws Exception {
        checkDelete(SENT_DOCUMENTS, ".docx", R.id.sentAudio_NumFile_tv);
    }

    // Documents go out as content URIs that the read grant covers, under a type that fits any document.
    @Test
    public void documentsShareTheCheckedFiles() throws Exception {
        // Passing content as true makes checkShare expect a FileProvider URI for the checked file.
        assertEquals("*/*", checkShare(DOCUMENTS, ".pdf", false, true).getType());
    }

    @Test
    public void sentDocumentsShareTheCheckedFiles() throws Exception {
        assertEquals("*/*", checkShare(SENT_DOCUMENTS, ".doc", false, true).getType());
    }

    // A checked row reused for another file keeps its file selected.
    @Test
    public void sentDocumentsKeepSelectionsOfRecycledRows() throws Exception {
        // Twelve rows are more than the list shows at once, so scrolling to the end and back
        // rebinds the first file's row from a recycled view.
        for (int i = 0; i < 12; i++) {
            put(SENT_DOCUMENTS.folder, i + ".txt", 10);
        }
        open(SENT_DOCUMENTS.button);
        click(SENT_DOCUMENTS.toggle);
        ListView list = activity.findViewById(SENT_DOCUMENTS.list);
        String first = ((darkmode_AudioProperties) list.getItemAtPosition(0)).getFileName();
        tap(SENT_DOCUMENTS, first);
        // Scrolling to the last row and back to a middle one pushes the checked row out of sight
        // and reuses its view for other files.
        scrollTo(list, 11);
        scrollTo(list, 5);
        click(SENT_DOCUMENTS.delete);
        confirm();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + SENT_DOCUMENTS.folder + "/" + first).exists());
        // Only the first file is gone: 12 files less the one checked leaves 11, so no other file
        // was picked up by the reused row.
        assertEquals(" Number of Files: 11", text(R.id.sentAudio_NumFile_tv));
    }

    @Test
    public void documentsWithNothingCheckedOnlyToast() throws Exception {
        // With no row checked, delete shows only its toast and share shows its own, so the two
        // expected texts differ.
        checkNothingSelected(DOCUMENTS, ".pdf", "First select some files to darkmode_delete!", "First select atleast one file !");
    }

    @Test
    public void sentDocumentsWithNothingCheckedOnlyToast() throws Exception {
        checkNothingSelected(SENT_DOCUMENTS, ".pdf", "First select some files to darkmode_delete!", "First select atleast one file !");
    }

    // Until the rescan after a delete ends, a list shows what its adapter holds.
    @Test
    public void listsStayInStepWithTheirAdapterDuringTheRescan() throws Exception {
        // Videos and GIFs are left out; a.pdf and b.pdf are used in every folder since only the
        // names matter here.
        for (Screen screen : new Screen[] {SENT_IMAGES, DOCUMENTS, SENT_DOCUMENTS}) {
            put(screen.folder, "a.pdf", 10);
            put(screen.folder, "b.pdf", 10);
            open(screen.button);
            click(screen.toggle);
            tap(screen, "a.pdf");
            click(screen.delete);
            // press confirms the delete but leaves the rescan queued, so the list can be compared
            // with its adapter before the rescan runs.
            press();
            AdapterView<?> list = activity.findViewById(screen.list);
            assertEquals(screen.folder, list.getCount(), list.getAdapter().getCount());
            // runAll runs the rescan in the background without the main looper delivering its
            // result, so the list must still match the adapter.
            executor.runAll();
            assertEquals(screen.folder, list.getCount(), list.getAdapter().getCount());
            settle();
            // After settle delivers the result, one of the two files remains.
            assertEquals(screen.folder, 1, list.getAdapter().getCount());
        }
    }
}
