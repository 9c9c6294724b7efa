/*
 * Installs itself as the process-wide handler for uncaught exceptions and, on a crash, opens a
 * crash screen with the error details before killing the process. handleCrash first reads a
 * timestamp from SharedPreferences. If the previous crash was under two seconds ago, it skips the
 * screen, which stops a crash during the screen's own startup from relaunching it over and over.
 * Otherwise it stores the new time and packs the message, the throwable, each stack frame and a
 * text report into an Intent. The report is also written as a timestamped file in a crash_log
 * folder on external storage.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;

import com.siemens.configapp.activity.crash.MyCrashActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util2.DeviceInfo;

/**
 * This class handles raised exceptions in the application
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "a";
    /**
     * Field initializers run before the constructor body, so this holds whatever handler was
     * installed before the constructor replaces it with this instance.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;
    /**
     * Static, so shared by every instance; each report prints it on the appflags line.
     */
    private static int appFlags = 0;
    /**
     * Appended to the report as it is; a null value shows up as the text null.
     */
    private static String imei;
    /**
     * Intent extra keys written by handleCrash; the crash activity has to read them with the same
     * strings.
     */
    public static final String KEY_CRASH_CAUSE_OBJ = "com.siemens.configapp.CRASH_CAUSE_OBJ";
    public static final String KEY_CRASH_INFO = "com.siemens.configapp.CRASH_INFO";
    public static final String KEY_CRASH_STACK_ITEM = "com.siemens.configapp.CRASH_STACK_ITEM";
    /**
     * Holds the frame count, so a reader knows how many indexed stack-item extras to look up, from
     * _0 to count minus one.
     */
    public static final String KEY_CRASH_STACK_ITEM_COUNT = "com.siemens.configapp.CRASH_STACK_ITEM_COUNT";
    public static final String KEY_CRASH_SUMMARY = "com.siemens.configapp.CRASH_SUMMARY";
    /**
     * Private preferences file that holds only the last crash time, read by isRestartLoop and
     * written by saveCrashTime.
     */
    private static final String SHARED_PREFERENCES_FILE = "siemens_app_crash_file";
    private static final String SHARED_PREFERENCES_FIELD_TIMESTAMP = "crash_timestamp";
    private static final String SHARED_PREFERENCES_FIELD_CRASHED_FLAG = "crashed";
    /**
     * isRestartLoop compares against the literal 2000 rather than this constant, so both must
     * change together to move the window.
     */
    private static final int TIMESTAMP_DIFFERENCE_TO_AVOID_RESTART_LOOPS_IN_MILLIS = 2000;

    public CrashHandler(Context context) {
        this.context = context;
        new StringBuilder().append("init ct: ").append(getLastCrashTime(context));
        // Replaces the default handler for the whole process, so a later instance replaces this
        // one in turn.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Builds a key=value report of the app version, time, flags and build properties, followed by
     * the exception message, the cause's message and top frame, and every frame of the throwable.
     * It writes the report to crash_<timestamp>.log and returns the text. Exceptions are caught,
     * so the text built so far is still returned. For example, if a DeviceInfo call throws, log is
     * still "" and an empty summary goes into the Intent.
     */
    private String buildCrashReport(Context ctx, Throwable throwable) {
        String log = "";
        // Second-resolution stamp used both in the report and in the file name, so two crashes in
        // the same second share a file name, and the later write replaces the earlier one.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // mkdirs also creates missing parent folders; its result is ignored, so a failure only
        // shows up when the file is created below.
        File logFile = new File(Environment.getExternalStorageDirectory() + "/SIDRIVE_IQ_Config/crash_log/");
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        FileWriter writer = null;
        try {
            try {
                // Every system property is requested with unknown as its default; the package name
                // and debug=true lines are fixed text.
                log = new StringBuilder()
                        .append("pkg_name=").append("com.siemens.configapp").append("\n")
                        .append("version=").append(DeviceInfo.getInstance().getVersion(ctx)).append("\n")
                        .append("timestamp=").append(timeStamp).append("\n")
                        .append("appflags=").append(appFlags).append("\n")
                        .append("debug=true").append("\n")
                        .append("imei=").append(imei).append("\n")
                        .append("board=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.board", "unknown")).append("\n")
                        .append("bootloader=").append(DeviceInfo.getInstance().getSystemProperty("ro.bootloader", "unknown")).append("\n")
                        .append("brand=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.brand", "unknown")).append("\n")
                        .append("cpu_abi=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.cpu.abi", "unknown")).append("\n")
                        .append("cpu_abi2=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.cpu.abi2", "unknown")).append("\n")
                        .append("device=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.device", "unknown")).append("\n")
                        .append("display=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.display.id", "unknown")).append("\n")
                        .append("fingerprint=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.fingerprint", "unknown")).append("\n")
                        .append("hardware=").append(DeviceInfo.getInstance().getSystemProperty("ro.hardware", "unknown")).append("\n")
                        .append("host=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.host", "unknown")).append("\n")
                        .append("id=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.id", "unknown")).append("\n")
                        .append("manufacturer=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.manufacturer", "unknown")).append("\n")
                        .append("model=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.model", "unknown")).append("\n")
                        .append("product=").append(DeviceInfo.getInstance().getSystemProperty("ro.product.name", "unknown")).append("\n")
                        .append("radio=").append(DeviceInfo.getInstance().getSystemProperty("gsm.version.baseband", "unknown")).append("\n")
                        .append("tags=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.tags", "unknown")).append("\n")
                        .append("type=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.type", "unknown")).append("\n")
                        .append("user=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.user", "unknown")).append("\n")
                        .append("sys_lang=").append(Locale.getDefault().getLanguage()).append("\n")
                        .append("codename=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.version.codename", "unknown")).append("\n")
                        .append("incremental=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.version.incremental", "unknown")).append("\n")
                        .append("release=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.version.release", "unknown")).append("\n")
                        .append("sdk=").append(DeviceInfo.getInstance().getSystemProperty("ro.build.version.sdk", "unknown")).append("\n")
                        .append("\n")
                        .append("----exception stack trace----\n")
                        .toString();
                // A throwable with no message adds the text null on this line.
                log = log + throwable.getLocalizedMessage() + "\n";
                // Only the direct cause is reported, with its message and its top frame; causes
                // further down the chain and the rest of the cause's frames are left out.
                if (throwable.getCause() != null) {
                    String log2 = log + "Cause: " + throwable.getCause().getLocalizedMessage() + "\n";
                    StackTraceElement[] causeArray = throwable.getCause().getStackTrace();
                    if (causeArray != null && causeArray.length > 0) {
                        log2 = log2 + "CauseST: " + causeArray[0].getFileName() + "@" + causeArray[0].getClassName() + "@" + causeArray[0].getMethodName() + "@" + causeArray[0].getLineNumber() + "\n";
                    }
                    log = log2;
                }
                // Appends each frame in StackTraceElement.toString form, top frame first, one per
                // line.
                for (int i = 0; i < throwable.getStackTrace().length; i++) {
                    log = log + throwable.getStackTrace()[i].toString() + "\n";
                }
                // Same folder as above plus the file name, so the mkdirs call must come first or
                // createNewFile fails.
                File file = new File(Environment.getExternalStorageDirectory() + "/SIDRIVE_IQ_Config/crash_log/" + ("crash_" + timeStamp + ".log"));
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter without a charset uses the platform default and truncates any
                // existing file with this name.
                writer = new FileWriter(file);
                writer.write(log);
                PrintWriter printWriter = new PrintWriter(writer);
                printWriter.close();
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            }
        } catch (Throwable th) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
        return log;
    }

    /**
     * Returns -1 when no crash has ever been recorded.
     */
    private static long getLastCrashTime(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0).getLong(SHARED_PREFERENCES_FIELD_TIMESTAMP, -1L);
    }

    /**
     * Example: last crash at 10000 ms and now 11500 ms gives a difference of 1500 < 2000, which is
     * a loop. A stored -1 gives a huge difference and no loop. A stored time later than now, as
     * after a clock change, is also not a loop.
     */
    private static boolean isRestartLoop(Context context) {
        long lastCrashTime = getLastCrashTime(context);
        long now = new Date().getTime();
        boolean RestartLoop = lastCrashTime <= now && now - lastCrashTime < 2000;
        return RestartLoop;
    }

    private static void saveCrashTime(Context context, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putLong(SHARED_PREFERENCES_FIELD_TIMESTAMP, timestamp).apply();
    }

    /**
     * Either launches the crash screen or, inside the two-second window, skips it; in both cases
     * it then ends the process.
     */
    public void handleCrash(Thread t, Throwable e) {
        if (!isRestartLoop(this.context)) {
            long crashTime = new Date().getTime();
            // Saved before the launch, so if the crash screen itself crashes within two seconds,
            // the next call sees a loop and only kills the process.
            saveCrashTime(this.context, crashTime);
            Intent intent = new Intent(this.context, MyCrashActivity.class);
            intent.addFlags(32768);
            intent.addFlags(268435456);
            intent.putExtra(KEY_CRASH_INFO, e.getMessage());
            // Throwable is Serializable, so the whole object goes in as a Serializable extra next
            // to its message.
            intent.putExtra(KEY_CRASH_CAUSE_OBJ, e);
            StackTraceElement[] stackTraceItems = e.getStackTrace();
            intent.putExtra(KEY_CRASH_STACK_ITEM_COUNT, stackTraceItems.length);
            for (int i = 0; i < stackTraceItems.length; i++) {
                StackTraceElement stackTraceItem = stackTraceItems[i];
                // Frame 3, for example, is stored as text under KEY_CRASH_STACK_ITEM + "_3" and as
                // a Serializable StackTraceElement under KEY_CRASH_STACK_ITEM + "_OBJ_3".
                intent.putExtra(KEY_CRASH_STACK_ITEM + "_" + i, stackTraceItem.toString());
                intent.putExtra(KEY_CRASH_STACK_ITEM + "_OBJ_" + i, stackTraceItem);
                new StringBuilder().append("StackeTraceItem ").append(i).append(": ").append(stackTraceItem.toString());
            }
            // Building the summary also writes the log file, so the file is written before the
            // activity starts.
            intent.putExtra(KEY_CRASH_SUMMARY, buildCrashReport(this.context, e));
            this.context.startActivity(intent);
        }
        // Runs on both paths, so the process ends here unless an Error escaped from
        // buildCrashReport.
        Process.killProcess(Process.myPid());
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread t, Throwable e) {
        // The thread argument is passed on, but handleCrash does not use it.
        handleCrash(t, e);
    }
}
