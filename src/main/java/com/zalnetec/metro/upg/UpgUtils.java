/*
 * Runs the app's self-upgrade flow: it decides when to ask the server for updates, stores server
 * version data and download records through UpgProviderHelper, shows the found-update dialog or
 * details screen, and reacts to finished downloads by checking the file's MD5 and starting the
 * install. A chosen version goes to DownloadMngWapper through doUpgradation, and
 * enqueueAppDownloadInfo stores the download id with its record. doAfterDownloadComplete later
 * finds that record by the id, saves the file path and a verifying state, and passes the file to
 * checkAndInstallApk. checkAllUpgradeDownloads matches stored records against installed versions
 * and DownloadManager status. Static fields on MetroApplication (checkUpgrade,
 * isMyAppNeedForceUpg) hold state shared with other classes.
 */
package com.zalnetec.metro.upg;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.widget.Toast;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.DownloadInfo;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;
import com.zalnetec.metro.upg.provider.UpgProviderHelper;
import com.zalnetec.metro.upg.provider.UpgSharePre;
import com.zalnetec.metro.utils.FileUtil;
import com.zalnetec.metro.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class UpgUtils {

	public static final String TAG = "Metro_Upgrade";
	final static String BUNDLE_APP_KEY = "bundle_app_key";
	final static String BUNDLE_UPGING_KEY = "bundle_upging_key";
	final static String BUNDLE_PKG_KEY = "bundle_pkg_key";

	/**
	 * Extra keys and values read by UpgDialogActivity: DAILOG_TYPE picks a single-version dialog
	 * (VERSION_OBJ_KEY holds the app) or a multi-version one (VERSION_NUM holds the count).
	 */
	final static String VERSION_OBJ_KEY = "version_obj_key";
	final static String VERSION_NUM = "version_num";
	final static String DAILOG_TYPE = "dailog_type";
	final static int DIALOG_TYPE_FOUND_UPGRADE = 1;
	final static int DIALOG_TYPE_FOUND_MUTI_UPGRADE = 2;

	/**
	 * The server is asked only when the check is forced, has not run yet in this process
	 * (checkUpgrade still false), or the stored check interval has run out. checkUpgrade is set
	 * before the request, so a second call in the same process is skipped unless forced or timed
	 * out. The application context is passed so the service keeps no reference to the caller's
	 * activity.
	 */
	public static void doCheckUpgrade(Context context, boolean isForce,
			boolean isAutoUpgrade, boolean isAutoInWifi) {
		if (isForce || !MetroApplication.checkUpgrade || UpgSharePre.isCheckUpgradeTimeout()) {
			UpgUtils.log("doCheckUpgrade:isForce=" + isForce
					+ "   isAutoUpgrade=" + isAutoUpgrade
					+ "   isAutoInWifi=" + isAutoInWifi);
			MetroApplication.checkUpgrade = true;
			UpgHttpService.getInstance().checkUpgradation(
					context.getApplicationContext(), isAutoUpgrade,
					isAutoInWifi);
		}
	}

	/**
	 * The third download argument is the inverse of isUserOpt, so a user-started upgrade passes
	 * false and any other caller passes true.
	 */
	static void doUpgradation(UpgEntityApp versionApp, boolean onlyInWifi,
			boolean isUserOpt) {
		Context context = MetroApplication.getInstance();
		DownloadMngWapper.getInstance(MetroApplication.getInstance()).download(
				context, versionApp, !isUserOpt, onlyInWifi);
	}

	static void doIgnore(UpgEntityApp versionApp) {
		String pkgName = versionApp.pkgName;
		ContentValues values = new ContentValues();
		values.put("pkg_name", pkgName);
		values.put("ver_code", versionApp.verCode);
		values.put("ver_code_min", versionApp.verMin);
		// Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000. Adding it to the current
		// time gives the end of the ignore, stored under the column name as spelled.
		long onceIgnoreTime = 7L * 24 * 3600 * 1000;
		values.put("igonre_end_time",
				new Date().getTime() + onceIgnoreTime);
		
		UpgProviderHelper.UpgradeAppIgnore.addOrUpdateAppIgnore(
				pkgName, values);
	}

	/**
	 * The download id and Wi-Fi flag are written into versionApp before the row is built, so the
	 * caller's object and the stored record agree. The row is keyed by package name, so queueing a
	 * package again replaces its earlier record. The installed version code is stored as
	 * ver_code_base.
	 */
	static void enqueueAppDownloadInfo(UpgEntityApp versionApp,
			long addTaskId, boolean isWifiOnly) {
		versionApp.downloadId = addTaskId;
		versionApp.isOnlyinwifi = isWifiOnly;
		String pkgName = versionApp.pkgName;
		ContentValues values = new ContentValues();
		values.put("app_name", versionApp.appName);
		values.put("app_type", versionApp.appType);
		values.put("pkg_name", versionApp.pkgName);
		values.put("ver_code", versionApp.verCode);
		values.put("ver_name", versionApp.verName);
		values.put("ver_code_min", versionApp.verMin);
		values.put("ver_code_base", versionApp.verCodeCur);
		values.put("full_apk_md5", versionApp.fullApkMd5);
		values.put("full_apk_size", versionApp.fullApkSize);
		values.put("diff_file_md5", versionApp.diffFileMd5);
		values.put("diff_file_size", versionApp.diffFileSize);
		values.put("old_md5", versionApp.oldMd5);
		values.put("download_id", versionApp.downloadId);
		// The flag is stored as 1 or 0 because ContentValues keeps it as an integer column.
		values.put("download_wifi_only",
				versionApp.isOnlyinwifi ? 1 : 0);
		UpgProviderHelper.UpgradeAppDownloadInfo.addOrUpdateAppDownloadInfo(pkgName, values);
	}

	static void showFoundNewVersions(Context context,
			List<UpgEntityApp> appUpgList, boolean isAutoUpdate) {
		if (appUpgList == null || appUpgList.size() == 0) {
			return;
		}
		// An automatic check does not offer again a version the user ignored, until the ignore ends.
		if (isAutoUpdate) {
			List<UpgEntityApp> offered = new ArrayList<UpgEntityApp>();
			for (UpgEntityApp app : appUpgList) {
				if (!UpgProviderHelper.UpgradeAppIgnore.isIgnored(app.pkgName, app.verCode)) {
					offered.add(app);
				}
			}
			appUpgList = offered;
			if (appUpgList.size() == 0) {
				return;
			}
		}

		// When the details screen is already showing, it is brought forward with no extras, and
		// the list is not passed in.
		if (UpgAppDetailsActivity.isOnForeground) {
			Intent intentT = new Intent();
			intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentT.setClass(context, UpgAppDetailsActivity.class);
			context.startActivity(intentT);
		} else {
			int upgAppSize = appUpgList.size();

			UpgUtils.log("showFoundNewVersions, upgAppSize=" + upgAppSize);
			Intent intentT = new Intent();
			Bundle bundle = new Bundle();
			// One app gets its own dialog, with upgrade and ignore; several get the count.
			if (upgAppSize == 1) {
				intentT.putExtra(UpgUtils.DAILOG_TYPE, UpgUtils.DIALOG_TYPE_FOUND_UPGRADE);
				bundle.putSerializable(UpgUtils.VERSION_OBJ_KEY, appUpgList.get(0));
			} else {
				intentT.putExtra(UpgUtils.DAILOG_TYPE,
						UpgUtils.DIALOG_TYPE_FOUND_MUTI_UPGRADE);
				bundle.putInt(UpgUtils.VERSION_NUM, upgAppSize);
			}
			intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentT.putExtras(bundle);
			intentT.setClass(context, UpgDialogActivity.class);
			context.startActivity(intentT);
		}
	}

	/**
	 * The check is posted to the main looper, so it runs later on the main thread and the caller
	 * returns at once. isMyAppNeedForceUpg is reset first and then set by either of two checks.
	 * The first uses the stored download record and the second uses the stored server info.
	 * Example with curVerCode 10: a record with verCode 12 and verMin 11 forces the upgrade and
	 * opens the details screen. With curVerCode 12 the same record is already installed and is
	 * cleared. Both checks can open the details screen in one run.
	 */
	public static void checkMyUpgradationStatus(final Context context, final int curVerCode) {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable callback = new Runnable() {
			@Override
			public void run() {
                MetroApplication.isMyAppNeedForceUpg = false;
				String pkgName = MetroApplication.pkgName;
				UpgEntityDownload upgingApp = UpgProviderHelper.UpgradeAppDownloadInfo
						.getAppDownloadInfoByPkgName(pkgName);
				UpgUtils.log("checkAppUpgradeStatus + upgingApp= " + upgingApp);
				// A verCode of 0 or less is treated as no usable record.
				if (upgingApp != null && upgingApp.verCode > 0) {
					int dbUpgVerCode = upgingApp.verCode;
					int dbUpgVerCodeMin = upgingApp.verMin;
					if (curVerCode >= dbUpgVerCode) {

						UpgUtils.clearRecordByDownloadInfo(upgingApp);
					} else if (dbUpgVerCodeMin > curVerCode) {
                        MetroApplication.isMyAppNeedForceUpg = true;
						UpgUtils.showCurUpgrading(context);
					}
				}
				// The server minimum alone decides here. A server verMin of 11 forces the upgrade
				// for any installed code below 11, even when no download record exists.
				UpgEntityApp srvBeanApp = UpgProviderHelper.UpgradeAppSrvInfo
						.getUpgAppInfoByPkg(pkgName);
				if (srvBeanApp != null && srvBeanApp.verCode > 0) {

					int srvUpgVerCodeMin = srvBeanApp.verMin;

					if (srvUpgVerCodeMin > curVerCode) {
                        MetroApplication.isMyAppNeedForceUpg = true;
						UpgUtils.showCurUpgrading(context);
					}
				}
			}
		};
		handler.post(callback);
	}

	public static void showCurUpgrading(Context context) {
		Intent intentT = new Intent();
		intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentT.setClass(context, UpgAppDetailsActivity.class);
		context.startActivity(intentT);
	}

	/**
	 * Runs on the main thread after being posted. The record is found by its DownloadManager id,
	 * and a missing record or an id of 0 or less ends the call. If the finished file cannot be
	 * found, the whole record is cleared so a new download can start. Otherwise the path goes into
	 * the column for the record's type (full APK or diff), the state becomes verifying, and
	 * checking starts. Other types get no path or state.
	 */
	static void doAfterDownloadComplete(final long completeId, final Context context) {
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				UpgEntityDownload dbVersionApp = UpgProviderHelper.UpgradeAppDownloadInfo
						.getDownloadInfoByDownloadId(completeId);
				UpgUtils.log("doAfterDownloadComplete + dbVersionApp= "
						+ dbVersionApp);
				if (dbVersionApp == null || dbVersionApp.downloadId <= 0) {
					return;
				}
				File targetApkFile = DownloadMngWapper
						.getInstance(context).queryDownloadFile(completeId,
								context, true);
				if (targetApkFile == null || !(targetApkFile.exists())) {
					UpgUtils.clearRecordByDownloadInfo(dbVersionApp);
					return;
				}
				String newFilePath = targetApkFile.getAbsolutePath();
				UpgUtils.log("doAfterDownloadComplete + newFilePath= "
						+ newFilePath);
				int appType = dbVersionApp.appType;
				ContentValues values = new ContentValues();
				if (appType == UpgEntityDownload.APP_TYPE_FULL_APK) {// full new apk
					values.put("full_apk_path",
							newFilePath);
					values.put("state",
							UpgEntityDownload.FULL_APP_STATE_VERIFYING);
				} else if (appType == UpgEntityDownload.APP_TYPE_DIFF_APK) {
					values.put("diff_file_path",
							newFilePath);
					values.put("state",
							UpgEntityDownload.DIFF_APP_STATE_VERIFYING);
				}
				UpgProviderHelper.UpgradeAppDownloadInfo.updateAppDownloadInfo(
						dbVersionApp._id, values);
				UpgUtils.checkAndInstallApk(context, targetApkFile,
						dbVersionApp);
			}
		};
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(callback);
	}

	/**
	 * The toast is shown on the calling thread, and the MD5 check runs on a background executor. A
	 * diff record is checked against diffFileMd5 and any other type against fullApkMd5. The result
	 * is stored as the type's success or failure state. Any Throwable during checking or saving
	 * returns false, and then no state is written. onPostExecute runs on the main thread and
	 * either starts the install or shows the invalid-APK toast.
	 */
	static void checkAndInstallApk(final Context context, final File apk,
			final UpgEntityDownload dbVersionApp) {
		Toast.makeText(context, R.string.start_validating_apk, Toast.LENGTH_SHORT)
				.show();
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isVerifySuccess = false;
				try {
					if (MetroApplication.IS_DEBUG)
						Log.d(UpgUtils.TAG,
								"checkAndInstallApk:checkFile ....");
					String verMD5 = dbVersionApp.appType == UpgEntityDownload.APP_TYPE_DIFF_APK ? dbVersionApp.diffFileMd5
							: dbVersionApp.fullApkMd5;
					isVerifySuccess = VerificationUtils.doFileMd5Check(verMD5,
							apk);
					ContentValues values = new ContentValues();
					if (isVerifySuccess) {
						if (dbVersionApp.appType == UpgEntityDownload.APP_TYPE_DIFF_APK) {
							values.put("state",
									UpgEntityDownload.DIFF_APP_STATE_VERIFY_SUCCESS);
						} else if (dbVersionApp.appType == UpgEntityDownload.APP_TYPE_FULL_APK) {
							values.put("state",
									UpgEntityDownload.FULL_APP_STATE_VERIFY_SUCCESS);
						}
					} else {
						if (dbVersionApp.appType == UpgEntityDownload.APP_TYPE_DIFF_APK) {
							values.put("state",
									UpgEntityDownload.DIFF_APP_STATE_VERIFY_FAILED);
						} else if (dbVersionApp.appType == UpgEntityDownload.APP_TYPE_FULL_APK) {
							values.put("state",
									UpgEntityDownload.FULL_APP_STATE_VERIFY_FAILED);
						}
					}
					UpgProviderHelper.UpgradeAppDownloadInfo
							.updateAppDownloadInfo(dbVersionApp._id, values);
				} catch (Throwable e) {
					if (MetroApplication.IS_DEBUG)
						Log.e(UpgUtils.TAG,
								"download success, CheckFile fail", e);
					return false;
				}
				return isVerifySuccess;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// A null or false result takes the failure branch, so install starts only after a
				// confirmed MD5 match.
				if (null != result && true == result) {
					UpgUtils.log("checkAndInstallApk:try install");
					InstallUtils.installUserApp(context, apk);
				} else {
					if (MetroApplication.IS_DEBUG) {
						Log.i(UpgUtils.TAG,
								"download success, validate not pass, cancel this install, and delete this file.");
						Log.d(UpgUtils.TAG,
								"invalid file Path=" + apk.getAbsolutePath());
					}
					Toast.makeText(context, R.string.apk_invalid,
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * The map has exactly one entry, this app's own package, built from PackageManager data.
	 */
	public static HashMap<String, InstallAppInfo> getUpgradeAppInfoMap(boolean isAutoUpdate) {
		HashMap<String, InstallAppInfo> pkgMap = new HashMap<String, InstallAppInfo>();
		PackageManager pm = MetroApplication.getInstance().getPackageManager();
		String myPkg = MetroApplication.pkgName;
		{
			InstallAppInfo myInfo = getAppInfoByPkg(myPkg, pm);
			pkgMap.put(myPkg, myInfo);
		}
		
		return pkgMap;

	}
	/**
	 * The list has exactly one element, this app's own package info, in the same form as
	 * getUpgradeAppInfoMap.
	 */
	static List<InstallAppInfo> getUpgradeAppInfoList() {
		List<InstallAppInfo> pkgs = new ArrayList<InstallAppInfo>();
		PackageManager pm = MetroApplication.getInstance().getPackageManager();
		String myPkg = MetroApplication.pkgName;
		{
			InstallAppInfo myInfo = getAppInfoByPkg(myPkg, pm);
			pkgs.add(myInfo);
		}
		
		return pkgs;

	}
	static InstallAppInfo getUpgradeAppInfoByPkg(String pkg) {
		PackageManager pm = MetroApplication.getInstance().getPackageManager();
		InstallAppInfo appInfo = getAppInfoByPkg(pkg, pm);
		return appInfo;
	}
	
	/**
	 * Reconciles every stored download record in two passes. First, each record whose package is
	 * installed at or above its target is cleared; for example, installed 12 against target 12 is
	 * cleared. Second, records with a download id above 0 are looked up in DownloadManager in one
	 * query. Stored file paths are updated when they differ, and finished downloads are checked.
	 * The returned map holds every record read, keyed by package name, including those cleared in
	 * the first pass.
	 */
	public static HashMap<String, UpgEntityDownload> checkAllUpgradeDownloads(
			HashMap<String, InstallAppInfo> upgAppInfoMap) {
		ArrayList<UpgEntityDownload> appList = UpgProviderHelper.UpgradeAppDownloadInfo
				.getAllAppDownloadInfos();
		// Records are indexed by download id so each DownloadManager result can be matched back to
		// its record.
		LongSparseArray<UpgEntityDownload> appMap = new LongSparseArray<UpgEntityDownload>();
		HashMap<String, UpgEntityDownload> dbUpgAppMap = new HashMap<String, UpgEntityDownload>();
		for (UpgEntityDownload beanApp : appList) {
			long recordDownloadId = beanApp.downloadId;
			if (recordDownloadId > 0) {
				appMap.put(recordDownloadId, beanApp);
			}
			// If two records share a package name, the later one in the list replaces the earlier
			// one in the returned map.
			dbUpgAppMap.put(beanApp.pkgName, beanApp);
			if (upgAppInfoMap != null
					&& upgAppInfoMap.containsKey(beanApp.pkgName)) {
				InstallAppInfo myAppInfo = upgAppInfoMap.get(beanApp.pkgName);
				if (myAppInfo.verCodeCur >= beanApp.verCode) {
					UpgUtils.clearRecordByDownloadInfo(beanApp);
				}
			}
		}
		int appNum = appMap.size();
		if (appNum > 0) {
			long[] mIds = new long[appNum];
			for (int i = 0; i < appNum; i++) {
				mIds[i] = appMap.keyAt(i);
			}
			List<DownloadInfo> appDownloads = DownloadMngWapper.getInstance(MetroApplication.getInstance())
					.getDownloadMetaDataList(false, mIds);
			for (DownloadInfo downloadMetaData : appDownloads) {
				String fileName = DownloadMngWapper
						.getFilePathByUri(downloadMetaData.localFileUri);

				UpgEntityDownload beanApp = appMap
						.get(downloadMetaData.downloadId);
				String dbFilePath = beanApp.getDownloadFilePath();
				if (FileUtil.isFilePathChanged(fileName, dbFilePath)) {
					UpgProviderHelper.UpgradeAppDownloadInfo.updateAppDownloadFilePath(fileName, beanApp._id, beanApp.appType);
				}
				// only finished downloads: successful or failed
				if (downloadMetaData.status == DownloadManager.STATUS_SUCCESSFUL
						|| downloadMetaData.status == DownloadManager.STATUS_FAILED) {
					UpgUtils.log("checkAllUpgradeDownloads, beanApp=" + beanApp);
					// A finished download that was never moved into a verifying state goes through
					// the completion path again. This covers completions missed while the app was
					// not running.
					if (!beanApp.isVerifyState()) {
						UpgUtils.doAfterDownloadComplete(
								downloadMetaData.downloadId,
								MetroApplication.getInstance());
					} else {
						// A record ready to install whose full APK file has disappeared is
						// cleared, so it is not offered for install.
						if (beanApp.canInstallState()) {
							File targetApkFile = new File(beanApp.fullApkFilePath);
							if (targetApkFile == null || !targetApkFile.exists()) {
								UpgUtils.clearRecordByDownloadInfo(beanApp);
							}
						}
					}
				}
			}
		}
		return dbUpgAppMap;
	}

	/**
	 * The order is: delete the local file, remove the DownloadManager task, then delete the row.
	 * Calls with null do nothing.
	 */
	public static void clearRecordByDownloadInfo(UpgEntityDownload downloadApp) {
		if (downloadApp != null) {
			FileUtil.deleteFileIfExists(downloadApp.getDownloadFilePath());
			DownloadMngWapper.getInstance(MetroApplication.getInstance()).rmDownload(
					downloadApp.downloadId);
			UpgProviderHelper.UpgradeAppDownloadInfo.delAppDownloadInfoById(downloadApp._id);
		}
	}

	/**
	 * Each server entry is stored with the current time as last_update_time, keyed by package
	 * name. A null list writes nothing.
	 */
	public static void updateUpgAppSrvInfos(List<UpgEntityApp> srvAppUpgList) {
		if (srvAppUpgList != null) {
			for (UpgEntityApp beanApp : srvAppUpgList) {
				ContentValues values = new ContentValues();
				formatContentValuesByBeanAppForSrvInfo(values, beanApp);
				values.put("last_update_time", System.currentTimeMillis());
				UpgProviderHelper.UpgradeAppSrvInfo.addOrUpdateAppSrvInfo(
						beanApp.pkgName, values);
			}
		}
	}

	private static void formatContentValuesByBeanAppForSrvInfo(
			ContentValues values, UpgEntityApp versionApp) {
		// Both app_title and apk_brand take apkBrand.
		values.put("app_title", versionApp.apkBrand);
		values.put("app_name", versionApp.appName);
		values.put("app_type", versionApp.appType);
		values.put("app_test_type", versionApp.appIsTest);
		values.put("apk_brand", versionApp.apkBrand);
		values.put("apk_mode", versionApp.apkMode);
		values.put("pkg_name", versionApp.pkgName);
		values.put("ver_name", versionApp.verName);
		values.put("ver_code", versionApp.verCode);
		values.put("ver_code_min", versionApp.verMin);
		values.put("ver_code_cur", versionApp.verCodeCur);
		values.put("ver_name_cur", versionApp.verNameCur);
		values.put("ver_pic", versionApp.verSmallPic);
		values.put("ver_large_pics", versionApp.verLargePics);
		values.put("ver_rls_time", versionApp.verRlsTime);
		values.put("ver_desp", versionApp.verDesp);
		values.put("full_apk_url", versionApp.fullApkUrl);
		values.put("full_apk_size", versionApp.fullApkSize);
		values.put("full_apk_md5", versionApp.fullApkMd5);
		values.put("min_sdk", versionApp.minSdk);
		values.put("signature", versionApp.signature);
		values.put("diff_file_url", versionApp.diffFileUrl);
		values.put("diff_file_size", versionApp.diffFileSize);
		values.put("diff_file_md5", versionApp.diffFileMd5);
		values.put("old_md5", versionApp.oldMd5);
	}

	/**
	 * Reads the installed version, label, icon and APK size; the size is the file length at
	 * publicSourceDir. If any step throws, for example when the package is not installed, version
	 * code 0, an empty version name and size 0 are set. Fields set before the failure keep their
	 * values.
	 */
	private static InstallAppInfo getAppInfoByPkg(String mPkgName,
			PackageManager pm) {
		InstallAppInfo appInfo = new InstallAppInfo();
		appInfo.pkgName = mPkgName;
		try {
			PackageInfo rdpPkgInfo = pm.getPackageInfo(mPkgName, 0);
			appInfo.verCodeCur = rdpPkgInfo.versionCode;
			appInfo.verNameCur = rdpPkgInfo.versionName;
			appInfo.appName = pm.getApplicationLabel(rdpPkgInfo.applicationInfo)
					.toString();
			appInfo.icDrawable = pm.getApplicationIcon(mPkgName);
			String dir = rdpPkgInfo.applicationInfo.publicSourceDir;
			long size = new File(dir).length();
			appInfo.appSizeCur = size;
		} catch (Exception e) {
			appInfo.verCodeCur = 0;
			appInfo.verNameCur = "";
			appInfo.appSizeCur = 0;
		}
		return appInfo;
	}

	/**
	 * A download starts only when the network is reported connected and the package has no upgrade
	 * already in progress. It is restricted to Wi-Fi and passed as user-initiated.
	 */
	public static void autoDownloadAndInstallInWifi(UpgEntityApp beanApp) {
		Context context = MetroApplication.getInstance().getApplicationContext();
		if (NetworkUtil.isNetworkConnected(context) && !UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(beanApp.pkgName)) {
			UpgUtils.doUpgradation(beanApp, true, true);
		}
	}

	/**
	 * Messages are written only in debug builds, at error level so they show under any log filter.
	 */
	public static void log(String msg) {
		if (MetroApplication.IS_DEBUG)
			Log.e(UpgUtils.TAG, msg);
	}
	public static void log(String msg, Exception e) {
		if (MetroApplication.IS_DEBUG)
			Log.e(UpgUtils.TAG, msg, e);
	}

}
