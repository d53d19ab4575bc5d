/*
 * Lists the video files of one fixed external-storage folder in a grid of cached thumbnails, and
 * lets the user select, share or delete them. onCreateView wires the buttons and starts
 * MyAsyncPopulateVideos. Its background step runs populateVideoFiles to rebuild the list, the
 * counts and the JPEG thumbnails, and onPostExecute then binds a new VideoAdapter to the grid.
 * Selection state lives in three places that the code keeps in step: each item's isChecked flag
 * and two parallel selection lists, one of parsed URIs and one of Files. A stored preference value
 * decides whether checkboxes show and whether tapping a thumbnail toggles selection or opens the
 * video.
 */
package apps.darkmode.darkapp.Cleaner_detail_Acts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import apps.darkmode.darkapp.R;
import apps.darkmode.darkapp.Utils.Shared;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceivedVideoFragment extends Fragment {
    /**
     * Count and byte total of the scanned files. Each scan resets them and each deletion lowers
     * them, and both feed the header text views.
     */
    long numofFiles = 0;
    int width;
    ArrayList<darkmode_VideoProperties> list_VideoPropFiles;
    /**
     * Parallel selections. The URI list serves only for the non-empty check and the duplicate
     * test, while share builds its stream URIs from the File list, so both must always be added to
     * and removed from together.
     */
    ArrayList<Uri> selected_filePaths;
    ArrayList<File> selected_filePaths_file;
    FloatingActionButton share_all_receivedVideo;
    FloatingActionButton show_all_or_not_videos;
    /**
     * Mirrors whether selection mode is on; the checkbox visibility itself is read from the stored
     * preference.
     */
    Boolean show_btns = false;
    GridView gridview;
    TextView numOfFilesTV;
    TextView totalsizeTV;
    TextView no_video_found;
    long totalSize = 0;
    ArrayAdapter adapter;
    FloatingActionButton btnDeleteSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.darkmode_fragment_received_video, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in pixels, later divided by three to size the thumbnails; on a
        // 1080-pixel-wide screen each cell image is resized to 360 by 360.
        width = displayMetrics.widthPixels;

        numOfFilesTV = view.findViewById(R.id.receivedVideo_NumFile_tv);
        totalsizeTV = view.findViewById(R.id.receivedVideo_TotalSize_tv);
        no_video_found = view.findViewById(R.id.no_video_found);

        selected_filePaths = new ArrayList<>();
        selected_filePaths_file = new ArrayList<>();
        // The buttons find an empty list until the first scan ends.
        list_VideoPropFiles = new ArrayList<>();
        adapter = new VideoAdapter(getActivity(), list_VideoPropFiles);

        // Argument 0 asks the task for a full rescan; the grid receives its adapter only when the
        // task ends.
        new MyAsyncPopulateVideos().execute(0);

        gridview = view.findViewById(R.id.gridview_received_video);
        btnDeleteSelected = view.findViewById(R.id.btn_delete_selected_receivedVideo);
        btnDeleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts from the items' isChecked flags rather than from the selection lists.
                int num_checked = 0;
                for (int t = 0; t < list_VideoPropFiles.size(); t++) {
                    if (list_VideoPropFiles.get(t).isChecked)
                        num_checked++;
                }

                if (num_checked == 0) {
                    Toast.makeText(getActivity(), "Select some files to darkmode_delete first!", Toast.LENGTH_LONG).show();
                } else {
                    // setCancelable(false) blocks dismissal by back press or outside touch, so one
                    // of the two buttons must be chosen.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete Selected Videos?")
                            .setMessage("Are you sure you want to darkmode_delete the selected darkmode_videos?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // An iterator is used so matched items can be removed during
                                    // the walk without a ConcurrentModificationException.
                                    Iterator<darkmode_VideoProperties> iter = list_VideoPropFiles.iterator();
                                    while (iter.hasNext()) {
                                        darkmode_VideoProperties temp = iter.next();
                                        if (temp.isChecked) {
                                            // File sizes are stored as decimal strings, so each is
                                            // parsed back before it is subtracted from the byte
                                            // total.
                                            totalSize -= Long.parseLong(temp.getFileSize());
                                            numofFiles--;
                                            deleteCacheAndVideo(temp.getFilePath(), temp.getCachePath());
                                            iter.remove();
                                            // A deleted file leaves the selection that share reads.
                                            selected_filePaths.remove(Uri.parse(temp.filePath));
                                            selected_filePaths_file.remove(new File(temp.filePath));
                                        }
                                        // The MB value divides bytes by 1024 twice, so 5,242,880
                                        // bytes show as 5.00.
                                        numOfFilesTV.setText("Number of Videos: " + numofFiles);
                                        totalsizeTV.setText("Total Video Size: " + String.format("%.2f", ((double) totalSize / 1024 / 1024)) + " MB");
                                        btnDeleteSelected.setColorNormal(getResources().getColor(R.color.colorAccent));
                                        // Passing 1 skips the scan in doInBackground, so
                                        // onPostExecute only rebinds the grid to the trimmed list.
                                        new MyAsyncPopulateVideos().execute(1);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });

        share_all_receivedVideo = view.findViewById(R.id.share_all_receivedVideo);
        show_all_or_not_videos = view.findViewById(R.id.show_all_or_not_videos);

        share_all_receivedVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The size check uses the URI list, but the shared URIs are built from the File
                // list kept alongside it.
                if (selected_filePaths.size() > 0) {
                    // Reset the VM policy so file:// URIs can be shared
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (File file : selected_filePaths_file) {
                        uris.add(Uri.fromFile(file));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("video/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Please Select Atleast one Video", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Starts with the plus icon, matching show_btns being false.
        show_all_or_not_videos.setImageResource(R.mipmap.darkmode_plus);
        show_all_or_not_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show_btns) {
                    show_btns = false;
                    share_all_receivedVideo.setVisibility(View.GONE);
                    btnDeleteSelected.setVisibility(View.GONE);
                    show_all_or_not_videos.setImageResource(R.mipmap.darkmode_plus);
                    // Storing View.GONE makes getView hide every checkbox and makes a thumbnail
                    // tap open the video again.
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_recied_videos), View.GONE, getActivity().getApplicationContext());
                    // Leaving selection mode drops every selection, both in the lists and in the
                    // items' flags, so a later share or delete starts from nothing selected.
                    selected_filePaths.clear();
                    selected_filePaths_file.clear();
                    for (int i = 0; i < list_VideoPropFiles.size(); i++) {
                        list_VideoPropFiles.get(i).isChecked = false;
                    }
                } else {
                    show_btns = true;
                    share_all_receivedVideo.setVisibility(View.VISIBLE);
                    btnDeleteSelected.setVisibility(View.VISIBLE);
                    show_all_or_not_videos.setImageResource(R.mipmap.cancel);
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_recied_videos), View.VISIBLE, getActivity().getApplicationContext());
                }
                // Redraws the grid so getView applies the new checkbox visibility and checked
                // states.
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Rescans the folder on the calling thread and recomputes the totals from zero. It replaces
     * list_VideoPropFiles with a new list object, so an adapter built on the old list no longer
     * sees the items; onPostExecute builds a new adapter for that reason.
     */
    public void populateVideoFiles() {
        String path = android.os.Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video/";
        String cacheDir = android.os.Environment.getExternalStorageDirectory() + "/WhatsApp/WFC/Temp/";
        list_VideoPropFiles = new ArrayList<>();
        totalSize = 0;
        numofFiles = 0;

        Bitmap bmThumbNail;

        // listFiles returns null when the folder is missing or unreadable. In that case the list
        // stays empty and the totals stay zero.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files count; subfolders are neither listed nor added to the totals.
                if (file.isFile()) {
                    totalSize += file.length();
                    numofFiles++;

                    // The thumbnail path is the video's name plus ".jpeg" in the cache folder, so
                    // "clip.mp4" maps to "clip.mp4.jpeg". Deletion later removes this same path.
                    String cacheCopy = cacheDir + file.getName() + ".jpeg";

                    // Returns null when no frame can be extracted; in that case a bundled
                    // placeholder image is written to the same cache path instead.
                    bmThumbNail = ThumbnailUtils.createVideoThumbnail(file.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bmThumbNail != null) {
                        writeExternalToCache(bmThumbNail, cacheCopy);
                    } else {
                        Bitmap myLogo = BitmapFactory.decodeResource(numOfFilesTV.getResources(), R.drawable.darkmode_nothumbs );
                        writeExternalToCache(myLogo, cacheCopy);
                    }

                    // Each item starts unchecked, so a rescan clears earlier selections in the
                    // item flags.
                    list_VideoPropFiles.add(new darkmode_VideoProperties(file.getAbsolutePath(), cacheCopy, String.valueOf(file.length()), false));
                }
            }
        }

        // This method runs from doInBackground, so the text views may only be updated through the
        // UI thread. Resources and the UI thread are reached through a view, since the activity is
        // gone if the screen was left.
        numOfFilesTV.post(new Runnable() {
            @Override
            public void run() {
                numOfFilesTV.setText("Number of Videos: " + numofFiles);
                totalsizeTV.setText("Total Video Size: " + String.format("%.2f", ((double) totalSize / 1024 / 1024)) + " MB");
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. A missing cache folder makes FileOutputStream
     * throw FileNotFoundException, which is only printed, and the grid then has no thumbnail file
     * to load for that video.
     */
    static void writeExternalToCache(Bitmap bmp, String filename) {
        // The streams are closed however the write ends.
        try (FileOutputStream fos = new FileOutputStream(new File(filename));
             BufferedOutputStream out = new BufferedOutputStream(fos, 4096)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

        }
    }

    /**
     * The results of both delete calls are ignored, so a file that could not be removed still
     * leaves the list and the totals.
     */
    public void deleteCacheAndVideo(String filePath, String cachePath) {
        new File(filePath).delete();
        new File(cachePath).delete();
    }

    /**
     * Kept in each grid cell's tag so a recycled cell skips the findViewById lookups.
     */
    static class ViewHolder {
        CheckBox checkBox;
        ImageView imageView;
    }

    class VideoAdapter extends ArrayAdapter<darkmode_VideoProperties> {

        private LayoutInflater inflater;

        public VideoAdapter(Context context, List<darkmode_VideoProperties> videoList) {
            super(context, 0, videoList);
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.row_video_properties, parent, false);
                holder = new ViewHolder();
                holder.imageView = view.findViewById(R.id.imageView_video_row);
                holder.checkBox = view.findViewById(R.id.checkbox_video_row);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The stored preference value is used directly as the checkbox visibility. The
            // default of View.GONE keeps checkboxes hidden until selection mode is first turned on.
            holder.checkBox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_recied_videos), View.GONE, getActivity().getApplicationContext()));
            // The listener is replaced on every bind, before setChecked. This stops a recycled
            // cell's old listener, bound to another position, from changing that other item.
            // setChecked then fires this listener only when the state changes, which keeps the
            // selection lists in line with the item's flag.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Uri tempUri = Uri.parse(list_VideoPropFiles.get(position).filePath);
                        // The contains check keeps a repeated checked event from adding the same
                        // file twice.
                        if (!selected_filePaths.contains(tempUri)) {
                            selected_filePaths.add(tempUri);
                            selected_filePaths_file.add(new File(list_VideoPropFiles.get(position).filePath));
                        }
                    } else {
                        Uri tempUri = Uri.parse(list_VideoPropFiles.get(position).getFilePath());
                        selected_filePaths.remove(tempUri);
                        selected_filePaths_file.remove(new File(list_VideoPropFiles.get(position).filePath));
                    }

                    list_VideoPropFiles.get(position).setChecked(isChecked);
                }
            });
            holder.checkBox.setChecked(list_VideoPropFiles.get(position).isChecked);

            // Loads the cached JPEG rather than the video. It is resized to a third of the screen
            // width and center-cropped into the cell, with a plain placeholder while it loads.
            Picasso.with(getActivity())
                    .load(Uri.fromFile(new File(list_VideoPropFiles.get(position).getCachePath())))
                    .resize(width / 3, width / 3).placeholder(R.drawable.white)
                    .centerCrop().into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A stored View.VISIBLE means selection mode, where a tap toggles the checkbox.
                    // Any other value makes a tap open the video in a viewer instead.
                    if (Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_recied_videos), View.GONE, getActivity().getApplicationContext()) == View.VISIBLE) {
                        // setChecked fires the checkbox listener, which updates both selection
                        // lists and the item's flag.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        list_VideoPropFiles.get(position).isChecked = holder.checkBox.isChecked();
                    } else {
                        // The viewer gets a content URI from the app's FileProvider authority, and
                        // the read-grant flag on the intent lets the receiving app open it.
                        Uri selectedUri = FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", new File(list_VideoPropFiles.get(position).getFilePath()));
                        getContext().grantUriPermission(getContext().getPackageName(), selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(selectedUri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                }
            });

            return view;
        }
    }

    /**
     * Runs the scan off the UI thread and binds the result on it; the Integer argument picks
     * whether a scan happens.
     */
    class MyAsyncPopulateVideos extends AsyncTask<Integer, Void, Void> {

        @Override
        public Void doInBackground(Integer... params) {
            if (params[0] == 0) {
                populateVideoFiles();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing to show once the screen was left.
            if (getActivity() == null) return;
            // A new adapter is needed because populateVideoFiles swaps in a new list object that
            // the previous adapter does not hold.
            adapter = new VideoAdapter(getActivity(), list_VideoPropFiles);
            gridview.setAdapter(adapter);
            // With no files, the empty message shows and the selection toggle is hidden, since
            // there is nothing to select.
            if (numofFiles == 0) {
                no_video_found.setVisibility(View.VISIBLE);
                show_all_or_not_videos.setVisibility(View.GONE);
            }
        }
    }
}
