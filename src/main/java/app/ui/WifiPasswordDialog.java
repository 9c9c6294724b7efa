/*
 * Asks for the password of one known SSID. onCreate writes the SSID into the prompt. The caller
 * attaches handlers to both buttons and reads the input with getPassword, which needs onCreate to
 * have run.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.siemens.configapp.R;

public class WifiPasswordDialog extends Dialog {
    private String ssid;
    private EditText passwordInput;
    private Button cancelButton;
    private Button connectButton;
    private TextView promptView;

    public WifiPasswordDialog(Context context, String ssid) {
        super(context);
        this.ssid = ssid;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getConnectButton() {
        return connectButton;
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_password);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        passwordInput = findViewById(R.id.tfPassword);
        promptView = findViewById(R.id.tfEnterPassword);
        cancelButton = findViewById(R.id.btnCancel);
        connectButton = findViewById(R.id.btnConnect);

        // getString with a format argument puts ssid into the placeholder of the string resource.
        promptView.setText(getContext().getString(R.string.wizard_fragment_wifi_enter_password, ssid));
    }
}
