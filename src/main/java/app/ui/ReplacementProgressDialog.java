/*
 * Non-cancelable dialog showing a percentage on a progress bar and a text label. setProgress
 * always stores the value but updates the views only for 0 to 100. onCreate finds the views and
 * starts at 0, so setProgress needs the dialog to have been created.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.configapp.R;

public class ReplacementProgressDialog extends Dialog {
    private final String className = getClass().getSimpleName();
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private int progress;

    public ReplacementProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;

        // An out-of-range value such as 150 is still kept, and getProgress returns 150, but the
        // views keep their last shown value.
        if (progress < 0 || progress > 100) {
            return;
        }

        progressBar.setProgress(progress);

        progressText.setText(progress + "%");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_replacement_progress);
        setTitle(R.string.replace_box_progress_title);
        setCancelable(false);

        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        progressBar = findViewById(R.id.pbOnboarding);
        progressText = findViewById(R.id.tvProgress);

        setProgress(0);
    }
}
