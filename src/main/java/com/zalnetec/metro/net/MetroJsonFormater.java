/*
 * Builds JSON request bodies: login maps a LoginInfo through Gson, and the brand fetch wraps a
 * user id, so 5 gives {"userId":5}.
 */
package com.zalnetec.metro.net;

import com.google.gson.Gson;
import com.zalnetec.metro.entity.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MetroJsonFormater {
	/**登录*/
	public static String formatLogin(LoginInfo loginReq){
		Gson gson = new Gson();
		return gson.toJson(loginReq);
	}
	
	public static String formatBrandFetch(int userId) throws JSONException{
		JSONObject jobj = new JSONObject();
		jobj.put("userId", userId);
		return jobj.toString();
	}
}
