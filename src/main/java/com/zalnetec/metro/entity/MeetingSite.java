/*
 * A meeting room with its usage schedule, passable whole through a Parcel. The room writes
 * SiteName and SiteNote, then Children as a typed list, and each row in it writes its five
 * strings.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: 会议室，SiteNote 为 DES 加密的说明，Children 为该会议室的使用安排
 */
public class MeetingSite implements Parcelable {

  /**
   * One use of the room. Its fields are written and read in the same order, MeetingName through
   * depName; changing one side without the other shifts every later field.
   */
  public static class MeetingSiteRow implements Parcelable {

    public String MeetingName = "";
    public String FullName = "";
    public String UseBeginDate = "";
    public String UseEndDate = "";
    public String depName = "";

    public MeetingSiteRow() {
    }

    private MeetingSiteRow(Parcel in) {
      MeetingName = in.readString();
      FullName = in.readString();
      UseBeginDate = in.readString();
      UseEndDate = in.readString();
      depName = in.readString();
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(MeetingName);
      dest.writeString(FullName);
      dest.writeString(UseBeginDate);
      dest.writeString(UseEndDate);
      dest.writeString(depName);
    }

    public static final Creator<MeetingSiteRow> CREATOR = new Creator<MeetingSiteRow>() {
      @Override public MeetingSiteRow createFromParcel(Parcel in) {
        return new MeetingSiteRow(in);
      }

      @Override public MeetingSiteRow[] newArray(int size) {
        return new MeetingSiteRow[size];
      }
    };
  }

  public String SiteName = "";
  public String SiteNote = "";
  public ArrayList<MeetingSiteRow> Children = new ArrayList<MeetingSiteRow>();

  public MeetingSite() {
  }

  private MeetingSite(Parcel in) {
    SiteName = in.readString();
    SiteNote = in.readString();
    // Rows are rebuilt with MeetingSiteRow.CREATOR; if a null list was written, this yields null,
    // so Children can be null after the round trip.
    Children = in.createTypedArrayList(MeetingSiteRow.CREATOR);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(SiteName);
    dest.writeString(SiteNote);
    dest.writeTypedList(Children);
  }

  public static final Creator<MeetingSite> CREATOR = new Creator<MeetingSite>() {
    @Override public MeetingSite createFromParcel(Parcel in) {
      return new MeetingSite(in);
    }

    @Override public MeetingSite[] newArray(int size) {
      return new MeetingSite[size];
    }
  };
}
