/*
 * Shows one web page in a WebView, taking its URL and title from the intent extras
 * "bundle_key_url" and "bundle_key_title". onCreate finds the views, attaches the listeners and
 * configures the WebView before it loads anything. MyWebViewClient shows a loading dialog when a
 * page starts and dismisses it when the page finishes. On a load error it hides the WebView behind
 * a layout that reloads urlStr when tapped. The title-bar back image and the system back key both
 * call doBack, which steps back through WebView history until the page is one of three list URLs,
 * where it closes the screen instead.
 */
package com.zalnetec.metro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DialogCreator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @ClassName: TrainingActivity
 * @Description: 培训页面,绑定 training_activity
 */
@SuppressLint("SetJavaScriptEnabled") public class TrainingActivity extends BaseActivity {

  /**
   * Used as the log tag by log(), which writes only when MetroApplication.IS_DEBUG is set.
   */
  private String TAG = TrainingActivity.class.getSimpleName();

  private WebView webview = null;
  private ImageView tleftImage;
  private RelativeLayout rl_not_found;
  private Dialog mLoadDialog;
  /**
   * Becomes true once a visible loading dialog is dismissed, and false again on a load error;
   * while true, showProgressDialog does nothing, so later in-page navigations show no spinner.
   */
  private boolean isWebViewLoad = false;
  /**
   * Assigned only when the URL extra is non-empty; the retry tap reloads this value rather than
   * the URL that failed.
   */
  private String urlStr;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.training_activity);
    initView();
    setListener();
    initWebview();
    // With an empty or missing URL extra, nothing is loaded and the title keeps its layout
    // default.
    String urlString = getIntent().getStringExtra("bundle_key_url");
    if (!TextUtils.isEmpty(urlString)) {
      this.urlStr = urlString;
      webview.loadUrl(this.urlStr);
      TextView tvTitle = (TextView) findViewById(R.id.tmiddleText);
      String titleStr = getIntent().getStringExtra("bundle_key_title");
      // A missing or empty title extra falls back to the app name.
      if (!TextUtils.isEmpty(titleStr)) {
        tvTitle.setText(titleStr);
      } else {
        tvTitle.setText(R.string.app_name);
      }
    }
  }


  private void initView() {
    webview = (WebView) findViewById(R.id.webview);
    findViewById(R.id.trightImage).setVisibility(View.GONE);
    tleftImage = (ImageView) findViewById(R.id.tleftImage);
    rl_not_found = (RelativeLayout) findViewById(R.id.rl_not_found);
    webview.setBackgroundColor(Color.parseColor("#ffffff"));
  }

  private void setListener() {
    //返回按钮
    tleftImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        doBack();
      }
    });

    // Retry: swap the error layout back out for the WebView before reloading, so the new load's
    // callbacks can show the dialog again.
    rl_not_found.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        rl_not_found.setVisibility(View.GONE);
        webview.setVisibility(View.VISIBLE);
        webview.loadUrl(urlStr);
      }
    });
  }

  @Override public void onBackPressed() {
    doBack();
  }

  /**
   * Each of the three compared URLs is a server prefix from ServerAPICreator with the login id
   * appended, e.g. a prefix ending "id=" plus LoginId 42 gives "...id=42". The match ignores case.
   * This reads MetroApplication.sLoginInfo directly, so it must be set by the time back is
   * pressed.
   */
  private void doBack() {
    String url = webview.getUrl();
    String readFiletTrue =
        ServerAPICreator.getTRAINING_FILELIST_FIRST_URL() + MetroApplication.sLoginInfo.LoginId;
    String readVideoTrue = ServerAPICreator.getTRAINING_VIDEOORFILEITEM_LIST_FIRST_URL()
        + MetroApplication.sLoginInfo.LoginId;
    String readNoticesTrue = ServerAPICreator.getTRAINING_ITEMHAVEDONE_LIST_FIRST_URL()
        + MetroApplication.sLoginInfo.LoginId;

    boolean isNeedClose = false;
    if (readFiletTrue.equalsIgnoreCase(url) || readVideoTrue.equalsIgnoreCase(url)
        || readNoticesTrue.equalsIgnoreCase(url)) {
      isNeedClose = true;
    }
    // Off a list page with history, go back one page; on a list page or with no history, finish
    // the activity.
    if (webview.canGoBack() && !isNeedClose) {
      webview.goBack();
    } else {
      finish();
    }
  }

  /**
   * Enables JavaScript, turns off the cache, and exposes this activity to page scripts under the
   * name "javatojs". It then calls onPause and then onResume on the WebView by reflection. Any
   * reflection exception is only printed, so the plugin settings that follow are still applied.
   */
  @SuppressLint("JavascriptInterface") private void initWebview() {
    webview.setWebViewClient(new MyWebViewClient());
    webview.setWebChromeClient(new WebChromeClient());
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webview.addJavascriptInterface(this, "javatojs");
    try {
      // The same empty array serves as the parameter types for getMethod and, cast to Object[], as
      // the argument list for invoke, so both calls select and run the no-argument methods.
      @SuppressWarnings("rawtypes") Class noparams[] = {};
      Method method;
      method = webview.getClass().getMethod("onPause", noparams);
      method.invoke(webview, (Object[]) noparams);
      method = webview.getClass().getMethod("onResume", noparams);
      method.invoke(webview, (Object[]) noparams);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    webview.getSettings().setPluginsEnabled(true);
    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
  }

  private class MyWebViewClient extends WebViewClient {
    @Override public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      dismissProgressDialog();
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      showProgressDialog();
    }

    /**
     * The dialog is dismissed before the error layout appears. showNotFoundLayout also resets
     * isWebViewLoad, so a retry shows the spinner again.
     */
    @Override public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      dismissProgressDialog();
      showNotFoundLayout();
    }

    /**
     * URLs on the same host as MetroApplication.METRO_TRAINING_SERVICE, compared ignoring case,
     * load inside this WebView. Any other host is handed to an external ACTION_VIEW activity.
     * Returning true in both cases stops the WebView from also loading the URL itself.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (Uri.parse(MetroApplication.METRO_TRAINING_SERVICE).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
        view.loadUrl(url);
      } else {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
      return true;
    }
  }

  private void showNotFoundLayout() {
    webview.setVisibility(View.GONE);
    rl_not_found.setVisibility(View.VISIBLE);
    isWebViewLoad = false;
  }

  /**
   * Acts only when a dialog is actually showing. It drops the reference so the next
   * showProgressDialog builds a fresh dialog, and marks the first load as done.
   */
  private void dismissProgressDialog() {
    log("dismissProgressDialog()");
    if (null != mLoadDialog && mLoadDialog.isShowing()) {
      mLoadDialog.dismiss();
      mLoadDialog = null;
      isWebViewLoad = true;
    }
  }

  /**
   * Shows a dialog only before the first successful load and only if none is already showing, so a
   * page that starts several loads in a row still shows a single dialog. The back key can cancel
   * it; a touch outside cannot.
   */
  private void showProgressDialog() {
    log("showProgressDialog()");
    if (!isWebViewLoad) {
      if (null == mLoadDialog || !mLoadDialog.isShowing()) {
        mLoadDialog = DialogCreator.createLoadingDialog(this, getString(R.string.webview_loading));
        mLoadDialog.setCancelable(true);
        mLoadDialog.setCanceledOnTouchOutside(false);
        mLoadDialog.show();
      }
    }
  }

  /**
   * Forwards the activity lifecycle to the WebView, pausing and resuming its page activity
   * together with the screen.
   */
  @Override public void onResume() {
    super.onResume();
    webview.onResume();
  }

  @Override public void onPause() {
    super.onPause();
    webview.onPause();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Writes at error level so debug messages stand out.
   */
  private void log(String msg) {
    if (MetroApplication.IS_DEBUG) {
      Log.e(TAG, msg);
    }
  }
}
