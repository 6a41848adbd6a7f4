package com.fennelio.haradon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * GLLive activity - displays the GLLive website in a WebView
 */
public class GLiveMain extends Activity {
    private static final String TAG = "GLiveMain";
    private WebView mWebView;

    // Flag: GLiveMain est en cours d'exécution
    public static boolean gIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gIsRunning = true;

        // Check if creating account
        boolean creatingAccount = false;
        android.os.Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras or no such key, the main page is opened.
            creatingAccount = extras.getBoolean("creating_account", false);
        }

        // Create WebView to display GLLive
        mWebView = new WebView(this);

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Set WebViewClient to handle navigation within the app
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Load all URLs in the WebView
                view.loadUrl(url);
                return true;
            }
        });

        setContentView(mWebView);

        // Load appropriate URL based on flag
        String url;
        if (creatingAccount) {
            Log.i(TAG, "Opening signup page: https://webportal.example/signup");
            url = "https://webportal.example/signup";
        } else {
            Log.i(TAG, "Opening GLLive main page: https://webportal.example/");
            url = "https://webportal.example/";
        }
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back button: go back in WebView history or close activity
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gIsRunning = false;
        if (mWebView != null) {
            mWebView.destroy();
            // Cleared so a second onDestroy() does not call destroy() again.
            mWebView = null;
        }
    }
}
