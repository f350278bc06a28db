/*
 * One page of the meetings the user booked; each row extends the plain meeting row with
 * ExamineState.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * @Description: 我预定的会议列表的一页，rows 为本页会议，totalCount 为总条数
 */
public class MyBookingMeetings {

  /**
   * Parcels the parent's fields first and ExamineState last, in both directions. It needs its own
   * CREATOR because the inherited one builds plain MyMeetingsRow objects.
   */
  public static class MyBookingMeetingsRow extends MyMeetings.MyMeetingsRow {

    /**
     * 1 未审核，2 审核通过，3 审核未通过
     */
    public String ExamineState = "";

    public MyBookingMeetingsRow() {
    }

    private MyBookingMeetingsRow(Parcel in) {
      super(in);
      ExamineState = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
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
