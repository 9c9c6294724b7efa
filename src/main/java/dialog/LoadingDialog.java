/*
 * Builds a title-less dialog from the loading layout that stays open on touches outside it; the
 * message is fixed at construction and applied once the dialog is created.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.siemens.configapp.R;

/**
 * Spinner with an optional message line. Without a message (or with an empty one) only the
 * spinner shows.
 */
public class LoadingDialog extends Dialog {

    private final String message;

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_dialog);
        setCanceledOnTouchOutside(false);
        TextView messageText = findViewById(R.id.tvLoadingMessage);
        if (message == null || message.isEmpty()) {
            // GONE rather than INVISIBLE, so the hidden line takes no space.
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
        }
    }
}
