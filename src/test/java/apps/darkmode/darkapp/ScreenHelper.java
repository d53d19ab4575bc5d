package apps.darkmode.darkapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

/** Launches MainActivity, puts files in the screens' folders and runs the screens' scans. */
public abstract class ScreenHelper {

    protected MainActivity activity;
    private PausedExecutorService executor;

    @Before
    public void setUpScans() throws Exception {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // FileProvider caches its roots statically, while each test has a new external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<?, ?>) cache.get(null)).clear();
    }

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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        click(activity.findViewById(button));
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
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (executor.runAll() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ViewGroup list(int id) {
        return activity.findViewById(id);
    }

    protected void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    protected Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
