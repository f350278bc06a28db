/*
 * Plain holder for an installed app's name, icon, package name, current version code and name, and
 * size; toString prints every field except the icon.
 */
package com.zalnetec.metro.upg.entity;

import android.graphics.drawable.Drawable;

public class InstallAppInfo {

    public String appName;
    public Drawable icDrawable;
    public String pkgName;
    public int verCodeCur;
    public String verNameCur;
    public long appSizeCur;

    @Override
    public String toString() {
        String result = "";
        try {
            result = "AppInfo [appName=" + appName + ", pkgName=" + pkgName + ", verCodeCur=" + verCodeCur
                    + ", verNameCur=" + verNameCur + ", appSizeCur=" + appSizeCur + "]";
        } catch (Exception e) {
        }
        return result;
    }
}
