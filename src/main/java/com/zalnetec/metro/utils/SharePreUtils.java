/*
 * Stores login and server-config strings in one private SharedPreferences file through static
 * getters and setters. init must run before any other method, because every accessor goes through
 * the static userPrf that init creates; until then userPrf is null and any call throws
 * NullPointerException. Getters return an empty string when the key is absent. Setters write at
 * once with commit, and those that return a boolean pass on commit's success flag.
 */
package com.zalnetec.metro.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtils{
	
	private static final String USER_PREFERENCE_NAME = "com.zalnetec.metro_user";
	
	private static final String CHANNELID = "channelid";
	private static final String USERID = "userid";
	
	private static final String LOGIN_HISTORY = "login_history";
	private static final String USERNAME = "user_name";
	private static final String PASSWORD = "password";
	
	private static final String SERVER_CFG_IP = "server_cfg_ip";
	private static final String SERVER_CFG_PORT = "server_cfg_port";
	
	private static SharedPreferences userPrf;
	private static Context mContext;
	
	/**
	 * Keeps the context in a static field and opens the file in MODE_PRIVATE; calling it again
	 * replaces both.
	 */
	public static void init(Context ct){
		mContext = ct;
		userPrf = mContext.getSharedPreferences(USER_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the raw comma-terminated list that setLoginHistory builds, or an empty string before
	 * any login is recorded.
	 */
	public static String getLoginHistory(){
		return userPrf.getString(LOGIN_HISTORY, "");
	}
	
	/**
	 * Builds a comma-terminated list with the newest name first: recording amy and then bob gives
	 * "bob,amy,". A comma is put in front of the stored list so the first entry can match too,
	 * since ",amy," contains ",amy,". A name already in the list is not moved to the front, and
	 * nothing is written for it.
	 */
	public static void setLoginHistory(String username){
		String longhistory = userPrf.getString(LOGIN_HISTORY, "");
		if (!("," + longhistory).contains("," + username + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, username + ",");
			userPrf.edit().putString(LOGIN_HISTORY, sb.toString()).commit();
		}
	}
	
	public static void saveServerCfgIp(String cfgIp){
		userPrf.edit().putString(SERVER_CFG_IP,cfgIp).commit();
	}
	
	public static void saveServerCfgPort(String cfgPort){
		userPrf.edit().putString(SERVER_CFG_PORT,cfgPort).commit();
	}
	
	/**
	 * Removes the key instead of storing an empty value, so a later read gets the getter's
	 * default.
	 */
	public static void clearServerCfgIp(){
		userPrf.edit().remove(SERVER_CFG_IP).commit();
	}
	
	public static void clearServerCfgPort(){
		userPrf.edit().remove(SERVER_CFG_PORT).commit();
	}
	
	public static String getUserName(){
		return userPrf.getString(USERNAME, "");
	}
	
	public static boolean setUserName(String username){
		return userPrf.edit().putString(USERNAME, username).commit();
	}
	
	public static String getPassword(){
		return userPrf.getString(PASSWORD, "");
	}
	
	public static boolean setPassword(String pwd){
		return userPrf.edit().putString(PASSWORD, pwd).commit();
	}
	
	public static String getPushUserId(){
		return userPrf.getString(USERID, "");
	}
	
	public static boolean setPushUserId(String userid){
		return userPrf.edit().putString(USERID, userid).commit();
	}
	
	public static String getPushChanId(){
		return userPrf.getString(CHANNELID, "");
	}
	
	public static boolean setPushChanId(String chanId){
		return userPrf.edit().putString(CHANNELID, chanId).commit();
	}
	
}
