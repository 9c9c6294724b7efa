/*
 * Shows a non-cancelable percentage progress dialog with a bar and a text label; callers push
 * values through setProgress once the dialog has been shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.configapp.R;

public class ExportProgressDialog extends Dialog {

    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private int progress;

    public ExportProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The value is always stored, but the views change only for 0 to 100. For example, 150 is
     * returned by getProgress while the bar and label keep their last value. The views exist only
     * after onCreate, so call this after show().
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progress >= 0 && progress <= 100) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_export_all_progress);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        progressBar = findViewById(R.id.pbExport);
        progressText = findViewById(R.id.tvProgress);

        setProgress(0);
    }
}
