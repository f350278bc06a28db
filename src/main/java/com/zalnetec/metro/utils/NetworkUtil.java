/*
 * Reports the device's connectivity through ConnectivityManager. getNetworkType sorts the active
 * network into the three int codes declared below, and hasNetwork and isMobileDataConnected are
 * simple checks on that code. isWifiConnected and isNetworkConnected query the manager directly
 * instead.
 */
package com.zalnetec.metro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static final int NETWORK_OT = 40000;
	
	  /**
     * 
     * none.
     */
    public static final int NO_CONNECTION = 0;
    
    /**
     * Wi-Fi.
     */
    public static final int WIFI = 1;
    
    /**
     * mobile.
     */
    public static final int MOBILE = 2;
	
    /**
     * the tag label.
     */
    private static final String TAG = "Networkutil";

	  /**
     * Get the network type of the terminal.
     * 
     * @param mContext
     *            context
     * @return the network type
     */
    public static int getNetworkType(Context mContext) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        int networkType = NO_CONNECTION;
        // Any active network that is not Wi-Fi, Ethernet for example, is reported as MOBILE; no
        // active network gives NO_CONNECTION. mContext must not be null here.
        if (networkInfo != null) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = WIFI;
            } else {
                networkType = MOBILE;
            }
        }
        
        return networkType;
    }

    /**
	 * Whether the terminal had network connection ability.
	 * 
	 * @param mContext
	 *            context
	 * @return is had network connection ability 
	 */
    public static boolean hasNetwork(Context mContext) {
        int networkType = getNetworkType(mContext);
        if (networkType == NO_CONNECTION) {
            return false;
        }

        return true;
    }

    public static boolean isWifiConnected(Context mContext) {

    	// Looks at the Wi-Fi network itself rather than the active one and counts CONNECTING as
    	// connected; a null context or missing Wi-Fi info gives false.
    	if(mContext!=null){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWiFiNetworkInfo != null) {
			if (NetworkInfo.State.CONNECTED == mWiFiNetworkInfo.getState() || NetworkInfo.State.CONNECTING == mWiFiNetworkInfo.getState()) {
				return true;
			} else {
				return false;
			}
        } 
    	}

		return false;
    }
    
    public static boolean isMobileDataConnected(Context mContext) {
    	 int networkType = getNetworkType(mContext);
    	 if (networkType == MOBILE) {
    	 	return true;
    	 }
        return false;
    }
    

    public static boolean isNetworkConnected(Context context){
		boolean result = false;
		
		// The broad catch turns a null context into false instead of an exception.
		try{
			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conn != null && conn.getActiveNetworkInfo()!=null){
				result = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	} 	
}
