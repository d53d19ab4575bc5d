/*
 * Lists the files in the WhatsApp Documents folder on external storage whose names end in txt,
 * doc, docx or pdf, and lets the user open, select, share or delete them. A background AsyncTask
 * scans the folder into a fresh list. On the UI thread it then swaps that list in, resizes
 * itemChecked to match and rebuilds the adapter. Rows write itemChecked by position, and the
 * delete and share buttons read it against arrayListAudioProps, so the two must keep the same
 * length. Whether checkboxes show is stored as a View visibility int through Shared, and each row
 * reads it when bound or tapped.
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
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import apps.darkmode.darkapp.R;
import apps.darkmode.darkapp.Utils.Shared;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReceivedDocumentsFragment extends Fragment{

    /**
     * One flag per row of arrayListAudioProps, indexed by list position; replaced by a new
     * all-false array after every scan.
     */
    public boolean[] itemChecked;
    /**
     * Kept in step with checkbox changes as Uris parsed from file paths; the share and delete
     * buttons build their own lists from itemChecked instead.
     */
    ArrayList<Uri> selected_filePaths;
    FloatingActionButton btnDelSelected, show_all_or_not_rec_audio, share_all_received_Audio;
    CustomAdapter adapter;
    ArrayList<darkmode_AudioProperties> arrayListAudioProps;
    // Filled by the background scan, then shown in place of arrayListAudioProps on the UI thread.
    ArrayList<darkmode_AudioProperties> scannedAudioProps;
    /**
     * True while the share and delete buttons are visible; flipped only by the show/hide button.
     */
    Boolean show_btns = false;
    TextView no_audio_found ,tvTotalSize,tvNumFiles;
    /**
     * Total size in whole KB and number of matched files, written by populate on the background
     * thread and read in the posted runnable and in onPostExecute.
     */
    int totalSize, counter;
    ListView lv;
    int screenWidth;
    int screenHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.darkmode_fragment_received_audio, container, false);
        tvTotalSize = view.findViewById(R.id.recAudio_TotalSize_tv);
        tvNumFiles = view.findViewById(R.id.recAudio_NumFile_tv);
        no_audio_found = view.findViewById(R.id.no_audio_found);
        selected_filePaths = new ArrayList<Uri>();
        arrayListAudioProps = new ArrayList<darkmode_AudioProperties>();
        // The buttons find an empty list until the first scan ends.
        itemChecked = new boolean[0];
        // Created over the empty list so the show/hide button can call notifyDataSetChanged before
        // the first scan ends; it is not attached to lv until onPostExecute.
        adapter = new CustomAdapter(getActivity(), arrayListAudioProps);

        // onPostExecute runs on the main thread after this method returns, so lv is assigned below
        // before it is used.
        new MyAsync().execute();

        lv = view.findViewById(R.id.listView_recAudio);

        btnDelSelected = view.findViewById(R.id.btn_delete_selected_RecAudio);
        btnDelSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<File> arrayList = new ArrayList<File>();

                // Index i in itemChecked names the same file as index i in arrayListAudioProps,
                // because both are replaced together in onPostExecute.
                for (int i = 0; i < itemChecked.length; i++) {
                    if (itemChecked[i]) {
                        arrayList.add(new File(arrayListAudioProps.get(i).getFilePath()));
                    }
                }

                // For example, with three rows and rows 0 and 2 checked, the dialog title reads
                // "Delete 2 file(s)?".
                if (arrayList.size() > 0) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete "+arrayList.size()+" file(s)?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Counts only files for which File.delete returned true, so
                                    // the toast can report fewer files than were selected.
                                    int deleted = 0;
                                    for (File f : arrayList) {
                                        if (f.delete()) deleted++;
                                    }
                                    // The rescan fills a new list; the shown one stays until it ends.
                                    new MyAsync().execute();
                                    btnDelSelected.setColorNormal(getResources().getColor(R.color.colorAccent));
                                    Toast.makeText(getActivity(), deleted + " file(s) deleted!", Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(getActivity(), "First select some files to darkmode_delete!", Toast.LENGTH_LONG).show();
                }
            }
        });

        share_all_received_Audio = view.findViewById(R.id.share_all_received_Audio);
        show_all_or_not_rec_audio = view.findViewById(R.id.show_all_or_not_rec_audio);
        share_all_received_Audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> arrayList = new ArrayList<>();
                for (int i = 0; i < itemChecked.length; i++) {
                    if (itemChecked[i]) {
                        // Each checked file becomes a content URI under the app's FileProvider
                        // authority, which the receiving app reads through the read-grant flag
                        // added below.
                        arrayList.add(FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", new File(arrayListAudioProps.get(i).getFilePath())));
                    }
                }
                if (arrayList.size() > 0) {
                    // Installs a VM policy built with no options, replacing the current one before
                    // the share intent starts.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share darkmode_videos via");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A wildcard type, since one selection can mix pdf, doc and txt files.
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
                    startActivity(shareIntent);

                } else {
                    Toast.makeText(getActivity(), "First select atleast one file !", Toast.LENGTH_LONG).show();
                }
            }
        });
        show_all_or_not_rec_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap alternates the state: hidden buttons and the plus icon, then visible
                // buttons and the cancel icon, then back again.
                if (show_btns) {
                    show_btns = false;
                    share_all_received_Audio.setVisibility(View.GONE);
                    btnDelSelected.setVisibility(View.GONE);
                    show_all_or_not_rec_audio.setImageResource(R.mipmap.darkmode_plus);

                    // View.GONE is stored as a plain int, and each row later passes it straight to
                    // setVisibility on its checkbox.
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_voice_rec_doc),
                            View.GONE, getActivity().getApplicationContext());

                    // Hiding the checkboxes also clears every selection, so no hidden row stays
                    // marked for the next share or delete.
                    for (int i = 0; i < itemChecked.length; i++) itemChecked[i] = false;

                } else {
                    show_btns = true;
                    share_all_received_Audio.setVisibility(View.VISIBLE);
                    btnDelSelected.setVisibility(View.VISIBLE);
                    show_all_or_not_rec_audio.setImageResource(R.mipmap.cancel);

                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_voice_rec_doc),
                            View.VISIBLE, getActivity().getApplicationContext());
                }
                // Rebinds the visible rows so they pick up the new checkbox visibility and the
                // cleared flags.
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    public void populate() {
        String path = String.valueOf(Environment.getExternalStorageDirectory());
        File targetDirector = new File(path + "/WhatsApp/Media/WhatsApp Documents/");

        // listFiles gives null when the folder is missing or unreadable; then the list stays
        // empty, both totals stay 0 and the empty message is shown.
        File[] files = targetDirector.listFiles();
        scannedAudioProps = new ArrayList<darkmode_AudioProperties>();
        totalSize =0;
        counter=0;
        if(files != null && files.length>0) {
            for (File file : files) {
                // Only direct children are checked, and the suffix test is case-sensitive and has
                // no dot, so "report.PDF" is skipped.
                if (file.isFile() && (file.getName().endsWith("txt") || file.getName().endsWith("doc") ||
                        file.getName().endsWith("docx") || file.getName().endsWith("pdf"))) {
                    // Each match adds its size in KB rounded down, so a 1,500-byte file adds 1 and
                    // a 900-byte file adds 0.
                    counter++;

                    // size in KB
                    totalSize += (file.length() / (1 << 10));

                    // Modified time and byte length are kept as strings; getView parses the length
                    // back with Float.parseFloat.
                    scannedAudioProps.add(new darkmode_AudioProperties(file.getName(), String.valueOf(file.lastModified()), String.valueOf(file.length()), file.getAbsolutePath()));
                }
            }
        }
        // populate runs on the AsyncTask's background thread, so the text views are updated on the
        // UI thread, through a view: the activity is gone if the screen was left.
        tvTotalSize.post(new Runnable() {
            @Override
            public void run() {
                // KB are divided by 1024 for MB, so a totalSize of 3072 shows "3.00 MB";
                // String.format uses the default locale's decimal sign.
                tvTotalSize.setText("Total File Size: "+String.format("%.2f",((double)totalSize/1024))+" MB");
                tvNumFiles.setText(" Number of Files: "+counter);
            }
        });
    }

    /**
     * Scans the folder off the UI thread, then rebuilds the adapter over the scanned list.
     */
    class MyAsync extends AsyncTask<Void, Void, Void>{
        @Override
        public Void doInBackground(Void... voids) {
            // Writes only scannedAudioProps and the totals, leaving the list the adapter shows
            // untouched while the scan runs.
            populate();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing to show once the screen was left.
            if (getActivity() == null) return;
            // The scanned list is shown from here on, and itemChecked is sized to it, so it stays
            // index-parallel with arrayListAudioProps. Every rescan resets all selections to false.
            arrayListAudioProps = scannedAudioProps;
            itemChecked = new boolean[arrayListAudioProps.size()];
            // A new adapter is needed because the old one still wraps the previous list object.
            adapter = new CustomAdapter(getActivity(), arrayListAudioProps);
            adapter.notifyDataSetChanged();
            lv.invalidateViews();
            lv.setAdapter(adapter);

            // counter comes from the scan that just ended, so zero means no matching file was
            // found.
            if (counter == 0) {
                no_audio_found.setVisibility(View.VISIBLE);
                no_audio_found.setText("No Ducumnet found !");
                show_all_or_not_rec_audio.setVisibility(View.GONE);
            }
        }
    }

    class CustomAdapter extends ArrayAdapter<darkmode_AudioProperties> {
        public CustomAdapter(Context context, List<darkmode_AudioProperties> arrayList) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the default one.
            super(context, 0, arrayList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every listener below is set again on each bind to capture the
            // current position.
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_file_properties, parent, false);
            }

            final CheckBox checkBox = convertView.findViewById(R.id.checkBox);

            RelativeLayout relative = convertView.findViewById(R.id.received_relative);
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // in selection mode a tap toggles the checkbox, otherwise the file is opened
                    if (Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_voice_rec_doc),
                            View.GONE, getActivity()) == View.VISIBLE) {
                        checkBox.setChecked(!checkBox.isChecked());

                    } else {
                        // The file is looked up by the row's position in the current list.
                        File newFile = new File(arrayListAudioProps.get(position).getFilePath());
                        Uri fileUri = FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", newFile);

                        // The read grant on the URI goes to this app's own package name.
                        getContext().grantUriPermission(getContext().getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The extension is everything after the last dot in the name. For
                        // example, "a.pdf" and "v1.2.pdf" give "pdf" for the MIME lookup.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(newFile.getName().substring(newFile.getName().lastIndexOf(".") + 1))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                }
            });

            // This listener replaces the one a recycled row held for its old position. It must be
            // set before setChecked below, or that call would write the old position's flag.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selected_filePaths.add(Uri.parse(arrayListAudioProps.get(position).getFilePath()));
                    } else {
                        selected_filePaths.remove(Uri.parse(arrayListAudioProps.get(position).getFilePath()));
                    }

                    // This is the only place rows write selection state, which the buttons later
                    // read by index.
                    itemChecked[position] = isChecked;
                }
            });


            // The stored preference value is used directly as the visibility, with GONE as the
            // default when nothing was saved.
            checkBox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_voice_rec_doc),
                    View.GONE, getActivity().getApplicationContext()));

            // Restores the state from itemChecked rather than the recycled view, so scrolling does
            // not move checks between files.
            checkBox.setChecked(itemChecked[position]);

            TextView fileSize = convertView.findViewById(R.id.row_file_size_tv);
            TextView tvLastModified = convertView.findViewById(R.id.row_date_tv);
            ImageView imageView = convertView.findViewById(R.id.row_icon_imv);
            darkmode_AudioProperties rp = getItem(position);
            TextView tv = convertView.findViewById(R.id.row_file_name_tv);

            tv.setText(rp.getFileName());

            // Bytes are divided by 1024 twice, so 2,621,440 bytes shows "Size: 2.50 MB".
            fileSize.setText("Size: "+String.format("%.2f",Float.parseFloat(rp.getFileSize())/1024.0/1024.0)+" MB");

            imageView.setImageResource(R.drawable.document);

            File file = new File(rp.getFilePath());
            // The date is read again from the file on disk as month-day-year, not taken from the
            // string saved during the scan.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
            tvLastModified.setText("Last Modified: "+dateFormat.format(file.lastModified()));

            return convertView;
        }
    }
}
