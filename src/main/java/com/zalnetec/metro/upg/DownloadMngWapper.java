/*
 * Wraps the system DownloadManager in a lazily created singleton that enqueues upgrade packages
 * and reads their state back. Query helpers turn cursor rows into DownloadInfo objects as a single
 * record, a list or an id-keyed map. download() looks up the task recorded for a package name,
 * leaves a running one alone, and removes any other before enqueuing anew. The new request targets
 * the public external directory, or gets no explicit destination when external storage can't be
 * used and the data partition has room; positive new ids are recorded through UpgUtils. Two path
 * helpers resolve a download's local URI, content or file scheme, into a file location.
 */
package com.zalnetec.metro.upg;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.upg.entity.DownloadInfo;
import com.zalnetec.metro.upg.entity.UpgEntityApp;
import com.zalnetec.metro.upg.provider.UpgProviderHelper;
import com.zalnetec.metro.utils.NetworkUtil;
import com.zalnetec.metro.utils.SDCardUtils;
import com.zalnetec.metro.utils.SDNotEnouchException;
import com.zalnetec.metro.utils.SDUnavailableException;
import com.zalnetec.metro.widget.DialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <ol>
 * <li>包括对DownloadManger的对外接口</li>
 * <li>包括对下载异常的捕获</li>
 * <li>包括对已下载文件路径的关联度保存</li>
 * </ol>
 */
@TargetApi(9)
public class DownloadMngWapper {

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Singleton slot filled by the first getInstance call and kept for the life of the process.
     */
    private static DownloadMngWapper mWapper = null;

    /**
     * System service that every query, enqueue and remove in this class goes through; set once in
     * the constructor.
     */
    private DownloadManager mDownloadManager;

    private DownloadMngWapper(DownloadManager downloadManager) {
        mDownloadManager = downloadManager;
    }

    /**
     * Only the first caller's context is used to fetch the service; later calls return the same
     * wrapper and ignore paramContext.
     */
    public static DownloadMngWapper getInstance(Context paramContext) {
        if (mWapper == null) {
            DownloadManager downloadMng = (DownloadManager) paramContext
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            mWapper = new DownloadMngWapper(downloadMng);
        }
        return mWapper;
    }

