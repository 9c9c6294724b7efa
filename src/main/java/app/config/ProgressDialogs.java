/*
 * Shows a WifiCheckDialog that runs a timed check. After 3 seconds it shows failure; the retest
 * button shows success 3 seconds after restarting the test; the close button passes the final
 * state to the callback. The dialog, state and callback are static, so a new call replaces those
 * of any earlier dialog.
 */
package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.ui.WifiCheckDialog;
import com.siemens.lib_ble_v2.WifiInfo2;

public abstract class ProgressDialogs {

    private static final int STATE_RUNNING = 0;
    private static final int STATE_DONE = 1;
    private static final int STATE_FAILED = -1;

    private static WifiCheckDialog dialog;
    private static int state;
    private static ResultCallback callback;

    public static void showConfirmation(Context context, WifiInfo2 hostSpot, ResultCallback callback2) {
        callback = callback2;
        state = STATE_RUNNING;
        dialog = new WifiCheckDialog(context);
        dialog.show();
        dialog.showProgress();

        dialog.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing while the check is still running calls neither method; the dialog is
                // only dismissed.
                if (state == STATE_DONE) callback2.onSuccess();
                if (state == STATE_FAILED) callback2.onFailure();
                dialog.dismiss();
            }
        });

        dialog.getRetestButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press schedules its own success timer, and state becomes STATE_DONE only
                // when that timer fires.
                dialog.restartTest();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        state = STATE_DONE;
                        dialog.showSuccess();
                    }
                }, 3000);
            }
        });

        // The first outcome is always failure after 3 seconds; only a retest can lead to
        // STATE_DONE.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                state = STATE_FAILED;
                dialog.showFailure();
            }
        }, 3000);
    }

    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }
}
