/*
 * Serializable record of one downloaded update and its progress after download. appType picks the
 * differential or the full package, and getDownloadFilePath and getVerSize read the matching path
 * or size. state holds one of the constants below: differential files move through codes 1 to 7
 * (verify, merge, install) and full packages through 101 to 104 (verify, install), with 0 as the
 * reset value. isVerifyState and canInstallState classify that code.
 */
package com.zalnetec.metro.upg.entity;

import java.io.Serializable;

public class UpgEntityDownload implements Serializable {

    private static final long serialVersionUID = 1625782599938332935L;

    // 应用类型： 1:差分包文件，2：完整的APK安装包文件
    public static final int APP_TYPE_DIFF_APK = 1;
    public static final int APP_TYPE_FULL_APK = 2;

    // 通用（未知）应用状态
    public static final int COMM_APP_STATE_UNKNOWN = 100;
    // 差分包状态
    public static final int DIFF_APP_STATE_VERIFYING = 1;
    public static final int DIFF_APP_STATE_VERIFY_FAILED = 2;
    public static final int DIFF_APP_STATE_VERIFY_SUCCESS = 3;
    public static final int DIFF_APP_STATE_MERGING = 4;
    public static final int DIFF_APP_STATE_MERGE_FAILED = 5;
    public static final int DIFF_APP_STATE_MERGE_SUCCESS = 6;
    public static final int DIFF_APP_STATE_INSTALLING = 7;
    // 完整包的状态
    public static final int FULL_APP_STATE_VERIFYING = 101;
    public static final int FULL_APP_STATE_VERIFY_FAILED = 102;
    public static final int FULL_APP_STATE_VERIFY_SUCCESS = 103;
    public static final int FULL_APP_STATE_INSTALLING = 104;

    public long _id = 0;
    public String appName = "";

    public int appType = 0; // 应用类型： 1:差分文件，2：完整apk包
    public String pkgName = "";
    public int verCode = 0;
    public int verMin = 0;
    public int verCodeBase = 0;
    public String verName = "";

    public String fullApkFilePath = "";
    public String fullApkMd5 = "";
    public long fullApkSize = 0;

    public String diffFilePath = "";
    public String diffFileMd5 = "";
    public long diffFileSize = 0;
    public String oldMd5 = ""; // 生成的差量包时 基于的旧的app的md5

    public long downloadId;
    public int state = 0;
    public boolean isOnlyinwifi; // 本次升级包是不是只能在wifi下载

    /**
     * Clears only the file paths, state and download id; appType, MD5s, sizes and version fields
     * are kept.
     */
    public void resetUpgState() {
        diffFilePath = "";
        fullApkFilePath = "";
        state = 0;
        downloadId = 0;
    }

    /**
     * Returns an empty string when appType is 0 or unknown, unlike getVerSize, which falls back to
     * a size.
     */
    public String getDownloadFilePath() {
        String filePath = "";
        if (appType == APP_TYPE_FULL_APK) {
            filePath = fullApkFilePath;
        } else if (appType == APP_TYPE_DIFF_APK) {
            filePath = diffFilePath;
        }
        return filePath;
    }

    /**
     * True for codes 1 to 6 and 101 to 103, that is while verifying or merging and after success.
     * The installing codes 7 and 104, the reset value 0 and 100 give false; for example, state 6
     * is true and state 7 is false.
     */
    public boolean isVerifyState() {
        return (state >= DIFF_APP_STATE_VERIFYING && state <= DIFF_APP_STATE_MERGE_SUCCESS)
                || (state >= FULL_APP_STATE_VERIFYING && state <= FULL_APP_STATE_VERIFY_SUCCESS) ? true : false;
    }

    /**
     * Only the final success code before installing qualifies: 6 for a merged differential file
     * and 103 for a verified full package.
     */
    public boolean canInstallState() {
        return state == DIFF_APP_STATE_MERGE_SUCCESS || state == FULL_APP_STATE_VERIFY_SUCCESS ? true : false;
    }

    public long getVerSize() {
        long verSize;
        if (appType == APP_TYPE_FULL_APK) {
            verSize = fullApkSize;
        } else if (appType == APP_TYPE_DIFF_APK) {
            verSize = diffFileSize;
        } else {
            // For appType 0 or any unknown value, a positive diffFileSize is preferred and
            // fullApkSize is the fallback.
            if (diffFileSize > 0) {
                verSize = diffFileSize;
            } else {
                verSize = fullApkSize;
            }
        }
        return verSize;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            result = "BeanApp [_id=" + _id + ", appName=" + appName + ", appType=" + appType + ", pkgName=" + pkgName
                    + ", verCodeBase=" + verCodeBase + ", verName=" + verName + ", verCode=" + verCode + ", verMin="
                    + verMin + ", apkFilePath=" + fullApkFilePath + ", fullApkMd5=" + fullApkMd5 + ", diffFilePath="
                    + diffFilePath + ", diffFileMd5=" + diffFileMd5 + ", oldMd5=" + oldMd5 + ", downloadId="
                    + downloadId + ", state=" + state + "]";
        } catch (Exception e) {
        }
        return result;
    }
}
