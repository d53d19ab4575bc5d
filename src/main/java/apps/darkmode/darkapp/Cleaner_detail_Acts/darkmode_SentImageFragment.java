/*
 * Shows the files of a sent-images folder on external storage as a thumbnail grid, where the user
 * can select files to delete or share, or tap one to open it in a viewer. A background task lists
 * the folder into scannedPaths. On the UI thread it then swaps that list into filePaths, replaces
 * the matching selection flags and refreshes the adapter and the totals. The adapter, the checkbox
 * listeners and the button handlers all share filePaths, thumbnailsselection and
 * selected_filePaths by grid position. A stored int decides whether checkboxes are visible; the
 * plus/cancel button flips it, and each adapter bind reads it again.
 */
package apps.darkmode.darkapp.Cleaner_detail_Acts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class darkmode_SentImageFragment extends Fragment {

    FloatingActionButton btnDeleteSelected, show_all_or_not, share_sentImages;
    GridView gridview;
    TextView tvTotalSize, tvNumFiles, no_image_found;
    /**
     * Uris of the files in the grid; grid position i, flag i of thumbnailsselection and the
     * listeners bound for position i all refer to entry i.
     */
    ArrayList<Uri> filePaths;
    // Filled by the background scan, then shown in place of filePaths on the UI thread.
    ArrayList<Uri> scannedPaths;
    /**
     * Uris in the order they were checked, kept free of duplicates by a contains check; sharing
     * sends this list, while delete goes by the flags instead.
     */
    ArrayList<Uri> selected_filePaths;
    BaseAdapter adapter;
    /**
     * Display size in pixels, read once in onCreate; only the width is used, to size the
     * thumbnails.
     */
    int screenWidth, screenHeight;
    int numFile = 0;
    /**
     * True while the share and delete buttons and the checkboxes are shown.
     */
    Boolean show_btns = false;

    // total size of the listed files in KB
    int totalSize = 0;

    /**
     * One flag per entry of filePaths. Its length must match filePaths or getView and the delete
     * loop index out of range, so each applied scan replaces it with a fresh all-false array.
     */
    public boolean[] thumbnailsselection;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sent_image, container, false);


        tvTotalSize = view.findViewById(R.id.sent_TotalSize_tv);
        tvNumFiles = view.findViewById(R.id.sent_NumFile_tv);
        no_image_found = view.findViewById(R.id.no_image_found);


        // The buttons find an empty list until the first scan ends.
        filePaths = new ArrayList<Uri>();
        selected_filePaths = new ArrayList<Uri>();
        // An empty array keeps the delete loop and the flag checks in range before the first scan
        // ends.
        thumbnailsselection = new boolean[0];

        // onPostExecute runs on the UI thread, which is busy until onCreateView returns, so
        // gridview and adapter are assigned before the scan results are applied.
        new bg_task().execute();

        gridview = view.findViewById(R.id.gridview_sentImages);

        // The adapter is only attached to the grid in onPostExecute.
        adapter = new ImageAdapter(getActivity());


        btnDeleteSelected = view.findViewById(R.id.btn_delete_selected_sentImages);

        btnDeleteSelected.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ArrayList<File> selectedFilePaths = new ArrayList<File>();
                // Positions come from the flags and are read from filePaths at the same indices;
                // for example, flags {false, true, true} pick entries 1 and 2.
                for (int i = 0; i < thumbnailsselection.length; i++) {
                    if (thumbnailsselection[i]) {
                        selectedFilePaths.add(new File(filePaths.get(i).getPath()));
                    }
                }
                if (selectedFilePaths.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete " + selectedFilePaths.size() + " file(s)?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    int deleted = 0;
                                    for (File file : selectedFilePaths) {
                                        // File.delete returns false instead of throwing, so the
                                        // toast counts only the files actually removed.
                                        if (file.delete()) deleted++;

                                    }
                                    // The rescan lists the folder in the background, then shows
                                    // it with new flags and totals; until then the shown cells are
                                    // unchecked.
                                    new bg_task().execute();
                                    thumbnailsselection = new boolean[filePaths.size()];
                                    gridview.invalidateViews();
                                    btnDeleteSelected.setColorNormal(getResources().getColor(R.color.colorAccent));

                                    Toast.makeText(getActivity(), deleted
                                            + " file(s) deleted!", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else
                    Toast.makeText(getActivity(), "First select some files to darkmode_delete!", Toast.LENGTH_LONG).show();

            }
        });



        show_all_or_not = view.findViewById(R.id.show_all_or_not);
        share_sentImages = view.findViewById(R.id.share_sentImages);
        share_sentImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the checked Uris are shared; with none checked, a toast asks for a
                // selection.
                if (selected_filePaths.size() > 0) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent share_intent = new Intent();
                    share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    share_intent.putExtra(Intent.EXTRA_SUBJECT, "Share via");
                    share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share_intent.setType("image/jpeg");
                    // Each selected file Uri goes to the chosen app as one stream of a multiple
                    // send.
                    share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selected_filePaths);
                    startActivity(share_intent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Please select atleast one file", Toast.LENGTH_LONG).show();
                }
            }
        });


        // The buttons start hidden, so the toggle starts with the plus icon and show_btns false.
        show_all_or_not.setImageResource(R.mipmap.darkmode_plus);
        show_all_or_not.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show_btns) {
                    show_btns = false;
                    share_sentImages.setVisibility(View.GONE);
                    btnDeleteSelected.setVisibility(View.GONE);
                    show_all_or_not.setImageResource(R.mipmap.darkmode_plus);
                    // Hiding the checkboxes stores GONE and clears every selection flag and the selection.
                    selected_filePaths.clear();
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box), View.GONE, getActivity().getApplicationContext());
                    for (int i = 0; i < thumbnailsselection.length; i++) {
                        if (thumbnailsselection[i]) {
                            thumbnailsselection[i] = false;
                        }
                    }

                } else {
                    show_btns = true;
                    share_sentImages.setVisibility(View.VISIBLE);
                    btnDeleteSelected.setVisibility(View.VISIBLE);
                    show_all_or_not.setImageResource(R.mipmap.cancel);
                    // The stored VISIBLE value makes each cell bound from now on show its
                    // checkbox.
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box), View.VISIBLE, getActivity().getApplicationContext());
                }

                // Rebinding makes every cell on screen reread the stored visibility and set its
                // checkbox from the current flag.
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }


    /**
     * Lists the files of the sent-images folder into scannedPaths and updates the count and the size
     * in KB.
     */
    public void populatePaths() {



        // The folder is created if absent, so listFiles has a directory to read. It still returns
        // null when the folder cannot be read, and then nothing is listed.
        String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Images/Sent";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }





        File[] files = file.listFiles();
        if (files == null) files = new File[0];
        // New lists per scan; selected_filePaths is replaced as well, so an earlier selection is
        // dropped along with the old positions.
        scannedPaths = new ArrayList<Uri>();
        selected_filePaths = new ArrayList<Uri>();

        // File compares by pathname, so the reversed order lists names in descending order, for
        // example b.jpg before a.jpg.
        Arrays.sort(files, Collections.<File>reverseOrder());
        int numOfFiles = 0;
        totalSize = 0;
        for (int i = 0; i < files.length; i++) {
            // Only regular files count, which skips subfolders and a .nomedia marker in any letter
            // case.
            if (files[i].isFile() && !files[i].getName().equalsIgnoreCase(".nomedia")) {
                numOfFiles++;
                scannedPaths.add(Uri.fromFile(files[i]));
                // Each file's size is divided by 1024 on its own, so sizes of 1500, 2048 and 800
                // bytes add 1 + 2 + 0 = 3 KB.
                totalSize += files[i].length() / 1024;
            }
        }
        numFile = numOfFiles;

    }


    /**
     * Runs populatePaths off the UI thread, then applies its results to the views in onPostExecute
     * on the UI thread.
     */
    public class bg_task extends AsyncTask<Void, Void, Void> {


        @Override
        public Void doInBackground(Void... arg0) {

            populatePaths();
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list is swapped in only here, on the UI thread, so the adapter never sees a list
            // that the scan is still filling.
            filePaths = scannedPaths;
            // Fresh flags sized to the new list; every cell comes back unchecked.
            thumbnailsselection = new boolean[filePaths.size()];

            // Setting the adapter on each scan also attaches it the first time.
            gridview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // totalSize is in KB, so 2560 KB shows as 2560 / 1024 = "2.50 MB".
            tvTotalSize.setText("Total File Size: " + String.format("%.2f", (double) totalSize / 1024) + " MB");
            tvNumFiles.setText(" Number of Files: " + numFile + " ");
            // With no files, the empty-folder text is shown and the toggle button is hidden, so no
            // selection mode can start.
            if (numFile == 0) {
                no_image_found.setVisibility(View.VISIBLE);
                show_all_or_not.setVisibility(View.GONE);
            }


        }
    }


    /**
     * Binds each position of filePaths to a cell with a thumbnail and a checkbox; getCount follows
     * filePaths, so the grid tracks whichever list is current.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * The inflater comes from the activity when the adapter is built, so it must be built
         * while the fragment is attached.
         */
        private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ImageAdapter(Context c) {
            mContext = c;

        }

        public int getCount() {
            return filePaths.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;





            // A new cell is inflated and its views are kept in a ViewHolder tag; a recycled cell
            // reuses the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.galleryitem, null);
                holder.imageview = convertView.findViewById(R.id.thumbImage);
                holder.checkbox = convertView.findViewById(R.id.itemCheckBox);
                // Checkbox visibility comes from the stored int, with GONE when nothing is stored.
                holder.checkbox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box), View.GONE, getActivity().getApplicationContext()));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.checkbox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box), View.GONE, getActivity().getApplicationContext()));
            }

            // Both views take the position as their id, so ids change whenever a cell is recycled.
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            // The listener is replaced on each bind, so a recycled checkbox updates the flags and
            // selection of its new position.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        if (!selected_filePaths.contains(filePaths.get(position)))
                            selected_filePaths.add(filePaths.get(position));
                    } else {
                        selected_filePaths.remove(filePaths.get(position));
                    }
                    thumbnailsselection[position] = isChecked;
                }
            });

            // Thumbnails are square at a third of the screen width; on a 1080-pixel-wide screen
            // that is 360 by 360, center-cropped.
            Picasso.with(getActivity())
                    .load(filePaths.get(position))
                    .resize(screenWidth / 3, screenWidth / 3) // resizes the image to these dimensions (in pixel)
                    .placeholder(R.drawable.white)
                    .centerCrop()
                    .into(holder.imageview);

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // While checkboxes are shown, a tap toggles selection; otherwise it opens the
                    // image in a viewer.
                    if (Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box), View.GONE, getActivity().getApplicationContext()) == View.VISIBLE) {
                        holder.checkbox.setChecked(!holder.checkbox.isChecked());
                        // setChecked has already fired the listener, which stored this flag and
                        // updated selected_filePaths; this stores the same value again.
                        thumbnailsselection[position] = holder.checkbox.isChecked();
                    } else {
                        // The viewer gets a content Uri from FileProvider rather than the file
                        // Uri; the authority string must match a provider declared in the
                        // manifest.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", new File(filePaths.get(position).getPath()));
                        getContext().grantUriPermission(getContext().getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The read-grant flag lets the viewer open the content Uri.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }

                }
            });

            // Set after the new listener is in place, so the listener that fires belongs to this
            // position and keeps selected_filePaths consistent with the flag.
            holder.checkbox.setChecked(thumbnailsselection[position]);
            holder.id = position;
            return convertView;
        }
    }

    /**
     * Holds a cell's views so that rebinding a recycled cell skips findViewById.
     */
    class ViewHolder {
        ImageView imageview;
        CheckBox checkbox;
        int id;
    }

}
