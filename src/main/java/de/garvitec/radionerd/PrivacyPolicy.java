/*
 * Activity that shows the bundled HTML privacy policy in a WebView, shows an update notice when
 * asked and finishes with a result from one of its two buttons.
 */
package de.garvitec.radionerd;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows the privacy policy for a decision: accept returns RESULT_OK, decline RESULT_CANCELED.
 * With the extra "needsUpdate" it says that the policy was updated.
 */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever it sets on the activity is in place when the
        // layout is inflated.
        MainActivity.setAppTheme(this);
        setContentView(R.layout.privacy_policy);

        // The update notice keeps its layout visibility unless the caller passes needsUpdate as
        // true; a missing extra counts as false.
        if (getIntent().getBooleanExtra("needsUpdate", false)) {
            findViewById(R.id.privacy_policy_txt_updated).setVisibility(View.VISIBLE);
        }
        ((WebView) findViewById(R.id.privacy_policy_webview)).loadUrl("file:///android_asset/privacy_policy.html");

        findViewById(R.id.privacy_policy_btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.privacy_policy_btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
