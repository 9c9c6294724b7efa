/*
 * Lets the user start a firmware update either from a chosen local file or from a URL, with a
 * radio group switching between the two input modes. onCreateView binds the views and wires the
 * buttons. setFileInfo, called from outside, stores the chosen path that the file button later
 * checks on disk and passes to the inherited callbacks. The URL button wraps the entered text in a
 * JSON command and hands it to the inherited startFirmwareUpdate.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.siemens.configapp.R;

import com.siemens.lib_ble_v2.BleCommand;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

public class SystemSettingsSubFirmwareFragment extends BaseSettingsFragment {

    private Button btnStartFile;
    private Button btnStartUrl;
    private Button btnSelectFile;
    private RadioGroup rgSource;
    private TextView tfFile;
    private EditText tfUrl;
    /**
     * Null until setFileInfo is first called, so until then the file start button does nothing.
     */
    private String filePath;
    private TextView lblFile;
    private TextView lblUrl;
    private LinearLayout layoutFile;
    /**
     * Warning shown only when the stored path no longer exists at click time; hidden again by a
     * new selection or by switching to URL mode.
     */
    private TextView tfFileDoesNotExist;

    @Keep
    public static CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_settings_sub_firmware_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes to tfFile and tfFileDoesNotExist, so it may only be called after onCreateView has
     * bound them; the url argument is ignored.
     */
    @Override
    public void setFileInfo(String filePath, String fileName, String url) {
        this.filePath = filePath;
        tfFile.setText(fileName);
        tfFileDoesNotExist.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_firmware, container, false);
        rgSource = rootView.findViewById(R.id.rgFile);
        tfFile = rootView.findViewById(R.id.tfFile);
        tfUrl = rootView.findViewById(R.id.tfUrl);
        btnStartFile = rootView.findViewById(R.id.btnStartFile);
        btnStartUrl = rootView.findViewById(R.id.btnStartUrl);
        lblFile = rootView.findViewById(R.id.lblFile);
        lblUrl = rootView.findViewById(R.id.lblUrl);
        layoutFile = rootView.findViewById(R.id.layoutFile);
        btnSelectFile = rootView.findViewById(R.id.btnSelectFile);
        tfFileDoesNotExist = rootView.findViewById(R.id.tfFileDoesNotExist);

        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });

        btnStartFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty path makes the click a silent no-op rather than an error.
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    // Existence is checked at click time, not at selection, so a file deleted
                    // after being chosen shows the warning instead of being passed on.
                    if (!file.exists()) {
                        tfFileDoesNotExist.setVisibility(View.VISIBLE);
                    } else {
                        callbacks.onFirmwareFileSelected(filePath);
                    }
                }
            }
        });

        btnStartUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filePath = SystemSettingsSubFirmwareFragment.this.filePath;
                StringWriter out = new StringWriter();
                JsonWriter writer = new JsonWriter(out);

                String url = tfUrl.getText().toString();

                // Builds {<command key>: {"url": <url>}}
                try {
                    // For URL text abc this yields {"<command name>":{"url":"abc"}}, with
                    // JsonWriter escaping quotes and other special characters in the text.
                    writer.beginObject().name(BleCommand.getUpdat.getName()).beginObject()
                          .name("url").value(url).endObject().endObject()
                          .close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String path = out.toString();
                // The JSON is always built, but an empty URL field means nothing is sent.
                if (url != null && !url.isEmpty()) {
                    startFirmwareUpdate(path);
                }
            }
        });

        // Checked ids other than rbLocal and rbUrl leave every view as it was.
        rgSource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbLocal) {
                    lblFile.setVisibility(View.VISIBLE);
                    lblUrl.setVisibility(View.GONE);
                    layoutFile.setVisibility(View.VISIBLE);
                    tfUrl.setVisibility(View.GONE);
                    btnStartUrl.setVisibility(View.GONE);
                    btnStartFile.setVisibility(View.VISIBLE);
                }

                if (checkedId == R.id.rbUrl) {
                    lblFile.setVisibility(View.GONE);
                    lblUrl.setVisibility(View.VISIBLE);
                    layoutFile.setVisibility(View.GONE);
                    tfUrl.setVisibility(View.VISIBLE);
                    btnStartUrl.setVisibility(View.VISIBLE);
                    btnStartFile.setVisibility(View.GONE);
                    // The missing-file warning belongs to file mode, so it is cleared whenever URL
                    // mode is shown.
                    tfFileDoesNotExist.setVisibility(View.GONE);
                }
            }
        });
        // Only the URL button is forced hidden here; the rest of the initial layout depends on the
        // XML until the radio selection changes.
        btnStartUrl.setVisibility(View.GONE);
        // The superclass runs after rootView and the views are bound; its return value is
        // discarded in favour of rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, including returning from the file chooser.
        refresh();
    }
}
