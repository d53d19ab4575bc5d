/*
 * Lists the documents in the WhatsApp sent-documents folder on external storage whose names end in
 * txt, doc, docx or pdf, shows their count and total size, and lets the user open, select, share
 * or delete them. Each scan runs populate() on a MyAsync background thread into a fresh list.
 * onPostExecute then swaps that list in as arrayListAudioProps, sizes itemChecked to match and
 * attaches a new CustomAdapter. itemChecked is indexed by list position and shared by the row
 * checkboxes and the delete and share buttons. A stored preference, written by the toggle button
 * and read by every row, decides whether checkboxes show and whether a row click selects or opens.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import apps.darkmode.darkapp.R;
import apps.darkmode.darkapp.Utils.Shared;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SentDocumentsFragment extends Fragment {

    TextView tvTotalSize, tvNumFiles, no_audio_found;
    ListView lv;
    /**
     * The list that the ListView and every click handler index into; onPostExecute replaces it
     * whole after each scan.
     */
    ArrayList<darkmode_AudioProperties> arrayListAudioProps;
    // Filled by the background scan, then shown in place of arrayListAudioProps on the UI thread.
    ArrayList<darkmode_AudioProperties> scannedAudioProps;
    /**
     * Set by populate(): totalSize is the sum of listed file sizes in KB, and counter is the
     * number of listed files; onPostExecute shows the empty message when counter is 0.
     */
    int totalSize, counter;
    FloatingActionButton btnDelSelected;
    CustomAdapter adapter;

    /**
     * Uris are added and removed by the row checkboxes, while the delete and share buttons read
     * itemChecked instead.
     */
    ArrayList<Uri> selected_filePaths;
    /**
     * Holds one flag for the entry of arrayListAudioProps at the same index, and is reallocated
     * together with that list so positions stay aligned.
     */
    public boolean[] itemChecked;
    FloatingActionButton share_all_received_SentAudio;
    FloatingActionButton show_all_or_not_SentAudio;
    /**
     * Mirrors whether the share and delete buttons are shown; it starts false, so the first press
     * of the toggle shows them.
     */
    Boolean show_btns = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sent_audio, container, false);

        tvTotalSize = view.findViewById(R.id.sentAudio_TotalSize_tv);
        tvNumFiles = view.findViewById(R.id.sentAudio_NumFile_tv);

        no_audio_found = view.findViewById(R.id.no_audio_found);

        selected_filePaths = new ArrayList<>();

        arrayListAudioProps = new ArrayList<>();
        // The buttons find an empty list until the first scan ends.
        itemChecked = new boolean[0];
        // This adapter is never attached to the ListView, because onPostExecute attaches its own;
        // it gives the toggle button's notifyDataSetChanged a target before the first scan ends.
        adapter = new CustomAdapter(getActivity(), arrayListAudioProps);

        // onPostExecute is posted to the UI thread, so it cannot run before this method returns,
        // and lv is assigned by then.
        new MyAsync().execute();

        lv = view.findViewById(R.id.listView_SentAudio);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File myFile=new File(arrayListAudioProps.get(position).getFilePath());

                Uri fileUri= FileProvider.getUriForFile(
                        getContext(),
                        "apps.darkmode.darkapp.fileProvider",
                        myFile);


                // Read access to the Uri is granted before launching. A name with no dot makes
                // lastIndexOf return -1, so substring(0) looks up the whole name, such as "notes",
                // as the extension.
                getContext().grantUriPermission(
                        getContext().getPackageName(),
                        fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The extension is everything after the last dot, so "report.pdf" and "a.b.pdf"
                // both give "pdf".
                getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri,MimeTypeMap.getSingleton().getMimeTypeFromExtension(myFile.getName()
                                .substring(myFile.getName().lastIndexOf(".")+1)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });

        btnDelSelected = view.findViewById(R.id.btn_delete_selected_SentAudio);
        btnDelSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the files whose flag is set; index i matches arrayListAudioProps
                // because onPostExecute replaces both together.
                final ArrayList<File> fileselectedList = new ArrayList<>();

                for (int i=0; i<itemChecked.length;i++){
                    if (itemChecked[i]) {
                        fileselectedList.add(new File(arrayListAudioProps.get(i).getFilePath()));
                    }
                }

                // With nothing selected, this warns and returns without opening a dialog.
                if (fileselectedList.size()<=0){
                    Toast.makeText(getActivity(), "First select some files to darkmode_delete!", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Three checked rows, for example, give the title "Delete 3 file(s)?".
                builder.setTitle("Delete "+fileselectedList.size()+" file(s)?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only files whose delete() returned true are counted, so if one of three
                        // deletions fails the toast says "2 file(s) deleted!".
                        int deleted = 0;
                        for (File selectedFile:fileselectedList){
                            if (selectedFile.delete()) deleted++;
                        }
                        // The rescan fills a new list; the shown one stays until it ends.
                        new MyAsync().execute();
                        // Resets the delete button's colour after the deletion.
                        btnDelSelected.setColorNormal(getResources().getColor(R.color.colorAccent));
                        Toast.makeText(getActivity(), deleted+" file(s) deleted!", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        share_all_received_SentAudio = view.findViewById(R.id.share_all_received_SentAudio);
        show_all_or_not_SentAudio = view.findViewById(R.id.show_all_or_not_SentAudio);

        share_all_received_SentAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checked row becomes a FileProvider content Uri, shared with the read grant
                // set on the intent below.
                ArrayList<Uri> sharedFilePaths = new ArrayList<>();

                for (int i = 0; i < itemChecked.length; i++) {
                    if (itemChecked[i]) {
                        sharedFilePaths.add(FileProvider.getUriForFile(getContext(), "apps.darkmode.darkapp.fileProvider", new File(arrayListAudioProps.get(i).getFilePath())));
                    }
                }

                if (sharedFilePaths.size() <= 0) {
                    Toast.makeText(getActivity(), "First select atleast one file !", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Installs a VmPolicy built with no options set.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

                    StrictMode.setVmPolicy(builder.build());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share document(s) via");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("*/*");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedFilePaths);
                    startActivity(sendIntent);
                }
            }
        });

        show_all_or_not_SentAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving selection mode hides both buttons, stores GONE and clears every flag.
                // The notifyDataSetChanged below then redraws the rows hidden and unchecked.
                if (show_btns) {
                    show_btns = false;
                    share_all_received_SentAudio.setVisibility(View.GONE);
                    btnDelSelected.setVisibility(View.GONE);
                    show_all_or_not_SentAudio.setImageResource(R.mipmap.darkmode_plus);
                    // The stored int is used directly as the checkbox visibility, and the row
                    // click handler reads View.VISIBLE as "selection mode on".
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_voice_sent_doc)
                            , View.GONE, getActivity().getApplicationContext());
                    for (int i = 0; i < itemChecked.length; i++) {
                        itemChecked[i] = false;
                    }
                } else {
                    // Entering selection mode shows both buttons and stores VISIBLE, which makes
                    // row clicks toggle checkboxes.
                    show_btns = true;
                    share_all_received_SentAudio.setVisibility(View.VISIBLE);
                    btnDelSelected.setVisibility(View.VISIBLE);
                    show_all_or_not_SentAudio.setImageResource(R.mipmap.cancel);
                    Shared.getInstance().saveIntToPreferences(getResources().getString(R.string.show_check_box_voice_sent_doc)
                            , View.VISIBLE, getActivity().getApplicationContext());
                }

                // Redraws the rows so each getView reads the stored visibility again; after the
                // first scan, adapter refers to the one attached to lv.
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Scans the folder into scannedAudioProps and sets totalSize and counter. It runs on the
     * background thread, so it reaches views only through post.
     */
    public void populate(){
        // Getting all the whatsapp send documents
        String root_sd = Environment.getExternalStorageDirectory().toString();

        // listFiles returns null when the path is not a readable directory, and the null check
        // below covers that case, as well as a failed mkdirs.
        File myDirectory = new File(root_sd + "/WhatsApp/Media/WhatsApp Documents/Sent");
        if(!myDirectory.exists()) {
            myDirectory.mkdirs();
        }

        File[] files = myDirectory.listFiles();
        // A fresh list is built on each run, so the list on screen is not changed while this loop
        // fills it.
        scannedAudioProps = new ArrayList<darkmode_AudioProperties>();
        totalSize = 0;
        counter = 0;

        if (files != null && files.length > 0) {
            for (File file : files) {      // In the folder there are other sub folders too
                // isFile skips the subfolders. endsWith is case-sensitive and checks only the
                // suffix, so "a.PDF" is skipped and a dotless name ending in "txt" is kept.
                if (file.isFile() && !file.getName().equalsIgnoreCase(".nomedia") &&
                        (file.getName().endsWith("txt") || file.getName().endsWith("doc") ||
                                file.getName().endsWith("docx") || file.getName().endsWith("pdf"))) {
                    counter++;
                    // totalSize is kept in KB
                    totalSize = (int) (totalSize + (file.length() >> 10));
                    scannedAudioProps.add(new darkmode_AudioProperties(file.getName(),
                            String.valueOf(file.lastModified()),
                            String.valueOf(file.length()), file.getAbsolutePath()));
                }
            }
        }
        // populate() runs on the AsyncTask's background thread, so the TextViews are only updated
        // on the UI thread, through a view: the activity is gone if the screen was left.
        tvTotalSize.post(new Runnable() {
            @Override
            public void run() {
                // Converts KB to MB, so a totalSize of 2560 is shown as "2.50 MB".
                tvTotalSize.setText("Total File Size: " + String.format("%.2f", totalSize / 1024.0) + " MB");
                tvNumFiles.setText(" Number of Files: " + counter);
            }
        });
    }

    /**
     * Each execute() runs one scan: doInBackground does the file work, and onPostExecute publishes
     * the result on the UI thread.
     */
    class MyAsync extends AsyncTask<Void, Void, Void>{
        @Override
        public Void doInBackground(Void... voids) {
            // Runs the scan, which fills scannedAudioProps, totalSize and counter before
            // onPostExecute reads them.
            populate();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing to show once the screen was left.
            if (getActivity() == null) return;
            // The scanned list is shown from here on, with exactly one flag per listed file.
            arrayListAudioProps = scannedAudioProps;
            itemChecked = new boolean[arrayListAudioProps.size()];
            // A new adapter is built over it on each run, after the background scan has finished
            // filling it.
            adapter = new CustomAdapter(getActivity(), arrayListAudioProps);
            adapter.notifyDataSetChanged();
            // setAdapter replaces the adapter, so the rows are rebuilt from the new list with all
            // flags false.
            lv.invalidateViews();
            lv.setAdapter(adapter);

            // An empty scan shows the message and hides the toggle button, which leaves selection
            // mode out of reach.
            if(counter == 0){
                no_audio_found.setVisibility(View.VISIBLE);
                no_audio_found.setText("No Ducumnet found !");
                show_all_or_not_SentAudio.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds rows from the given list. Resource 0 is passed because getView inflates its own row
     * layout.
     */
    class CustomAdapter extends ArrayAdapter<darkmode_AudioProperties>{
        public CustomAdapter(@NonNull Context context, @NonNull List<darkmode_AudioProperties> objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(final int i, @Nullable View view, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is passed in, and inflates a new one only otherwise.
            if(view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_file_properties, parent, false);
            }

            final CheckBox checkBox = view.findViewById(R.id.checkBox);

            RelativeLayout relativeLayout_received=view.findViewById(R.id.received_relative);
            // A new listener is attached on each getView, so it always refers to the position i
            // this row now shows.
            relativeLayout_received.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Check boxes shown: a row click toggles selection instead of opening the file
                    if(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_voice_sent_doc)
                            ,View.GONE,getActivity()) == View.VISIBLE){
                        checkBox.setChecked(!checkBox.isChecked());
                    }else {
                            // Selection mode off: opens the file the same way the item click
                            // handler does.
                            File myFile=new File(arrayListAudioProps.get(i).getFilePath());

                            Uri fileUri= FileProvider.getUriForFile(
                                    getContext(),
                                    "apps.darkmode.darkapp.fileProvider",
                                    myFile);


                            getContext().grantUriPermission(
                                    getContext().getPackageName(),
                                    fileUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(fileUri,MimeTypeMap.getSingleton().getMimeTypeFromExtension(myFile.getName()
                                            .substring(myFile.getName().lastIndexOf(".")+1)))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

                        }
                    }

            });


            // The stored int goes straight to setVisibility, and GONE is used when nothing has
            // been saved yet.
            checkBox.setVisibility(Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.show_check_box_voice_sent_doc)
                    ,View.GONE,getContext()));

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Paths are stored as Uri.parse of the plain path, and remove drops the first
                    // equal Uri.
                    if(isChecked)
                        selected_filePaths.add(Uri.parse(arrayListAudioProps.get(i).getFilePath()));
                    else selected_filePaths.remove(Uri.parse(arrayListAudioProps.get(i).getFilePath()));
                    // Writes the flag for position i that the delete and share buttons read.
                    itemChecked[i]=isChecked;
                }
            });

            // Recycled rows keep their old check state, so the state is always set from
            // itemChecked for this position, after this position's listener is attached: the
            // previous listener would write the state into the row's old position.
            checkBox.setChecked(itemChecked[i]);

            TextView tvSizeFile = view.findViewById(R.id.row_file_size_tv);
            TextView tvFileDate = view.findViewById(R.id.row_date_tv);
            ImageView img = view.findViewById(R.id.row_icon_imv);

            // getItem(i) reads from the list this adapter was built on, which is the same one
            // arrayListAudioProps refers to after onPostExecute.
            darkmode_AudioProperties audioProperties = getItem(i);
            final TextView tvFileName = view.findViewById(R.id.row_file_name_tv);

            tvFileName.setText(audioProperties.getFileName());
            // getFileSize holds bytes as a string, so "1572864" is shown as "Size: 1.50 MB".
            tvSizeFile.setText("Size: " + String.format("%.2f", Float.parseFloat(audioProperties.getFileSize()) / 1024.0 / 1024.0) + " MB");
            img.setImageResource(R.drawable.document);


            File file=new File(audioProperties.getFilePath());
            // The time is read again from the file rather than from the stored lastModified
            // string. A file deleted since the scan gives 0, the epoch.
            long lastModified = file.lastModified();
            Date date=new Date(lastModified);
            // The pattern gives two-digit month, two-digit day and four-digit year, separated by
            // hyphens.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM-dd-yyyy");
            String formattedDate=simpleDateFormat.format(date);
            tvFileDate.setText("Last Modified: "+formattedDate);

            return view;
        }
    }
}
