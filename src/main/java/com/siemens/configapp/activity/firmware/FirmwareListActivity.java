/*
 * Shows a file browser as a list, starting from the directory in the "path" extra or the downloads
 * path, and returns the picked file to the caller. onCreate reads the extras, fixes the mode and
 * the firmwareOnly flag, and fills a FileAdapter from loadEntries. A tap on a directory row
 * reloads the same adapter with that directory's entries. A tap on a file row sets RESULT_OK with
 * the name, the absolute path and the forwarded item name, then finishes. loadEntries filters by
 * listMode and sorts with entryComparator, getView draws each FileEntry through a ViewHolder kept
 * in the row's tag, and Cancel finishes with RESULT_CANCELED.
 */
package com.siemens.configapp.activity.firmware;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.configapp.util.FileUtil;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class represents the activity to check files of an mobile device an select a file to read or write from.
 * <p>
 * If a file is selected the name of the file is returned in the result intent.
 */
public class FirmwareListActivity extends ListActivity
{
    private static final String TAG = FirmwareListActivity.class.getSimpleName();

    /**
     * EXTRA_FILE_PATH has the same value "path" as EXTRA_PATH, so the caller reads the picked
     * file's path under the key it used to pass the start directory.
     */
    public static String EXTRA_FILE_NAME = "filename";
    public static String EXTRA_FILE_PATH = "path";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_ITEM_NAME = "item_name";
    /**
     * The extra under this key must be the exact name of a ListMode constant, because onCreate
     * passes it to ListMode.valueOf.
     */
    public static final String EXTRA_ITEM_TYPE = "type";

    private Button cancelButton;
    private TextView descriptionView;
    /**
     * FIRMWARE lists subdirectories and .bin files and allows a '..' row. FIRMWARE_DOWNLOADS lists
     * only .tt3 files and no directories, so that list cannot be navigated.
     */
    public enum ListMode { FIRMWARE, FIRMWARE_DOWNLOADS };

