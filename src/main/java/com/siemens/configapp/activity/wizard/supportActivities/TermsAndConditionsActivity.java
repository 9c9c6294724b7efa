/*
 * Shows the terms text and reports the user's choice back to the calling activity: accept finishes
 * with RESULT_OK, decline with RESULT_CANCELED.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * This Activity displays the Terms and Conditions to be accepted by user
 */
public class TermsAndConditionsActivity extends BaseActivity {

    private Button acceptButton;
    private Button declineButton;
    private TextView termsText;

    //////////////////////////////////////////////////////////////
    //																//
    //																//
    //							LIFECYCLE							//
    //																//
    //																//
    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        acceptButton = (Button) findViewById(R.id.btnAccept);
        declineButton = (Button) findViewById(R.id.btnDecline);
        termsText = (TextView) findViewById(R.id.tvText);

        // LinkMovementMethod makes links inside the terms text tappable instead of plain text.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // decline button
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // accept button
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data is returned; the result code alone carries the user's choice.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Connectivity changes need no handling on this screen.
     */
    @Override
    protected void onConnectivityChanged(boolean connected) {
    }

}
