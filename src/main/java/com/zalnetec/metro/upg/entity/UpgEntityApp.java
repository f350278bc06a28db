/*
 * Serializable record of one update offer for an app. It holds both a differential file (diffFile
 * fields) and a full package (fullApk fields), each with URL, size and MD5, plus version, display
 * and device-requirement fields. appType selects which of the two is used: getDownloadUrl returns
 * the matching URL and, while appType is 0, chooses one and stores that choice in appType. After
 * that, getVerSize reports the size of the same choice, and toString prints most fields for
 * logging.
 */
package com.zalnetec.metro.upg.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class UpgEntityApp implements Serializable {

    private static final long serialVersionUID = 1625782599938332935L;
    public static final int APP_TYPE_DIFF_APK = 1; // 差分包
    public static final int APP_TYPE_FULL_APK = 2; // 完整APK包

    public long _id = 0;
    public String verTitle = "";
    public String appName = "";
    /**
     * 0 means no package kind has been chosen yet; getDownloadUrl may set it to 1 or 2.
     */
    public int appType = 0; // 应用类型： 1:差分文件，2：完整apk包
    public int appIsTest = 0; // 是否是test版本 1：是 0：不是

    public String apkBrand = "";
    public String apkMode = "";

    public String pkgName = "";
    public String verName = "";
    public int verCode = 0;
    public int verMin = 0;
    public int verCodeCur = 0;
    public String verNameCur = "";

    public String verSmallPic = "";
    public String verLargePics = "";
    public String verRlsTime = "";
    public String verDesp = "";

    public String fullApkUrl = "";
    public long fullApkSize = 0;
    public String fullApkMd5 = "";
    public int minSdk = 0; // 设备所需最低Android版本
    public String signature = "";

    public String diffFileUrl = "";
    public long diffFileSize = 0;
    public String diffFileMd5 = "";
    public String oldMd5 = "";// 生成差量包时基于的app的md5

    public long downloadId;

    public boolean isOnlyinwifi;
    public long lastUpdateTime;

    /**
     * Example: appType 0 with diffFileUrl set but diffFileMd5 empty, and both full fields set,
     * returns fullApkUrl and sets appType to 2. If neither pair is complete, or appType is
     * anything other than 0, 1 or 2, the result is an empty string and appType is unchanged.
     */
    public String getDownloadUrl() {
        String url = "";
        if (appType == APP_TYPE_FULL_APK) {
            url = fullApkUrl;
        } else if (appType == APP_TYPE_DIFF_APK) {
            url = diffFileUrl;
        } else if (appType == 0) {
            // The differential file is preferred, but only when both its URL and its MD5 are
            // present.
            if (!TextUtils.isEmpty(diffFileUrl) && !TextUtils.isEmpty(diffFileMd5)) {
                url = diffFileUrl;
                appType = APP_TYPE_DIFF_APK;
            } else if (!TextUtils.isEmpty(fullApkUrl) && !TextUtils.isEmpty(fullApkMd5)) {
                url = fullApkUrl;
                appType = APP_TYPE_FULL_APK;
            }
        }
        return url;
    }

    public long getVerSize() {
        long verSize;
        // For appType 0 or any unknown value, a positive diffFileSize wins, otherwise fullApkSize
        // is returned. Unlike getDownloadUrl, this neither checks MD5s nor changes appType, so
        // calling getDownloadUrl first keeps the URL and size on the same package.
        if (appType == UpgEntityApp.APP_TYPE_FULL_APK) {
            verSize = fullApkSize;
        } else if (appType == UpgEntityApp.APP_TYPE_DIFF_APK) {
            verSize = diffFileSize;
        } else {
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
            result = "BeanApp [_id=" + _id + ", verTitle=" + verTitle + ", appName=" + appName + ", appType=" + appType
                    + ", appIsTest=" + appIsTest + ", apkBrand=" + apkBrand + ", apkMode=" + apkMode + ", pkgName="
                    + pkgName + ", verName=" + verName + ", verCode=" + verCode + ", verMin=" + verMin + ", verCodeCur="
                    + verCodeCur + ", verNameCur=" + verNameCur + ", verSmallPic=" + verSmallPic + ", verLargePics="
                    + verLargePics + ", verRlsTime=" + verRlsTime + ", verDesp=" + verDesp + ", fullApkUrl="
                    + fullApkUrl + ", apkSize=" + fullApkSize + ", fullApkMd5=" + fullApkMd5 + ", minSdk=" + minSdk
                    + ", signature=" + signature + ", diffFileUrl=" + diffFileUrl + ", diffFileSize=" + diffFileSize
                    + ", diffFileMd5=" + diffFileMd5 + ", oldMd5=" + oldMd5 + ", downloadId=" + downloadId + "]";
        } catch (Exception e) {
        }
        return result;
    }
}
