/*
 * Reports whether the device has an active network through the system ConnectivityManager, and
 * holds a logger that writes only in debug builds.
 */
package com.zalnetec.metro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zalnetec.metro.MetroApplication;

public class NetworkUtils {
	
	public static boolean isNetworkConnected(Context context){
		boolean desc = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the presence of active network info is checked; an exception during the lookup
			// is printed and read as not connected.
			if (conn != null && conn.getActiveNetworkInfo() != null) {
				desc = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return desc;
	}
	
	private static void log(String msg){
		if(MetroApplication.IS_DEBUG){
			Log.d("NetworkUtils", msg);
		}
	}
}
