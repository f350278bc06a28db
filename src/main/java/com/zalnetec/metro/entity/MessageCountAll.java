/*
 * The whole unread-counts reply: State plus one entry per service type and department, which
 * HomeActivity matches against its grid nodes.
 */
package com.zalnetec.metro.entity;

import java.util.ArrayList;

/**
 * @Description: 首页各服务类型的未读数量，对应整个应答
 */
public class MessageCountAll {

  public static class MessageCount {
    public int Type;
    public int DepartmentId;
    public int Count;
  }

  public String State;

  public ArrayList<MessageCount> Message = new ArrayList<MessageCount>();
}
