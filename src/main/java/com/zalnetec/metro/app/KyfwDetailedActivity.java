/*
 * Shows a detail page in a WebView with JavaScript on and caching off, with a back button that
 * closes the screen and a not-found panel that replaces the WebView when loading fails. A private
 * WebViewClient drives the other methods: page start opens a loading dialog, and page finish or an
 * error closes it. An error also swaps in the not-found panel, which on tap hides itself and loads
 * urlStr again. The isWebViewLoad flag is set when a shown dialog is closed and cleared by the
 * not-found panel, and it keeps later in-page navigations from showing the dialog again.
 */
package com.zalnetec.metro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.widget.DialogCreator;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) call in initWebview.
 */
@SuppressLint("SetJavaScriptEnabled")
public class KyfwDetailedActivity extends BaseActivity {

    private String TAG = KyfwDetailedActivity.class.getSimpleName();

    private WebView webview = null;
    private Dialog mLoadDialog;

    private RelativeLayout rl_not_found;
    /**
     * True once a loading dialog that was showing has been closed; while true, showProgressDialog
     * returns at once.
     */
    private boolean isWebViewLoad = false;
    private String urlStr;
    private TextView title_tv;
    private ImageView tleftImage;
    /**
     * Taken from the int extra "bundle_key_url"; stays 0 when the intent carries no extras.
     */
    private int newsId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kyfw_detailed_webview);

        // initView must run first, because setListener and initWebview use the views it finds.
        initView();
        setListener();
        initWebview();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title_tv.setText(R.string.detailed_content);
            newsId = bundle.getInt("bundle_key_url");
            log("newsId=" + newsId);
        }
    }

    private void initView() {
        webview = (WebView) findViewById(R.id.webview);
        title_tv = (TextView) findViewById(R.id.tmiddleText);
        findViewById(R.id.trightImage).setVisibility(View.GONE);
        tleftImage = (ImageView) findViewById(R.id.tleftImage);
        rl_not_found = (RelativeLayout) findViewById(R.id.rl_not_found);
        webview.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    private void setListener() {
        tleftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rl_not_found.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload fires onPageStarted, and because showNotFoundLayout cleared
                // isWebViewLoad, the loading dialog shows again for the retry.
                rl_not_found.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(urlStr);
            }
        });
    }

    private void initWebview() {
        webview.setWebViewClient(new MyWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link loads in this same WebView, and returning true marks the navigation as
            // handled here, so no other app is asked to open it. Once isWebViewLoad is true, the
            // onPageStarted this triggers shows no dialog.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissProgressDialog();
            showNotFoundLayout();
        }

    }

    private void showNotFoundLayout() {
        webview.setVisibility(View.GONE);
        rl_not_found.setVisibility(View.VISIBLE);
        isWebViewLoad = false;
    }

    private void dismissProgressDialog() {
        log("dismissProgressDialog()");
        // The flag is set only when a dialog was really showing. If the user cancelled it with
        // back (it is cancelable), isShowing is false and isWebViewLoad stays false, so the next
        // page start shows the dialog again.
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
            mLoadDialog = null;
            isWebViewLoad = true;
        }
    }

    private void showProgressDialog() {
        log("showProgressDialog()");
        // Only the first page load shows the dialog, and never twice at once
        if (isWebViewLoad)
            return;
        if (mLoadDialog != null && mLoadDialog.isShowing())
            return;
        mLoadDialog = DialogCreator.createLoadingDialog(this, getString(R.string.webview_loading));
        mLoadDialog.setCancelable(true);
        mLoadDialog.setCanceledOnTouchOutside(false);
        mLoadDialog.show();
    }

    void log(String msg) {
        if (MetroApplication.IS_DEBUG) {
            Log.e(TAG, msg);
        }
    }
}
