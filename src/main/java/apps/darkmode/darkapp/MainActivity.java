/*
 * Hosts the app's five file-browsing screens as fragments in one container and switches between
 * them on button taps, starting on sent images. onCreate sets the layout, creates the thumbnail
 * folder that the video and GIF screens write into, and wires all five buttons to onClick. onClick
 * maps the tapped id to a new fragment and hands it to show, which swaps it into the container.
 * Each tap builds a fresh fragment, so a screen never keeps its state from an earlier visit.
 */
package apps.darkmode.darkapp;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import apps.darkmode.darkapp.Cleaner_detail_Acts.ReceivedDocumentsFragment;
import apps.darkmode.darkapp.Cleaner_detail_Acts.ReceivedGifFragment;
import apps.darkmode.darkapp.Cleaner_detail_Acts.ReceivedVideoFragment;
import apps.darkmode.darkapp.Cleaner_detail_Acts.SentDocumentsFragment;
import apps.darkmode.darkapp.Cleaner_detail_Acts.darkmode_SentImageFragment;

import java.io.File;

/**
 * The launcher: one button per screen above the container that shows it, opening on sent images.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The video and GIF screens write their thumbnails here but never create the folder.
        new File(Environment.getExternalStorageDirectory(), "WhatsApp/WFC/Temp").mkdirs();

        // The activity itself is the listener for every button, so onClick tells them apart by
        // view id.
        findViewById(R.id.btn_sent_images).setOnClickListener(this);
        findViewById(R.id.btn_videos).setOnClickListener(this);
        findViewById(R.id.btn_gifs).setOnClickListener(this);
        findViewById(R.id.btn_documents).setOnClickListener(this);
        findViewById(R.id.btn_sent_documents).setOnClickListener(this);

        // On a fresh start only: after recreation the fragment manager restores the screen that
        // was showing, and adding one here would replace it.
        if (savedInstanceState == null) {
            show(new darkmode_SentImageFragment());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_videos) {
            show(new ReceivedVideoFragment());
        } else if (id == R.id.btn_gifs) {
            show(new ReceivedGifFragment());
        } else if (id == R.id.btn_documents) {
            show(new ReceivedDocumentsFragment());
        } else if (id == R.id.btn_sent_documents) {
            show(new SentDocumentsFragment());
        } else {
            // Of the five wired buttons, only btn_sent_images reaches this branch, so any other id
            // opens sent images too.
            show(new darkmode_SentImageFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container holds, so only one screen is live at a
        // time; commit is carried out later on the main thread, not during this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
