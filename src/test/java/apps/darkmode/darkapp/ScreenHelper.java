/*
 * Shared base for the screen tests: it launches MainActivity, writes files under WhatsApp/Media on
 * external storage, and drives taps, dialogs and scans. Before each test it routes AsyncTask work
 * into a paused executor, so scans run only when a helper runs that executor. open and confirm
 * call settle, which runs every queued scan with the main looper; start and press stop short of
 * that so tests can act mid-scan. tap and tapAt find a file's row or cell by position, and
 * checkOpen, checkDelete, checkShare and checkNothingSelected hold the assertions that several
 * screens share.
 */
package apps.darkmode.darkapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import apps.darkmode.darkapp.Cleaner_detail_Acts.darkmode_AudioProperties;
import apps.darkmode.darkapp.Cleaner_detail_Acts.darkmode_VideoProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Launches MainActivity, puts files in the screens' folders and runs the screens' scans. */
public abstract class ScreenHelper {

    /** A screen: its folder, the button that opens it and the ids of its views. */
    protected static class Screen {
        /**
         * folder is relative to WhatsApp/Media; the ints are view ids in the screen's layout.
         */
        final String folder;
        final int button, list, toggle, delete, share;

        Screen(String folder, int button, int list, int toggle, int delete, int share) {
            this.folder = folder;
            this.button = button;
            this.list = list;
            this.toggle = toggle;
            this.delete = delete;
            this.share = share;
        }
    }

    protected static final Screen SENT_IMAGES = new Screen("WhatsApp Images/Sent", R.id.btn_sent_images,
            R.id.gridview_sentImages, R.id.show_all_or_not, R.id.btn_delete_selected_sentImages, R.id.share_sentImages);
    protected static final Screen VIDEOS = new Screen("WhatsApp Video", R.id.btn_videos, R.id.gridview_received_video,
            R.id.show_all_or_not_videos, R.id.btn_delete_selected_receivedVideo, R.id.share_all_receivedVideo);
    /**
     * GIFS shares the video layout, so its ids equal those of VIDEOS and only the folder and
     * button differ.
     */
    protected static final Screen GIFS = new Screen("WhatsApp Animated Gifs", R.id.btn_gifs, R.id.gridview_received_video,
            R.id.show_all_or_not_videos, R.id.btn_delete_selected_receivedVideo, R.id.share_all_receivedVideo);
    protected static final Screen DOCUMENTS = new Screen("WhatsApp Documents", R.id.btn_documents, R.id.listView_recAudio,
            R.id.show_all_or_not_rec_audio, R.id.btn_delete_selected_RecAudio, R.id.share_all_received_Audio);
    protected static final Screen SENT_DOCUMENTS = new Screen("WhatsApp Documents/Sent", R.id.btn_sent_documents, R.id.listView_SentAudio,
            R.id.show_all_or_not_SentAudio, R.id.btn_delete_selected_SentAudio, R.id.share_all_received_SentAudio);

    protected MainActivity activity;
    /**
     * Holds every background task the screens start until a test runs it.
     */
    protected PausedExecutorService executor;

