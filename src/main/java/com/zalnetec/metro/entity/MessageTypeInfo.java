/*
 * A tree of message categories. Message holds the top-level MessageNode entries, and each node's
 * Children list holds nested nodes of the same type, so the nesting can go to any depth. Each node
 * carries a type code, an ordering key, a department id, an image URL, a link and a name.
 */
package com.zalnetec.metro.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MessageTypeInfo implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * One category in the tree, exposed through public fields and matching accessors.
	 */
	public static class MessageNode implements Parcelable {

		public String TypeHref;

		/**
		 * An ordering key only; nothing in these classes sorts the lists by it.
		 */
		public int OrderBy;
		public int DepartmentId;
		public int Type;
		public String TypeImgUrl;
		public String TypeName;

		public int getType() {
			return Type;
		}

		public void setType(int Type) {
			this.Type = Type;
		}

		public int getOrderBy() {
			return OrderBy;
		}

		public void setOrderBy(int OrderBy) {
			this.OrderBy = OrderBy;
		}

		public String getTypeImgUrl() {
			return TypeImgUrl;
		}

		public void setTypeImgUrl(String TypeImgUrl) {
			this.TypeImgUrl = TypeImgUrl;
		}

		public String getTypeHref() {
			return TypeHref;
		}

		public void setTypeHref(String TypeHref) {
			this.TypeHref = TypeHref;
		}

		public String getTypeName() {
			return TypeName;
		}

		public void setTypeName(String TypeName) {
			this.TypeName = TypeName;
		}

		public int getDepartmentId() {
			return DepartmentId;
		}

		public void setDepartmentId(int DepartmentId) {
			this.DepartmentId = DepartmentId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		/**
		 * Starts empty, so a leaf node has an empty list rather than null and can be walked
		 * recursively without null checks.
		 */
		public ArrayList<MessageNode> Children = new ArrayList<MessageNode>();
	}

	public ArrayList<MessageNode> Message = new ArrayList<MessageNode>();
}
