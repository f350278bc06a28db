/*
 * The logged-in user's profile as a Serializable holder; HomeActivity reads
 * MetroApplication.sLoginInfo and sends its LoginId, CompanyId and DepartmentId with each index
 * request.
 */
package com.zalnetec.metro.entity;

import java.io.Serializable;

/**
 * @Description: 登录用户信息，服务器登录应答中 "Message" 的内容
 */
public class LoginInfo implements Serializable {

  private static final long serialVersionUID = 5380364618923482041L;

  /**
   * 0 表示没有登录
   */
  public int LoginId;
  public String LoginName = "";
  public String Password = "";
  public String FullName = "";
  public String Email = "";
  public String LoginImgUrl;
  public int CompanyId;
  public String CompanyName = "";
  public int DepartmentId;
  public String DepartmentName = "";
  public String PostName = "";
}
