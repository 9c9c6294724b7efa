package export;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.DeviceParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import log.LogEntry;

/**
 * Writes log entries as a text table into a file of the app and hands the file to a mail app.
 */
public abstract class LogExporter {

    private static final String TAG = "d";
    /**
     * The app's file provider; its paths must include the "logs" folder of the external files.
     */
    private static final String FILE_PROVIDER = "com.siemens.cameraprovider";

    public enum ExportResult {
        /** the mail app chooser was opened with the file attached */
        SENT,
        /** no app on the phone can send the file */
        NO_MAIL_APP,
        /** the file could not be written or shared for lack of rights */
        NO_PERMISSION
    }

    public interface ExportListener {
        void onStarted();

        void onResult(ExportResult result);

        /**
         * The file could not be written.
         */
        void onError();
    }

    /**
     * Runs on the calling thread and reports through the listener before it returns.
     */
    public static void export(Context context, List<LogEntry> logs, BleDevice device, ExportListener listener) {
        listener.onStarted();

        String deviceName = device != null && device.getVersion() != null ? device.getVersion().getDeviceName().trim() : "";
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        try {
            File dir = new File(context.getExternalFilesDir(null), AppConfig.APP_LOG_PATH_DIR_NAME_LOGS);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                listener.onError();
                return;
            }
            file = new File(dir, "log_" + (deviceName.isEmpty() ? "" : deviceName + "_") + stamp + ".txt");
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(buildTable(context, logs, device, deviceName));
            } finally {
                writer.close();
            }
        } catch (SecurityException e) {
            listener.onResult(ExportResult.NO_PERMISSION);
            return;
        } catch (IOException e) {
            listener.onError();
            return;
        }

        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        } catch (IllegalArgumentException e) {
            // the folder is not among the provider's paths
            listener.onResult(ExportResult.NO_PERMISSION);
            return;
        }

        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_export_mail_subject, deviceName));
        mail.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.log_export_mail_text, logs.size()));
        mail.putExtra(Intent.EXTRA_STREAM, uri);
        mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(mail, context.getString(R.string.log_export_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            listener.onResult(ExportResult.NO_MAIL_APP);
            return;
        }
        listener.onResult(ExportResult.SENT);
    }

    private static String buildTable(Context context, List<LogEntry> logs, BleDevice device, String deviceName) {
        final String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.log_export_header_device)).append(' ').append(deviceName).append(newLine);
        Object serial = DeviceParameter.SERIAL_NUMBER.getValue();
        if (serial != null) {
            sb.append(context.getString(R.string.log_export_header_serial)).append(' ').append(serial).append(newLine);
        }
        if (device != null && device.getFirmwareVersion() != null && !device.getFirmwareVersion().isEmpty()) {
            sb.append(context.getString(R.string.log_export_header_firmware)).append(' ').append(device.getFirmwareVersion()).append(newLine);
        }
        sb.append(context.getString(R.string.log_export_header_entries)).append(' ').append(logs.size()).append(newLine);
        sb.append(newLine);
        // column heads in the widths LogEntry.toTableRow writes
        sb.append(String.format(Locale.US, "\u2551 %-21s \u2551 %-7s   \u2551 %13s \u2551 %3s \u2551 %10s \u2551 %8s \u2551 %3s \u2551 %s",
                "time", "status", "code", "id", "val1", "val2", "+/-", "message")).append(newLine);
        for (LogEntry entry : logs) {
            sb.append(entry.toTableRow(context));
        }
        return sb.toString();
    }
}
