/*
 * Opens the system package installer on an APK file through an ACTION_VIEW intent with the
 * package-archive MIME type.
 */
package com.zalnetec.metro.upg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a verified package file to the system installer.
 */
public class InstallUtils {

	public static void installUserApp(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets this start from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
