/*
 * AlertDialog showing the SSID, encryption and signal strength of the WifiInfo2 passed in, with
 * the strength row shown only when showStrength is true. It can't be cancelled; only the back
 * button dismisses it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.WifiInfo2;

public class WifiInfoDialog extends AlertDialog {
    private WifiInfo2 info;
    private TextView ssidView;
    private TextView encryptionView;
    private TextView strengthView;
    private TextView strengthLabel;
    private Button backButton;
    private boolean showStrength;

    public WifiInfoDialog(Context context, WifiInfo2 info, boolean showStrength) {
        super(context);
        this.info = info;
        this.showStrength = showStrength;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int visibility;

        setContentView(R.layout.dialog_wifi_info);

        setCancelable(false);

        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        ssidView = findViewById(R.id.tfSsid);
        encryptionView = findViewById(R.id.tfEncryption);
        strengthView = findViewById(R.id.tfStrength);
        backButton = findViewById(R.id.btnBack);
        strengthLabel = findViewById(R.id.lblStrength);

        // Label and value share one visibility so they appear or disappear together; GONE also
        // frees their layout space.
        if (showStrength) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        strengthLabel.setVisibility(visibility);
        strengthView.setVisibility(visibility);

        ssidView.setText(info.getSsid());
        encryptionView.setText(info.getEncryption());
        // Concatenating with an empty string makes the value text, so setText shows it as
        // characters rather than treating an int as a string resource id.
        strengthView.setText("" + info.getRssi());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
