/*
 * Holds a list of app version records used for update information. Each AboutInfoNode describes
 * one release: version text and code, type, file size, release note, download URL, add time,
 * package and file MD5. Each value sits in a public field that also has a getter and setter. Both
 * classes implement Parcelable, and describeContents returns 0 in each, meaning the parcel holds
 * no file descriptors.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: app更新
 */
public class AboutInfo implements Parcelable {
  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {

  }

  /**
   * One release entry. Field names start with a capital letter and match their accessors, e.g.
   * APPFileUrl and getAPPFileUrl.
   */
  public static class AboutInfoNode implements Parcelable {

    public int Id;
    public String Version;
    /**
     * The only numeric field besides Id; the version, its code and the add time are all kept as
     * strings.
     */
    public int VersionFileSize;
    public String VersionNote;
    /**
     * Kept as a String, so comparing two codes as numbers requires parsing them first; compared as
     * text, "10" sorts before "9".
     */
    public String VersionCode;
    public String VersionType;
    public String APPFileUrl;
    public String AddTime;
    public String VersionPackage;
    /**
     * Compared against the downloaded file's digest; stored as text exactly as received.
     */
    public String VersionFileMd5;

    public String getVersionFileMd5() {
      return VersionFileMd5;
    }

    public void setVersionFileMd5(String versionFileMd5) {
      VersionFileMd5 = versionFileMd5;
    }

    public String getAPPFileUrl() {
      return APPFileUrl;
    }

    public void setAPPFileUrl(String APPFileUrl) {
      this.APPFileUrl = APPFileUrl;
    }

    public String getVersionPackage() {
      return VersionPackage;
    }

    public void setVersionPackage(String versionPackage) {
      VersionPackage = versionPackage;
    }

    public String getVersionCode() {
      return VersionCode;
    }

    public void setVersionCode(String VersionCode) {
      this.VersionCode = VersionCode;
    }

    public int getId() {
      return Id;
    }

    public void setId(int Id) {
      this.Id = Id;
    }

    public String getVersionType() {
      return VersionType;
    }

    public void setVersionType(String VersionType) {
      this.VersionType = VersionType;
    }

    public String getVersion() {
      return Version;
    }

    public void setVersion(String Version) {
      this.Version = Version;
    }

    public String getAddTime() {
      return AddTime;
    }

    public void setAddTime(String AddTime) {
      this.AddTime = AddTime;
    }

    public int getVersionFileSize() {
      return VersionFileSize;
    }

    public void setVersionFileSize(int VersionFileSize) {
      this.VersionFileSize = VersionFileSize;
    }

    public String getVersionNote() {
      return VersionNote;
    }

    public void setVersionNote(String VersionNote) {
      this.VersionNote = VersionNote;
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
    }
  }

  /**
   * Starts as an empty list rather than null, so callers can iterate it before any rows are added.
   */
  public ArrayList<AboutInfoNode> rows = new ArrayList<AboutInfoNode>();
}
