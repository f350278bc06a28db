/*
 * Fills the update screens and dialogs with details of an app, picking each value from one of
 * three sources: the server's version entry, the active download, or the installed copy. Each
 * display method takes the same new-upgrade and in-upgrading flags and checks those sources in
 * that order. showDetailedUpgDialog builds the version dialog, and its confirm button hands off to
 * UpgUtils.doUpgradation. onDownloadRequestError handles a failed download request by checking
 * whether the user has disabled the system download provider. Most helpers use the application
 * context from MetroApplication, so they can run without an Activity.
 */
package com.zalnetec.metro.upg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;
import com.zalnetec.metro.utils.DESUtil;
import com.zalnetec.metro.utils.FileUtil;
import com.zalnetec.metro.widget.DialogActivity;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpgUiUtil {
	/**
	 * Package of the system download provider, whose enabled state is checked after a download
	 * request fails.
	 */
	public final static String DOWNLOAD_MANAGE_PKG = "com.android.providers.downloads";

	public static void onDownloadRequestError(Context context, String errMsg,
			Exception e) {
		if (MetroApplication.IS_DEBUG)
			e.printStackTrace();

		PackageManager packageManager = context.getPackageManager();
		int flags = packageManager
				.getApplicationEnabledSetting(DOWNLOAD_MANAGE_PKG);
		// The dialog only appears when the user has disabled the provider. In every other state
		// the error is only printed in debug builds, and errMsg goes unused.
		if (flags == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			Intent intentT = new Intent();
			intentT.putExtra("messageStr", errMsg);
			intentT.putExtra("dailog_type", UpgConstants.SHOW_DIALOG_DOWNLOADMANAGE_DISABLE);
			// NEW_TASK is needed because the caller may pass a non-Activity context.
			intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentT.setClass(context.getApplicationContext(),
					DialogActivity.class);
			context.startActivity(intentT);
		}
	}

	static void showDetailedUpgDialog(final Activity context,
			final UpgEntityApp versionApp, boolean canUpg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT);
		View customView = View.inflate(context,
				R.layout.upg_dlg_found_newversion, null);

		TextView title = (TextView) customView.findViewById(R.id.dlg_title);
		TextView desp = (TextView) customView.findViewById(R.id.desp);
		TextView time = (TextView) customView.findViewById(R.id.rls_time);
		TextView verLabel = (TextView) customView.findViewById(R.id.ver_label);
		final CheckBox onlyInWIFI = (CheckBox) customView
				.findViewById(R.id.only_wifi);
		// An empty appName falls back to the new_version_title string formatted with verName.
		String titleText = versionApp.appName;
		if (TextUtils.isEmpty(titleText)) {
			titleText = context.getString(R.string.new_version_title,
					versionApp.verName);
		}
		title.setText(titleText);
		desp.setText(versionApp.verDesp);
		desp.setMovementMethod(ScrollingMovementMethod.getInstance());
		if (TextUtils.isEmpty(versionApp.verRlsTime)) {
			time.setVisibility(View.GONE);
		} else {
			try {
				DateFormat format = SimpleDateFormat.getDateInstance();
				// verRlsTime holds epoch milliseconds as text, shown as a date in the default
				// locale. A non-numeric value throws, and the catch hides the row.
				String text = format.format(new Date(Long
						.parseLong(versionApp.verRlsTime)));
				time.setText(context.getString(R.string.version_rls_time, text));
				time.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
				time.setVisibility(View.GONE);
			}
		}
		verLabel.setText(context.getString(R.string.version_label,
				versionApp.verName));
		onlyInWIFI.setVisibility(View.VISIBLE);
		// The Wi-Fi-only box starts checked. Its state is read only when the confirm button is
		// clicked, so the user's last choice is what counts.
		onlyInWIFI.setChecked(true);
		builder.setView(customView);
		if (canUpg) {
			String cfmStr = null;
			// A positive installed version code means a copy already exists, so the button says
			// "upgrade". Otherwise it says "download".
			if (versionApp.verCodeCur > 0)
				cfmStr = context.getString(R.string.opt_upgrade);
			else
				cfmStr = context.getString(R.string.opt_download);
			builder.setPositiveButton(cfmStr,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean isOnlyInWIFI = onlyInWIFI.isChecked();
							UpgUtils.doUpgradation(versionApp, isOnlyInWIFI,
									true);
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			// Without canUpg the dialog only shows information: the checkbox is hidden and the
			// single button just closes it.
			onlyInWIFI.setVisibility(View.GONE);
			builder.setPositiveButton(android.R.string.yes, null);
		}
		Dialog verDialog = builder.create();
		// The dialog can be closed with Back or by touching outside it.
		verDialog.setCancelable(true);
		verDialog.setCanceledOnTouchOutside(true);
		verDialog.show();
	}

	public static void displayAppLaunch(final String pkg,
			TextView btnLaunch) {
		// Uses the application context rather than a caller's Activity, which is why the click
		// handler adds NEW_TASK.
		final Context context = MetroApplication.getInstance();
		final PackageManager mPm = context.getPackageManager();
		final String pkgName = context.getPackageName();
		boolean isExist = (mPm.getLaunchIntentForPackage(pkg) != null);
		// The button is hidden for packages without a launcher entry and for this app's own
		// package.
		if (isExist && !pkgName.equals(pkg)) {
			btnLaunch.setText(R.string.opt_launch);
			btnLaunch.setBackgroundResource(R.drawable.upg_btn_bg_green);
			btnLaunch.setEnabled(true);
			btnLaunch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The launch intent is looked up again on click, because the package may have
					// been removed since the button was shown. A null result makes the click do
					// nothing.
					Intent intent = mPm.getLaunchIntentForPackage(pkg);
					if (intent == null)
						return;
					// started from the application context, so a new task is required
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
			btnLaunch.setVisibility(View.VISIBLE);
		} else {
			btnLaunch.setVisibility(View.GONE);
		}
	}

	public static void displayAppSize(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			UpgEntityDownload upgingApp, InstallAppInfo installedAppInfo,
			TextView sizeTv) {
		// -1 stands for "unknown". For example, an installed app whose appSizeCur is 0, with no
		// upgrade or download, keeps -1 and shows the upg_unknown text.
		long appSize = -1;
		Context context = MetroApplication.getInstance();
		if (isNewUpgFound) {
			appSize = serverBeanApp.getVerSize();
		} else if (isInUpgrading) {
			appSize = upgingApp.getVerSize();
		} else if (installedAppInfo.verCodeCur > 0
				&& installedAppInfo.appSizeCur > 0) {
			appSize = installedAppInfo.appSizeCur;
		}
		if (appSize < 0) {
			sizeTv.setText(context.getString(R.string.size_label,
					context.getString(R.string.upg_unknown)));
		} else {
			sizeTv.setText(context.getString(R.string.size_label,
					FileUtil.formatFileSizeEliminate0End(appSize)));
		}
	}

	public static void displayAppVer(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			UpgEntityDownload upgingApp, InstallAppInfo installedAppInfo,
			TextView versionTv) {
		Context context = MetroApplication.getInstance();
		String appVer = null;
		// Sets the fallback text from install state first. A non-empty server or download version
		// name can replace it below.
		if (installedAppInfo.verCodeCur > 0) {
			if (!TextUtils.isEmpty(installedAppInfo.verNameCur)) {
				appVer = installedAppInfo.verNameCur;
			} else {
				appVer = context.getString(R.string.upg_unknown);
			}
		} else {
			appVer = context.getString(R.string.status_not_installed);
		}
		// A new upgrade with an empty verName falls through to the next checks. If nothing else
		// applies, the installed version is shown with the current-version label instead of the
		// new-version label.
		if (isNewUpgFound && !TextUtils.isEmpty(serverBeanApp.verName)) {
			appVer = serverBeanApp.verName;
			versionTv.setText(context.getString(R.string.new_version_label,
					appVer));
		} else if (isInUpgrading && !TextUtils.isEmpty(upgingApp.verName)) {
			appVer = upgingApp.verName;
			versionTv.setText(context.getString(R.string.new_version_label,
					appVer));
		} else {
			versionTv.setText(context.getString(R.string.cur_version_label,
					appVer));
		}
	}

	public static void displayAppSmallIc(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			InstallAppInfo installedAppInfo, ImageView appic) {
		// imageUrl stays empty unless an upgrade branch matches. Both the new-upgrade and
		// in-upgrading branches read the server entity's small picture.
		String imageUrl = "";
		if (isNewUpgFound && !TextUtils.isEmpty(serverBeanApp.verSmallPic)) {
			imageUrl = serverBeanApp.verSmallPic;
		} else if (isInUpgrading
				&& !TextUtils.isEmpty(serverBeanApp.verSmallPic)) {
			imageUrl = serverBeanApp.verSmallPic;
		} else if (installedAppInfo.icDrawable != null) {
			// Clears the previous image before setting the installed icon. If no branch matches,
			// the view keeps whatever it already showed.
			appic.setImageResource(0);
			appic.setImageDrawable(installedAppInfo.icDrawable);
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			// Picasso loads the image asynchronously, showing the launcher icon while loading and
			// again if the load fails.
			Picasso.with(MetroApplication.getInstance())
					.load(imageUrl)
					.placeholder(R.drawable.ic_launcher)
					.error(R.drawable.ic_launcher).into(appic);
		}
	}

	public static void displayAppName(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			UpgEntityDownload upgingApp, InstallAppInfo installedAppInfo,
			TextView nameTv) {
		String appName = "";
		if (isNewUpgFound && !TextUtils.isEmpty(serverBeanApp.appName)) {
			appName = serverBeanApp.appName;
		} else if (isInUpgrading && !TextUtils.isEmpty(upgingApp.appName)) {
			appName = upgingApp.appName;
		} else if (installedAppInfo != null
				&& !TextUtils.isEmpty(installedAppInfo.appName)) {
			appName = installedAppInfo.appName;
		}
		if (!TextUtils.isEmpty(appName)) {
			nameTv.setText(appName);
		} else {
			// Sets empty text explicitly so an earlier name does not stay on the view.
			nameTv.setText("");
		}
	}

	public static void displayAppRlsTime(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			UpgEntityDownload upgingApp, TextView rlsTv) {
		// The release time depends only on serverBeanApp. The flags and upgingApp are not
		// consulted.
		if (serverBeanApp != null
				&& !TextUtils.isEmpty(serverBeanApp.verRlsTime)) {
			try {
				DateFormat format = SimpleDateFormat.getDateInstance();
				String text = format.format(new Date(Long
						.parseLong(serverBeanApp.verRlsTime)));
				rlsTv.setText(MetroApplication.getInstance().getString(
						R.string.version_rls_time, text));
				rlsTv.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// A time that cannot be parsed hides the row without printing the exception.
				rlsTv.setVisibility(View.GONE);
			}
		} else {
			rlsTv.setVisibility(View.GONE);
		}

	}

	public static void displayAppDesc(boolean isNewUpgFound,
			boolean isInUpgrading, UpgEntityApp serverBeanApp,
			UpgEntityDownload upgingApp, TextView descTv) {
		String appDesc = "";
		if (serverBeanApp != null && !TextUtils.isEmpty(serverBeanApp.verDesp)) {
			appDesc = serverBeanApp.verDesp;
		}
		if (!TextUtils.isEmpty(appDesc)) {
			// Scrolling is enabled only when there is text to show.
			descTv.setMovementMethod(ScrollingMovementMethod.getInstance());
			try {
				// The description is decrypted with DESUtil and then parsed as HTML. Any exception
				// in either step shows upg_no_desc instead of partial text.
				descTv.setText(Html.fromHtml(DESUtil.decryptDES(appDesc,
						"DES_KEY_PLACEHOLDER")));
			} catch (Exception e) {
				e.printStackTrace();
				descTv.setText(R.string.upg_no_desc);
			}
		} else {
			descTv.setText(R.string.upg_no_desc);
		}
	}
}
