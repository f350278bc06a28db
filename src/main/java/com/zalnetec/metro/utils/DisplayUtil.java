package com.zalnetec.metro.utils;

import android.content.Context;

/**
 * Screen size read once at start-up; init must run before widthPixels is used.
 */
public class DisplayUtil {

	public static int widthPixels;

	public static void init(Context context) {
		widthPixels = context.getResources().getDisplayMetrics().widthPixels;
	}
}
