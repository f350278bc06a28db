/*
 * Password-recovery screen: the user enters a login name, and submit posts it with the action
 * PasswordRecovery to the login URL. It uses the same view, watcher and keyboard setup as the
 * feedback screen, keeping submit enabled only for non-empty input. No loading dialog is shown. A
 * success state shows the server's message in a dialog, and the screen closes when that dialog is
 * dismissed. Any other state shows an error dialog and leaves the screen open.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.DialogInterface;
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
import com.zalnetec.metro.widget.DialogCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassActivity extends BaseActivity {

	/**
	 * Both views are assigned in initViews, which onCreate runs before setListener and
	 * updateButton use them.
	 */
	View submitButton;
	EditText name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_findpass);
		 initViews();
		 setListener();
		 // Applies the button state for the initial, empty field; the watcher handles later edits.
		 updateButton();
		 setInputMethodVisible(false);
	}

	private void initViews() {
		TextView midleText = (TextView) findViewById(R.id.tmiddleText);
		midleText.setText(R.string.app_resetpass);

		View trightImage = findViewById(R.id.trightImage);
		trightImage.setVisibility(View.GONE);

		submitButton = findViewById(R.id.submit);
		name = (EditText) findViewById(R.id.username);
		name.addTextChangedListener(watcher);
		name.setCursorVisible(true);
		name.requestFocus();
	}
	
	/**
	 * Uses the same flag combination as the feedback screen, and is likewise called here only with
	 * false.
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
				PasswordRecovery();
			}
		});

		View temp = findViewById(R.id.tleftImage);
		temp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FindPassActivity.this.finish();
			}
		});
	}
	
	/**
	 * Re-checks the button after every edit to the login-name field.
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
		// Any non-empty text, including whitespace, enables submit.
		if (!TextUtils.isEmpty(name.getText().toString())) {
			 submitButton .setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}
	
	/**
	 * The body carries only the login name and the action. Without a loading dialog, the button
	 * stays enabled while the request is in flight.
	 */
	public void PasswordRecovery() {
		JSONObject object = new JSONObject();
		
		try {
			// The login name is sent exactly as typed, with no trimming.
			object.put("LoginName", name.getText().toString());
			object.put("action", "PasswordRecovery");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getLoginURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						try {
							if (result.getString("State").equals("Sucess")) {
								// The success text comes from the same parseErrorMsg used for
								// failures, so both outcomes show the server's message field.
								Dialog dg = DialogCreator.showSuccessMsgDialog(FindPassActivity.this,
										MetroJsonParser.parseErrorMsg(result));
								// Finishing is deferred until the dialog is dismissed, so the user
								// can read the message first.
								dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										FindPassActivity.this.finish();
									}
								});
							} else {
								// For a non-success state the screen stays open, so the name can
								// be corrected and resent.
								DialogCreator.showErrorMsgDialog(FindPassActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}

						} catch (Exception e) {
							// A missing State key or a parsing error ends here with a short toast.
							e.printStackTrace();
							Toast.makeText(FindPassActivity.this, "Get code failed", Toast.LENGTH_SHORT).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						// Network or HTTP failures show a generic toast; there is no dialog to
						// dismiss.
						Toast.makeText(FindPassActivity.this, "Server error", Toast.LENGTH_SHORT).show();
					}
				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard tied to the name field's window as the activity is destroyed.
        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
	}
	
	private void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(BaseActivity.class.getSimpleName(), msg);
		}
	}
}
