/*
 * Shows the upgrade state of one app package and drives a single action button that can download,
 * cancel, retry, install or launch it. initViews(Intent) settles the package name and
 * installed-version info. onResume then runs loadAppInfoFromDb on a worker thread, which reads the
 * server's upgrade record and the local download record and posts messages to mDownloadHandler, so
 * that showAppInfoViews and refreshAppStatus redraw on the main thread. A content observer on the
 * upgrade-record table, another on the download table, and a package add/remove/replace receiver
 * each trigger a re-read. These paths write the shared fields mSrvUpgApp, mUpgingApp,
 * mInstalledAppInfo, mDownloadId and mDownloadMetaData, and every render method reads them.
 */
package com.zalnetec.metro.upg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.DownloadInfo;
import com.zalnetec.metro.upg.entity.InstallAppInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;
import com.zalnetec.metro.upg.provider.UpgProviderHelper.UpgradeAppDownloadInfo;
import com.zalnetec.metro.upg.provider.UpgProviderHelper.UpgradeAppSrvInfo;
import com.zalnetec.metro.utils.NetworkUtil;

import java.io.File;

public class UpgAppDetailsActivity extends BaseActivity
{
	/**
	 * URI scheme carried in the data of package broadcasts, so the receiver filter only matches
	 * intents such as "package:a.b.c".
	 */
	private static final String	SCHEME					= "package";
	/**
	 * Handler message codes: DOWNLOAD_MSG_UPDATE redraws only the button and status area, while
	 * MSG_APP_INFO_POPULATED redraws the whole info panel and then the button area.
	 */
	private static final int	DOWNLOAD_MSG_UPDATE		= 1;
	private static final int	MSG_APP_INFO_POPULATED	= 2;

	private Context				mContext;
	private TextView			mTvTitle;
	private ProgressBar			mProgressBar;
	private Button				mOptButton;
	private TextView			mUpgMsg;
	/**
	 * Set true in onResume and false in onPause, so other code can tell whether this screen is in
	 * front.
	 */
	public static boolean		isOnForeground			= false;
	/**
	 * Package the screen describes; a later intent may replace it, and it falls back to the host
	 * application's own package when no extra names one.
	 */
	private String				mAppPkg;

	/**
	 * Latest download-manager snapshot for mDownloadId; null means there is no download progress
	 * to show, and refreshDownloadStatus must only run when it is non-null.
	 */
	private DownloadInfo		mDownloadMetaData		= null;

	/**
	 * Upgrade offered by the server, the installed app's info and the local upgrade record; each
	 * render compares their version codes to decide what to show.
	 */
	private UpgEntityApp		mSrvUpgApp;
	private InstallAppInfo		mInstalledAppInfo;
	private UpgEntityDownload	mUpgingApp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The package receiver is registered through this base context, so
		// unRegisterPackageReceiver must unregister through the same object.
		mContext = this.getBaseContext();
		setContentView(R.layout.upg_mng_details_main);

		initViews(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Re-runs the whole setup for a reused activity; fields keep their old values unless the
		// new extras override them.
		initViews(intent);
		super.onNewIntent(intent);
	}

	@SuppressWarnings("unchecked")
	private void initViews(Intent intent)
	{
		// Later keys overwrite earlier ones, so bundle_pkg_key beats the download record, which
		// beats the server record; e.g. a server record for package A plus bundle_pkg_key B shows
		// B, while mSrvUpgApp still holds A until loadAppInfoFromDb replaces it.
		Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
			UpgEntityApp curSrvApp = (UpgEntityApp) bundle.getSerializable("bundle_app_key");
			if (curSrvApp != null)
			{
				mSrvUpgApp = curSrvApp;
				mAppPkg = mSrvUpgApp.pkgName;
			}

			UpgEntityDownload curUpgApp = (UpgEntityDownload) bundle.getSerializable("bundle_upging_key");
			if (curUpgApp != null)
			{
				mUpgingApp = curUpgApp;
				mAppPkg = mUpgingApp.pkgName;
			}

			final String bunPkg = bundle.getString("bundle_pkg_key");
			if (!TextUtils.isEmpty(bunPkg))
			{
				mAppPkg = bunPkg;
			}
		}

