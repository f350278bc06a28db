/*
 * Binds an email address to the current account in two server calls. The get-code button asks the
 * server to mail a code to the entered address; the submit button then sends the address with that
 * code, and the activity closes on success. One TextWatcher on both fields calls updateButton
 * after every edit, so each button is enabled only while its inputs are present. Both requests go
 * to the login URL through the shared Volley queue, with LoginId taken from
 * MetroApplication.sLoginInfo.
 */
package com.zalnetec.metro.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class BindmailActivity extends BaseActivity {

	Button getCodeButton;
	View submitButton;
	EditText mail;
	EditText smsCode;

	private MyCountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_restpass);

		initViews();
		setListener();
		updateButton();		

		// Passing false keeps the soft keyboard hidden when the screen opens, even though the mail
		// field already has focus.
		setInputMethodVisible(false);

	}

	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.tmiddleText);
				
		tv.setText("绑定邮箱");
		findViewById(R.id.trightImage).setVisibility(View.GONE);
		
		getCodeButton = (Button) findViewById(R.id.get_sms_code);
		submitButton = findViewById(R.id.bind);
		mail = (EditText) findViewById(R.id.mail);
		smsCode = (EditText) findViewById(R.id.input_sms_code);

		mail.setCursorVisible(true);
		mail.requestFocus();
		mail.addTextChangedListener(watcher);
		smsCode.addTextChangedListener(watcher);
	}

	/**
	 * Always includes SOFT_INPUT_ADJUST_PAN and adds either ALWAYS_VISIBLE or ALWAYS_HIDDEN. With
	 * visible=false the mode becomes ADJUST_PAN | STATE_ALWAYS_HIDDEN.
	 */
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
				BindEmail_Check();
			}
		});

		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before sending so repeated taps cannot start more code requests while
				// one is pending; the response handlers re-enable it on failure.
				getCodeButton.setEnabled(false);
				BindEmail_ValidateCode();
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
	 * Submit needs both the mail and code fields non-empty, while get-code needs only the mail
	 * field. For example, with mail filled and code empty, get-code is enabled and submit is
	 * disabled.
	 */
	void updateButton() {
		if (TextUtils.isEmpty(smsCode.getText().toString())
				|| TextUtils.isEmpty(mail.getText()
						.toString())) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}

		if (!TextUtils.isEmpty(mail.getText()
				.toString())) {
			// This also re-enables get-code after a successful request as soon as either field is
			// edited while the mail field is non-empty.
			getCodeButton.setEnabled(true);
		} else {
			getCodeButton.setEnabled(false);
		}
	}
	
	/**
	 * Asks the server to send a code to the entered address, also sending the account's FullName.
	 * On success it only shows a toast and leaves get-code disabled until the next edit. A
	 * non-success State, a parsing exception or a network error each re-enable the button.
	 */
	public void BindEmail_ValidateCode() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", "BindEmail_ValidateCode");
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("Email",mail.getText());
			object.put("FullName", MetroApplication.sLoginInfo.FullName);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getLoginURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						try {
							String state = result.getString("State");
							// Only a State equal to the exact string "Sucess" counts as success.
							if (state.equals("Sucess")) {
								Toast.makeText(BindmailActivity.this,
										"获取成功，请检查邮箱。", Toast.LENGTH_SHORT)
										.show();
								
							} else {
								getCodeButton.setEnabled(true);
								DialogCreator.showErrorMsgDialog(
										BindmailActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							getCodeButton.setEnabled(true);
							Toast.makeText(BindmailActivity.this,
									"Get code failed", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						getCodeButton.setEnabled(true);
						Toast.makeText(BindmailActivity.this, "服务器返回失败",
								Toast.LENGTH_SHORT).show();
					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}
	/**
	 * Sends the address and the entered code for checking. On success it shows a toast and
	 * finishes the activity; otherwise the screen stays open for another try. Submit is not
	 * disabled here, so each tap sends its own request.
	 */
	public void BindEmail_Check() {
		JSONObject object = new JSONObject();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("Email",mail.getText().toString());
			object.put("Code",smsCode.getText().toString());
			object.put("action", "BindEmail_Check");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getLoginURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						try {
							String state = result.getString("State");
							if (state.equals("Sucess")) {
								Toast.makeText(BindmailActivity.this,
										"绑定成功", Toast.LENGTH_SHORT)
										.show();
								BindmailActivity.this.finish();
								
								
							} else {
								DialogCreator.showErrorMsgDialog(
										BindmailActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(BindmailActivity.this,
									"绑定失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						Toast.makeText(BindmailActivity.this, "服务器返回失败",
								Toast.LENGTH_SHORT).show();
					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}

	/**
	 * Shared by both fields; only afterTextChanged acts, re-running updateButton once the text has
	 * settled.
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
		// Hides the soft keyboard through the mail field's window token as the activity is
		// destroyed.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mail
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
