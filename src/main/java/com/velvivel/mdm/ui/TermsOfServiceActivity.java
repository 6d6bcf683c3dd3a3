/*
 * Shows either the EULA or the privacy policy. On an enrolled television, the text comes from
 * local HTML string resources, and an "action" extra selects the document. Otherwise, a WebView
 * loads the "url" extra each time the activity starts. A progress dialog stays up until a page
 * finishes loading, and load errors are replaced by a short inline HTML message. In both layouts
 * the toolbar's up button acts as back.
 */
package com.velvivel.mdm.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.MdmUtil;

public class TermsOfServiceActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressDialog progressDialog;
    public TextView termsText, termsHeading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a television that is also enrolled gets the local text view. Every other device
        // gets the WebView.
        if (MdmUtil.isTelevision(getApplicationContext())
            && MdmUtil.isEnrolled(getApplicationContext())) {
            // For Android TV EULA & Privacy
            setContentView(R.layout.activity_tv_terms);
            String action = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                action = extras.getString("action");
            }
            termsText = (TextView)findViewById(R.id.tv_terms_text);
            termsHeading = (TextView)findViewById(R.id.tv_terms_heading);
            // Without extras neither the title nor the text is set, so the layout's defaults
            // remain.
            if (extras != null) {
                // Only the exact action "privacy_policy" selects the privacy text and changes the
                // heading. Any other action, or none, shows the EULA.
                if ("privacy_policy".equals(action)) {
                    setTitle("Privacy Policy");
                    termsHeading.setText("Privacy Policy");
                    termsText.setText(Html.fromHtml(getResources().getString(R.string.tvTermsString)));
                } else {
                    setTitle("EULA");
                    termsText.setText(Html.fromHtml(getResources().getString(R.string.eulaString)));
                }
            }
        } else {
            setContentView(R.layout.activity_app_catalog);
            String title = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                title = extras.getString("url");
            }
            // The title depends on an exact match with one fixed EULA address. A null or different
            // url gives "Privacy Policy", even though that url is still what gets loaded.
            if (title != null && title.equals("https://www.uemvendor.example/eula/")) {
                setTitle("EULA");
            } else {
                setTitle("Privacy Policy");
            }

            // The dialog is shown before any page loads and is only dismissed by onPageFinished in
            // the client below.
            progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
            progressDialog.show();
            webView = (WebView) findViewById(R.id.catalogwebView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new TermsWebViewClient());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // webView is created only in the WebView branch of onCreate, and the page is loaded again
        // on every start.
        if(webView != null) {
            Bundle extras = getIntent().getExtras();
            // The url is reloaded on every start, including when the user returns to this screen.
            webView.loadUrl(extras.getString("url"));
        }
    }

    public class TermsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this view and returning true keeps every navigation inside the
            // WebView instead of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // With a network connection, the WebView's error description is shown. Without one,
            // the message names the failing url and says the device is offline.
            String errorMessage = MdmUtil.isNetworkConnected(TermsOfServiceActivity.this) ?
                    "<html><body><h6 style='text-align:center;color: #777777;'>" + description + "</h6></body></html>"
                    :
                    "<html><body><h6 style='text-align:center;color: #777777;'>Cannot load " + failingUrl + ". It looks like the device is offline.</h6></body></html>";
            // A null base URL and history URL load the message as standalone HTML in place of the
            // failed page.
            view.loadDataWithBaseURL(null, errorMessage, "text/html", "UTF-8", null);
        }
    }
}
