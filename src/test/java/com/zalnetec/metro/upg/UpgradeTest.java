/*
 * Drives the in-app upgrade end to end under Robolectric: a server check, the offer dialog,
 * ignoring a version, the forced-upgrade screen, a download played through the shadow download
 * manager, MD5 verification and the hand-off to the package installer. freshDevice clears
 * process-wide statics and rebuilds device state before each test, so no test inherits another's
 * singletons, flags or storage stats. check() starts a check and counts messages reaching the
 * handler registered in freshDevice, and offeredDialog builds on it to reach the offer.
 * completeDownload writes the requested file and broadcasts completion, which is where the app's
 * verification and install steps take over.
 */
package com.zalnetec.metro.upg;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.peekStarted;
import static com.zalnetec.metro.AppDriver.settle;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.UpgEntityDownload;
import com.zalnetec.metro.upg.provider.UpgProviderHelper;
import com.zalnetec.metro.widget.DialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The in-app upgrade: check, offer, ignore, forced upgrade, download, MD5 check and install. */
@Config(shadows = {LegacyStorageRequest.class, DeviceDownloadManager.class})
public class UpgradeTest extends AppTestBase {

    // Package name used both for the installed version in the shadow package manager and as the
    // key of every upgrade record lookup in these tests.
    private static final String PKG = UpgConstants.MERTO_PKG;
    private Application app;
    // Counts messages delivered to the handler registered in freshDevice; check() compares it with
    // a snapshot to tell when its own check has been handled.
    private final AtomicInteger checkEvents = new AtomicInteger();

