/*
 * Dialog for entering a network by hand: SSID, password, and an encryption type picked from a
 * spinner. The caller attaches its own handler to the connect button and reads the input through
 * the getters, while cancel just dismisses.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.siemens.configapp.R;

public class WifiOtherDialog extends Dialog {
    private EditText ssidInput;
    private EditText passwordInput;
    private Button cancelButton;
    private Button connectButton;
    private Spinner encryptionSpinner;

    public WifiOtherDialog(Context context) {
        super(context);
    }

    public Button getConnectButton() {
        return connectButton;
    }

    public String getEncryption() {
        // Uses the selected item's toString, so the spinner must be found in onCreate before this
        // is called.
        return encryptionSpinner.getSelectedItem().toString();
    }

    public String getPassword() {
        // Returns an empty string when the view hasn't been found yet because onCreate hasn't run.
        if (passwordInput != null) {
            return passwordInput.getText().toString();
        }
        return "";
    }

    public String getSsid() {
        if (ssidInput != null) {
            return ssidInput.getText().toString();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_other);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        ssidInput = findViewById(R.id.etSsid);
        passwordInput = findViewById(R.id.etPassword);
        connectButton = findViewById(R.id.btnConnect);
        cancelButton = findViewById(R.id.btnCancel);
        encryptionSpinner = findViewById(R.id.spEncryption);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
