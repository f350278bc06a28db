/*
 * Serializable entry for a meeting returned by the user's meeting query. Compared with
 * MyBookingMeetingDetails, it adds the host, begin and end times, the place and the site note.
 * Every string starts as "", so getters never yield null unless a setter passes null.
 */
package com.zalnetec.metro.entity;

import java.io.Serializable;

/**
 * @Desc:我的会议查询 中的信息实体类
 **/
public class MyMeetingDetails implements Serializable {

  /**
   * Holds the same value as MyBookingMeetingDetails. The serialized form also records the class
   * name, so the two classes do not collide.
   */
  private static final long serialVersionUID = -4853564416400634150L;

  /**
   * 会议ID
   */
  public int Id;

  /**
   * 会议名称
   */
  public String MeetingName = "";

  /**
   * 会议主持
   */
  public String MeetingHost = "";

  /**
   * 会议开始时间
   */
  public String MeetingBeginDate = "";

  /**
   * 会议结束时间
   */
  public String MeetingEndDate = "";

  /**
   * 会议地点
   */
  public String MeetingPlace = "";

  /**
   * 参会人员
   */
  public String MeetingUser = "";

  /**
   * 会议室图片
   */
  public String MeetingImage = "";

  /**
   * 发布人
   */
  public String FullName = "";

  /**
   * 创建日期
   */
  public String CreateDate = "";

  /**
   * 会议纪要
   */
  public String SiteNote = "";

  /**
   * Accessors copy values in and out of the public fields, which callers may also read and write
   * directly.
   */
  public int getId() {
    return Id;
  }

  public void setId(int id) {
    Id = id;
  }

  public String getMeetingName() {
    return MeetingName;
  }

  public void setMeetingName(String meetingName) {
    MeetingName = meetingName;
  }

  public String getMeetingHost() {
    return MeetingHost;
  }

  public void setMeetingHost(String meetingHost) {
    MeetingHost = meetingHost;
  }

  /**
   * Begin and end times are stored as text, unparsed; nothing checks that the end comes after the
   * beginning.
   */
  public String getMeetingBeginDate() {
    return MeetingBeginDate;
  }

  public void setMeetingBeginDate(String meetingBeginDate) {
    MeetingBeginDate = meetingBeginDate;
  }

  public String getMeetingEndDate() {
    return MeetingEndDate;
  }

  public void setMeetingEndDate(String meetingEndDate) {
    MeetingEndDate = meetingEndDate;
  }

  public String getMeetingPlace() {
    return MeetingPlace;
  }

  public void setMeetingPlace(String meetingPlace) {
    MeetingPlace = meetingPlace;
  }

  public String getMeetingUser() {
    return MeetingUser;
  }

  public void setMeetingUser(String meetingUser) {
    MeetingUser = meetingUser;
  }

  public String getMeetingImage() {
    return MeetingImage;
  }

  public void setMeetingImage(String meetingImage) {
    MeetingImage = meetingImage;
  }

  public String getFullName() {
    return FullName;
  }

  public void setFullName(String fullName) {
    FullName = fullName;
  }

  public String getCreateDate() {
    return CreateDate;
  }

  public void setCreateDate(String createDate) {
    CreateDate = createDate;
  }

  public String getSiteNote() {
    return SiteNote;
  }

  /**
   * Like every setter here, this accepts null, which replaces the empty-string default.
   */
  public void setSiteNote(String siteNote) {
    SiteNote = siteNote;
  }
}
