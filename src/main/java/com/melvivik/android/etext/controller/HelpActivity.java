/*
 * Picks a help URL, preferring the current book's help link and falling back to a string resource.
 * It then loads the URL in a JavaScript-enabled WebView and hides the progress spinner when the
 * page finishes. With neither URL it shows an error toast and closes.
 */
package com.melvivik.android.etext.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.model.ActiveBook;

import roboguice.activity.RoboActivity;

/**
 * Shows the reader's help page in a WebView: the open book's help URL ("ipadhelpurl" of the
 * bookshelf), or else the URL set in the string resource help_activity_url.
 */
public class HelpActivity extends RoboActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        String url = null;
        // Any link of the chain from the current book down to its book record may be null, so each
        // step is checked before the URL is asked for.
        ActiveBook book = ((PearsonApplication) getApplication()).getCurrentBook();
        if (book != null && book.getUserBook() != null && book.getUserBook().getBook() != null) {
            url = book.getUserBook().getBook().getIpadHelpURL();
        }
        // Covers both a null and an empty link from the book.
        if (TextUtils.isEmpty(url)) {
            url = getString(R.string.help_activity_url);
        }
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.error_could_not_load_url, Toast.LENGTH_SHORT).show();
            finish();
            // Returns so that no view lookup or page load runs on a finishing activity.
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}
