/*
 * Shows a login form with a name-history dropdown and, when a user name is already saved, fills in
 * the stored credentials and logs in at once. A login click checks the trimmed fields, saves them
 * and posts a JSON "Login" action through the shared Volley queue, with a non-cancelable loading
 * dialog open until either callback closes it. On a "Sucess" state with a positive LoginId, the
 * parsed info becomes MetroApplication.sLoginInfo, HomeActivity starts, upgrade checks run, this
 * activity finishes and the push-binding request is posted. The static doSilentLogin repeats that
 * login from stored values without any UI, and TY_BaiduyunPush_LoginBind reads sLoginInfo, so it
 * must run after a login has set it.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.upg.UpgUtils;
import com.zalnetec.metro.utils.SharePreUtils;
import com.zalnetec.metro.widget.DialogCreator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private View mLogin,mUserArrow;
	private AutoCompleteTextView mAutoTv;
	private EditText mPwd;
	/**
	 * The one loading dialog this screen owns; showProgressDialog replaces it, and
	 * dismissProgressDialog and onDestroy set it back to null once it is dismissed.
	 */
	private Dialog mLoadDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);
		mAutoTv = (AutoCompleteTextView) findViewById(R.id.user_name);
		mPwd = (EditText) findViewById(R.id.user_pwd);
		initAutoComplete();
		mUserArrow = findViewById(R.id.user_arrow);
		mLogin = findViewById(R.id.login_act);
		mUserArrow.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		findViewById(R.id.server_cfg).setOnClickListener(this);
		// Auto-login for a returning user: the saved name and password are posted right away, so
		// on success the user reaches HomeActivity without pressing login.
		if(!TextUtils.isEmpty(SharePreUtils.getUserName())){
			mAutoTv.setText(SharePreUtils.getUserName());
			mPwd.setText(SharePreUtils.getPassword());
			doLogin(SharePreUtils.getUserName(), SharePreUtils.getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_arrow:
			mAutoTv.showDropDown();
			break;
		case R.id.login_act:
			// Both values are trimmed, so input made only of spaces counts as empty and
			// surrounding spaces are never sent or stored.
			String user = mAutoTv.getText().toString().trim();
			String pwd = mPwd.getText().toString().trim();
			if (TextUtils.isEmpty(user)) {
				Toast.makeText(this, R.string.user_empty, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			if (TextUtils.isEmpty(pwd)) {
				Toast.makeText(this, R.string.pwd_empty, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// The credentials are saved before the server answers, so even a rejected pair is kept
			// and is retried by the auto-login in onCreate next time.
			SharePreUtils.setUserName(user);
			SharePreUtils.setPassword(pwd);
			
			doLogin(user, pwd);
			
			break;
		case R.id.server_cfg:
			// The server_cfg view opens FindPassActivity through findPass.
			findPass();
			break;
		default:
			break;
		}
	}

	private void initAutoComplete() {
		String[] hisArrays = SharePreUtils.getLoginHistory().split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, hisArrays);
		// Only the first 50 history entries are offered: with 60 saved names the adapter is
		// rebuilt over a 50-element copy of entries 0 to 49.
		if (hisArrays.length > 50) {
			String[] newArrays = new String[50];
			System.arraycopy(hisArrays, 0, newArrays, 0, 50);
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		mAutoTv.setAdapter(adapter);
		mAutoTv.setDropDownHeight(250);
		// A threshold of 1 filters the suggestions after one typed character, and the focus
		// listener below opens the full list as soon as the field gains focus.
		mAutoTv.setThreshold(1);
		mAutoTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();
				}
			}
		});
	}

	private void doLogin(String userName, String passwd) {
		JSONObject object = new JSONObject();
		// The dialog opens before the request is queued, so each of the two callbacks always has a
		// dialog to close.
		showProgressDialog();
		try {
			object.put("action", "Login");
			object.put("LoginName", userName);
			object.put("ClientID", "123456789");
			object.put("Password", passwd);

		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getLoginURL(), object, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						LoginActivity.this.log("result="+result);
						// Dismissing first means the dialog closes whatever branch follows,
						// including the exception path.
						dismissProgressDialog();
						try {
							// A missing State key makes getString throw, which the outer catch
							// turns into a "Login failed" toast.
							if (result.getString("State").equals("Sucess")) {
								LoginInfo loginNode = new LoginInfo();
								try {
									// If parseLogin throws IOException, loginNode keeps the fresh
									// LoginInfo made above, and the LoginId check below decides
									// the outcome.
									loginNode = MetroJsonParser.parseLogin(result);
								} catch (IOException e) {
									e.printStackTrace();
								}
								if(loginNode != null && loginNode.LoginId > 0){
									MetroApplication.sLoginInfo = loginNode;
									// Records the name currently shown in the field as a
									// login-history entry.
									SharePreUtils.setLoginHistory(mAutoTv.getText().toString());
									Intent intent = new Intent();
									intent.setClass(LoginActivity.this, HomeActivity.class);
									startActivity(intent);
									LoginActivity.this.log("---doCheckUpgrade called");
									// The application context is used because this activity
									// finishes a few lines below while the upgrade work may still
									// be running.
									UpgUtils.doCheckUpgrade(LoginActivity.this.getApplicationContext(), false, true, false);
									MetroApplication.isCheckUpgradeNeed = true;
									UpgUtils.checkMyUpgradationStatus(LoginActivity.this.getApplicationContext(),MetroApplication.curVerCode);
									finish();
									// This runs after finish(); it is static and reads only
									// sLoginInfo and the stored push ids, so it does not need the
									// activity.
									TY_BaiduyunPush_LoginBind();
								}else{
									Toast.makeText(LoginActivity.this,
											"Login failed",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// For any other State the server's error message is shown in a
								// dialog, and the user stays on this screen.
								DialogCreator.showErrorMsgDialog(LoginActivity.this, MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(LoginActivity.this,
									"Login failed", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LoginActivity.this.log("error="+error);
						dismissProgressDialog();
						Toast.makeText(LoginActivity.this, "Login error",
								Toast.LENGTH_SHORT).show();
					}
				});
		// the request body carries the password, so only the login name is logged
		log("object=LoginName:" + userName);
		// Volley runs the request off the main thread and delivers the response or error to the
		// listeners above on the main thread.
		MetroApplication.mQueue.add(jsonRequet);
	}

	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		if (mLoadDialog != null && mLoadDialog.isShowing()
				&& !isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		// Closing any earlier dialog keeps at most one loading dialog open when doLogin runs
		// again.
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
		mLoadDialog = DialogCreator.createLoadingDialog(this,
				getString(R.string.loging));
		// Not cancelable, so the back key cannot hide the dialog while the request is still
		// pending.
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}

	protected void onDestroy() {
		// Closing the dialog before the activity is destroyed stops it from outliving its window.
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
		super.onDestroy();
	}

	public void clearUserInfo() {
		// The null checks let this run safely before onCreate has looked up the views.
		if (mAutoTv != null) {
			mAutoTv.setText("");
		}
		if (mPwd != null) {
			mPwd.setText("");
		}
	}
	
	public void findPass() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, FindPassActivity.class);
		startActivity(intent);
	}

	void log(String msg){
		// Messages are written only when MetroApplication.IS_DEBUG is set, at error level so they
		// stand out in logcat.
		if (MetroApplication.IS_DEBUG)
			Log.e(LoginActivity.class.getSimpleName(), msg);
	}
	public static void TY_BaiduyunPush_LoginBind(){
		Log.e(LoginActivity.class.getSimpleName(), "TY_BaiduyunPush_LoginBind");
		// Skips the binding when the login id is 0 or no push user id has been stored; sLoginInfo
		// must be non-null here or this line throws.
		if(MetroApplication.sLoginInfo.LoginId == 0 || TextUtils.isEmpty(SharePreUtils.getPushUserId())){
			return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("action", "TY_BaiduyunPush_LoginBind");
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("user_id", SharePreUtils.getPushUserId());
			object.put("channel_id", SharePreUtils.getPushChanId());
			object.put("APPType", "Android");
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getGeneralURL(), object, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						Log.e("jdoe","result="+result);
						try {
							result.getString("State").equals("Sucess");
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("jdoe","e="+e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("jdoe","error="+error);
					}
				});
		Log.e("jdoe","object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}
	/**
	 * Repeats the stored-credential login with no dialog, toast or navigation; on success it only
	 * replaces sLoginInfo and re-sends the push binding, and every failure is silently dropped.
	 */
	public static void doSilentLogin(){
		Log.e("jdoe","doSilentLogin=");
		if(!TextUtils.isEmpty(SharePreUtils.getUserName())){
			JSONObject object = new JSONObject();
			try {
				object.put("action", "Login");
				object.put("LoginName", SharePreUtils.getUserName());
				object.put("ClientID", "123456789");
				object.put("Password", SharePreUtils.getPassword());

			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
					ServerAPICreator.getLoginURL(), object, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject result) {
							
							Log.e("jdoe"," doSilentLogin result="+result);
							try {
								if (result.getString("State").equals("Sucess")) {
									LoginInfo loginNode = new LoginInfo();
									try {
										loginNode = MetroJsonParser.parseLogin(result);
										if(loginNode.LoginId > 0){
											MetroApplication.sLoginInfo = loginNode;
											TY_BaiduyunPush_LoginBind();
										}									
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			MetroApplication.mQueue.add(jsonRequet);
		}
	}

	// 多媒体上传的方法
	public static void send() throws Exception {
		File file = new File("/sdcard/test.amr");
		file.getParentFile().mkdirs();
		if (!file.exists() || !file.isFile()) {
			file.getParentFile().mkdirs();
		}

		URL urlObj = new URL(
				"http://file.api.weixin.qq.com/cgi-bin/media/upload?access_token="
						+ "YOUR_ACCESS_TOKEN"
						+ "&type=" + "voice");
		HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
		/**
		 * doOutput设置是否向httpUrlConnection输出，因为这里是上传数据到服务器，就要设置为true
		 * 如果要从httpUrlConnection读取，就要设置DoInput为true,默认情况下是true
		 */
		con.setRequestMethod("POST");

		con.setDoInput(true);
		con.setDoOutput(true);
		// Post 请求不能使用缓存
		con.setUseCaches(false);

		// 设置请求头信息
		con.setRequestProperty("Connection", "Keep-Alive");

		// 设置编码
		con.setRequestProperty("Charset", "UTF-8");

		// 设置边界
		String BOUNDARY = "----------" + System.currentTimeMillis();
		// The boundary is built from the current time in milliseconds, so each call gets its own
		// separator for the multipart body.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ BOUNDARY);

		// 请求正文信息

		// 第一部分：
		StringBuilder sb = new StringBuilder();
		// A part starts with two dashes plus the boundary, then its headers, then an empty line,
		// which is why the content type ends with two CRLF pairs.
		sb.append("--"); // 必须多两道线
		sb.append(BOUNDARY);
		sb.append("\r\n");

		// :media 是上传时需要设置的
		sb.append("Content-Disposition: form-data;"+ "name=\"media\";filename=\"jdoe.amr\"\r\n");
		sb.append("Content-Type:application/octet-stream\r\n\r\n");

		Log.e("jdoe", "head=" + sb.toString());
		Log.e("jdoe", "head length=" + sb.toString().length());

		byte[] head = sb.toString().getBytes("utf-8");

		OutputStream out = new DataOutputStream(con.getOutputStream());

		out.write(head);

		// 输出文件数据；
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		int bytes = 0;
		byte[] bufferOut = new byte[1024];
		// Copies the file in 1024-byte chunks, writing only the count each read returns, so the
		// last partial chunk adds no stray bytes.
		while ((bytes = in.read(bufferOut)) != -1) {
			out.write(bufferOut, 0, bytes);
		}
		in.close();

		// The closing delimiter ends the file bytes with CRLF and adds two dashes after the
		// boundary to mark the last part.
		byte[] foot = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");// 定义最后数据分隔线
		out.write(foot);

		out.flush();
		out.close();
        

    StringBuffer buffer = new StringBuffer();
    BufferedReader reader = null;
   try {
    //定义BufferedReader输入流来读取URL的响应
    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
    String line = null;
    while ((line = reader.readLine()) != null) {
    	buffer.append(line);
    }
   } catch (IOException e) {
       System.out.println("发送POST请求出现异常！" + e);
       e.printStackTrace();
       throw new IOException("数据读取异常");
   } finally {
       if (reader != null) {
           reader.close();
       }
   }
    Log.e("jdoe","result="+buffer.toString());
	}
}
