/*
 * Runs the app-upgrade check and reports its result. checkUpgradation claims the static
 * isCheckingUpgradation flag and runs an AsyncTask. In the background the task gathers
 * installed-app and pending-download info, posts the request and filters the server entries in
 * doCheckUpgradation. Back on the UI thread, onPostExecute shows a toast or a dialog, resets the
 * error flags and notifies the registered Handlers. The error flags are instance state: the
 * background step writes them and the post-execute step reads and clears them. wifiConnected
 * throttles automatic checks to once a day, with at least 10 seconds between attempts.
 */
package com.zalnetec.metro.upg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;
import com.zalnetec.metro.upg.provider.UpgSharePre;
import com.zalnetec.metro.utils.NetworkUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpgHttpService {

	/**
	 * Lazily created singleton; the registrant list is static, so Handlers can register without an
	 * instance.
	 */
	private static UpgHttpService mService = null;
	private static RegistrantList mUpgradeRegistrants = new RegistrantList();

	/**
	 * Set when a task starts and cleared in finishUpdateCheck; it stops a second check from
	 * running while one is in flight.
	 */
	public static AtomicBoolean isCheckingUpgradation = new AtomicBoolean(false);

	/**
	 * Set only on HTTP failure and cleared by finishUpdateCheck after each run.
	 */
	private boolean resquestError = false;

	private boolean parserError = false;

	/**
	 * Also true when the reply was empty or the filtered list ends up empty.
	 */
	private boolean isUpgradationNotFound = false;

	/**
	 * Once set, this stays true for the life of the instance, because finishUpdateCheck does not
	 * clear it.
	 */
	private boolean isMyAppNeedForceUpg = false;

	/**
	 * The last toast is kept so the next one can cancel it instead of queueing behind it.
	 */
	private Toast toast;

	/**
	 * Installed app info keyed by package name, filled at the start of each background run.
	 */
	private HashMap<String, InstallAppInfo> upgAppInfoMap;
	/**
	 * Pending or finished downloads keyed by package name, derived from upgAppInfoMap.
	 */
	private HashMap<String, UpgEntityDownload> upgingAppMap;
	/**
	 * Time in milliseconds of the last automatic check that was started; it is separate from the
	 * stored last-check time.
	 */
	private static long lastSyncTry = 0l;
	
	private static final long MIN_TRY_INTERVAL = 10 * 1000;
	private static final long MIN_SYNC_INTERVAL = 24 * 60 * 60 * 1000;// 一天执行一次检查
	private UpgHttpService() {
	}

	/**
	 * Creating the instance also replaces the registrant list, so Handlers registered before the
	 * first getInstance call are dropped.
	 */
	public static UpgHttpService getInstance() {
		if (mService == null) {
			mService = new UpgHttpService();
			mUpgradeRegistrants = new RegistrantList();
		}
		return mService;
	}

	public static void registerForUpgradeEvent(Handler h, int what, Object obj) {
		mUpgradeRegistrants.addUnique(h, what, obj);
	}

	public static void unRegisterForUpgradeEvent(Handler h) {
		mUpgradeRegistrants.remove(h);
	}

	private static void notifyUpgradeEvent() {
		UpgUtils.log("UpgradationHttpService notifyUpgradeEvent");
		mUpgradeRegistrants.notifyRegistrants();
	}

	/**
	 * Example: the last stored auto check was 25 hours ago and the last try 15 seconds ago, so a
	 * check runs. Had the last try been 5 seconds ago, nothing happens. lastSyncTry moves only
	 * when a check starts.
	 */
	public static void wifiConnected(Context ctx) {
		if (UpgSharePre.isAutoUpgrade()) {// 自动更新的开关
			long lastCheckUpg = UpgSharePre.getLastTimeAutoCheckUpgrade();
			long current = System.currentTimeMillis();
			if (current - lastCheckUpg >= MIN_SYNC_INTERVAL
					&& current - lastSyncTry >= MIN_TRY_INTERVAL) {// wifi自动检查
				UpgUtils.log("auto upgrade ");
				UpgUtils.doCheckUpgrade(MetroApplication.getInstance()
						.getApplicationContext(), true,
						true, true);
				lastSyncTry = current;
			} else {
				UpgUtils.log("auto upgrade time's not up, do nothing");
			}
		}
	}

	public void checkUpgradation(final Context context,
			final boolean isAutoUpdate, final boolean isAutoInWifi) {
		// With no network, only a manual check shows a toast; both kinds clear the checkUpgrade
		// flag.
		if (!NetworkUtil.hasNetwork(context)) {
			UpgUtils.log("UpgradationHttpService has not Network stop checking upgradation.");
			if (!isAutoUpdate) {
				showToast(context, R.string.network_not_connected,
						Toast.LENGTH_LONG);
			}
			MetroApplication.checkUpgrade = false;
		} else {
			AsyncTask<Void, Integer, List<UpgEntityApp>> task = new AsyncTask<Void, Integer, List<UpgEntityApp>>() {
				@Override
				protected List<UpgEntityApp> doInBackground(Void... args) {
					List<UpgEntityApp> list;
					try {
						UpgUtils.log("UpgradationHttpService:doInBackground");

						// Installed info must be loaded first, because the download check is
						// derived from it.
						upgAppInfoMap = UpgUtils
								.getUpgradeAppInfoMap(isAutoUpdate);
						upgingAppMap = UpgUtils
								.checkAllUpgradeDownloads(upgAppInfoMap);
						String upgradeUrl = UpgHttpHandler
								.createUpgradeReqUrl();
						String brand = URLEncoder.encode(
								MetroApplication.mBrand, "UTF-8");
						String model = URLEncoder.encode(
								MetroApplication.mModel, "UTF-8");

						String upgradeParas = UpgHttpHandler
								.createUpgradeReqJsonParas(
										upgAppInfoMap.values(), brand, model);

						list = doCheckUpgradation(upgradeUrl, upgradeParas,
								isAutoUpdate, isAutoInWifi);
					} catch (Exception e) {
						UpgUtils.log("UpgradationHttpService:checkUpgradation",
								e);
						// Any failure still yields a list, so onPostExecute runs and releases
						// isCheckingUpgradation.
						list = new ArrayList<UpgEntityApp>();
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<UpgEntityApp> appUpgList) {
					handleUpgradationCheckResponse(context, isAutoUpdate,
							appUpgList);
					// Flags are reset before the notify, so listeners see the check as finished.
					finishUpdateCheck();
					// 通知更新检查的切换
					UpgUtils.log("UpgradationHttpService:onPostExecute=");
					notifyUpgradeEvent();
				}

			};

			// getAndSet claims the flag atomically. If a check is already running, listeners are
			// only notified and this task is never executed. Each run creates a new cached thread
			// pool.
			if (!isCheckingUpgradation.getAndSet(true)) {
				notifyUpgradeEvent();
				task.executeOnExecutor(Executors.newCachedThreadPool());
				UpgUtils.log("UpgradationHttpService:task.execute()");
			} else {
				notifyUpgradeEvent();
			}
		}
	}

	private List<UpgEntityApp> doCheckUpgradation(String url, String params,
			boolean isAutoUpdate, boolean isAutoInWifi) {

		// 1. http发起报文请求,并获得应答
		String response = null;
		try {
			response = UpgHttpHandler.submitHttpRequestPost(url, params);
			UpgUtils.log("---doCheckUpgradation response:" + response);
		} catch (Exception exp) {
			UpgUtils.log("doCheckUpgradation: http request error", exp);
			exp.printStackTrace();
			// The response then stays null, so the empty-response branch below also marks the
			// check as not found.
			resquestError = true;
		}

		// 2.解析HTTP 应答
		List<UpgEntityApp> srvAppUpgList = new ArrayList<UpgEntityApp>();
		if (!TextUtils.isEmpty(response)) {
			UpgUtils.log("response=" + response);
			try {
				// parseJson returns null on malformed JSON without throwing; the null checks below
				// and in handleUpgradationCheckResponse treat that as nothing found.
				srvAppUpgList = UpgHttpHandler.parseJson(response);
			} catch (Throwable exp) {
				UpgUtils.log("doCheckUpgradation: parse version error");
				exp.printStackTrace();
				parserError = true;
			}
		} else {
			isUpgradationNotFound = true;
			UpgUtils.log("response isempty, no version to upgrade");
		}

		// 更新检测时间戳
		if (!resquestError && !parserError) {
			if (isAutoInWifi) {
				UpgSharePre.updateLastTimeAutoCheckUpgrade();
			} else {
				UpgSharePre.updateLastTimeCheckUpgrade();
			}
		}

		// 3.判定(ptime=ctime) || ( ptime > ctime &&连续)
		if (!isUpgradationNotFound && srvAppUpgList != null
				&& srvAppUpgList.size() > 0) {
			// 遍历副本，以便在循环中删除列表元素
			for (UpgEntityApp srvUpgApp : new ArrayList<UpgEntityApp>(srvAppUpgList)) {
				UpgUtils.log("srvUpgApp==" + srvUpgApp.toString());
				String pkg = srvUpgApp.pkgName;
				// *********************************************************************3.1
				// 服务端的版本号小于或等于手机安装app的版本号，应删除服务端的更新记录
				if (upgAppInfoMap.containsKey(pkg)) {
					InstallAppInfo pkgInfo = upgAppInfoMap.get(pkg);
					// Example: installed 12 and server 12 means the entry is dropped.
					if (srvUpgApp.verCode <= pkgInfo.verCodeCur) {
						srvAppUpgList.remove(srvUpgApp);
					}
				}
				// *********************************************************************3.2
				// 本地没有直接连续升级，否则判断下版本的连续性
				boolean isNeedJudgeForceUpg = false;
				if (upgingAppMap.containsKey(pkg)) {
					UpgEntityDownload upgingApp = upgingAppMap.get(pkg);
					if (srvUpgApp.verCode == upgingApp.verCode) {// 相等的情况
																	// 更新任务正在进行或者已经更新
					} else if (srvUpgApp.verCode > upgingApp.verCode) {
						// 版本号递增,清除之前的记录,提示连续更新时后面的提示不会出现
						UpgUtils.clearRecordByDownloadInfo(upgingApp);
						isNeedJudgeForceUpg = true;
					} else {// 本地版本号比服务器的高，说明之前服务器曾更新，此时无需继续判定
						// 无需解析下载url，MD5等属性
						srvAppUpgList.remove(srvUpgApp);
					}
				} else {// 没有正在更新的升级包
					isNeedJudgeForceUpg = true;
				}

				if (isNeedJudgeForceUpg && upgAppInfoMap.containsKey(pkg)) {
					InstallAppInfo appInfo = upgAppInfoMap.get(pkg);
					// Forced upgrade applies only to this app's own package. Example: minimum 10
					// with installed 8 sets the flag.
					if (srvUpgApp.verMin > appInfo.verCodeCur
							&& MetroApplication.pkgName.equals(pkg)) {
						// 最小版本号大于当前手机上的版本号，表示相邻版本差距过大,需要强制升级
						isMyAppNeedForceUpg = true;
						MetroApplication.isMyAppNeedForceUpg = true;
					}
				}
			}
		}
		// 4.更新upgAppSrvInfos
		UpgUtils.updateUpgAppSrvInfos(srvAppUpgList);

		// 5.针对来自于自动检测，Wifi下下载
		if (isAutoInWifi) {
			if (srvAppUpgList != null) {
				for (UpgEntityApp beanApp : srvAppUpgList) {
					UpgUtils.autoDownloadAndInstallInWifi(beanApp);
				}
			}
			srvAppUpgList = new ArrayList<UpgEntityApp>();
		}

		return srvAppUpgList;
	}

	/**
	 * The branches are checked in priority order: request error, parse error, found, not found.
	 * Toasts appear only for manual checks.
	 */
	private void handleUpgradationCheckResponse(Context context,
			boolean isAutoUpdate, List<UpgEntityApp> appUpgList) {
		isUpgradationNotFound = isUpgradationNotFound || appUpgList == null
				|| appUpgList.size() == 0;
		UpgUtils.log("isAutoUpdate=" + isAutoUpdate
				+ "   isUpgradationNotFound =" + isUpgradationNotFound
				+ "   resquestError=" + resquestError
				+ "   parserError =" + parserError);
		if (resquestError) {
			if (!isAutoUpdate) {
				showToast(context, R.string.network_error, Toast.LENGTH_SHORT);
			}
			MetroApplication.checkUpgrade = false;
		} else if (parserError) {
			if (!isAutoUpdate) {
				showToast(context, R.string.error_check_update,
						Toast.LENGTH_SHORT);
			}
			MetroApplication.checkUpgrade = false;
		} else if (!isUpgradationNotFound) {
			// A forced upgrade shows the in-progress upgrade view instead of the list of new
			// versions.
			if (isMyAppNeedForceUpg) {
				UpgUtils.showCurUpgrading(context);
			} else {
				UpgUtils.showFoundNewVersions(context, appUpgList, isAutoUpdate);
			}
		} else if (!isAutoUpdate) {
			UpgUtils.log("showToast");
			showToast(context, R.string.no_upgradation_found,
					Toast.LENGTH_SHORT);
		}
	}

	private void finishUpdateCheck() {
		isCheckingUpgradation.set(false);
		resquestError = false;
		parserError = false;
		isUpgradationNotFound = false;
	}

	private void showToast(Context context, int resId, int duration) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, resId, duration);
		toast.show();
	}
}
