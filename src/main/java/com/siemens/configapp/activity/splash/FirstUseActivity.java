/*
 * Takes the user through each entry in AppConfig.pendingRequests whose acceptance flag is not yet
 * set in Prefs, one page at a time in a WebView. Each entry is a String array holding the URL at
 * index 0, the title at index 1 and the Prefs flag key at index 2. Accept sets the flag, drops the
 * head entry and loads the next page with the button disabled until the user scrolls near its end.
 * After the last page, MainActivity starts. Decline calls finishAffinity, closing this activity
 * and those below it in the task.
 */
package com.siemens.configapp.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.siemens.configapp.MainActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.AppConfig;

import app.util2.Prefs;

import java.util.ArrayList;
import java.util.List;

public class FirstUseActivity 
	
	extends AppCompatActivity {
	
    @SuppressWarnings("unused")
	private static final String TAG = "FirstUseActivity";
	
    private Button acceptButton;

    private Button declineButton;

    /**
     * A raw List of String[] entries. The head entry is always the page on screen, which is why
     * index 0 is used throughout.
     */
    private List pendingPages;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_use);

        // List pages to be checked for acceptance
        pendingPages = new ArrayList<>();
        // Entries whose flag is already true are skipped, so only unaccepted pages remain, in
        // their configured order.
        for (String[] item : AppConfig.pendingRequests) {
            if (!Prefs.getFlag(item[2], false))
                pendingPages.add(item);
        }

        // Redirect to main activity if no pending pages
        if (pendingPages.isEmpty()) {
            // When nothing is pending, the activity hands over to MainActivity and finishes. The
            // rest of onCreate still runs, which is why the first page load at the end is guarded.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }

        acceptButton = (Button) findViewById(R.id.btn_accept);
        declineButton = (Button) findViewById(R.id.btn_decline);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); // hide back button
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.side_menu_about_title);

        final TextView tV1 = (TextView)findViewById(R.id.tV1);
        final ProgressBar pB1 = (ProgressBar)findViewById(R.id.pB1);
        webView = (WebView)findViewById(R.id.webView);

        WebSettings webviewSettings = webView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && pB1.getVisibility() == ProgressBar.GONE) {
                    pB1.setVisibility(ProgressBar.VISIBLE);
                    tV1.setVisibility(TextView.VISIBLE);
                }
                pB1.setProgress(progress);
                if (progress == 100) {
                    pB1.setVisibility(ProgressBar.GONE);
                    tV1.setVisibility(TextView.GONE);
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and those below it in the same task.
                finishAffinity();
            }
        });

        // Handler for Accept button
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No more pages?
                if (pendingPages.isEmpty())
                    return;

                // update preference value
                Prefs.putFlag(((String[]) pendingPages.get(0))[2], true);

                // Remove current page from list
                pendingPages.remove(0);

                // Are there pending pages left?
                if (pendingPages.isEmpty()) {
                    // All accepted, go to main activity
                    Intent intent = new Intent(FirstUseActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                } else {
                    // go to next page
                    getSupportActionBar().setTitle(((String[]) pendingPages.get(0))[1]);
                    // Accept stays disabled on the new page until the scroll listener sees it near
                    // the bottom.
                    webView.loadUrl(((String[]) pendingPages.get(0))[0]);
                    acceptButton.setEnabled(false);
                }
            }
        });

        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // getContentHeight is in CSS pixels, so it is scaled by density to compare with
                // scroll offsets in view pixels. For example, content of 1000 at density 2.0 gives
                // bottom 1999 after the correction; with a view height of 800, Accept enables once
                // scrollY reaches 1180.
                int bottom = (int)Math.floor(webView.getContentHeight() * getResources().getDisplayMetrics().density);

                // 1 px correction
                bottom--;

                // Enable "Accept" at 99%
                if ((scrollY + webView.getMeasuredHeight()) * 100 >= bottom * 99)
                    acceptButton.setEnabled(true);
            }

        });

        // This first load happens only when at least one page is pending.
        if (!pendingPages.isEmpty()) {
            // Set toolbar title
            getSupportActionBar().setTitle(((String[]) pendingPages.get(0))[1]);
            // Load first page
            webView.loadUrl(((String[]) pendingPages.get(0))[0]);
        }
    }

}