		if (TextUtils.isEmpty(mAppPkg))
		{
			mAppPkg = MetroApplication.pkgName;
		}

		// Installed-version info is read before any rendering, because every version comparison in
		// this class uses verCodeCur.
		mInstalledAppInfo = UpgUtils.getUpgradeAppInfoByPkg(mAppPkg);

		// When the framework returns an earlier instance after a configuration change, its loaded
		// records and handler replace the fresh ones.
		final UpgAppDetailsActivity old = (UpgAppDetailsActivity) getLastNonConfigurationInstance();
		if (null != old)
		{
			copyState(old);
		}

		initViews();
		// The download observer is built here but only registered once a positive download id is
		// known; the record observer is registered at once and stays until onDestroy.
		downloadObserver = new DownloadChangeObserver();
		registerUpgingObserver();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOnForeground = true;
		// The receiver and the data load run on every resume, so changes made while the screen was
		// hidden, such as a finished install, are picked up.
		registerPackageReceiver();
		loadAppInfoFromDb();
	}

	@Override
	protected void onPause()
	{
		// The receiver and the download observer are both dropped while paused; the load on the
		// next resume registers the download observer again if a download exists.
		unRegisterPackageReceiver();
		unRegisterDownloadObserver();
		isOnForeground = false;
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		switch (item.getItemId())
		{
		// Up navigation goes straight to the parent screen and does not pass through checkFinish's
		// force-upgrade dialog.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	protected void onDestroy()
	{
		// The upgrade-record observer lives until destroy, unlike the package receiver and the
		// download observer, so record changes made while paused still trigger a reload. Such a
		// reload registers the download observer again, so it is released here too.
		unRegisterUpgingObserver();
		unRegisterDownloadObserver();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		checkFinish();
	}

	private void checkFinish()
	{
		// While a forced upgrade is pending, back does not close the screen. Confirming asks the
		// application handler to exit the app; cancel only dismisses.
		if (MetroApplication.isMyAppNeedForceUpg)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MetroApplication.getInstance().mHandler.sendEmptyMessage(MetroApplication.EXIT_APP);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).setMessage(getString(R.string.force_upg_exit_msg, getString(R.string.app_name)));
			AlertDialog dg = builder.create();
			dg.show();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Overwrites the freshly read installed info with the earlier instance's copy, along with both
	 * records and the message handler.
	 */
	private void copyState(UpgAppDetailsActivity old)
	{
		mSrvUpgApp = old.mSrvUpgApp;
		mUpgingApp = old.mUpgingApp;
		mInstalledAppInfo = old.mInstalledAppInfo;
		mDownloadHandler = old.mDownloadHandler;
	}

	/**
	 * Reads both records off the main thread and leaves all view work to mDownloadHandler; nothing
	 * happens when mAppPkg is empty. MSG_APP_INFO_POPULATED goes out before the download row is
	 * fetched, so the panel appears first, and DOWNLOAD_MSG_UPDATE follows only if the download
	 * manager has a row for the id.
	 */
	private void loadAppInfoFromDb()
	{
		if (!TextUtils.isEmpty(mAppPkg))
		{
			Thread loadThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mSrvUpgApp = UpgradeAppSrvInfo.getUpgAppInfoByPkg(mAppPkg);

						mUpgingApp = UpgradeAppDownloadInfo.getAppDownloadInfoByPkgName(mAppPkg);

						// filtering already expired or upgraded
						if (mUpgingApp != null && (mInstalledAppInfo.verCodeCur >= mUpgingApp.verCode))
						{
							// Example: installed version 12 and a record for version 12 is cleared
							// and reset, so the screen no longer offers a download for a version
							// already on the device.
							UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
							mUpgingApp.resetUpgState();
							mDownloadId = -1;
						}

						mDownloadHandler.sendEmptyMessage(MSG_APP_INFO_POPULATED);

						if (mUpgingApp != null)
						{
							// A positive id in the record means a download was started; its row is
							// read once here and then followed through the download observer.
							mDownloadId = mUpgingApp.downloadId;

							if (mDownloadId > 0)
							{
								mDownloadMetaData = DownloadMngWapper.getInstance(MetroApplication.getInstance()).getDownloadMetaData(mDownloadId);
								if (mDownloadMetaData != null)
								{
									mDownloadHandler.sendEmptyMessage(DOWNLOAD_MSG_UPDATE);
								}

								// register download staus change observer
								registerDownloadObserver();
							}
						}
					}
					catch (Exception e)
					{
						// Any failure in the load is printed, and the screen keeps what it showed
						// before.
						e.printStackTrace();
					}
				}
			});

			loadThread.start();
		}
	}

	/** Set up the title bar and the bottom views */
	private void initViews()
	{
		// The title bar's back arrow goes through checkFinish, so it obeys the same force-upgrade
		// guard as the back key.
		View tleftImage = findViewById(R.id.tleftImage);
		tleftImage.setVisibility(View.VISIBLE);
		tleftImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkFinish();
			}
		});

		mTvTitle = (TextView) findViewById(R.id.tmiddleText);

		initBottomViews();
	}

	private void showAppInfoViews()
	{
		ImageView iv = (ImageView) findViewById(R.id.icon);
		// Example: installed version 5, record version 6 and server version 7 make both flags
		// true, because the server offers something newer than the version being downloaded; with
		// server version 6, only isInUpgrading holds and the download's own state is shown.
		final boolean isInUpgrading = (mUpgingApp != null && (mUpgingApp.verCode > mInstalledAppInfo.verCodeCur));
		final boolean isNewUpgFound = isInUpgrading ? (mSrvUpgApp != null && (mSrvUpgApp.verCode > mUpgingApp.verCode))
				: (mSrvUpgApp != null && (mSrvUpgApp.verCode > mInstalledAppInfo.verCodeCur));

		String title = "";
		// Title source order is the newer server offer, then the record in progress, then the
		// installed app; an empty name at one level falls through to the next, and the title is
		// cleared when none is left.
		if (isNewUpgFound && !TextUtils.isEmpty(mSrvUpgApp.appName))
		{
			title = mSrvUpgApp.appName;
		}
		else if (isInUpgrading && !TextUtils.isEmpty(mUpgingApp.appName))
		{
			title = mUpgingApp.appName;
		}
		else if (!TextUtils.isEmpty(mInstalledAppInfo.appName))
		{
			title = mInstalledAppInfo.appName;
		}

		if (!TextUtils.isEmpty(title))
		{
			mTvTitle.setText(title);
		}
		else
		{
			mTvTitle.setText("");
		}

		UpgUiUtil.displayAppSmallIc(isNewUpgFound, isInUpgrading, mSrvUpgApp, mInstalledAppInfo, iv);

		TextView tvName = (TextView) findViewById(R.id.name);
		UpgUiUtil.displayAppName(isNewUpgFound, isInUpgrading, mSrvUpgApp, mUpgingApp, mInstalledAppInfo, tvName);

		TextView tvVer = (TextView) findViewById(R.id.version);
		UpgUiUtil.displayAppVer(isNewUpgFound, isInUpgrading, mSrvUpgApp, mUpgingApp, mInstalledAppInfo, tvVer);

		TextView tvSize = (TextView) findViewById(R.id.size);
		UpgUiUtil.displayAppSize(isNewUpgFound, isInUpgrading, mSrvUpgApp, mUpgingApp, mInstalledAppInfo, tvSize);

		final TextView tvRLs = (TextView) findViewById(R.id.rls_time);
		UpgUiUtil.displayAppRlsTime(isNewUpgFound, isInUpgrading, mSrvUpgApp, mUpgingApp, tvRLs);

		// Scrolls back to the top so a reloaded description starts at its beginning.
		final ScrollView sView = (ScrollView) findViewById(R.id.scoller_populated);
		sView.smoothScrollTo(0, 0);

		final TextView descTv = (TextView) findViewById(R.id.description);
		UpgUiUtil.displayAppDesc(isNewUpgFound, isInUpgrading, mSrvUpgApp, mUpgingApp, descTv);

		// The button area is redrawn last from the same records, so the panel and the button
		// agree.
		refreshAppStatus();
	}

	private void initBottomViews()
	{
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mProgressBar.setVisibility(View.INVISIBLE);

		mUpgMsg = (TextView) findViewById(R.id.upg_msg);

		mOptButton = (Button) findViewById(R.id.bottom_menu_status_opt);
	}

	private void refreshAppStatus()
	{
		// Hides the progress bar first; only refreshDownloadStatus shows it again, and only for a
		// valid byte count.
		mProgressBar.setVisibility(View.INVISIBLE);

		final String packageName = mInstalledAppInfo.pkgName;

		// The same two flags as in showAppInfoViews, recomputed because this method also runs
		// alone from the handler, the package receiver and the clear dialog.
		final boolean isInUpgrading = (mUpgingApp != null && (mUpgingApp.verCode > mInstalledAppInfo.verCodeCur));
		final boolean isNewUpgFound = isInUpgrading ? (mSrvUpgApp != null && (mSrvUpgApp.verCode > mUpgingApp.verCode))
				: (mSrvUpgApp != null && (mSrvUpgApp.verCode > mInstalledAppInfo.verCodeCur));

		UpgUtils.log("UpgAppDetailsActivity_refreshAppStatus:isInUpgrading=" + isInUpgrading + "  isNewUpgFound=" + isNewUpgFound);

		// A long press offers to delete the upgrade record, but only if a record newer than the
		// installed version existed at this refresh; the flag is captured now and not re-read on
		// press.
		mOptButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				if (isInUpgrading)
				{
					confirmClearUpgDialog();
				}

				return true;
			}
		});

		mOptButton.setVisibility(View.VISIBLE);
		mUpgMsg.setVisibility(View.INVISIBLE);
		if (isNewUpgFound)
		{
			// A positive installed version code means the app is present, so the label reads
			// upgrade; zero or less reads download, matching the not-installed branch below.
			if (mInstalledAppInfo.verCodeCur > 0)
			{
				mOptButton.setText(R.string.opt_upgrade);
			}
			else
			{
				mOptButton.setText(R.string.opt_download);
			}

			mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_blue);
			mOptButton.setEnabled(true);
			mOptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// When another download is already under way, the user must confirm that its
					// record and files are dropped before the newer server version is fetched.
					if (isInUpgrading)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(UpgAppDetailsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
						builder.setMessage(R.string.inupgrading_new_upg_confirm);
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
								mUpgingApp.resetUpgState();
								mDownloadId = -1;

								downloadAndInstall(mSrvUpgApp);
							}
						});
						builder.setNegativeButton(android.R.string.no, null);
						builder.show();
					}
					else
					{
						downloadAndInstall(mSrvUpgApp);
					}
				}
			});

			// Example: server minimum version 4 and installed version 3 show the too-old message,
			// while the button stays enabled for the upgrade.
			final boolean isForceUpg = mSrvUpgApp.verMin > mInstalledAppInfo.verCodeCur;
			if (isForceUpg)
			{
				mUpgMsg.setText(this.getString(R.string.app_too_old_msg));
				mUpgMsg.setVisibility(View.VISIBLE);
			}

		}
		else if (isInUpgrading)
		{
			// Here the minimum comes from the record being downloaded, not from the server offer.
			final boolean isForceUpg = mUpgingApp.verMin > mInstalledAppInfo.verCodeCur;

			boolean isInDownloading = false;
			// A download counts as active only when the record has a positive id and the download
			// manager returned a row for it; otherwise the button offers to start again.
			if (mUpgingApp != null && mUpgingApp.downloadId > 0 && mDownloadMetaData != null)
			{
				isInDownloading = true;
			}
			else
			{
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			UpgUtils.log("UpgAppDetailsActivity_refreshAppStatus:isInDownloading=" + isInDownloading);
			if (isInDownloading)
			{
				mOptButton.setText(R.string.opt_cancel);
				mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_red);
				mOptButton.setEnabled(true);
				// Cancel puts the button back to its idle look at once, then clears the record and
				// its files and resets the id, so observer updates stop querying it.
				mOptButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mProgressBar.setVisibility(View.INVISIBLE);
						mUpgMsg.setVisibility(View.INVISIBLE);

						if (mInstalledAppInfo.verCodeCur > 0)
						{
							mOptButton.setText(R.string.opt_upgrade);
						}
						else
						{
							mOptButton.setText(R.string.opt_download);
						}

						mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_blue);
						mOptButton.setEnabled(true);

						// stop download
						if (mUpgingApp != null)
						{
							// remove incompleted files
							UpgUtils.clearRecordByDownloadInfo(mUpgingApp);

							mUpgingApp.resetUpgState();
							mDownloadId = -1;
						}
					}
				});

				// Replaces the cancel button set above when the download has finished, failed or
				// needs a restart.
				refreshDownloadStatus();
			}
			else
			{
				if (mInstalledAppInfo.verCodeCur > 0)
				{
					mOptButton.setText(R.string.opt_upgrade);
				}
				else
				{
					mOptButton.setText(R.string.opt_download);
				}
				mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_blue);
				mOptButton.setEnabled(true);
				mOptButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Starts again from the server offer rather than from the old record.
						downloadAndInstall(mSrvUpgApp);
					}
				});

				if (isForceUpg)
				{
					mUpgMsg.setText(this.getString(R.string.app_too_old_msg));
					mUpgMsg.setVisibility(View.VISIBLE);
				}

			}
		}
		else
		{
			if (mInstalledAppInfo.verCodeCur > 0)
			{
				// With nothing to upgrade or download, an installed app gets a launch button.
				UpgUiUtil.displayAppLaunch(packageName, mOptButton);
				mUpgMsg.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Status Not Installed
				mOptButton.setVisibility(View.INVISIBLE);
				mOptButton.setText(R.string.status_not_installed);
			}
		}
	}

	/**
	 * Confirming deletes the record, resets the in-memory copy and the id, and redraws at once;
	 * cancel leaves everything as it was.
	 */
	private void confirmClearUpgDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
				mDownloadId = -1;
				mUpgingApp.resetUpgState();

				refreshAppStatus();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		}).setMessage(getString(R.string.upgradation_delete_confirm));
		AlertDialog dg = builder.create();
		dg.show();
	}

	private boolean						isPkgReceiverRegistered	= false;

	/**
	 * Re-reads installed info and redraws only for broadcasts about mAppPkg; the package name is
	 * the scheme-specific part of the intent data, e.g. "a.b.c" from "package:a.b.c".
	 */
	private BroadcastReceiver			pkgReceiver				= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(Context ctx, Intent intent)
																	{
																		String appPkg = intent.getData().getSchemeSpecificPart();
																		if (appPkg.equals(mAppPkg))
																		{
																			mInstalledAppInfo = UpgUtils.getUpgradeAppInfoByPkg(mAppPkg);
																			refreshAppStatus();
																		}
																	}
																};
	/**
	 * Empty arrays serve only as monitor objects guarding each registration flag.
	 */
	private final byte[]				_pkgReceiverLock		= new byte[0];

	/**
	 * Registers for add, remove and replace broadcasts through mContext, and returns without
	 * registering when it is null.
	 */
	private void registerPackageReceiver()
	{
		try
		{
			synchronized (_pkgReceiverLock)
			{
				if (mContext == null)
				{
					return;
				}

				final IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
				filter.addDataScheme(SCHEME);

				mContext.registerReceiver(pkgReceiver, filter);
				isPkgReceiverRegistered = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters only when the flag records a successful registration, so a pause without an
	 * earlier register does nothing; exceptions are printed and swallowed.
	 */
	private void unRegisterPackageReceiver()
	{
		try
		{
			synchronized (_pkgReceiverLock)
			{
				if (isPkgReceiverRegistered)
				{
					mContext.unregisterReceiver(pkgReceiver);
					isPkgReceiverRegistered = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * No network shows an information dialog and stops; mobile data asks first; any other
	 * connection starts the upgrade at once. The mobile path passes false as the first flag to
	 * doUpgradation where the other path passes true.
	 */
	private void downloadAndInstall(final UpgEntityApp beanApp)
	{
		if (!NetworkUtil.isNetworkConnected(this.getBaseContext()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.network_unavailable));
			builder.setPositiveButton(this.getString(android.R.string.yes), null);
			builder.show();
		}
		else if (NetworkUtil.isMobileDataConnected(this.getBaseContext()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setMessage(this.getString(R.string.download_data_confirm_dlg_msg));
			builder.setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// If a record for this package is already in progress, the existing download
					// is shown instead of a second one being started.
					if (UpgradeAppDownloadInfo.isPkgInUpgrading(beanApp.pkgName))
					{
						checkDownloadStatus();
					}
					else
					{
						UpgUtils.doUpgradation(beanApp, false,true);
					}
				}
			});
			builder.setNegativeButton(this.getString(android.R.string.no),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
			Dialog ask_alrt = builder.create();
			ask_alrt.show();
		}
		else
		{
			UpgUtils.doUpgradation(beanApp, true,true);
		}
	}

	/**
	 * Requires mDownloadMetaData to be non-null; turns its byte counts and status into the
	 * progress bar, the message text and the button action. Flags gathered in the switches decide
	 * at the end whether the message replaces the progress bar.
	 */
	private void refreshDownloadStatus()
	{
		boolean isRedownloadEnable = false;
		boolean isDownloadSuccess = false;

		boolean isStatusMsgShow = false;

		final int totalBytes = mDownloadMetaData.totalBytes;
		final int curBytes = mDownloadMetaData.curBytes;

		// Progress is shown only for a sane byte count. Example: 512000 of 2048000 bytes gives
		// 51200000 / 2048000 = 25; multiplying as a long stops a count above about 21 million
		// bytes from overflowing int when multiplied by 100.
		if (totalBytes > 0 && curBytes >= 0 && curBytes <= totalBytes)
		{
			int progress = (int) ((curBytes * 100L) / totalBytes);
			if (progress >= 100)
			{
				progress = 100;
			}

			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(progress);
		}

		switch (mDownloadMetaData.status)
		{
		case DownloadManager.STATUS_PENDING: // 1
		case DownloadManager.STATUS_RUNNING: // 2
			mUpgMsg.setText(R.string.upgradation_in_downloading);
			// While the download is pending or running, the message stays hidden and the progress
			// bar stays visible.
			isStatusMsgShow = false;
			break;

		case DownloadManager.STATUS_PAUSED: // 4
		{
			switch (mDownloadMetaData.reason)
			{
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI: // 3
				mUpgMsg.setText(R.string.upgradation_download_paused_wifi);
				isStatusMsgShow = true;
				break;
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK: // 2
				// Waiting for a network shows the Wi-Fi text when the record was limited to Wi-Fi,
				// and the general network text otherwise.
				if (mUpgingApp.isOnlyinwifi)
				{
					mUpgMsg.setText(R.string.upgradation_download_paused_wifi);
				}
				else
				{
					mUpgMsg.setText(R.string.upgradation_download_paused_network);
				}
				isStatusMsgShow = true;
				break;
			case DownloadManager.PAUSED_WAITING_TO_RETRY: // 1
				mUpgMsg.setText(R.string.upgradation_download_paused_retry);
				isStatusMsgShow = true;
				break;
			// An unrecognised pause reason also offers a restart.
			default:
				mUpgMsg.setText(R.string.upgradation_download_paused_unknown);
				isStatusMsgShow = true;
				isRedownloadEnable = true;
				break;
			}

		}
			break;

		case DownloadManager.STATUS_SUCCESSFUL: // 8
			// A successful status whose byte counts differ is treated as a failure and offered a
			// restart.
			if (curBytes == totalBytes)
			{
				mUpgMsg.setText(R.string.upgradation_download_success);
				isDownloadSuccess = true;
			}
			else
			{
				mUpgMsg.setText(R.string.upgradation_download_failure);
				isRedownloadEnable = true;
			}
			break;

		case DownloadManager.STATUS_FAILED: // 16
			mUpgMsg.setText(R.string.upgradation_download_failure);
			isStatusMsgShow = true;
			isRedownloadEnable = true;
			break;
		}

		if (isRedownloadEnable)
		{
			mOptButton.setText(R.string.opt_restart_download);
			mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
			mOptButton.setEnabled(true);
			// A restart clears the record and its files, resets the state and id, then downloads
			// the server offer again through the network checks.
			mOptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// remove incompleted files
					UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
					mUpgingApp.resetUpgState();
					mDownloadId = -1;

					downloadAndInstall(mSrvUpgApp);
				}
			});
		}
		else if (isDownloadSuccess)
		{
			// full package
			if (mUpgingApp.appType == UpgEntityDownload.APP_TYPE_FULL_APK)
			{
				// App Install Status
				switch (mUpgingApp.state)
				{
				case UpgEntityDownload.COMM_APP_STATE_UNKNOWN:
					mOptButton.setText(R.string.status_unknown);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_red);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_status_unknown);
					break;
				case UpgEntityDownload.FULL_APP_STATE_VERIFYING:
					mOptButton.setText(R.string.status_verifying);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_full_verifying);
					break;
				case UpgEntityDownload.FULL_APP_STATE_VERIFY_FAILED:
					mOptButton.setText(R.string.opt_restart_download);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(true);
					mOptButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
							mUpgingApp.resetUpgState();
							mDownloadId = -1;

							downloadAndInstall(mSrvUpgApp);
						}
					});
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_full_verify_failed);
					break;
				case UpgEntityDownload.FULL_APP_STATE_VERIFY_SUCCESS:
					mOptButton.setText(R.string.opt_install);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(true);
					mOptButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Install runs only when the record holds a path and the file still
							// exists; otherwise the click does nothing.
							String apkPath = mUpgingApp.fullApkFilePath;
							if (!TextUtils.isEmpty(apkPath))
							{
								File apk = new File(mUpgingApp.fullApkFilePath);
								if (apk.exists())
								{
									InstallUtils.installUserApp(getApplicationContext(), apk);
								}
							}
						}
					});
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_full_verify_success);
					break;
				case UpgEntityDownload.FULL_APP_STATE_INSTALLING:
					mOptButton.setText(R.string.status_installing);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_installing);
					break;
				}

			}
			else if (mUpgingApp.appType == UpgEntityDownload.APP_TYPE_DIFF_APK)// diff package
			{
				// App Install Status
				switch (mUpgingApp.state)
				{
				// Diff packages move through verify, merge and install states; the merged result
				// is installed from fullApkFilePath, the same field that full packages use.
				case UpgEntityDownload.DIFF_APP_STATE_VERIFYING:
					mOptButton.setText(R.string.status_verifying);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_verifying);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_VERIFY_FAILED:
					mOptButton.setText(R.string.opt_restart_download);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(true);
					mOptButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							UpgUtils.clearRecordByDownloadInfo(mUpgingApp);
							mUpgingApp.resetUpgState();
							mDownloadId = -1;

							downloadAndInstall(mSrvUpgApp);
						}
					});
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_verify_failed);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_VERIFY_SUCCESS:
					mOptButton.setText(R.string.status_verify_success);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_verify_success);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_MERGING:
					mOptButton.setText(R.string.status_diff_merging);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_merging);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_MERGE_FAILED:
					mOptButton.setText(R.string.opt_download_full);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_merge_failed);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_MERGE_SUCCESS:
					mOptButton.setText(R.string.opt_install);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(true);
					mOptButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String apkPath = mUpgingApp.fullApkFilePath;
							if (!TextUtils.isEmpty(apkPath))
							{
								File apk = new File(mUpgingApp.fullApkFilePath);
								if (apk.exists())
								{
									InstallUtils.installUserApp(getApplicationContext(), apk);
								}
							}
						}
					});
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_diff_merge_success);
					break;
				case UpgEntityDownload.DIFF_APP_STATE_INSTALLING:
					mOptButton.setText(R.string.status_installing);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_green);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_installing);
					break;
				case UpgEntityDownload.COMM_APP_STATE_UNKNOWN:
					mOptButton.setText(R.string.status_unknown);
					mOptButton.setBackgroundResource(R.drawable.upg_btn_bg_red);
					mOptButton.setEnabled(false);
					isStatusMsgShow = true;
					mUpgMsg.setText(R.string.msg_status_unknown);
					break;
				}
			}
		}

		// The message and the progress bar never show together: a visible message hides the bar,
		// and otherwise the message is hidden while the bar keeps what the progress step set.
		if (isStatusMsgShow)
		{
			mUpgMsg.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		else
		{
			mUpgMsg.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called from the download observer; re-reads the row for mDownloadId and posts a redraw only
	 * when the row has a positive id.
	 */
	private void updateDownloadStatus()
	{
		if (mDownloadId >= 0)
		{
			mDownloadMetaData = DownloadMngWapper.getInstance(MetroApplication.getInstance()).getDownloadMetaData(mDownloadId);
			if (mDownloadMetaData != null && mDownloadMetaData.downloadId > 0)
			{
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_MSG_UPDATE);
			}
		}
	}

	/**
	 * Created during construction on the main thread, so its messages, and the onChange calls of
	 * both observers built with it, run on the main thread; this is how worker-thread results
	 * reach the views.
	 */
	private Handler							mDownloadHandler		= new Handler()
																	{
																		public void handleMessage(Message msg)
																		{
																			switch (msg.what)
																			{
																			case DOWNLOAD_MSG_UPDATE:
																				refreshAppStatus();
																				break;

																			case MSG_APP_INFO_POPULATED:
																				showAppInfoViews();
																				break;
																			}
																			super.handleMessage(msg);
																		}
																	};

	private final byte[]					_upgingObserverLock		= new byte[0];
	/**
	 * True while upgingObserver is registered; register and unregister check it under the lock, so
	 * repeated calls do nothing.
	 */
	private boolean							isUpgingObservered;
	private UpgingChangeObserver			upgingObserver			= new UpgingChangeObserver();

	private void registerUpgingObserver()
	{
		try
		{
			synchronized (_upgingObserverLock)
			{
				if (!isUpgingObservered)
				{
					// Watches the upgrade-record URI together with its descendants.
					getContentResolver().registerContentObserver(UpgradeAppDownloadInfo.CONTENT_URI, true, upgingObserver);
					isUpgingObservered = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void unRegisterUpgingObserver()
	{
		try
		{
			synchronized (_upgingObserverLock)
			{
				if (isUpgingObservered)
				{
					getContentResolver().unregisterContentObserver(upgingObserver);
					isUpgingObservered = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fires on any change to the upgrade records: re-reads installed info on the handler thread,
	 * then reloads both records on a new worker thread.
	 */
	private class UpgingChangeObserver extends ContentObserver
	{
		public UpgingChangeObserver()
		{
			super(mDownloadHandler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			mInstalledAppInfo = UpgUtils.getUpgradeAppInfoByPkg(mAppPkg);

			loadAppInfoFromDb();
		}
	}

	/**
	 * Used after the user confirms a mobile-data download for a package already upgrading. A
	 * positive id with a live row shows progress and starts observing; a missing row redraws the
	 * button from the records; an id of zero or less changes nothing on screen.
	 */
	private void checkDownloadStatus()
	{
		mDownloadId = -1;
		mDownloadId = UpgradeAppDownloadInfo.getUpgDownloadIdByPkgName(mAppPkg);
		if (mDownloadId > 0)
		{
			mDownloadMetaData = DownloadMngWapper.getInstance(getApplicationContext()).getDownloadMetaData(mDownloadId);
			if (mDownloadMetaData == null || (mDownloadMetaData.downloadId < 0))
			{
				mProgressBar.setVisibility(View.INVISIBLE);

				refreshAppStatus();
			}
			else
			{
				// show download progress status
				refreshDownloadStatus();
				// Adopts the row's own id, so later observer updates query the same download.
				mDownloadId = mDownloadMetaData.downloadId;

				registerDownloadObserver();
			}
		}
	}

	/**
	 * Active from the moment a positive download id is found until onPause or onDestroy; each
	 * change re-reads the download row.
	 */
	private class DownloadChangeObserver extends ContentObserver
	{
		public DownloadChangeObserver()
		{
			super(mDownloadHandler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			updateDownloadStatus();
		}
	}

	private final byte[]			_downloadObserverLock	= new byte[0];
	private boolean					isDownloadObservered;
	/**
	 * -1 means no download; it is reset to this whenever a record is cleared, so
	 * updateDownloadStatus stops querying.
	 */
	private long					mDownloadId				= -1;
	private DownloadChangeObserver	downloadObserver;

	private void registerDownloadObserver()
	{
		try
		{
			synchronized (_downloadObserverLock)
			{
				if (!isDownloadObservered)
				{
					// Watches the download URI together with its descendants, so changes to
					// individual rows also notify.
					getContentResolver().registerContentObserver(DownloadMngWapper.CONTENT_URI, true, downloadObserver);
					isDownloadObservered = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void unRegisterDownloadObserver()
	{
		try
		{
			synchronized (_downloadObserverLock)
			{
				if (isDownloadObservered)
				{
					getContentResolver().unregisterContentObserver(downloadObserver);
					isDownloadObservered = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
