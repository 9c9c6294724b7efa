/*
 * Displays a non-cancelable firmware-update status dialog made of an endlessly rotating image and
 * one text line that callers replace as the update advances. onCreate finds the views, starts the
 * animation and shows the start message. The show methods and setUploadProgress then overwrite
 * that single text from string resources. The text view is assigned only in onCreate, so these
 * methods are for a dialog that has already been shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.siemens.configapp.R;

public class FirmwareUpdateDialog extends Dialog {

    private Context context;
    private TextView messageText;
    private View progressImage;

    public FirmwareUpdateDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void showFlashingFinished() {
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_flashing_finished));
    }

    public void showSignatureCheck() {
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_sigcheck));
    }
    public void showUploadFinished() {
        // Gives the same text as setUploadProgress(100): the uploading string formatted with
        // "100%".
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_uploading, "100%"));
    }

    public void setUploadProgress(int progress) {
        // The number is formatted into the uploading string as text, so 42 becomes the argument
        // "42%". No range check is applied.
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_uploading, progress + "%"));
    }

    public void showUploadStarted() {
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_uploading, "0%"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fw_update);
        setCancelable(false);
        messageText = findViewById(R.id.tvText);
        progressImage = findViewById(R.id.imgProgress);
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
        // Without INFINITE the rotation would play once and stop while the update is still
        // running.
        rotate.setRepeatCount(Animation.INFINITE);
        progressImage.startAnimation(rotate);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        messageText.setText(context.getString(R.string.dlg_progress_firmware_update_started));
    }
}
