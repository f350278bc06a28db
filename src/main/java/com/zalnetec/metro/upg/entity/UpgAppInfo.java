/*
 * Serializable description of an available update: minimum and new version codes, version name,
 * file MD5 and size, package name, release note, full-package URL and add time. Every field is
 * public and also has a getter and setter that read and write that same field without checks.
 * Direct field access and the accessors therefore always see the same value.
 */
package com.zalnetec.metro.upg.entity;

import java.io.Serializable;

public class UpgAppInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1539255873457980839L;

    /**
     * Defaults to 0 when not set. NewVersionCode and NewVersionFileSize have no initializer, so
     * they also start at 0.
     */
    public int MinVersionCode = 0;
    public int NewVersionCode;
    public String NewVersion = "";
    public String NewVersionFileMd5 = "";
    /**
     * The size is an int here, so it cannot hold values above Integer.MAX_VALUE bytes.
     */
    public int NewVersionFileSize;
    public String NewVersionPackage = "";
    public String NewVersionNote = "";
    public String NewAPPFileUrl = ""; // APK完整包路径
    public String NewAddTime = "";

    public int getMinVersionCode() {
        return MinVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        MinVersionCode = minVersionCode;
    }

    public int getNewVersionCode() {
        return NewVersionCode;
    }

    public void setNewVersionCode(int newVersionCode) {
        NewVersionCode = newVersionCode;
    }

    public String getNewVersion() {
        return NewVersion;
    }

    public void setNewVersion(String newVersion) {
        NewVersion = newVersion;
    }

    public String getNewVersionFileMd5() {
        return NewVersionFileMd5;
    }

    public void setNewVersionFileMd5(String newVersionFileMd5) {
        NewVersionFileMd5 = newVersionFileMd5;
    }

    public int getNewVersionFileSize() {
        return NewVersionFileSize;
    }

    public void setNewVersionFileSize(int newVersionFileSize) {
        NewVersionFileSize = newVersionFileSize;
    }

    public String getNewVersionPackage() {
        return NewVersionPackage;
    }

    public void setNewVersionPackage(String newVersionPackage) {
        NewVersionPackage = newVersionPackage;
    }

    public String getNewVersionNote() {
        return NewVersionNote;
    }

    public void setNewVersionNote(String newVersionNote) {
        NewVersionNote = newVersionNote;
    }

    public String getNewAPPFileUrl() {
        return NewAPPFileUrl;
    }

    public void setNewAPPFileUrl(String newAPPFileUrl) {
        NewAPPFileUrl = newAPPFileUrl;
    }

    public String getNewAddTime() {
        return NewAddTime;
    }

    public void setNewAddTime(String newAddTime) {
        NewAddTime = newAddTime;
    }

}
