/*
 * Holds one page of the learning-materials list: the rows of the page plus totalCount for the
 * whole list. Rows are Parcelable so they can travel in an Intent or Bundle.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: 学习资料列表的一页，rows 为本页文件，totalCount 为总条数
 */
public class LearningMaterials {

  /**
   * Parcel order is Id, FileName, FileType, FileImageUrl, IsRecord, and the private constructor
   * reads the same order. A new field must go into both at the same position, or every later field
   * is misread.
   */
  public static class LearningMaterialsRow implements Parcelable {

    public int Id;
    public String FileName = "";
    public String FileType = "";
    public String FileImageUrl = "";
    /**
     * 0 表示未学习
     */
    public int IsRecord;

    public LearningMaterialsRow() {
    }

    private LearningMaterialsRow(Parcel in) {
      Id = in.readInt();
      FileName = in.readString();
      FileType = in.readString();
      FileImageUrl = in.readString();
      IsRecord = in.readInt();
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(Id);
      dest.writeString(FileName);
      dest.writeString(FileType);
      dest.writeString(FileImageUrl);
      dest.writeInt(IsRecord);
    }

    public static final Creator<LearningMaterialsRow> CREATOR = new Creator<LearningMaterialsRow>() {
      @Override public LearningMaterialsRow createFromParcel(Parcel in) {
        return new LearningMaterialsRow(in);
      }

      @Override public LearningMaterialsRow[] newArray(int size) {
        return new LearningMaterialsRow[size];
      }
    };
  }

  public int totalCount;

  public ArrayList<LearningMaterialsRow> rows = new ArrayList<LearningMaterialsRow>();
}
