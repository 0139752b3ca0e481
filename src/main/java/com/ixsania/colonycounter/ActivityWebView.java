/*
 * Displays one page in a WebView under a toolbar whose up arrow only finishes the activity,
 * leaving the back stack to return to the caller.
 */
package com.ixsania.colonycounter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

/**
 * Shows the page given in the "url" extra, with the "page_title" extra as its title. Up returns to
 * the screen that opened it.
 */
public class ActivityWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.web_view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("page_title"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
