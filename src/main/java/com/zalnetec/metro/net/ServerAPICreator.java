/*
 * Assembles server endpoint addresses and the login request. Each getter joins a base address held
 * in MetroApplication with a path from Servers: service paths go on METRO_WEB_SERVICE, training
 * pages on METRO_TRAINING_SERVICE. createLoginURL returns a ready form-encoded POST.
 * setCommHeaders adds the headers for requests made after login, reading the LoginId kept in
 * MetroApplication.sLoginInfo. Millisecond timeout constants close the class.
 */
package com.zalnetec.metro.net;

import android.text.TextUtils;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.LoginInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ServerAPICreator {
	
	
	
	/**
	 * Path suffixes only; each begins with a slash and is appended to a base address as is.
	 */
	public static interface Servers{
		public static final String LOGIN_API = "/LoginService.aspx";
		public static final String JHCW_URL = "/JHCW_Service.aspx";
		public static final String INDEX_URL = "/Index_Service.aspx";
		public static final String KYFW_URL = "/KYFW_Service.aspx";
		public static final String GENERAL_URL = "/General_Service.aspx";
		public static final String PUBLIC_SERVICE_URL = "/Public_Service.aspx";
		public static final String BGS_URL = "/BGS_Service.aspx";
		
		/**
		 * Training paths end in "?UserId=", so callers append the id: base +
		 * "/ReceptionShow/FileListHome.aspx?UserId=" + 42 ends in "UserId=42".
		 */
		public static final String TRAINING_FILELIST_URL = "/ReceptionShow/FileListHome.aspx?UserId=";
		public static final String TRAINING_VIDEOORFILEITEM_LIST_URL = "/ReceptionShow/VideoOrFileItemListHome.aspx?UserId=";
		public static final String TRAINING_ITEMHAVEDONE_LIST_URL = "/ReceptionShow/ItemHaveDone_List.aspx?UserId=";
		
		
		/**
		 * The FIRST set points at different pages from the set above, except the item-done list,
		 * whose path is the same in both.
		 */
		public static final String TRAINING_FILELIST_FIRST_URL = "/ReceptionShow/FileList.aspx?UserId=";
		public static final String TRAINING_VIDEOORFILEITEM_LIST_FIRST_URL = "/ReceptionShow/VideoOrFileItem_List.aspx?UserId=";
		public static final String TRAINING_ITEMHAVEDONE_LIST_FIRST_URL = "/ReceptionShow/ItemHaveDone_List.aspx?UserId=";
	}
	
	/**
	 * Same address that createLoginURL posts to.
	 */
	public static String getLoginURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.LOGIN_API;
		return url;
	}
	
	public static String getFinanceURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.JHCW_URL;
		return url;
	}
	
	public static String getIndexURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.INDEX_URL;
		
		return url;
	}
	
	public static String getKyfwURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.KYFW_URL;
		
		return url;
	}
	
	public static String getGeneralURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.GENERAL_URL;
		
		return url;
	}
	
	public static String getPublicURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.PUBLIC_SERVICE_URL;
		
		return url;
	}
	
	public static String getBgsURL(){
		String url = MetroApplication.METRO_WEB_SERVICE+Servers.BGS_URL;
		
		return url;
	}
	
	/**
	 * Training getters return an address that still needs the user id appended.
	 */
	public static String getTRAINING_FILELIST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_FILELIST_URL;
		
		return url;
	}
	
	public static String getTRAINING_VIDEOORFILEITEM_LIST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_VIDEOORFILEITEM_LIST_URL;
		
		return url;
	}
	
	public static String getTRAINING_ITEMHAVEDONE_LIST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_ITEMHAVEDONE_LIST_URL;
		
		return url;
	}
	
	/**
	 * Returns the matching FIRST path on the training base.
	 */
	public static String getTRAINING_FILELIST_FIRST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_FILELIST_FIRST_URL;
		
		return url;
	}
	
	public static String getTRAINING_VIDEOORFILEITEM_LIST_FIRST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_VIDEOORFILEITEM_LIST_FIRST_URL;
		
		return url;
	}
	
	public static String getTRAINING_ITEMHAVEDONE_LIST_FIRST_URL(){
		String url = MetroApplication.METRO_TRAINING_SERVICE+Servers.TRAINING_ITEMHAVEDONE_LIST_FIRST_URL;
		
		return url;
	}
	
	/**
	 * Builds a POST to the login service with UTF-8 and JSON Accept headers and a form body. It
	 * sets headers itself rather than calling setCommHeaders, so it needs no stored LoginId and
	 * sends none.
	 */
	public static HttpPost createLoginURL(LoginInfo loginReq) throws UnsupportedEncodingException{
		String url =MetroApplication.METRO_WEB_SERVICE+Servers.LOGIN_API;
		
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Charset", "UTF-8");
		httpPost.setHeader("Accept", "application/json");
		
		NameValuePair actionPair = new BasicNameValuePair("action","Login");
		NameValuePair loginIdPair = new BasicNameValuePair("LoginName",loginReq.LoginName);
		// ClientID is a fixed value, not taken from loginReq.
		NameValuePair clientIdPair = new BasicNameValuePair("ClientID","123456789");
		NameValuePair pswPair = new BasicNameValuePair("Password",loginReq.Password);

		// Pairs enter the body in this order: with LoginName "a" and Password "b" it reads
		// action=Login&Password=b&LoginName=a&ClientID=123456789.
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		pairList.add(actionPair);
		pairList.add(pswPair);
		pairList.add(loginIdPair);
		pairList.add(clientIdPair);

		// UrlEncodedFormEntity encodes names and values as UTF-8, so non-ASCII characters in the
		// login name go out as UTF-8 percent escapes; this is where UnsupportedEncodingException
		// can come from.
		HttpEntity requestHttpEntity = new UrlEncodedFormEntity(pairList, "UTF-8");
		httpPost.setEntity(requestHttpEntity);
		return httpPost;
	}
	
	/**
	 * Adds the headers for requests made after login; it reads the static sLoginInfo, so a
	 * LoginInfo must already be stored there, or the field access throws NullPointerException.
	 */
	private static void setCommHeaders(HttpPost httpPost){
		httpPost.setHeader("Charset", "UTF-8");
		httpPost.setHeader("Accept", "application/json");
		
		// A LoginId of 0 means no login: the token is empty, the app shows the timeout message and
		// exits, and the request gets no LoginId header.
		String token = MetroApplication.sLoginInfo.LoginId == 0 ? "" : String.valueOf(MetroApplication.sLoginInfo.LoginId);
		if(TextUtils.isEmpty(token)){
			MetroApplication.getInstance().showToast(R.string.token_timeout);
			MetroApplication.getInstance().exitApplication();
		}else{
			// The header carries the LoginId as decimal text, so 1024 is sent as "1024".
			httpPost.setHeader("LoginId",String.valueOf(MetroApplication.sLoginInfo.LoginId));
		}
	}

	/**
	 * Timeouts are in milliseconds: 60 * 1000 = 60000 ms, one minute, for connect, read and
	 * keep-alive.
	 */
	public static final String HTTP_POST = "POST";
	public static final int CONN_TO_TIME = 60 * 1000;
	public static final int READ_TO_TIME = 60 * 1000;
	public static final int KEEP_ALIVE_TIME = 60 * 1000;
	/**
	 * Downloads get 100 * 1000 = 100000 ms, 100 seconds.
	 */
	public static final int DOWNLOAD_TO_TIME = 100 * 1000;
}
