/*
 * A room offered when booking a meeting: its Id and SiteName.
 */
package com.zalnetec.metro.entity;

/**
 * @Description: 预定会议时，所选时间段内空闲的会议室
 */
public class MeetingBookingSite {

  public static class BookingSiteRow {

    public int Id;
    public String SiteName = "";

    public int getId() {
      return Id;
    }
  }
}
