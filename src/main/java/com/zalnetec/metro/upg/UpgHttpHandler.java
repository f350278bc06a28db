/*
 * Builds the upgrade-check request, posts it over HTTP and turns the server reply into upgrade
 * entries. createUpgradeReqUrl supplies the endpoint and createUpgradeReqJsonParas the JSON body.
 * submitHttpRequestPost sends that body and returns the reply text, which parseJson maps into a
 * list of at most one UpgEntityApp. setProgress is separate: it maps downloaded and total byte
 * counts onto a 0–100 progress bar.
 */
package com.zalnetec.metro.upg;

import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.entity.UpgAppInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgHttpHandler {

	/**
	 * The endpoint is the general server URL, returned unchanged.
	 */
	static String createUpgradeReqUrl() {
		String httpAddr = ServerAPICreator.getGeneralURL();
		return httpAddr;
	}

	static String createUpgradeReqJsonParas(Collection<InstallAppInfo> upgAppInfos,
			String brand, String model) throws UnsupportedEncodingException, JSONException {
		JSONObject rootObj = new JSONObject();
		// A JSONException from put is caught and printed here, so the method still returns
		// whatever keys were added before the failure.
		try {
			rootObj.put("action", "TY_Edition_Check");
			rootObj.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			rootObj.put("VersionType", "Andriod");
			rootObj.put("VersionPackage", MetroApplication.pkgName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UpgUtils.log("rootObj=" + rootObj);
		return rootObj.toString();
	}

	@SuppressWarnings("static-access")
	static String submitHttpRequestPost(String updateUrl, String postParams)
			throws IOException {
		String response = "";

		StringBuilder builder = new StringBuilder(updateUrl);

		URL myURL = new URL(builder.toString());
		HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
		conn.setRequestMethod("POST");
		// Connect and read each get 40 seconds before the call throws.
		conn.setConnectTimeout(40 * 1000);
		conn.setReadTimeout(40 * 1000);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Content-Type", "application/json");

		conn.setDoOutput(true);
		conn.setDoInput(true);

		// The body is encoded with the platform default charset.
		byte[] bytes = postParams.toString().getBytes();
		// The finally block disconnects even when writing or reading throws; the IOException still
		// reaches the caller.
		try {
			OutputStream os = conn.getOutputStream();
			os.write(bytes);
			os.close();

			InputStream is = conn.getInputStream();
			response = toStringBuffer(is).toString();
			is.close();
		} finally {
			conn.disconnect();
		}

		return response;
	}

	/**
	 * Reads line by line and appends "\n" after each line, so a non-empty result always ends with
	 * a newline; a null stream gives null.
	 */
	private static StringBuffer toStringBuffer(InputStream is)
			throws IOException {
		if (is != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer stringBug = new StringBuffer();
			while ((line = in.readLine()) != null) {
				stringBug.append(line).append("\n");
			}
			in.close();
			return stringBug;
		}
		return null;
	}

	static List<UpgEntityApp> parseJson(String response) {
		List<UpgEntityApp> appUpgList = new ArrayList<UpgEntityApp>();
		try {
			// Keeps only the text from the first '{' to the last '}', so "x{...}y" parses as
			// "{...}". A reply with no braces throws from substring rather than JSONException, and
			// that is not caught here.
			String s = response.substring(response.indexOf("{"),
					response.lastIndexOf("}") + 1);
			JSONObject rootJson = new JSONObject(s);
			// The fields may sit inside a non-null "body" envelope or at the top level; both
			// shapes are accepted.
			if (rootJson.has("body") && !rootJson.isNull("body")) {
				rootJson = rootJson.getJSONObject("body");
			}
			// A missing State throws JSONException, which returns null below; any other state
			// value returns an empty list.
			if (rootJson.getString("State").equals("Sucess")) {

				try {
					if (rootJson.has("Message")) {
						Object resultObj = rootJson.get("Message");
						// Skips both JSON null and the literal string "null".
						if (resultObj != null && !resultObj.equals("null")) {
							Gson gson = new Gson();
							// Only an object Message produces an entry, so an array or string
							// Message leaves the list empty.
							if (resultObj instanceof JSONObject) {
								UpgAppInfo upgNode = gson.fromJson(
										resultObj.toString(), UpgAppInfo.class);
								UpgEntityApp myApp = new UpgEntityApp();
								myApp.verMin = upgNode.MinVersionCode;
								myApp.verCode = upgNode.NewVersionCode;
								myApp.verName = upgNode.NewVersion;
								myApp.fullApkMd5 = upgNode.NewVersionFileMd5;
								myApp.fullApkSize = upgNode.NewVersionFileSize;
								myApp.pkgName = upgNode.NewVersionPackage;
								myApp.verDesp = upgNode.NewVersionNote;
								myApp.fullApkUrl = upgNode.NewAPPFileUrl;

								myApp.verRlsTime = upgNode.NewAddTime;
								appUpgList.add(myApp);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			UpgUtils.log("UpgradeHttpHandler.parseJson exception", e);
			// Malformed JSON gives null, unlike the empty list returned for a non-success state.
			return null;
		}
		return appUpgList;
	}

	/**
	 * The multiplication is done in long, so large sizes do not overflow before the divide. For
	 * example, 512 of 2048 bytes gives 25; any result above 100 is clamped; a total of 0 or less
	 * shows 0.
	 */
	public static void setProgress(long curBytes, long totalBytes,
			ProgressBar progressBar) {
		progressBar.setVisibility(View.VISIBLE);
		if (totalBytes > 0) {
			int progress = (int) ((curBytes * 100) / totalBytes);
			if (progress >= 100) {
				progress = 100;
			}
			progressBar.setProgress(progress);
		} else {
			progressBar.setProgress(0);
		}
	}

}
