/*
 * Static entry points that all funnel into the private show method, which closes any tracked
 * dialog, then builds an InfoDialog with icon, title, message, an OK button and an optional Cancel
 * button, and stores and shows it. Most public names are aliases that differ only in wording. The
 * error variants use the warning icon and the error title, while the choice variants use a
 * question icon and the information title. Every caller shares the single static field.
 */
package app.helper;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.dialog.InfoDialog;
import com.siemens.configapp.R;

/**
 * One message dialog at a time, built on InfoDialog. A new dialog replaces the tracked one;
 * dismissDialog (also called as dismiss and close) closes it. A button closes the dialog before
 * its listener runs.
 */
public abstract class DialogHelper {

    /**
     * The dialog last shown through show; null before the first one and after dismissDialog.
     */
    private static InfoDialog dialog;

    public static void dismissDialog() {
        // isShowing avoids dismissing a dialog that is already closed, for example by its own
        // button.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next call starts with no tracked
        // dialog.
        dialog = null;
    }

    /**
     * Same as dismissDialog.
     */
    public static void dismiss() {
        dismissDialog();
    }

    /**
     * Same as dismissDialog.
     */
    public static void close() {
        dismissDialog();
    }

    private static void show(Context context, InfoDialog.IconType icon, String title, String message,
                             View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // Closing the previous dialog first keeps at most one open through this helper; otherwise
        // the old dialog would stay on screen with no reference left to close it.
        dismissDialog();
        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context)
                .setIconType(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        // Without a cancel listener the dialog has only the OK button.
        if (cancelListener != null) {
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
        // Stored before show, so dismissDialog can reach the dialog as soon as it is on screen.
        dialog = builder.build();
        dialog.show();
    }

    /** Error message with an OK button that only closes it. */
    public static void showMessage(Context context, String message) {
        // The title is always the error title, whatever the message.
        show(context, InfoDialog.IconType.WARNING, context.getString(R.string.dlg_error_title), message, null, null);
    }

    public static void showMessage(Context context, int messageRes) {
        showMessage(context, context.getString(messageRes));
    }

    public static void showError(Context context, String message) {
        // showError, showErrorDialog and showErrorMessage give the same dialog as showMessage
        // under other names.
        showMessage(context, message);
    }

    public static void showErrorDialog(Context context, String message) {
        showMessage(context, message);
    }

    public static void showErrorMessage(Context context, String message) {
        showMessage(context, message);
    }

    public static void showInfo(Context context, int titleRes, int messageRes) {
        // Uses the info icon, and both title and message come from resources; OK has no listener.
        show(context, InfoDialog.IconType.INFO, context.getString(titleRes), context.getString(messageRes), null, null);
    }

    /** Error message whose OK button runs the listener. */
    public static void showMessageDialog(Context context, String message, View.OnClickListener listener) {
        // Same icon and title as showMessage; the only difference is the OK listener.
        show(context, InfoDialog.IconType.WARNING, context.getString(R.string.dlg_error_title), message, listener, null);
    }

    public static void showMessageDialog(Context context, int messageRes, View.OnClickListener listener) {
        showMessageDialog(context, context.getString(messageRes), listener);
    }

    /**
     * showDialog, showDialogRes, showMessageWithAction, showErrorWithCallback,
     * showErrorDialogWithAction and the three-argument showError all forward here unchanged.
     */
    public static void showDialog(Context context, String message, View.OnClickListener listener) {
        showMessageDialog(context, message, listener);
    }

    public static void showDialogRes(Context context, int messageRes, View.OnClickListener listener) {
        showMessageDialog(context, messageRes, listener);
    }

    public static void showMessageWithAction(Context context, String message, View.OnClickListener listener) {
        showMessageDialog(context, message, listener);
    }

    public static void showErrorWithCallback(Context context, String message, View.OnClickListener listener) {
        showMessageDialog(context, message, listener);
    }

    public static void showErrorDialogWithAction(Context context, String message, View.OnClickListener listener) {
        showMessageDialog(context, message, listener);
    }

    public static void showError(Context context, String message, View.OnClickListener listener) {
        showMessageDialog(context, message, listener);
    }

    /** General error; OK runs the listener. */
    public static void showErrorWithAction(Context context, View.OnClickListener listener) {
        showMessageDialog(context, R.string.wizard_error_general_message, listener);
    }

    /** The box dropped the link; OK runs the listener. */
    public static void showConnectionLostDialog(Context context, View.OnClickListener listener) {
        showMessageDialog(context, R.string.dlg_connection_lost_msg, listener);
    }

    public static void showDisconnectedDialog(Context context, View.OnClickListener listener) {
        // Alias of showConnectionLostDialog, with the same message and behaviour.
        showConnectionLostDialog(context, listener);
    }

    /** OK and Cancel, each with its own listener. */
    public static void showChoiceDialog(Context context, String message, View.OnClickListener okListener,
                                        View.OnClickListener cancelListener) {
        // The first listener is tied to OK and the second to Cancel; a null cancelListener drops
        // the Cancel button.
        show(context, InfoDialog.IconType.QUESTION, context.getString(R.string.dlg_information_title), message,
                okListener, cancelListener);
    }

    public static void showRetryDialog(Context context, String message, View.OnClickListener retryListener,
                                       View.OnClickListener cancelListener) {
        // Retry is mapped to the OK button, so the button still shows the platform OK text, not a
        // retry label.
        showChoiceDialog(context, message, retryListener, cancelListener);
    }

    /** Message under the title with resource id titleRes. */
    public static void showIndexedDialog(Context context, int titleRes, View.OnClickListener listener,
                                         Context resources, String message) {
        // The title is resolved through the separate resources Context, while the dialog itself is
        // built on context.
        show(context, InfoDialog.IconType.WARNING, resources.getString(titleRes), message, listener, null);
    }

    public static void showToast(Context context, int messageRes) {
        // The toast is not tracked in the dialog field, so dismissDialog does not affect it and it
        // stays up for the long toast duration.
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
    }
}
