/*
 * One page of the news list: the rows of this page and totalCount across all pages.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: 新闻列表的一页，rows 为本页新闻，totalCount 为总条数
 */
public class MessageKyfw {

  /**
   * A news row. NewsId, Title, LoginImageUrl and IsRead go into the Parcel in that order, and the
   * private constructor reads them back in the same order.
   */
  public static class KyfwRow implements Parcelable {

    public int NewsId;
    public String Title = "";
    public String LoginImageUrl;
    /**
     * 0 表示未读
     */
    public int IsRead;

    public int getIsRead() {
      return IsRead;
    }

    public KyfwRow() {
    }

    private KyfwRow(Parcel in) {
      NewsId = in.readInt();
      Title = in.readString();
      LoginImageUrl = in.readString();
      IsRead = in.readInt();
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(NewsId);
      dest.writeString(Title);
      dest.writeString(LoginImageUrl);
      dest.writeInt(IsRead);
    }

    public static final Creator<KyfwRow> CREATOR = new Creator<KyfwRow>() {
      @Override public KyfwRow createFromParcel(Parcel in) {
        return new KyfwRow(in);
      }

      @Override public KyfwRow[] newArray(int size) {
        return new KyfwRow[size];
      }
    };
  }

  public int totalCount;

  public ArrayList<KyfwRow> rows = new ArrayList<KyfwRow>();
}
