/*
 * Lets a logged-in user type feedback and send it to the server. onCreate must call initViews
 * before setListener and updateButton, because those two read the views it stores. A text watcher
 * keeps the submit button enabled only while the message is non-empty. Submitting builds a JSON
 * body from the login info held statically in MetroApplication, the app's version name and the
 * DES-encrypted message. It then shows a loading dialog that cannot be cancelled and queues a
 * Volley POST on the shared queue. Both callbacks dismiss the dialog, and only a success state
 * closes the screen.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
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

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	
	/**
	 * Set in initViews. The listeners, the watcher and updateButton all dereference these views.
	 */
	View submitButton;
	EditText message;
	/**
	 * Holds the loading dialog from showProgressDialog until a Volley callback dismisses it. After
	 * dismissal it is reset to null.
	 */
	private Dialog mLoadDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		 initViews();
		 setListener();
		 // Sets the button's initial state from the text present now; the watcher reacts only to
		 // later edits.
		 updateButton();
		 // The keyboard starts hidden even though initViews gives message the focus.
		 setInputMethodVisible(false);
	}

	private void initViews() {
		TextView midleText = (TextView) findViewById(R.id.tmiddleText);
		midleText.setText("反馈");

		View trightImage = findViewById(R.id.trightImage);
		trightImage.setVisibility(View.GONE);

		submitButton = findViewById(R.id.submit);
		message = (EditText) findViewById(R.id.message);
		message.setCursorVisible(true);
		message.requestFocus();
		message.addTextChangedListener(watcher);
	}
	
	/**
	 * ORs ADJUST_PAN with exactly one state flag: ALWAYS_VISIBLE when show is true, ALWAYS_HIDDEN
	 * otherwise. This file only calls it with false.
	 */
	public void setInputMethodVisible(boolean show) {
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		if (show) {
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		} else {
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		}
		getWindow().setSoftInputMode(mode);
	}

	public void setListener() {
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TY_FeedBack();
			}
		});

		View temp = findViewById(R.id.tleftImage);
		temp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
	}
	
	/**
	 * Only afterTextChanged acts, re-checking the button once per completed edit.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateButton();
		}
	};
	
	void updateButton() {
		// TextUtils.isEmpty is false for any non-empty string, so a single space is enough to
		// enable submission.
		if (!TextUtils.isEmpty(message.getText().toString())) {
			 submitButton .setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}
	
	
	public void TY_FeedBack() {
		JSONObject object = new JSONObject();
		
		// The dialog is shown before the body is built, so it covers the whole round trip until a
		// callback dismisses it.
		showProgressDialog();
		try {
			// Identity fields are copied from the login info stored statically on
			// MetroApplication.
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "TY_FeedBack");
			object.put("UserName", MetroApplication.sLoginInfo.FullName);
			object.put("DepartmentName", MetroApplication.sLoginInfo.DepartmentName);
			object.put("CompanyName", MetroApplication.sLoginInfo.CompanyName);
			object.put("TypeName", "Android");
			// This is an empty string when the package lookup in getVersion throws.
			object.put("VersionNote", getVersion());
			// If encryption throws any of the six caught exceptions, only the stack trace is
			// printed, "Note" is left out, and the request is still sent.
			try {
				object.put("Note", DESUtil.encryptDES(message.getText().toString(), "YOUR_KEY"));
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
			
		} catch (JSONException e) {
			// A JSONException stops the remaining puts, but the request below is still built and
			// sent with whatever fields were added.
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getGeneralURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							// Success requires State to equal the literal "Sucess" exactly. A
							// missing State key makes getString throw, which lands in the catch
							// below.
							if (result.getString("State").equals("Sucess")) {
								Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
								FeedbackActivity.this.finish();
							} else {
								// Any other state shows the server's error text and leaves the
								// screen open, so the user can edit and resubmit.
								DialogCreator.showErrorMsgDialog(FeedbackActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}

						} catch (Exception e) {
							// Parsing or UI failures here end in a failure toast; the dialog was
							// already dismissed above.
							e.printStackTrace();
							Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(FeedbackActivity.this, "Server error", Toast.LENGTH_SHORT).show();
					}
				});
		log("object=" + object);
		// Adds the request to the application-wide queue and returns at once; the result arrives
		// through the callbacks.
		MetroApplication.mQueue.add(jsonRequet);
	}
	
	/**
	 * Returns this package's versionName, or "" if the package lookup throws.
	 */
	public String getVersion() {
		String versionRet = "";
		try {    
		   PackageManager manager = this.getPackageManager();    
		   PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		   versionRet = info.versionName;    
		} catch (Exception e) {
		       e.printStackTrace();    
		}
		
		return versionRet;
	}
	
	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		// The dialog is dismissed only while it is showing and the activity is not finishing. In
		// every other case the reference is kept.
		if ((mLoadDialog != null) && mLoadDialog.isShowing() && !isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		mLoadDialog = DialogCreator.createLoadingDialog(this, "正在提交");
		// Not cancelable, so the back key cannot close it while the request is pending.
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using message's window token as the screen is destroyed.
        imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
	}
	
	private void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			// Logs only when IS_DEBUG is set, at error level, with BaseActivity's simple name as
			// the tag.
			Log.e(BaseActivity.class.getSimpleName(), msg);
		}
	}
	
	
}
