package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: 我预定的会议列表的一页，rows 为本页会议，totalCount 为总条数
 */
public class MyBookingMeetings {

  public static class MyBookingMeetingsRow implements Parcelable {

    public int Id;
    public String MeetingName = "";
    public String MeetingHost = "";
    public String MeetingBeginDate = "";
    public String MeetingEndDate = "";
    public String MeetingPlace = "";
    /**
     * 1 未审核，2 审核通过，3 审核未通过
     */
    public String ExamineState = "";

    public MyBookingMeetingsRow() {
    }

    private MyBookingMeetingsRow(Parcel in) {
      Id = in.readInt();
      MeetingName = in.readString();
      MeetingHost = in.readString();
      MeetingBeginDate = in.readString();
      MeetingEndDate = in.readString();
      MeetingPlace = in.readString();
      ExamineState = in.readString();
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
      dest.writeString(ExamineState);
    }

    public static final Creator<MyBookingMeetingsRow> CREATOR = new Creator<MyBookingMeetingsRow>() {
      @Override public MyBookingMeetingsRow createFromParcel(Parcel in) {
        return new MyBookingMeetingsRow(in);
      }

      @Override public MyBookingMeetingsRow[] newArray(int size) {
        return new MyBookingMeetingsRow[size];
      }
    };
  }

  public int totalCount;

  public ArrayList<MyBookingMeetingsRow> rows = new ArrayList<MyBookingMeetingsRow>();
}