    /**
     * Reads a single download's progress, status, reason and local URI by id. When no row matches,
     * the method still returns a DownloadInfo with default field values and downloadId left unset,
     * never null, so callers must judge the result by its fields. The cursor is closed in finally
     * even if a column lookup throws.
     */
    public DownloadInfo getDownloadMetaData(long downloadId) {
        DownloadManager.Query localQuery = new DownloadManager.Query()
                .setFilterById(new long[] {
                    downloadId
                });
        Cursor localCursor = null;
        DownloadInfo downloadData = new DownloadInfo();
        try {
            localCursor = mDownloadManager.query(localQuery);
            // moveToFirst is false for an unknown or already removed id, which leaves downloadData
            // at its defaults.
            if ((localCursor != null) && (localCursor.moveToFirst())) {
                downloadData.downloadId = downloadId;
                downloadData.curBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("bytes_so_far"));
                downloadData.totalBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("total_size"));
                downloadData.status = localCursor.getInt(localCursor
                        .getColumnIndex("status"));
                downloadData.reason = localCursor.getInt(localCursor
                        .getColumnIndex("reason"));
                downloadData.localFileUri = localCursor.getString(localCursor
                        .getColumnIndex("local_uri"));
            }
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return downloadData;
    }

    /**
     * Builds one DownloadInfo per matching row, in cursor order; isSuccess narrows the query to
     * successful downloads. Any exception, including a null cursor hitting moveToFirst, is printed
     * and null is returned, so callers must handle null here, unlike the map variant.
     */
    public List<DownloadInfo> getDownloadMetaDataList(
            boolean isSuccess, long... downloadIds) {
        DownloadManager.Query localQuery = new DownloadManager.Query()
                .setFilterById(downloadIds);
        if (isSuccess) {
            localQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        Cursor localCursor = null;
        List<DownloadInfo> downloadDatas = new ArrayList<DownloadInfo>();
        try {
            localCursor = mDownloadManager.query(localQuery);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the body never runs and
            // an empty list is returned.
            for (localCursor.moveToFirst(); !localCursor.isAfterLast(); localCursor
                    .moveToNext()) {
                DownloadInfo downloadData = new DownloadInfo();
                downloadData.downloadId = localCursor.getLong(localCursor
                        .getColumnIndexOrThrow("_id"));
                downloadData.curBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("bytes_so_far"));
                downloadData.totalBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("total_size"));
                downloadData.status = localCursor.getInt(localCursor
                        .getColumnIndex("status"));
                downloadData.reason = localCursor.getInt(localCursor
                        .getColumnIndex("reason"));
                downloadData.localFileUri = localCursor.getString(localCursor
                        .getColumnIndex("local_uri"));
                downloadDatas.add(downloadData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return downloadDatas;
    }

    /**
     * Same row mapping as getDownloadMetaDataList but keyed by download id. On an exception it
     * returns whatever rows were put before the failure, possibly an empty map, instead of null.
     */
    public LongSparseArray<DownloadInfo> getDownloadMetaDataMap(
            boolean isSuccess, long... downloadIds) {
        DownloadManager.Query localQuery = new DownloadManager.Query()
                .setFilterById(downloadIds);
        if (isSuccess) {
            localQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        Cursor localCursor = null;
        LongSparseArray<DownloadInfo> downloadDatas = new LongSparseArray<DownloadInfo>();
        try {
            localCursor = mDownloadManager.query(localQuery);
            for (localCursor.moveToFirst(); !localCursor.isAfterLast(); localCursor
                    .moveToNext()) {
                DownloadInfo downloadData = new DownloadInfo();
                downloadData.downloadId = localCursor.getLong(localCursor
                        .getColumnIndexOrThrow("_id"));
                downloadData.curBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("bytes_so_far"));
                downloadData.totalBytes = localCursor.getInt(localCursor
                        .getColumnIndexOrThrow("total_size"));
                downloadData.status = localCursor.getInt(localCursor
                        .getColumnIndex("status"));
                downloadData.reason = localCursor.getInt(localCursor
                        .getColumnIndex("reason"));
                downloadData.localFileUri = localCursor.getString(localCursor
                        .getColumnIndex("local_uri"));
                downloadDatas.put(downloadData.downloadId, downloadData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return downloadDatas;
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return downloadDatas;
    }

    /**
     * Passes straight to DownloadManager.remove, which cancels the task and deletes its downloaded
     * file.
     */
    public void rmDownload(long downloadId) {
        mDownloadManager.remove(downloadId);
    }

    /**
     * @param isOnlyInWifi : 为true时仅允许在WiFi网络下下载
     */
    public boolean download(Context context, UpgEntityApp upgApp,
            boolean isUserOpt, boolean isOnlyInWifi) {
        // Returns true when the package's recorded task is already running or a request was
        // enqueued. Returns false when neither external storage nor the data partition has room,
        // or when anything throws; a throw is reported through UpgUiUtil.onDownloadRequestError.
        // The Wi-Fi toast only warns a user who started this on mobile data; the Wi-Fi restriction
        // itself is applied on the request below.
        try {
            if (isUserOpt) {
                if (isOnlyInWifi) {
                    int type = NetworkUtil.getNetworkType(context);
                    if (type == NetworkUtil.MOBILE) {
                        Toast.makeText(context,
                                R.string.update_version_just_in_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The id previously recorded for this package name; if that task is still running, no
            // second request is made for it.
            long queryId = UpgProviderHelper.UpgradeAppDownloadInfo
                    .getUpgDownloadIdByPkgName(upgApp.pkgName);
            if (isRunning(queryId)) {
                UpgUtils.log(new StringBuilder(
                        "DownloadManagerWapper.hasRunning for taskId:")
                        .append(queryId).append(", so do nothing").toString());
                return true;
            }

            // A recorded task that is not running (pending, paused, failed or finished) is removed
            // before re-enqueuing. A failure here is only logged, so it does not block the new
            // request.
            if (queryId > 0) {
                try {
                    mDownloadManager.remove(queryId);
                } catch (Throwable t) {
                    UpgUtils.log(new StringBuilder(
                            "DownloadManagerWapper.remove for taskId:")
                            .append(queryId).append(" has exception")
                            .toString());
                }
            }
            boolean isSdAvaliable = false;
            try {
                // Either exception only marks external storage unusable, which routes the request
                // to the data-partition fallback below.
                SDCardUtils
                        .checkSD(52428800);
                isSdAvaliable = true;
            } catch (SDUnavailableException e) {
                UpgUtils.log("DownloadManagerWapper.sdcard not available");
                isSdAvaliable = false;
            } catch (SDNotEnouchException e) {
                UpgUtils.log("DownloadManagerWapper.sdcard space not enough");
                isSdAvaliable = false;
            }
            String downloadUrl = upgApp.getDownloadUrl();
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(downloadUrl));
            // Falls back to verName when verTitle is empty.
            request.setTitle(TextUtils.isEmpty(upgApp.verTitle) ? upgApp.verName
                    : upgApp.verTitle);
            request.setDescription(upgApp.verDesp);
            request.setVisibleInDownloadsUi(true);
            request.allowScanningByMediaScanner();
            // The package MIME type is set only for URLs ending in ".apk".
            if ((downloadUrl != null) && (downloadUrl.endsWith(".apk"))) {
                request.setMimeType("application/vnd.android.package-archive");
            }

            if (isOnlyInWifi) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
            }
            boolean isOnSdDown = false;
            if (isSdAvaliable) {
                File destDir = Environment
                        .getExternalStoragePublicDirectory(UpgConstants.STORAGE_DIR);
                if (destDir != null) {

                    // The mkdirs result is not checked; the exists() test below decides whether
                    // the external path is used.
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }

                    if (destDir.exists()) {
                        String fileName = extractName(downloadUrl);

                        File destFileTemp = new File(
                                new StringBuilder()
                                        .append(destDir.getAbsoluteFile())
                                        .append("/").append(fileName)
                                        .toString());
                        // A leftover file with the same name is deleted first; if delete fails,
                        // deleteOnExit only defers it to process exit.
                        if (destFileTemp.exists()) {
                            if (!destFileTemp.delete()) {
                                destFileTemp.deleteOnExit();
                            }
                        }

                        request.setDestinationInExternalPublicDir(
                                UpgConstants.STORAGE_DIR, fileName);

                        long downloadId = mDownloadManager.enqueue(request);
                        // Only a positive id is recorded, but isOnSdDown is set either way, so the
                        // data fallback is never tried once enqueue has been called here.
                        if (downloadId > 0) {
                            UpgUtils.enqueueAppDownloadInfo(upgApp,
                                    downloadId, isOnlyInWifi);
                        }
                        isOnSdDown = true;
                    }
                }
            }

            // Reached when external storage is unusable, the public directory is null, or it could
            // not be created.
            if (!isOnSdDown) {
                UpgUtils.log("DownloadManagerWapper.Can't use sdcard to save upgradation, try to use data");

                boolean isDataSpaceEnouch = false;

                try {
                    String dirPath = Environment.getDataDirectory().getPath();
                    StatFs statFs = new StatFs(dirPath);
                    // restat refreshes the statistics for the path before they are read.
                    statFs.restat(dirPath);
                    // The cast to long keeps blocks × block size from overflowing int on large
                    // partitions. More than 52428800 bytes (50 MiB) must be free: for example
                    // 12800 blocks of 4096 bytes equals exactly 52428800 and fails the strict
                    // comparison.
                    if ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() > 52428800L) {
                        isDataSpaceEnouch = true;
                    } else {
                        // Not enough space: shows DialogActivity with the not-enough-space type
                        // and message. FLAG_ACTIVITY_NEW_TASK is required because the context
                        // passed in need not be an Activity.
                        Intent intentT = new Intent();
                        intentT.putExtra(UpgConstants.SHOW_DAILOG_TYPE,
                                UpgConstants.SHOW_DIALOG_SDCARD_NOT_ENOUGH);
                        intentT.putExtra(UpgConstants.MESSAGE_RES,
                                R.string.space_not_available);
                        intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentT.setClass(context, DialogActivity.class);
                        context.startActivity(intentT);
                        UpgUtils.log("DownloadManagerWapper.data space not enough");
                    }
                } catch (Exception e) {
                    // A StatFs failure leaves isDataSpaceEnouch false, so the method returns false
                    // below.
                    e.printStackTrace();
                }

                if (isDataSpaceEnouch) {
                    // No destination was set on this path, so DownloadManager chooses the file's
                    // location itself.
                    long downloadId = mDownloadManager.enqueue(request);
                    if (downloadId > 0) {
                        UpgUtils.enqueueAppDownloadInfo(upgApp, downloadId,
                                isOnlyInWifi);
                    }
                } else {
                    UpgUtils.log("DownloadManagerWapper.Can't use data to save upgradation");
                    return false;
                }
            }
        } catch (Exception e) {
            // Message built from two string resources and handed to UpgUiUtil along with the
            // exception.
            String msg = context.getString(
                    R.string.check_downloadmng_is_disable,
                    context.getString(R.string.apk_file));
            UpgUiUtil.onDownloadRequestError(context, msg, e);
            return false;
        }
        return true;
    }

    /**
     * Negative ids, such as a "not recorded" value, return false without a query; id 0 is still
     * queried. Only STATUS_RUNNING counts, so a pending or paused task returns false and
     * download() then removes it.
     */
    private boolean isRunning(long taskId) {
        if (taskId < 0) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor c = mDownloadManager.query(query);
        if (c != null) {
            boolean running = c.moveToFirst();
            c.close();
            return running;
        }
        return false;
    }

    /**
     * 根据taskId查询apk文件路径
     */
    public File queryDownloadFile(long downloadId, Context context,
            boolean downloadSuccessedCheck) {
        // Returns the downloaded file for an id, or null when the id is negative, no row matches,
        // the cursor is null or the local URI is empty. With downloadSuccessedCheck, unfinished or
        // failed downloads also give null. Content URIs are resolved through a second query for
        // the MediaStore DATA column; file URIs use their path directly; any other scheme gives
        // null.
        if (downloadId < 0) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        if (downloadSuccessedCheck) {
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        File targetApkFile = null;
        Cursor cur = mDownloadManager.query(query);
        if (cur != null) {
            if (cur.moveToFirst()) {
                String uriString = cur.getString(cur
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                UpgUtils.log("DownloadManagerWapper.querySuccessful, uriString : "
                        + uriString);
                if (!TextUtils.isEmpty(uriString)) {
                    Uri apkUri = Uri.parse(uriString);
                    if (ContentResolver.SCHEME_CONTENT
                            .equals(apkUri.getScheme())) {
                        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                        ContentResolver contentResolver = context
                                .getContentResolver();
                        Cursor cursor = contentResolver.query(apkUri,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor
                                        .getColumnIndex(filePathColumn[0]);
                                String destTemp = cursor.getString(columnIndex);
                                targetApkFile = new File(destTemp);
                                Log.d("Metro_Upgrade",
                                        "querySuccessful, content-targetApkFile : "
                                                + targetApkFile);
                            }
                            cursor.close();
                        }
                    } else if (ContentResolver.SCHEME_FILE.equals(apkUri
                            .getScheme())) {
                        Uri fileUri = Uri.parse(uriString);
                        targetApkFile = new File(fileUri.getPath());
                        UpgUtils.log("DownloadManagerWapper.querySuccessful, file-targetApkFile : "
                                + targetApkFile);
                    }
                }
            }
            cur.close();
            return targetApkFile;
        }
        return targetApkFile;
    }

    /**
     * Same URI-to-path resolution as queryDownloadFile, but it takes the URI string and returns a
     * path string. It uses the application's ContentResolver, so no Context argument is needed;
     * empty input, another scheme or no matching row gives null.
     */
    public static String getFilePathByUri(String uriString) {

        String targetApkFile = null;

        if (!TextUtils.isEmpty(uriString)) {
            Uri apkUri = Uri.parse(uriString);
            if (ContentResolver.SCHEME_CONTENT.equals(apkUri.getScheme())) {
                String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                ContentResolver contentResolver = MetroApplication
                        .getInstance().getContentResolver();
                Cursor cursor = contentResolver.query(apkUri, filePathColumn,
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor
                                .getColumnIndex(filePathColumn[0]);
                        targetApkFile = cursor.getString(columnIndex);
                        UpgUtils.log("DownloadManagerWapper.querySuccessful, content-targetApkFile : "
                                + targetApkFile);
                    }
                    cursor.close();
                }
            } else if (ContentResolver.SCHEME_FILE.equals(apkUri.getScheme())) {
                Uri fileUri = Uri.parse(uriString);
                targetApkFile = fileUri.getPath();
                UpgUtils.log("DownloadManagerWapper.querySuccessful, file-targetApkFile : "
                        + targetApkFile);
            }
        }

        return targetApkFile;
    }

    private static String extractName(String url) {
        String fileName = "_temp@" + url.hashCode();
        String sub = url.substring(url.length() - 5,
                url.length());
        // a dot near the end means the URL already carries a file name
        boolean fileNameExist = sub.contains(".");
        if (fileNameExist) {
            int index = url
                    .lastIndexOf(File.separator);
            fileName = url.substring(index + 1);
        }
        return fileName;
    }
}
