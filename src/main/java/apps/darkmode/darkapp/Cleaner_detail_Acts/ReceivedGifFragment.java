/*
 * Lists the files of WhatsApp's animated-GIF media folder as a grid of thumbnails, and lets the
 * user select, share or delete them. A background task scans the folder, writes one JPEG thumbnail
 * per file into a temp folder and builds a list of property objects. Back on the UI thread, the
 * grid then gets a fresh adapter over that list. The list, the selection set, the file count and
 * the byte total are shared by the click handlers, the adapter and the scan, and deleting keeps
 * all of them in step. A floating button switches selection mode, and that state is stored in
 * preferences so every grid cell reads it.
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
import android.os.Environment;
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

public class ReceivedGifFragment extends Fragment {

    TextView numOfFilesTV,totalsizeTV,no_gif_found;
    GridView gridview;
    /**
     * Running count and byte total of the listed files. Each scan resets them, each deletion
     * lowers them, and they feed the two header texts.
     */
    long numofFiles=0;
    /**
     * URIs of the checked files, parsed from their paths. The share button only tests whether this
     * is empty, while sharing itself collects the checked flags of the list.
     */
    ArrayList<Uri> selected_filePaths;
    ArrayList<darkmode_VideoProperties> list_VideoPropFiles;
    FloatingActionButton btnDeleteSelected,share_all_receivedVideo,show_all_or_not_videos;
    ArrayAdapter adapter;
    /**
     * True while selection mode is on, that is, while the share and delete buttons and the cell
     * checkboxes are visible.
     */
    Boolean show_btns=false;
    long totalSize=0;
    /**
     * Screen width in pixels, used to size each thumbnail to a third of it.
     */
    int width;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.darkmode_fragment_received_video,container,false);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        selected_filePaths=new ArrayList<>();
        numOfFilesTV=view.findViewById(R.id.receivedVideo_NumFile_tv);
        totalsizeTV=view.findViewById(R.id.receivedVideo_TotalSize_tv);
        no_gif_found=view.findViewById(R.id.no_video_found);

        // The buttons find an empty list until the first scan ends.
        list_VideoPropFiles=new ArrayList<>();
        adapter=new VideoAdapter(getActivity(),list_VideoPropFiles);
        // The task starts before the grid is looked up, but its onPostExecute runs on the main
        // thread only after this method returns, so gridview is set by then. Argument 0 asks for a
        // full scan.
        new MyAsyncPopulateVideos().execute(0);
        gridview=view.findViewById(R.id.gridview_received_video);
        btnDeleteSelected=view.findViewById(R.id.btn_delete_selected_receivedVideo);
        share_all_receivedVideo=view.findViewById(R.id.share_all_receivedVideo);
        show_all_or_not_videos=view.findViewById(R.id.show_all_or_not_videos);

        btnDeleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts checked items from their flags rather than from selected_filePaths, so
                // the confirmation appears only when at least one list entry is marked.
                int num_checked=0;
                for(int index=0;index<list_VideoPropFiles.size();index++){
                    if(list_VideoPropFiles.get(index).isChecked)
                        num_checked++;
                }
                if(num_checked==0){
                    Toast.makeText(getActivity(),"Select some files to darkmode_delete first!",Toast.LENGTH_LONG).show();
                }else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete Selected Videos?")
                            .setMessage("Are you sure you want to darkmode_delete the selected gifs?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Iterator<darkmode_VideoProperties> iterator=list_VideoPropFiles.iterator();
                                    while (iterator.hasNext()){
                                        darkmode_VideoProperties properties=iterator.next();
                                        if(properties.isChecked){
                                            // Sizes are kept as decimal strings of bytes, so the
                                            // total is lowered by parsing the stored size; for
                                            // example "2097152" takes 2.00 MB off.
                                            totalSize-=Long.parseLong(properties.getFileSize());
                                            numofFiles-=1;
                                            deleteCacheAndVideo(properties.getFilePath(),properties.getCachePath());
                                            // Removing through the iterator lets the list shrink
                                            // during this loop without a
                                            // ConcurrentModificationException.
                                            iterator.remove();
                                            // A deleted file leaves the selection that share checks.
                                            selected_filePaths.remove(Uri.parse(properties.filePath));
                                        }
                                        numOfFilesTV.setText("Number of Gifs: "+numofFiles);
                                        // Bytes are shown as megabytes with two decimals: 5242880
                                        // bytes gives 5242880/1024/1024 = 5.00 MB.
                                        totalsizeTV.setText("Total Gifs Size: "+ String.format("%.2f",(double)totalSize/1024/1024)+" MB");
                                        btnDeleteSelected.setColorNormal(getResources().getColor(R.color.colorAccent));
                                        // Argument 1 makes the task skip the folder scan. Its
                                        // onPostExecute only rebuilds the adapter over the
                                        // shortened list, and shows the empty notice once the
                                        // count reaches zero.
                                        new MyAsyncPopulateVideos().execute(1);

                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false)
                            .show();

                }

            }
        });
        share_all_receivedVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gate uses selected_filePaths, while the shared URIs are built as file URIs
                // from the items whose isChecked flag is set.
                if(selected_filePaths.size()>0) {
                    ArrayList<Uri> files = new ArrayList<>();
                    for (int index = 0; index < list_VideoPropFiles.size(); index++) {
                        if(list_VideoPropFiles.get(index).isChecked) {
                            files.add(Uri.fromFile(new File(list_VideoPropFiles.get(index).getFilePath())));
                        }
                    }
                    // Installs a VM policy with no checks enabled, so handing file URIs to another
                    // app through the intent is not flagged by StrictMode.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Gif via");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Every checked file goes out in one ACTION_SEND_MULTIPLE intent under a
                    // generic video MIME type.
                    shareIntent.setType("video/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    startActivity(shareIntent);
                }else {
                    Toast.makeText(getActivity().getApplicationContext(),"Please Select Atleast one GIF file",Toast.LENGTH_LONG).show();
                }
            }
        });

        show_all_or_not_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving selection mode hides both action buttons, swaps the icon back and stores
                // View.GONE so cells hide their checkboxes. Entering it does the reverse and
                // stores View.VISIBLE.
                if(show_btns){
                    show_btns=false;
                    share_all_receivedVideo.setVisibility(View.GONE);
                    btnDeleteSelected.setVisibility(View.GONE);
                    show_all_or_not_videos.setImageResource(R.mipmap.darkmode_plus);
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_recied_gif),View.GONE,getActivity().getApplicationContext());
                    // Hiding the checkboxes also clears every item's checked flag and the selection.
                    selected_filePaths.clear();
                    for(int index=0;index<list_VideoPropFiles.size();index++){
                        list_VideoPropFiles.get(index).isChecked=false;
                    }

                }else {
                    show_btns=true;
                    share_all_receivedVideo.setVisibility(View.VISIBLE);
                    btnDeleteSelected.setVisibility(View.VISIBLE);
                    show_all_or_not_videos.setImageResource(R.mipmap.cancel);
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_recied_gif),View.VISIBLE,getActivity().getApplicationContext());

                }
                // Redraws the cells so each re-reads the stored checkbox visibility and its item's
                // checked flag.
                adapter.notifyDataSetChanged();
            }
        });


        return view;
    }

    /**
     * Runs the optional folder scan off the main thread, then rebinds the grid on the main thread.
     * The integer argument picks scanning (0) or rebinding only (any other value).
     */
    class MyAsyncPopulateVideos extends AsyncTask<Integer,Void,Void> {

        @Override
        public Void doInBackground(Integer... ints) {
            if(ints[0]==0) {
                populateVideoFiles();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing to show once the screen was left.
            if(getActivity()==null) return;
            gridview.invalidateViews();
            // The scan replaces list_VideoPropFiles with a new list, so the earlier adapter still
            // points at the previous one. A new adapter bound to the current list is needed for
            // the grid to show the scan's result.
            adapter = new VideoAdapter(getActivity(),list_VideoPropFiles);
            adapter.notifyDataSetChanged();
            gridview.setAdapter(adapter);
            // With no files, the toggle button is hidden so selection mode cannot be entered, and
            // the empty-folder message is shown.
            if(numofFiles==0){
                show_all_or_not_videos.setVisibility(View.GONE);
                no_gif_found.setText("No GIF found !");
                no_gif_found.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Binds each property object to a grid cell holding a thumbnail and a checkbox. It reads and
     * writes the fragment's list and selection directly by position.
     */
    class VideoAdapter extends ArrayAdapter<darkmode_VideoProperties>
    {

        private LayoutInflater inflater;

        public VideoAdapter(Context context, List<darkmode_VideoProperties> videoList)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses a
            // default one.
            super(context, 0, videoList);

            inflater = LayoutInflater.from(getActivity());
        }

        public View getView(final int position, View view, ViewGroup vg) {
            final ViewHolder viewHolder;

            if (view == null) {

                // If view doesn't exist yet, inflate it

                view = inflater.inflate(R.layout.row_gif_properties,vg,false);

                // Get and handle the Holder item

                viewHolder = new ViewHolder();

                viewHolder.imageView = view.findViewById(R.id.imageView_video_row);

                viewHolder.checkBox = view.findViewById(R.id.checkbox_video_row);

                // Reference object to retrieve data with about CheckBox state

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // Configure viewHolder elements

            viewHolder.checkBox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_recied_gif),View.GONE,getActivity().getApplicationContext()));
            // The listener is replaced on every bind, so a recycled cell always updates the item
            // at its current position. Checking adds that file's URI once, unchecking removes it,
            // and the item's flag follows.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        if(!selected_filePaths.contains(Uri.parse(list_VideoPropFiles.get(position).filePath)))
                            selected_filePaths.add(Uri.parse(list_VideoPropFiles.get(position).filePath));
                    }else {
                        selected_filePaths.remove(Uri.parse(list_VideoPropFiles.get(position).getFilePath()));
                    }
                    list_VideoPropFiles.get(position).setChecked(b);
                }
            });
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // In selection mode a tap on the thumbnail toggles the checkbox, which runs
                    // the listener above and so updates both the selection and the item's flag.
                    if(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_recied_gif),View.GONE,getActivity().getApplicationContext())==View.VISIBLE) {
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        list_VideoPropFiles.get(position).isChecked = viewHolder.checkBox.isChecked();
                    }else {
                        // Open the file in an external viewer
                        Uri videoURI = FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", new File(list_VideoPropFiles.get(position).getFilePath()));
                        // The content URI comes from this app's FileProvider authority, and the
                        // read-grant flag on the intent lets the viewing app open it.
                        getContext().grantUriPermission(getContext().getPackageName(), videoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);


                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(videoURI,"video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                }
            });

            // This runs after the new listener is attached, so restoring the item's saved state
            // also brings selected_filePaths in line for this position.
            viewHolder.checkBox.setChecked(list_VideoPropFiles.get(position).isChecked);

            // Picasso loads the cached JPEG, not the GIF itself, as square tiles a third of the
            // screen wide (for example 360 by 360 on a 1080-pixel display), with a placeholder
            // until it loads.
            Picasso.with(getActivity())
                    .load(Uri.fromFile(new File(list_VideoPropFiles.get(position).getCachePath())))
                    .resize(width/3,width/3)
                    .placeholder(R.drawable.white)
                    .centerCrop()
                    .into(viewHolder.imageView);

            return view;
        }

    }

    /**
     * Holds a cell's views in its tag so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    /**
     * Runs on the AsyncTask's background thread. The list and the totals are recreated on each
     * call.
     */
    public void populateVideoFiles() {
        // Only direct files of this folder are listed and subfolders are skipped. A missing or
        // unreadable folder makes listFiles return null, which leaves the list empty.
        File dir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Animated Gifs/");
        String savingDir=Environment.getExternalStorageDirectory()+"/WhatsApp/WFC/Temp/";

        list_VideoPropFiles = new ArrayList<>();
        totalSize=0;
        numofFiles=0;
        File[] dirFiles = dir.listFiles();
        if (dirFiles != null) {
            for (File file : dirFiles) {
                if (file.isFile()) {

                    totalSize+=file.length();
                    numofFiles++;
                    // Thumbnail names add .jpeg to the file name, so clip.mp4 becomes
                    // clip.mp4.jpeg in the temp folder. Each file thus maps to one cache image
                    // that deletion can find again.
                    String cacheName=savingDir+file.getName()+".jpeg";
                    // When no frame can be taken and this returns null, a bundled no-thumbnail
                    // image is written under the same name, so every listed item has a cache file
                    // to load.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.toString(),MediaStore.Images.Thumbnails.MINI_KIND);
                    if(thumb!=null) {
                        writeExternalToCache(thumb,cacheName);
                    }else {
                        Bitmap nothumb = BitmapFactory.decodeResource(numOfFilesTV.getResources(), R.drawable.darkmode_nothumbs);
                        writeExternalToCache(nothumb,cacheName);
                    }

                    // Each item starts unchecked, with its size stored as a decimal string of
                    // bytes.
                    list_VideoPropFiles.add(new darkmode_VideoProperties(file.getAbsolutePath(),cacheName,String.valueOf(file.length()),false));
                }
            }
        }
        // TextViews may only be touched on the UI thread. Resources and the UI thread are reached
        // through a view, since the activity is gone if the screen was left.
        numOfFilesTV.post(new Runnable() {
            @Override
            public void run() {
                numOfFilesTV.setText("Number of Gifs: "+numofFiles);
                totalsizeTV.setText("Total Gifs Size: "+ String.format("%.2f",(double)totalSize/1024/1024)+" MB");
            }
        });


    }


    /**
     * Writes the bitmap as JPEG at quality 100 to the given path, overwriting any existing file.
     * If the file cannot be opened the error is only printed, other I/O errors are dropped, and
     * the caller still lists the item with this path.
     */
    static void writeExternalToCache(Bitmap bitmap,String path){
        File outputFile = new File(path);
        // The streams are closed however the write ends.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos,4096)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

    }

    /**
     * Removes both the GIF and its cached thumbnail. File.delete returns false rather than
     * throwing when a file cannot be removed.
     */
    public void deleteCacheAndVideo(String videoFile,String cacheVideo){
        new File(videoFile).delete();
        new File(cacheVideo).delete();
    }

}
