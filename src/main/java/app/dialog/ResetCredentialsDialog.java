/*
 * Asks the user for a password in a full-width, non-cancelable dialog and passes the entered text
 * to a PasswordListener when it is confirmed. onCreate wires three things. A text watcher shows an
 * error row while the field is empty, the confirm button notifies the listener and then dismisses,
 * and the cancel button only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.siemens.configapp.R;

public class ResetCredentialsDialog extends Dialog {

    PasswordListener listener;

    public ResetCredentialsDialog(Context context, PasswordListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reset_user_credentials);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));
        // The width fills the parent window and the height wraps the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button confirmButton = findViewById(R.id.btnConfirm);
        Button cancelButton = findViewById(R.id.btnCancel);
        EditText passwordField = findViewById(R.id.tfPassword);
        LinearLayout errorLayout = findViewById(R.id.layoutErrorFailed);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs after every edit, so the error row appears as soon as the field is
                // cleared, for example when the last character is deleted, and hides again with
                // the next typed character.
                if (passwordField.getText().toString().isEmpty()) {
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error row does not block confirming: whatever the field holds, including an
                // empty string, is passed on, and the listener runs before the dialog is
                // dismissed.
                listener.onPasswordConfirmed(passwordField.getText().toString());
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface PasswordListener {
        void onPasswordConfirmed(String password);
    }
}
