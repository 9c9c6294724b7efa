/*
 * Shows a non-cancelable dialog that offers two export actions, an "all" button and a "loaded"
 * button, plus a close icon. The nested builder collects the two click callbacks and replaces any
 * that were not set with no-op listeners before calling the constructor. Views are looked up only
 * in onCreate, which runs when the dialog is first shown. Each button click dismisses the dialog
 * and then passes the clicked view to the matching callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.siemens.configapp.R;

public class ExportLogsDialog extends Dialog {

    /**
     * Both callbacks are invoked without a null check when their button is tapped, so they must be
     * non-null; build guarantees this.
     */
    private View.OnClickListener allListener;
    private View.OnClickListener loadedListener;

    private Button allButton;
    private Button loadedButton;
    private ImageView closeButton;

    public ExportLogsDialog(Context context, View.OnClickListener allListener, View.OnClickListener loadedListener) {
        super(context);
        this.allListener = allListener;
        this.loadedListener = loadedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_export_logs);
        // Back presses and outside touches do not close the dialog; only the close icon or one of
        // the two buttons can.
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        allButton = findViewById(R.id.btnAll);
        loadedButton = findViewById(R.id.btnLoaded);
        closeButton = findViewById(R.id.imgClose2);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, so the callback runs after this dialog has
                // started closing, and it receives the clicked button view unchanged.
                dismiss();
                allListener.onClick(view);
            }
        });

        loadedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                loadedListener.onClick(view);
            }
        });
    }

    public static class ExportLogsBuilder {
        private Context context;

        private View.OnClickListener allListener;
        private View.OnClickListener loadedListener;

        public ExportLogsBuilder(Context context) {
            this.context = context;
        }

        public ExportLogsDialog build() {
            // A listener that was never set becomes an empty one, so a tap still dismisses the
            // dialog instead of failing on null.
            if (allListener == null) {
                allListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                };
            }
            if (loadedListener == null) {
                loadedListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                };
            }
            return new ExportLogsDialog(context, allListener, loadedListener);
        }

        public ExportLogsBuilder setAllListener(View.OnClickListener allListener) {
            this.allListener = allListener;
            return this;
        }

        public ExportLogsBuilder setLoadedListener(View.OnClickListener loadedListener) {
            this.loadedListener = loadedListener;
            return this;
        }
    }
}