    /**
     * mode of this list, defines content of the list (e.g. filter of files)
     */
    private ListMode listMode;
    /**
     * Set only in FIRMWARE mode, before the first loadEntries call; loadEntries adds the '..'
     * parent row only when this is true.
     */
    private boolean firmwareOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Any exception from locking the orientation is swallowed, so the layout is still set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception e)
        {
           // ignored
        }

        setContentView(R.layout.select_file_activity_layout);

        descriptionView = (TextView)findViewById(R.id.tvDesc);

        cancelButton = (Button)findViewById(R.id.btnCancel);
        // Cancel returns an empty intent, so the caller gets neither a file name nor a path.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Intent intent = new Intent();

                setResult(Activity.RESULT_CANCELED, intent);

                finish();
            }
        });

        File[] extFileDirs = ContextCompat.getExternalFilesDirs(this, (String)null);

        for(File file : extFileDirs)
        {
            String msg = " -> extFileDir: " + file;
        }

        String path = AppConfig.DOWNLOADS_PATH;

        // get extra from intent

        // item name
        String itemName = "";
        if (getIntent().hasExtra(EXTRA_ITEM_NAME))
        {
            itemName = getIntent().getStringExtra(EXTRA_ITEM_NAME);
        }

        // Copied to a final local so the click listener can forward it in the result; without the
        // extra it stays "".
        final String finalItemName = itemName;

        // mode
        listMode = ListMode.FIRMWARE;
        if (getIntent().hasExtra(EXTRA_ITEM_TYPE))
        {
            // valueOf throws for any string that is not exactly a constant name, for example
            // "firmware" in lower case.
            listMode = ListMode.valueOf(getIntent().getStringExtra(EXTRA_ITEM_TYPE));
        }

        setTitle(getString(R.string.select_file_activity_title));

        // set description
        if (listMode == ListMode.FIRMWARE)
        {
            descriptionView.setText(getString(R.string.select_file_activity_firmware_desc));
            firmwareOnly = true;
        }

        // remember default path
        String defaultPath = AppConfig.DOWNLOADS_PATH;

        String msg = "default path: " + defaultPath;

        // overwrite that with extra path from extra object
        if (getIntent().hasExtra(EXTRA_PATH))
        {
            path = getIntent().getStringExtra(EXTRA_PATH);

            msg = "extra path: " + path;
        }

        File initialPath = new File(path);
        // Example: a "path" extra that names a file fails isDirectory, so browsing starts at
        // AppConfig.DOWNLOADS_PATH instead. The default path is not checked here; loadEntries
        // creates it if it is missing.
        if (!initialPath.exists() || !initialPath.isDirectory() || !initialPath.canRead()) {
            // revert to default path if given path does not exist or is not a directory or we have no read permission on it
            path = defaultPath;
        }

        final List<FileEntry> entries1 = loadEntries(new File(path));

        final ArrayAdapter<FileEntry> adapter1 = new FileAdapter(this, entries1);

        setListAdapter(adapter1);

        // entries is the same list object that was handed to the adapter. ArrayAdapter's clear and
        // addAll change that list, so position in the listener still indexes the rows shown after
        // a directory change.
        final List<FileEntry> entries = entries1;
        final ArrayAdapter<FileEntry> adapter = adapter1;
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // get selected entry
                FileEntry entry = entries.get(position);

                if (entry.directory)
                {
                    // selected directory

                    // load content of new folder, rebuild items

                    adapter.clear();

                    // Only the adapter contents change. The activity stays open and no result is
                    // set until a file row is tapped.
                    adapter.addAll(loadEntries(entry.file));
                }
                else
                {
                    // create result
                    Intent intent = new Intent();

                    intent.putExtra(EXTRA_FILE_NAME, entry.name);

                    if (entry.file != null)
                    {
                        intent.putExtra(EXTRA_FILE_PATH, entry.file.getAbsolutePath());
                    }

                    // recover item name from initial intent and forward in result
                    intent.putExtra(EXTRA_ITEM_NAME, finalItemName);

                    setResult(Activity.RESULT_OK, intent);

                    // finish activity
                    finish();
                }
            }

        });
    }

    /**
     * Load entries from path
     * @param path path to load files and folders from
     * @return sorted list of entries
     */
    private List<FileEntry> loadEntries(final File path)
    {
        List<FileEntry> entries = new ArrayList<FileEntry>();

        String msg;

        FileUtil.check(path);

        msg = "firmware path: " + path.getAbsolutePath() + " / exists: " + path.exists();

        // A missing directory is created here. If mkdirs fails, the later exists check skips the
        // listing and only the parent row, if any, is returned.
        if (!path.exists())
        {
            // create directory if not exists

            path.mkdirs();
        }

        // add parent entry '..' (go back one directory)
        if (firmwareOnly && !path.equals(getExternalFilesDir(null)))
        {
            FileEntry backEntry = new FileEntry();
            backEntry.name = "..";
            backEntry.directory = true;
            // The parent is the text before the last '/', for example /sdcard/Download/fw gives
            // /sdcard/Download.
            int lastSlash = path.getAbsolutePath().lastIndexOf('/');
            backEntry.file = new File(path.getAbsolutePath().substring(0, lastSlash));
            entries.add(backEntry);
        }

        if (path.exists())
        {
            // show all subfolders and files

            FileFilter filter = new FileFilter()
            {
                @Override
                public boolean accept(final File file)
                {
                    String msg = "FileFilter: file: " + file.getAbsolutePath();

                    // The suffix match is case-sensitive, so a file named "FW.BIN" is hidden.
                    // Directories pass only in FIRMWARE mode; in the other mode a directory is
                    // rejected even if its name ends in .tt3.
                    if (listMode == ListMode.FIRMWARE) {
                        if (file.isDirectory()) {
                            return true;
                        } else {
                            return file.getName().endsWith(".bin");
                        }
                    } else {
                        return (!file.isDirectory() && file.getName().endsWith(".tt3"));
                    }
                }
            };

            // listFiles returns null when path cannot be listed, and the null check below then
            // leaves only the parent row.
            File[] files = path.listFiles(filter);

            // transfer to list

            if (files != null)
            {
                msg = "Files found: " + files.length;

                for (File file : files)
                {
                    FileEntry entry = new FileEntry();

                    entry.name = file.getName();
                    entry.file = file.getAbsoluteFile();
                    entry.directory = file.isDirectory();

                    // Directories keep null date and size text, and getView blanks those views for
                    // them.
                    if (!file.isDirectory())
                    {
                        entry.modifiedText = AppUtils.formatDateTime(file.lastModified());
                        entry.sizeText = Formatter.formatShortFileSize(FirmwareListActivity.this, file.length());
                    }

                    entries.add(entry);
                }
            }
        }

        // Sorting runs after the parent row is added, so '..' takes its place among the
        // directories by name.
        Collections.sort(entries, entryComparator);

        msg = "Files returned: " + entries.size();

        return entries;
    }

    /**
     * This comparator sorts entries by folder or file and name
     */
    private Comparator<FileEntry> entryComparator = new Comparator<FileEntry>()
    {
        @Override
        public int compare(final FileEntry entryA, final FileEntry entryB)
        {
            // Directories come before files whatever their names, for example folder "z" before
            // file "a.bin".
            if (entryA.directory && !entryB.directory)
            {
                return -1;
            }

            if (!entryA.directory && entryB.directory)
            {
                return +1;
            }

            // String.compareTo orders by UTF-16 code, so uppercase sorts before lowercase ("Zeta"
            // before "alpha"). '..' comes before any name that starts with a letter or digit,
            // because '.' has a lower code.
            return entryA.name.compareTo(entryB.name);
        }
    };

    /**
     * just a container for a list entry
     */
    public class FileEntry
    {
        String name;
        boolean directory;
        String modifiedText;
        String sizeText;

        public File file;
    }

    /**
     * entries is the same list that is passed to super, so get(position) sees the changes made by
     * the adapter's clear and addAll.
     */
    public class FileAdapter extends ArrayAdapter<FileEntry>
    {
        private List<FileEntry> entries;
        private Activity activity;

        public FileAdapter(final Activity activity, final List<FileEntry> entries)
        {
            super(activity, R.layout.select_file_activity_list_item, entries);
            this.entries = entries;
            this.activity = activity;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View rowView = convertView;

            // Only a newly inflated row gets a ViewHolder. Recycled rows reuse the one stored in
            // their tag, so each branch below must set every view that it uses.
            if (rowView == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();

                rowView = inflater.inflate(R.layout.select_file_activity_list_item, null);

                // configure view holder
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.fileNameView = (TextView) rowView.findViewById(R.id.tvFWFileName);
                viewHolder.dateView = (TextView) rowView.findViewById(R.id.tvFWDate);
                viewHolder.sizeView = (TextView) rowView.findViewById(R.id.tvFWSize);
                viewHolder.iconView = (AppCompatImageView) rowView.findViewById(R.id.imgFileIcon);
                rowView.setTag(viewHolder);
            }

            FileEntry entry = entries.get(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.fileNameView.setText(entry.name);
            holder.dateView.setText(entry.modifiedText);
            holder.sizeView.setText(entry.sizeText);

            // A recycled row may have shown the other kind of entry, so each branch resets the
            // icon, the tint and the texts.
            if (entry.directory)
            {
                holder.iconView.setColorFilter((0xffcccccc));
                holder.iconView.setImageResource(R.drawable.ic_folder_black_24dp);

                holder.dateView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.VISIBLE);

                holder.dateView.setText("");
                holder.sizeView.setText("");
            }
            else
            {
                // The tint is cleared because a recycled folder row would otherwise keep it on the
                // file icon.
                holder.iconView.clearColorFilter();
                holder.iconView.setImageResource(R.drawable.electrical_machinery_neg);
                holder.dateView.setText(entry.modifiedText);
                holder.sizeView.setText(entry.sizeText);
            }

            return rowView;
        }
    }

    /**
     * Caches a row's four child views, so findViewById runs once per inflated row rather than on
     * every getView call.
     */
    class ViewHolder
    {

        protected TextView fileNameView;
        protected TextView dateView;
        protected TextView sizeView;
        protected ImageView iconView;

    }

}
