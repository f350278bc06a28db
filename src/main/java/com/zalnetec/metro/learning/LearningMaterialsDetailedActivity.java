/*
 * Loads one learning-material record by its numeric id from the server and shows its title,
 * creation date and HTML body. The id and a push flag come from the launching intent, or from a
 * later one in onNewIntent, and each arrival starts a Volley POST while a loading dialog is shown.
 * The JSON reply fills the title and date at once. The body is passed through DESUtil.decryptDES
 * and Html.fromHtml on a worker thread, with remote images fetched by imageGetter. The worker
 * stores the Spanned in spanText and messages handler, which sets it on the main thread. When the
 * push flag is set, leaving the screen opens HomeActivity first.
 */
package com.zalnetec.metro.learning;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.app.HomeActivity;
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
 * Title: LearningMaterialsDetailedActivity
 * 
 * Filename: LearningMaterialsDetailedActivity.java
 * 
 * Description: Learning Materials Detailed Information
 */

@SuppressLint("SetJavaScriptEnabled")
public class LearningMaterialsDetailedActivity extends BaseActivity {
	/**
	 * Tag used only by log(), which writes only when MetroApplication.IS_DEBUG is set.
	 */
	private String TAG = LearningMaterialsDetailedActivity.class.getSimpleName();

	private TextView title, timeTv;
	private TextView content;
	private Dialog mLoadDialog;

	private ImageView tleftImage;

	/**
	 * Sent as WJBasicId; stays 0 when the intent carries no extras.
	 */
	private int learningMaterialsId = 0;
	/**
	 * When true, both the header back image and the back key start HomeActivity before finishing.
	 */
	private boolean isFromPush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android throws once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.learning_materials_detail);
		initView();
		setListener();

		Bundle bundle = getIntent().getExtras();
		// getInt and getBoolean return 0 and false for missing keys, so a bundle without these
		// keys still fetches id 0.
		if (bundle != null) {
			learningMaterialsId = bundle.getInt("bundle_key_url");
            isFromPush = bundle.getBoolean("is_from_push");
			log("learningMaterialsId=" + learningMaterialsId);
		}

		doFetchLeaningById();
	}

	/**
	 * Replaces the id and flag and fetches again. It does not call setIntent, so getIntent() still
	 * returns the first intent.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			learningMaterialsId = bundle.getInt("bundle_key_url");
            isFromPush = bundle.getBoolean("is_from_push");
			log("learningMaterialsId=" + learningMaterialsId);
		}

		doFetchLeaningById();
	};

	private void initView() {
		TextView tmiddleText = (TextView) findViewById(R.id.tmiddleText);
		tmiddleText.setText(R.string.detailed_content);
		findViewById(R.id.trightImage).setVisibility(View.GONE);
		tleftImage = (ImageView) findViewById(R.id.tleftImage);
		title = (TextView) findViewById(R.id.title);
		timeTv = (TextView) findViewById(R.id.time_tv);

		content = (TextView) findViewById(R.id.content);
		
		
	}

	private void setListener() {
		tleftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same exit path as onBackPressed, so both ways out behave alike.
				if (isFromPush) {
					Intent intent = new Intent();
					intent.setClass(LearningMaterialsDetailedActivity.this, HomeActivity.class);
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
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
		}

		finish();
	}

	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		// The reference is cleared only when the dialog was showing. A dialog the user cancelled
		// stays referenced until showProgressDialog replaces it.
		if (mLoadDialog != null) {
			if (mLoadDialog.isShowing()) {
				mLoadDialog.dismiss();
				mLoadDialog = null;
			}
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		// Dismissing first keeps a second fetch, for example from onNewIntent, from stacking two
		// dialogs.
		dismissProgressDialog();
		mLoadDialog = DialogCreator.createLoadingDialog(this, getString(R.string.webview_loading));
		// The back key can cancel the dialog but a touch outside cannot. Cancelling does not
		// cancel the request.
		mLoadDialog.setCancelable(true);
		mLoadDialog.setCanceledOnTouchOutside(false);
		mLoadDialog.show();
	}

	/**
	 * Posts the request body to ServerAPICreator.getBgsURL() through the shared queue. Volley
	 * delivers both listeners on the main thread, so they can touch views directly.
	 */
	private void doFetchLeaningById() {
		showProgressDialog();
		JSONObject object = new JSONObject();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "BGS_WJ_FileInfo");
			object.put("WJBasicId", learningMaterialsId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST, ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						String errorMsg = "";
						try {
							// Success requires State to equal "Sucess" exactly. Message holds a
							// JSON string that is parsed a second time into obj.
							if (result.getString("State").equals("Sucess")) {
								String msg = result.getString("Message");
								JSONObject obj = new JSONObject(msg);
								
								// getString throws if any of these eight keys is absent, even ones
								// not used later such as FileType. Control then goes to the catch
								// before any view is set, and the fetch_data_failed toast appears.
								String fileName = obj.getString("FileName");
								String Content = obj.getString("FileContent");
								String ContentKeys = obj.getString("ContentKeys");
								String FileImageUrl = obj.getString("FileImageUrl");
								String FileType = obj.getString("FileType");
								String FullName = obj.getString("FullName");
								String FileNo = obj.getString("FileNo");
								String CreateDate = obj.getString("CreateDate");

								title.setText(fileName);
								// Returns at once. Title and date show now, and the body appears
								// later when the worker posts message 0.
								getContent(Content);
								timeTv.setText(CreateDate);

								log("tltle=" + title);
								log("Content="+DESUtil.decryptDES(Content, "12345678"));
							
							} else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = getString(R.string.fetch_data_failed);
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(), getString(R.string.fetch_data_failed), Toast.LENGTH_LONG).show();
					}
				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
		
		
	}
	/**
	 * Decryption, HTML parsing and image download run on a new thread, because imageGetter opens
	 * URL connections and Android forbids network work on the main thread. Only the listed crypto
	 * exceptions are caught. In those cases no message is posted and the content view keeps its
	 * previous text.
	 */
	void getContent(final String content){
		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					spanText =Html.fromHtml(DESUtil.decryptDES(content, "12345678"), imageGetter, null);
					handler.sendEmptyMessage(0);
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Written by the worker thread and read in handler on the main thread. The handoff goes
	 * through sendEmptyMessage(0).
	 */
	Spanned spanText;

	/**
	 * Html.fromHtml calls this once per img tag, on the worker thread. Any failure returns null,
	 * including a null Bitmap when the stream cannot be decoded, which throws at bm.getWidth().
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			InputStream is = null;
			try {
				log("source=" + source);
				URL url = new URL(source);
				is = (InputStream) url.getContent();
				Bitmap bm = BitmapFactory.decodeStream(is);
				log("getWidth="+bm.getWidth());
				log("getHeight="+bm.getHeight());
				drawable = new BitmapDrawable(bm);
				// Bounds are the raw bitmap size, so an 800×600 image takes 800×600 pixels
				// whatever the screen density.
				drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
				log("getIntrinsicWidth="+drawable.getIntrinsicWidth());
				log("getIntrinsicHeight="+drawable.getIntrinsicHeight());
				is.close();
			} catch (Exception e) {
				drawable = null;
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
			}
			return drawable;
		}
	};
	
	 /**
	  * Created during field initialisation on the main thread with no Looper argument, so it binds
	  * to the main looper and handleMessage may update views.
	  */
	 Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				content.setText(spanText);// 内容显示（带图片）
				break;
			}
		}
	};

	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(TAG, msg);
		}
	}

}
