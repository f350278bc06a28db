package com.zalnetec.metro.utils;

import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File helpers used by the upgrade download records.
 */
public class FileUtil {

	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/**
	 * True when a new, non-empty path differs from the recorded one. An empty new path never counts
	 * as a change, so a record is not overwritten with nothing.
	 */
	public static boolean isFilePathChanged(String newPath, String oldPath) {
		return !TextUtils.isEmpty(newPath) && !newPath.equals(oldPath);
	}

	public static boolean deleteFileIfExists(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/**
	 * Formats a byte count with at most two decimals and no trailing zeros, for example 1536 gives
	 * "1.5KB" and 2097152 gives "2MB".
	 */
	public static String formatFileSizeEliminate0End(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + UNITS[unit];
	}
}
