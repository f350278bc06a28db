/*
 * One page of the user's meetings: the rows of this page and totalCount for all of them. The row
 * class is also the base of the booked-meeting row.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: 我的会议列表的一页，rows 为本页会议，totalCount 为总条数
 */
public class MyMeetings {

  /**
   * Parcel order is Id and then the five strings. The Parcel constructor is protected so that a
   * subclass can read these fields before its own, as MyBookingMeetingsRow does.
   */
  public static class MyMeetingsRow implements Parcelable {

    public int Id;
    public String MeetingName = "";
    public String MeetingHost = "";
    public String MeetingBeginDate = "";
    public String MeetingEndDate = "";
    public String MeetingPlace = "";

    public MyMeetingsRow() {
    }

    protected MyMeetingsRow(Parcel in) {
      Id = in.readInt();
      MeetingName = in.readString();
      MeetingHost = in.readString();
      MeetingBeginDate = in.readString();
      MeetingEndDate = in.readString();
      MeetingPlace = in.readString();
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(Id);
      dest.writeString(MeetingName);
      dest.writeString(MeetingHost);
      dest.writeString(MeetingBeginDate);
      dest.writeString(MeetingEndDate);
      dest.writeString(MeetingPlace);
    }

    public static final Creator<MyMeetingsRow> CREATOR = new Creator<MyMeetingsRow>() {
      @Override public MyMeetingsRow createFromParcel(Parcel in) {
        return new MyMeetingsRow(in);
      }

      @Override public MyMeetingsRow[] newArray(int size) {
        return new MyMeetingsRow[size];
      }
    };
  }

  public int totalCount;

  public ArrayList<MyMeetingsRow> rows = new ArrayList<MyMeetingsRow>();
}
