/*
 * Tree of people for a booking: a named group whose rows are departments or persons, each able to
 * hold further rows. isPerson is true only for TYPE_PERSON, so 0 or any other value counts as not
 * a person.
 */
package com.zalnetec.metro.entity;

import java.util.ArrayList;

/**
 * @Description: 预定会议时的人员组织结构：一个分组下有部门和人员，部门下又有人员
 */
public class MeetingBookingMember {

  public static class BookingMemberRow {

    public static final int TYPE_DEPARTMENT = 1;
    public static final int TYPE_PERSON = 2;

    public int id;
    public String name = "";
    public int type;
    public ArrayList<BookingMemberRow> children = new ArrayList<BookingMemberRow>();

    public boolean isPerson() {
      return type == TYPE_PERSON;
    }
  }

  public String name = "";
  public ArrayList<BookingMemberRow> children = new ArrayList<BookingMemberRow>();
}
