/*
 * Serializable record of float amounts kept in public fields with abbreviated names, plus a nested
 * node type that pairs an int type and float count with two strings.
 */
package com.zalnetec.metro.entity;

import java.io.Serializable;

/**
 * @Description: 财务信息
 */
public class FinanceInfo implements Serializable {
  public static class FinanceInfoNode {
    public int type;
    public float count;
    public String typename;
    public String typediff;
  }

  public float   gongjj;

  public float   tax;

  public float   base;

  public float   shiyj;
  public float   jiaot;
  public float   fant;
  public float   gangw;
  public float   yilj;
  public float   jix;
  public float   yanglj;
}
