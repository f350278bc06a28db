/*
 * Changes the account password. The user types the old password and the new one twice, and the
 * submit button stays enabled only while all three fields are non-empty. A tap sends the request
 * only if both new entries match, and a non-cancelable loading dialog stays up until the server
 * answers. On success a toast is shown and the activity finishes. A failure State opens the
 * server's error dialog, while parsing or network errors show a toast.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.Context;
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

import com.android.volley.Request.Method;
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

public class ChangePassActivity extends BaseActivity {

	EditText oldpass;
	EditText pass1;
	EditText pass2;
	View submitButton;
	/**
	 * Set by showProgressDialog and cleared by dismissProgressDialog, which both response
	 * listeners call.
	 */
	private Dialog mLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepass);

		initViews();
		setListener();
		updateButton();		

		// Keeps the keyboard hidden on entry while still panning the window for input.
		setInputMethodVisible(false);

	}

	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.tmiddleText);
				
		tv.setText("修改密码");
		findViewById(R.id.trightImage).setVisibility(View.GONE);
		submitButton = findViewById(R.id.change);
		oldpass = (EditText) findViewById(R.id.oldpass);
		oldpass.setCursorVisible(true);
		oldpass.requestFocus();
		oldpass.addTextChangedListener(watcher);
		pass1 = (EditText) findViewById(R.id.pass1);
		pass1.addTextChangedListener(watcher);
		pass2 = (EditText) findViewById(R.id.pass2);
		pass2.addTextChangedListener(watcher);
	}

	public void setInputMethodVisible(boolean visible) {
		int flag = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		flag |= visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				: WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		getWindow().setSoftInputMode(flag);
	}

	public void setListener() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the two new entries as exact strings, so a difference in case or
				// spacing counts as a mismatch. A mismatch only shows a toast and sends nothing.
				if (pass1.getText().toString()
						.equals(pass2.getText().toString())) {
					TY_Password_Update();
				} else {
					Toast.makeText(ChangePassActivity.this, "新密码输入不一致",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		View temp = findViewById(R.id.tleftImage);
		temp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * For example, with the old and first new fields filled but the second new field empty, submit
	 * stays disabled; it turns on only once all three have text.
	 */
	void updateButton() {
		if (TextUtils.isEmpty(oldpass.getText().toString())
				|| TextUtils.isEmpty(pass1.getText()
						.toString())
				|| TextUtils
						.isEmpty(pass2.getText().toString())) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}

	}
	
	/**
	 * Reads LoginId from MetroApplication.sLoginInfo, so that field must be set. A JSONException
	 * while filling the body is only printed, and the request is still sent.
	 */
	public void TY_Password_Update() {
		JSONObject object = new JSONObject();
		showProgressDialog();
		try {
			object.put("action", "TY_Password_Update");
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("OldPwd",oldpass.getText());
			object.put("NewPwdOne",pass1.getText());
			object.put("NewPwdTwo", pass1.getText());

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
							String state = result.getString("State");
							// Only a State equal to the exact string "Sucess" counts as success;
							// anything else shows the server's error message.
							if (state.equals("Sucess")) {
								Toast.makeText(ChangePassActivity.this,
										"密码修改成功", Toast.LENGTH_SHORT)
										.show();
								ChangePassActivity.this.finish();
							} else {
								DialogCreator.showErrorMsgDialog(
										ChangePassActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ChangePassActivity.this,
									"修改失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(ChangePassActivity.this, "服务器返回失败",
								Toast.LENGTH_SHORT).show();
					}

				});
		// Logs only the action name, so the password values in the body are not written to the
		// log.
		log("object=" + object.optString("action"));
		MetroApplication.mQueue.add(jsonRequet);
	}

	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		// Does nothing unless the dialog exists, is showing and the activity is not finishing.
		// Clearing the field afterwards turns a second call into a no-op.
		if (mLoadDialog != null && mLoadDialog.isShowing() && !isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		mLoadDialog = DialogCreator.createLoadingDialog(this,
				getString(R.string.load_loading_text));
		// Non-cancelable, so the dialog stays up until a response or error listener dismisses it.
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}

	/**
	 * Attached to all three fields; after each edit it reruns updateButton so the submit state
	 * follows the current text.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard through the old-password field's window token as the activity is
		// destroyed.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(oldpass
				.getWindowToken(), 0);

	}

	/**
	 * Error-level log under BaseActivity's simple name, written only when
	 * MetroApplication.IS_DEBUG is true.
	 */
	private void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(BaseActivity.class.getSimpleName(), msg);
		}
	}
}