    @Before
    public void setUpScans() throws Exception {
        // A fresh executor per test, so tasks queued in one test never run in the next.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // FileProvider caches its roots statically, while each test has a new external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be made accessible before it can be read and cleared.
        cache.setAccessible(true);
        ((HashMap<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes a file of the given number of zero bytes, creating its folders first, and returns it;
     * an existing file of that name is overwritten.
     */
    protected File put(String folder, String name, int bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Starts the app and switches to the screen of the given button. */
    protected void open(int button) {
        // Same as start, then settle runs the screen's scan to the end.
        start(button);
        settle();
    }

    /** Like open, but leaves the screen's scan waiting. */
    protected void start(int button) {
        // setup takes the activity through to resumed, which queues the sent images screen as the
        // first fragment.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        activity.findViewById(button).performClick();
        // 50 ms of main-looper time commits the fragment and builds its views, but the executor is
        // not run, so the screen's scan stays queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    protected void click(int id) {
        click(activity.findViewById(id));
    }

    /** Runs the pending scans and main-thread work, and lays the views out. */
    protected void settle() {
        // Each pass lets main-thread work start tasks, then runs them; a finished task posts its
        // result to the main looper, which may start more work, so the loop repeats until a run
        // finds no task.
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (executor.runAll() > 0);
        // One more idle delivers anything posted during the last idle and lets the views lay out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ViewGroup list(int id) {
        return activity.findViewById(id);
    }

    protected void confirm() {
        press();
        settle();
    }

    /** Like confirm, but leaves the rescan waiting. */
    protected void press() {
        // Clicks OK on the most recent dialog, which must exist or this call fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs only main-looper messages already due; the executor is not run, so a rescan
        // the delete starts stays queued.
        shadowOf(getMainLooper()).idle();
    }

    protected Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the cell or row of the named file; rows and cells are bound in adapter order. */
    protected void tap(Screen screen, String name) {
        AdapterView<?> list = activity.findViewById(screen.list);
        List<String> names = new ArrayList<>();
        // Collects the file name of each adapter position, or null where the item is neither
        // properties type.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            names.add(item instanceof darkmode_AudioProperties ? ((darkmode_AudioProperties) item).getFileName()
                    : item instanceof darkmode_VideoProperties ? new File(((darkmode_VideoProperties) item).getFilePath()).getName()
                    : null);
        }
        // One null means the adapter returns no usable items, so the names come from the folder
        // listing instead.
        if (names.contains(null)) {
            // The sent images' adapter holds no items: it shows the folder by descending name.
            names = new ArrayList<>(Arrays.asList(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + screen.folder).list()));
            // Reverse order gives descending names; for a.jpg and c.jpg, c.jpg is at position 0
            // and a.jpg at 1.
            names.sort(Collections.reverseOrder());
        }
        tapAt(screen, names.indexOf(name));
    }

    protected void scrollTo(AdapterView<?> list, int position) {
        list.setSelection(position);
        settle();
    }

    /** Taps the cell or row at the given position, scrolling to it first. */
    protected void tapAt(Screen screen, int position) {
        AdapterView<?> list = activity.findViewById(screen.list);
        // Scrolls only when the position is outside the visible range, since getChildAt can reach
        // only views that are on screen.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            scrollTo(list, position);
        }
        // Child views are indexed from the first visible position, so position 11 with 5 first
        // visible is child 6.
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        // A grid cell takes taps on its image, whose id the sent images screen changes; a row on itself.
        click(cell instanceof FrameLayout ? ((ViewGroup) cell).getChildAt(0) : cell);
    }

    protected void checkOpen(Screen screen, String name, String type) throws IOException {
        put(screen.folder, name, 10);
        open(screen.button);
        tap(screen, name);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        // Uri.decode turns %20 back into a space, since folder names such as "WhatsApp Video"
        // contain one.
        assertEquals("content://apps.darkmode.darkapp.fileProvider/external/WhatsApp/Media/" + screen.folder + "/" + name,
                Uri.decode(intent.getData().toString()));
    }

    protected void checkDelete(Screen screen, String extension, int count) throws IOException {
        File a = put(screen.folder, "a" + extension, 1024 * 1024);
        File b = put(screen.folder, "b" + extension, 1024 * 1024);
        File c = put(screen.folder, "c" + extension, 1024 * 1024);
        open(screen.button);
        click(screen.toggle);
        assertEquals(View.VISIBLE, activity.findViewById(screen.delete).getVisibility());
        tap(screen, a.getName());
        tap(screen, c.getName());
        click(screen.delete);
        confirm();
        // a and c were checked, so both must be gone while the unchecked b stays.
        assertFalse(a.exists() || c.exists());
        // For screens that make no thumbnails this file never existed, so the check only bites on
        // videos and GIFs.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "WhatsApp/WFC/Temp/" + a.getName() + ".jpeg").exists());
        assertTrue(b.exists());
        // One file is left and the grid or list fits it on screen, so exactly one child view
        // shows.
        assertEquals(1, list(screen.list).getChildCount());
        // trim drops the padding some screens put around the count, and the message is the failing
        // text.
        assertTrue(text(count), text(count).trim().endsWith(": 1"));
    }

    /** Shares a checked file; content: as a FileProvider URI, else as a file URI. */
    protected Intent checkShare(Screen screen, String extension, boolean chooser, boolean content) throws IOException {
        File a = put(screen.folder, "a" + extension, 10);
        put(screen.folder, "b" + extension, 10);
        open(screen.button);
        click(screen.toggle);
        tap(screen, a.getName());
        click(screen.share);
        Intent intent = started();
        if (chooser) {
            assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        // content picks a FileProvider URI under the app's authority, otherwise a plain file URI;
        // either way only a, the tapped file, must be in the stream list.
        Uri uri = content ? FileProvider.getUriForFile(activity, "apps.darkmode.darkapp.fileProvider", a) : Uri.fromFile(a);
        assertEquals(Collections.singletonList(uri), intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        return intent;
    }

    /** Delete and share with nothing selected only show their toasts. */
    protected void checkNothingSelected(Screen screen, String extension, String deleteToast, String shareToast) throws IOException {
        File a = put(screen.folder, "a" + extension, 10);
        open(screen.button);
        click(screen.toggle);
        click(screen.delete);
        assertEquals(deleteToast, ShadowToast.getTextOfLatestToast());
        // No confirm dialog was created, so nothing could be deleted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(screen.share);
        assertEquals(shareToast, ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertTrue(a.exists());
    }
}
