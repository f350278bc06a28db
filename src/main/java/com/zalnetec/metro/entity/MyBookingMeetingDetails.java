/*
 * Serializable entry for a meeting the user has booked. It holds the id, name, attendees, room
 * image, publisher's full name and creation date. The string fields start as empty strings, so the
 * getters return "" rather than null unless a setter is given null.
 */
package com.zalnetec.metro.entity;

import java.io.Serializable;

/**
 * desc :我的预定会议 中的信息实体类
 **/
public class MyBookingMeetingDetails implements Serializable {

  /**
   * A fixed serialVersionUID keeps serialized instances readable after rebuilds, as long as the
   * field set stays compatible.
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
   * Plain accessors that read and write the public fields directly, with no checks.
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
}