    @Before
    public void freshDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics live as long as the process; on a phone each run starts a new one.
        reset(DownloadMngWapper.class, "mWapper");
        reset(UpgHttpService.class, "mService");
        // check() waits for this flag to read false, so a value left true by an earlier test would
        // stall every later check.
        UpgHttpService.isCheckingUpgradation.set(false);
        UpgAppDetailsActivity.isOnForeground = false;
        MetroApplication.isMyAppNeedForceUpg = false;
        // Mounted storage with 100000 free blocks lets the free-space check before a download
        // pass; wrongMd5IsNotInstalledAndStorageProblemsSaySo drops these stats to make it fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A device numbers downloads from 1; Robolectric's first is 0, which the app reads as none.
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("http://127.0.0.1/other-app.bin")));
        session("zhangwei", "123456");
        UpgHttpService.getInstance();
        // Every message the service delivers here increments checkEvents, whatever its what code,
        // so check() only counts messages and does not tell them apart.
        UpgHttpService.registerForUpgradeEvent(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                checkEvents.incrementAndGet();
            }
        }, 1, null);
    }

    // Writes null into a static field; setAccessible lets it reach fields that are not public, and
    // the null target passed to set works only because the field is static.
    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    // Sets the versionCode the shadow package manager reports for PKG, which the check compares
    // with the server's version code 2: 2 gives "already newest", 0 falls below the minimum and
    // forces the upgrade.
    private void installedVersion(int versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = versionCode;
    }

    /** Runs a check as the app's callers do and waits until it has been handled. */
    private void check(boolean isAutoUpgrade, boolean isAutoInWifi) {
        // Snapshot taken before starting, so messages from earlier checks do not satisfy the wait
        // below.
        int before = checkEvents.get();
        UpgUtils.doCheckUpgrade(app, true, isAutoUpgrade, isAutoInWifi);
        // Done only when at least two more messages have arrived and the service has cleared its
        // checking flag.
        waitUntil(() -> checkEvents.get() >= before + 2 && !UpgHttpService.isCheckingUpgradation.get());
    }

    // Waits until the most recently started intent names cls; the null checks are needed because
    // implicit intents such as the installer's ACTION_VIEW carry no component.
    private static void started(Class<?> cls) {
        waitUntil(() -> peekStarted() != null && peekStarted().getComponent() != null
                && cls.getName().equals(peekStarted().getComponent().getClassName()));
    }

    // An automatic check off Wi-Fi shows the offer through UpgDialogActivity; after next() the
    // latest AlertDialog is taken as that offer.
    private AlertDialog offeredDialog() {
        check(true, false);
        started(UpgDialogActivity.class);
        next();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkOffersTheNewVersionAndIgnoreHidesIt() {
        AlertDialog dialog = offeredDialog();
        TextView title = dialog.findViewById(R.id.dlg_title);
        assertEquals(app.getString(R.string.new_version_title, "1.1"), title.getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.desp)).getText().toString().contains("1.1 版本更新内容"));
        // The check stored the server's version code 2 for PKG in the provider.
        assertEquals(2, UpgProviderHelper.UpgradeAppSrvInfo.getUpgAppInfoByPkg(PKG).verCode);

        // The negative button ignores this version; idling the main looper lets the click's work
        // finish before the ignore record is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpgProviderHelper.UpgradeAppIgnore.isIgnored(PKG, 2));
        // With version 2 ignored, a second automatic check starts no activity at all.
        check(true, false);
        assertNull(peekStarted());
    }

    @Test
    public void sameVersionIsAlreadyNewestAndAMinimumAboveItForcesTheUpgrade() {
        // Installed code equals the server's 2, so a manual check (isAutoUpgrade false) only
        // toasts that nothing was found.
        installedVersion(2);
        check(false, false);
        assertEquals(app.getString(R.string.no_upgradation_found), ShadowToast.getTextOfLatestToast());
        assertNull(peekStarted());

        // Installed code 0 is below the server's minimum, so the check opens the details screen in
        // forced mode instead of the offer dialog.
        installedVersion(0);
        check(true, false);
        started(UpgAppDetailsActivity.class);
        UpgAppDetailsActivity details = next();
        // The message is filled in after the screen starts, so wait for text before comparing it.
        waitUntil(() -> ((TextView) details.findViewById(R.id.upg_msg)).getText().length() > 0);
        assertEquals(app.getString(R.string.app_too_old_msg),
                ((TextView) details.findViewById(R.id.upg_msg)).getText().toString());
        details.findViewById(R.id.bottom_menu_status_opt).performClick();
        // on mobile data the download waits for the user's yes
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        // Backing out of a forced upgrade asks for confirmation; accepting it finishes the screen
        // and sets MetroApplication.isFinished.
        details.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        assertTrue(MetroApplication.isFinished);
    }

    /** Plays the device's download manager: fetches the file the request names into its destination. */
    private long completeDownload(boolean corrupt) throws Exception {
        // The id is read from the provider rather than the shadow, so the file is written for the
        // request the app itself recorded.
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // On timeout the captured log is printed and the assertion error rethrown, so the test
        // still fails.
        try { waitUntil(() -> shadow.getRequestCount() > 0); } catch (AssertionError e) {
            for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("DBG " + l.tag + ": " + l.msg + (l.throwable != null ? " " + l.throwable : ""));
            throw e; }
        long id = UpgProviderHelper.UpgradeAppDownloadInfo.getUpgDownloadIdByPkgName(PKG);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
        // The destination the app chose for the download; its parent directory may not exist yet
        // in the test file system.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream();
                FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
            // One extra zero byte changes the file's MD5, so verification must reject it.
            if (corrupt) {
                out.write(0);
            }
        }
        // all of it in, as the device's download manager reports a finished download
        request.setBytesSoFar(file.length());
        request.setTotalSize(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast with this id starts the app's verify-and-install handling.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    @Test
    public void upgradeDownloadsVerifiesAndHandsThePackageToTheInstaller() throws Exception {
        // Accepting the offer starts a download and records it for PKG.
        offeredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download's notification opens the upgrade screen, which follows the download.
        waitUntil(() -> UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        long id = UpgProviderHelper.UpgradeAppDownloadInfo.getUpgDownloadIdByPkgName(PKG);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id}));
        started(UpgAppDetailsActivity.class);
        UpgAppDetailsActivity details = next();
        TextView button = details.findViewById(R.id.bottom_menu_status_opt);
        // The button reads cancel once the screen has picked up the running download.
        waitUntil(() -> app.getString(R.string.opt_cancel).equals(button.getText().toString()));
        // 24 of 30 MB, as the device's download provider reports it
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest running = shadowOf(shadowOf(dm).getRequest(id));
        // 24000000 of 30000000 bytes is 80 percent, the progress value asserted below.
        running.setTotalSize(30000000);
        running.setBytesSoFar(24000000);
        running.setStatus(DownloadManager.STATUS_RUNNING);
        // Notifying the download content URI makes the screen's observer re-read the download
        // state and update the bar.
        app.getContentResolver().notifyChange(DownloadMngWapper.CONTENT_URI, null);
        ProgressBar progress = details.findViewById(R.id.progress);
        // The bar updates asynchronously, so wait for a non-zero value before checking it is
        // exactly 80.
        waitUntil(() -> progress.getProgress() != 0);
        assertEquals(80, progress.getProgress());

        completeDownload(false);
        // The installer is started with an implicit ACTION_VIEW intent, which the started() helper
        // cannot match because it has no component.
        waitUntil(() -> peekStarted() != null && Intent.ACTION_VIEW.equals(peekStarted().getAction()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        UpgEntityDownload record = UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(id);
        // The installer receives a file Uri for the APK path saved in the download record.
        assertEquals(Uri.fromFile(new File(record.fullApkFilePath)), install.getData());
        assertEquals(UpgEntityDownload.FULL_APP_STATE_VERIFY_SUCCESS, record.state);
        // After a verified download the screen's button turns to install.
        waitUntil(() -> app.getString(R.string.opt_install).equals(button.getText().toString()));
    }

    @Test
    public void upgradeScreenPausedWhileTheDownloadCompletesStopsObservingDownloadsWhenDestroyed() throws Exception {
        offeredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        // setup() creates, starts and resumes the screen, which registers one observer on the
        // download URI.
        ActivityController<UpgAppDetailsActivity> screen = Robolectric.buildActivity(UpgAppDetailsActivity.class).setup();
        waitUntil(() -> downloadObservers() == 1);
        // Pausing unregisters the observer, so the completion below arrives while the screen is
        // not listening.
        screen.pause();
        assertEquals(0, downloadObservers());

        long id = completeDownload(false);
        waitUntil(() -> peekStarted() != null && Intent.ACTION_VIEW.equals(peekStarted().getAction()));
        // After verification the test expects one observer registered again, with the screen still
        // paused.
        waitUntil(() -> UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(id).state
                == UpgEntityDownload.FULL_APP_STATE_VERIFY_SUCCESS && downloadObservers() == 1);
        settle(300);
        // Stopping and destroying must leave no observer behind on the download URI.
        screen.stop().destroy();
        assertEquals(0, downloadObservers());
    }

    // Number of content observers the shadow resolver holds for the download content URI.
    private static int downloadObservers() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(DownloadMngWapper.CONTENT_URI).size();
    }

    @Test
    public void aPackageWithNoSignaturesFailsTheSignatureCheck() throws Exception {
        // the build's resource package: the app's manifest, unsigned
        Properties build = new Properties();
        // Robolectric's test config names the resource APK built for this app.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            build.load(in);
        }
        // An APK carrying no signatures must fail the check, so nothing unsigned passes to the
        // installer.
        assertFalse(VerificationUtils.doSignatureCheck(app, new File(build.getProperty("android_resource_apk"))));
    }

    @Test
    public void wrongMd5IsNotInstalledAndStorageProblemsSaySo() throws Exception {
        offeredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The corrupted file fails the MD5 check: a toast, a VERIFY_FAILED state and no installer
        // intent.
        long id = completeDownload(true);
        waitUntil(() -> app.getString(R.string.apk_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(UpgEntityDownload.FULL_APP_STATE_VERIFY_FAILED,
                UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(id).state);
        assertFalse(peekStarted() != null && Intent.ACTION_VIEW.equals(peekStarted().getAction()));

        // Without registered stats the free-space check fails on the next download attempt.
        ShadowStatFs.reset();
        // Removes the failed record so the next offer is handled as a new download.
        UpgUtils.clearRecordByDownloadInfo(UpgProviderHelper.UpgradeAppDownloadInfo.getDownloadInfoByDownloadId(id));
        offeredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(DialogActivity.class);
        DialogActivity notice = next();
        assertEquals(app.getString(R.string.space_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No download is recorded when storage is short, and the notice dialog stays open for the
        // user.
        assertFalse(UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        assertFalse(notice.isFinishing());

        // The device's download manager switched off: the request fails and the user is sent to it.
        PackageInfo downloads = new PackageInfo();
        // A package entry for the download manager is needed before its enabled state can be set
        // to disabled.
        downloads.packageName = UpgUiUtil.DOWNLOAD_MANAGE_PKG;
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = UpgUiUtil.DOWNLOAD_MANAGE_PKG;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        app.getPackageManager().setApplicationEnabledSetting(UpgUiUtil.DOWNLOAD_MANAGE_PKG,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // A request error with the download manager disabled shows the given message in a dialog.
        UpgUiUtil.onDownloadRequestError(app, "下载管理器已停用", new IllegalArgumentException());
        started(DialogActivity.class);
        next();
        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载管理器已停用", shadowOf(disabled).getMessage().toString());
        disabled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system details screen for the download manager package.
        assertEquals("package:" + UpgUiUtil.DOWNLOAD_MANAGE_PKG,
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void wifiComingUpChecksAndDownloadsWithoutAsking() {
        // Makes Wi-Fi the active, connected network before the connectivity broadcast.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The connectivity change alone triggers a check and a download, flagged Wi-Fi only, with
        // no dialog started.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> UpgProviderHelper.UpgradeAppDownloadInfo.isPkgInUpgrading(PKG));
        assertTrue(UpgProviderHelper.UpgradeAppDownloadInfo.getAppDownloadInfoByPkgName(PKG).isOnlyinwifi);
        assertNull(peekStarted());
    }
}
