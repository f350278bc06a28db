/*
 * Wraps the platform metadata for one android.permission entry so that its label, description and
 * icon can be displayed. The lookup happens once in the constructor, and the getters read the
 * stored PermissionInfo.
 */
package com.zalnetec.metro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;

public class PermissionUtils {
	private final PackageManager packageManager;
	private final PermissionInfo permissionInfo;

	public PermissionUtils(Context context, String name) throws PackageManager.NameNotFoundException {
		packageManager = context.getPackageManager();
		// Throws NameNotFoundException when the platform has no permission by that name.
		permissionInfo = packageManager.getPermissionInfo(toAndroid(name), PackageManager.GET_META_DATA);
	}
	
	/**
	 * Short names get the platform prefix, so "CAMERA" becomes "android.permission.CAMERA".
	 */
	private static String toAndroid(String name) {
		return "android.permission." + name;
	}
	
	public CharSequence getName() {
		String llabel= permissionInfo.loadLabel(packageManager).toString();
		// Only the first character of the label is upper-cased, and the label must not be empty.
		return Character.toUpperCase(llabel.charAt(0))+llabel.substring(1);
	}
	
	public CharSequence getDescription() {
		return permissionInfo.loadDescription(packageManager);
	}
	
	public Drawable getIcon() {
		return permissionInfo.loadIcon(packageManager);
	}
}
