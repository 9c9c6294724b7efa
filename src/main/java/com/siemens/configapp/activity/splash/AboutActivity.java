/*
 * Shows the about screen: a toolbar with a back arrow, four buttons that each open
 * AboutContentActivity with a page number, and the app version. The numbers passed as PAGE_ID
 * index pageFiles in AboutContentActivity, so the button numbers and that array must stay in the
 * same order.
 */
package com.siemens.configapp.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.siemens.configapp.R;

import app.util2.AppUtils;

public class AboutActivity 
	
	extends AppCompatActivity {

    /**
     * The page index travels in a Bundle under PAGE_ID, which AboutContentActivity reads to pick
     * both its title and the asset file.
     */
    private void openContentPage(int page) {
        Intent i = new Intent(this, AboutContentActivity.class);
        Bundle b = new Bundle();
        b.putInt("PAGE_ID", page);
        i.putExtras(b);
        this.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        this.setTitle(R.string.side_menu_about_title);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setHomeButtonEnabled(true);

        // The buttons map as imprint 0, privacy 1, terms of use 2 and open source 3, matching the
        // order of pageFiles.
        Button btnImprint = (Button) findViewById(R.id.btnImprint);
        btnImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContentPage(0);
            }
        });

        Button btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContentPage(1);
            }
        });

        Button btnTermsOfUse = (Button) findViewById(R.id.btnTermsOfUse);
        btnTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContentPage(2);
            }
        });

        Button btnReadMeOSS = (Button) findViewById(R.id.btnOSS);
        btnReadMeOSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContentPage(3);
            }
        });

        // Only the first element of the version parts is shown, formatted through the
        // about_version string.
        String[] versionArray = AppUtils.getVersionParts(this);

        TextView versionText = (TextView)findViewById(R.id.version);
        versionText.setText(getString(R.string.about_version, versionArray[0]));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the previous screen through onBackPressed. Every other item is passed to
        // super.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
