/*
 * Shows one news item fetched from the server by its numeric id. onCreate and onNewIntent both
 * read the id and push flag from the intent extras and call doFetchNewsById, which posts a JSON
 * request through the shared Volley queue behind a loading dialog. On success the title and
 * release date are set at once, while the content string goes to getContent, which builds HTML on
 * a worker thread, loading embedded images through imageGetter, and hands the result to the main
 * thread through handler and the shared spanText field. Both the back key and the left title image
 * start HomeActivity before finishing when the page came from a push.
 */
package com.zalnetec.metro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.utils.DESUtil;
import com.zalnetec.metro.widget.DialogCreator;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻详细信息
 */
@SuppressLint("SetJavaScriptEnabled")
public class NewsDetailedActivity extends BaseActivity {
	
	private String TAG = NewsDetailedActivity.class.getSimpleName();
	
	private ImageView tleftImage;
	
	private TextView title,time,content;
	/**
	 * Sent as NewsId; stays 0 when the intent carries no extras, and getInt also yields 0 when the
	 * key is missing.
	 */
	private int newsId = 0;
	
	/**
	 * Set from the is_from_push extra; when true, both exit paths start HomeActivity before
	 * finishing.
	 */
	private boolean isFromPush = false;
	private Dialog mLoadDialog;
	
	/**
	 * Written by the worker thread in getContent and read by handler on the main thread once
	 * message 0 arrives.
	 */
	Spanned spanText;
	/**
	 * Html.fromHtml calls this for each image source, and it downloads the image synchronously,
	 * which is why fromHtml runs off the main thread. Bounds match the bitmap's pixel size, so a
	 * 300x200 image gets bounds 0,0,300,200. Any failure yields null.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {  
        @Override    
        public Drawable getDrawable(String source) {  
            Drawable drawable = null;
            try {
				log("source=" + source);
				URL url = new URL(source);
				InputStream is = (InputStream) url.getContent();
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close(); 
				log("getWidth=" + bm.getWidth());
				log("getHeight=" + bm.getHeight());
				drawable = new BitmapDrawable(bm);
				drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
				log("getIntrinsicWidth=" + drawable.getIntrinsicWidth());
				log("getIntrinsicHeight=" + drawable.getIntrinsicHeight());
			} catch (Exception e) {
				drawable = null;
			} 
            return drawable;
        }  
	};  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail);
		initView();
		setListener();
		
		// Extras are read before the fetch so the request carries the right NewsId.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			newsId = bundle.getInt("bundle_key_url");
			isFromPush = bundle.getBoolean("is_from_push");
			log("newsId=" + newsId);
		}
		doFetchNewsById();
		
	}

	/**
	 * Reached when the running activity receives a new intent; the id and push flag are replaced
	 * and the news is fetched again, and the reply overwrites the shown text.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			newsId = bundle.getInt("bundle_key_url");
			isFromPush = bundle.getBoolean("is_from_push");
			log("newsId=" + newsId);
		}
		doFetchNewsById();
	}
	
	private void initView(){
		TextView tmiddleText = (TextView) findViewById(R.id.tmiddleText);
		tmiddleText.setText(R.string.detailed_content);
		
		View trightView = findViewById(R.id.trightImage);
		trightView.setVisibility(View.GONE);
		
		tleftImage = (ImageView) findViewById(R.id.tleftImage);
		
		title = (TextView) findViewById(R.id.title);
        time = (TextView) findViewById(R.id.time);
        content = (TextView) findViewById(R.id.content);
	}
	
	private void setListener(){
		tleftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFromPush) {
					Intent intent = new Intent();
					intent.setClass(NewsDetailedActivity.this, HomeActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if (isFromPush) {
			Intent intent = new Intent();
			intent.setClass(NewsDetailedActivity.this, HomeActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * The reference is cleared only when the dialog was showing; a hidden dialog stays referenced
	 * until the next show replaces it.
	 */
	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}
	
	private void showProgressDialog() {
		log("showProgressDialog()");
		// Closing any earlier dialog first keeps repeated fetches, such as one from onNewIntent,
		// from stacking dialogs.
		dismissProgressDialog();
    	mLoadDialog = DialogCreator.createLoadingDialog(this, 
    			getString(R.string.webview_loading));
    	// The back key can close the dialog, but the request keeps running and its reply still
    	// fills the views.
    	mLoadDialog.setCancelable(true);
    	mLoadDialog.setCanceledOnTouchOutside(false);
    	mLoadDialog.show();
	}
	
	/**
	 * 到服务器获取新闻相关信息
	 */
	private void doFetchNewsById(){
		// The body holds the logged-in user's id, the action name and newsId; a JSONException
		// while filling it is only printed, and the request is still sent.
		showProgressDialog();
		JSONObject object = new JSONObject();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "KYFW_NewsInfo_ById");
			object.put("NewsId", newsId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getGeneralURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							String ret = result.getString("State");
							// Only the exact State value Sucess counts as success; any other value
							// shows the server's error text taken by MetroJsonParser.
							if (ret.equals("Sucess")) {
								//解析拿到返回的信息
								String msg = result.getString("Message");
								//解析newsId的具体信息
								String titleText,Content,ReleaseDate;
								// Message holds JSON as a string, so it is parsed a second time; a
								// missing Title, Content or ReleaseDate throws into the catch
								// below, which shows fetch_data_failed.
								JSONObject obj = new JSONObject(msg);
								titleText = obj.getString("Title");
								Content = obj.getString("Content");
								ReleaseDate = obj.getString("ReleaseDate");

								title.setText(titleText);
								// Content arrives encoded; getContent decodes and renders it
								// asynchronously, so the content view fills after the title and
								// date.
								getContent(Content);
								time.setText(ReleaseDate);

								log("tltle=" + title);
								log("Content=" + DESUtil.decryptDES(Content, "12345678"));
								log("ReleaseDate=" + ReleaseDate);
							} else {
								String errorMsg = MetroJsonParser.parseErrorMsg(result);
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							String errorMsg = getString(R.string.fetch_data_failed);
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						// Network failures only close the dialog; no message is shown.
						dismissProgressDialog();
					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}
	
	/**
	 * Runs DESUtil.decryptDES with the fixed key and Html.fromHtml on a new thread, then sends
	 * message 0. If decoding throws, the exception is printed and no message is sent, so the
	 * content view keeps its old text.
	 */
	void getContent(final String content){
		new Thread(new Runnable() {  
	        public void run() {  
	            try {
					spanText = Html.fromHtml(
							DESUtil.decryptDES(content, "12345678"), imageGetter, null);
					handler.sendEmptyMessage(0);
				} catch (InvalidKeyException e1) {
					e1.printStackTrace();
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} catch (NoSuchPaddingException e1) {
					e1.printStackTrace();
				} catch (InvalidAlgorithmParameterException e1) {
					e1.printStackTrace();
				} catch (IllegalBlockSizeException e1) {
					e1.printStackTrace();
				} catch (BadPaddingException e1) {
					e1.printStackTrace();
				}
	        }  
	    }).start();
	}
	
    /**
     * Created on the main thread with the activity, so handleMessage runs there and may update the
     * content view.
     */
    Handler handler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
            switch(msg.what){  
	            case 0:  
	            	content.setText(spanText);  
	            	break;  
            }  
        }  
    };
    
    /**
     * Logs at error level only when MetroApplication.IS_DEBUG is set.
     */
    void log(String msg) {
    	if (MetroApplication.IS_DEBUG) {
    		Log.e(TAG, msg);
    	}
    }
    
}
