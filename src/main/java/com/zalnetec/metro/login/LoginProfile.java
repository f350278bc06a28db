/*
 * Holds the signed-in user's details in static fields, so every caller in the process shares one
 * copy. Values change only through the setters or through clearInfo. getName picks the nickname
 * first and falls back to the user name.
 */
package com.zalnetec.metro.login;

import android.text.TextUtils;

public class LoginProfile {

    private static String user = "";
    private static String nickName = "";
    private static String userToken = "";
    private static int userId;
    private static String sessionId = "";
    private static int postId;
    private static String postName = "";

    /**
     * Returns the nickname unless it is null or empty, in which case it returns the user name; for
     * example, nickName "" with user "abc" gives "abc".
     */
    public static String getName(){
    	return TextUtils.isEmpty(nickName)?user:nickName;
    }
    
    public static void setUser(String user) {
        LoginProfile.user = user;
    }

    public static void setNickName(String nickName) {
        LoginProfile.nickName = nickName;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static void setUserToken(String userToken) {
        LoginProfile.userToken = userToken;
    }

    public static int getUserId() {
        return userId;
    }

    public static void setUserId(int userId) {
        LoginProfile.userId = userId;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        LoginProfile.sessionId = sessionId;
    }

    public static int getPostId() {
        return postId;
    }

    public static void setPostId(int postId) {
        LoginProfile.postId = postId;
    }
    
    public static String getPostName() {
        return postName;
    }

    public static void setPostName(String postName) {
        LoginProfile.postName = postName;
    }
    
    /**
     * Resets every string to empty and postId to 0, but sets userId to -1 instead of the field's
     * starting value of 0.
     */
    public static void clearInfo(){
    	user = "";
        nickName = "";
        userToken = "";
        userId = -1;
        sessionId = "";
        postId = 0;
        postName = "";
    }
}
