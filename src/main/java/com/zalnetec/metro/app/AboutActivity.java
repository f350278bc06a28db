/*
 * Shows the server's list of app versions as an expandable list: each group is a version header,
 * and its single child is that version's decrypted note. onCreate builds the views around an empty
 * list. TY_About_List then posts one request through the shared Volley queue while a
 * non-cancelable loading dialog is up. The response listener dismisses the dialog and, on success,
 * swaps in a new adapter over the parsed list. The adapter inflates rows with the activity's
 * LayoutInflater and collapses the other groups whenever one expands.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.AboutInfo;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.utils.DESUtil;
import com.zalnetec.metro.widget.DialogCreator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
	ExpandableListView list;
	/**
	 * Starts empty so the list can be shown before any response arrives; on success it is replaced
	 * with a new list, not filled in place.
	 */
	ArrayList<AboutInfo.AboutInfoNode> info = new ArrayList<AboutInfo.AboutInfoNode>();
	MyAdapter adapter;
	private LayoutInflater mLayoutInflater;

	/**
	 * Holds the dialog from showProgressDialog and is set back to null once dismissed, so a second
	 * dismissProgressDialog call does nothing.
	 */
	private Dialog mLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mLayoutInflater = LayoutInflater.from(this);
		initViews();
		setListener();
		TY_About_List();
	}

	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.tmiddleText);
		
		
		tv.setText("关于");
		
		list = (ExpandableListView) findViewById(R.id.expandlist);
		adapter = new MyAdapter(this,info);
		list.setAdapter(adapter);
		
		View temp = findViewById(R.id.tleftImage);
		temp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setListener() {

	}

	/**
	 * Reads LoginId from MetroApplication.sLoginInfo, so that field must be set before this runs.
	 * A JSONException while filling the body is only printed, and the request is still sent with
	 * whatever keys were added.
	 */
	public void TY_About_List() {
		JSONObject object = new JSONObject();
		showProgressDialog();
		try {
			object.put("LoginId",MetroApplication.sLoginInfo.LoginId);

			object.put("action","TY_About_List");
			object.put("VersionType", "Andriod");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getGeneralURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							String state = result.getString("State");
							// Only a State equal to the exact string "Sucess" counts as success;
							// every other value goes to the server's error dialog.
							if (state.equals("Sucess")) {

								info = MetroJsonParser.parseAboutInfo((JSONObject)result.get("Message"));
								// A new adapter is needed because MyAdapter keeps the list
								// reference it was built with; reassigning info alone would leave
								// the old, empty list on screen.
								adapter = new MyAdapter(AboutActivity.this,info);
								list.setAdapter(adapter);
									
							} else {
								DialogCreator.showErrorMsgDialog(
										AboutActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(AboutActivity.this,
									"获取信息失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures land here, and the dialog is dismissed on this
						// path too, so it closes whichever way the request ends.
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(AboutActivity.this, "服务器返回失败",
								Toast.LENGTH_SHORT).show();
					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}

	/**
	 * Dismisses only when a dialog exists, is showing and the activity is not finishing; in any
	 * other case mLoadDialog is left untouched.
	 */
	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		if (mLoadDialog != null && mLoadDialog.isShowing() && !isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		// Each call builds a fresh dialog and overwrites mLoadDialog. Making it non-cancelable
		// keeps it up while the request is pending, until dismissProgressDialog closes it.
		mLoadDialog = DialogCreator.createLoadingDialog(this,
				getString(R.string.load_loading_text));
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}


	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	/**
	 * Logs at error level under BaseActivity's simple name, and only when
	 * MetroApplication.IS_DEBUG is true.
	 */
	private void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(BaseActivity.class.getSimpleName(), msg);
		}
	}
	
	/**
	 * Adapter over the version nodes, with one group per node and one child per group. It inflates
	 * rows through the outer activity's mLayoutInflater and collapses groups through the outer
	 * list field.
	 */
	private class MyAdapter extends BaseExpandableListAdapter {
		ArrayList<AboutInfo.AboutInfoNode> myList;
		public MyAdapter(Context ct, ArrayList<AboutInfo.AboutInfoNode> aboutinfo) {
			this.myList = aboutinfo;
			this.mContext = ct;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each version has exactly one child row holding its note, so the child methods only
			// ever see childPosition 0.
			return 1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View newView;
			newView = mLayoutInflater.inflate(R.layout.about_child_item, null);
			TextView tv = (TextView)newView.findViewById(R.id.note);
			// The note is looked up by groupPosition alone, since each group has a single child.
			// If decryption throws any of the caught exceptions, the trace is printed and the
			// TextView keeps the layout's own text.
			try {
				// version notes arrive DES-encrypted from the server
				tv.setText(DESUtil.decryptDES(myList.get(groupPosition).VersionNote,"12345678"));
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return newView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return myList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return myList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		private Context mContext;

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View contentView, ViewGroup parent) {
			View view = contentView;
			
			// Reuses the recycled header when the list supplies one, and inflates about_group_item
			// only when it does not.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.about_group_item, null);
			}
			ImageView iv = (ImageView) view.findViewById(R.id.indicator);
			TextView version = (TextView)view.findViewById(R.id.version);
			TextView time = (TextView)view.findViewById(R.id.time);
			// Header text comes straight from the node; for example, Version "2.1" shows as
			// "版本v2.1".
			version.setText("版本v"+myList.get(groupPosition).Version);
			time.setText("上传时间:"+myList.get(groupPosition).AddTime);
			// Both branches set the arrow and the colour, because a recycled header may still
			// carry the other state. Expanded shows arrow_down in green; collapsed shows arrow in
			// black.
			if (isExpanded) {
				iv.setImageResource(R.drawable.arrow_down);
				version.setTextColor(mContext.getResources().getColor(R.color.green));
			} else {
				iv.setImageResource(R.drawable.arrow);
				version.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the positions themselves, which hold because myList is not changed in place;
			// new data always arrives with a new adapter.
			return true;
		}
		
		// keep only one group expanded at a time
		@Override
		public void onGroupExpanded(int groupPosition) {

		    // Runs when a group expands and collapses every other expanded group. For example,
		    // expanding group 2 while group 0 is open collapses 0 and leaves 2 open.
		    for (int i = 0; i < getGroupCount(); ++i) {
		        if (list.isGroupExpanded(i) && i != groupPosition) {
		        	list.collapseGroup(i);
		        }
		    }

		}
		
	}
}
