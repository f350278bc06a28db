/*
 * Loads a company's member tree for a meeting booking, shows it as an expandable list, lets the
 * user pick people and submits the booking with the meeting details held by the host activity.
 * onCreateView builds the views and listeners, then posts GG_HYUserList_Tree; a successful reply
 * is parsed into MeetingBookingMember groups that fillMessageListView hands to MyAdapter. Inside
 * each expanded group, sub-departments get a ChildItemListAdapter row with its own
 * PersonGridAdapter, and people directly in the group get one more PersonGridAdapter grid. Every
 * grid reads and toggles the shared selPersonsIds set, which getMeetingUser joins when the submit
 * button posts BGS_HY_Scheduled. Both requests are tagged with this fragment so onDestroy can
 * cancel them.
 */
package com.zalnetec.metro.meetings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MeetingBookingMember;
import com.zalnetec.metro.entity.MeetingBookingMember.BookingMemberRow;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DialogCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBookingMembers extends BaseFragment {
	/**
	 * Grid heights are set by hand as rows × booking_person_height, where rows = ceil(count / this
	 * value); for example 9 people give ceil(9/4) = 3 rows.
	 */
	private static final int CMD_COLUMN_NUM = 4;	//人员网格列数
	private LayoutInflater mLayoutInflater;

	private Dialog mLoadDialog;
	private ExpandableListView list;
	private MyAdapter adapter;

	private View mStoreLoadLayout;
	private Button mStoreRefreshButton;
	private TextView mStoreLoadingView;
	private ProgressBar mStoreLoadProgressBar;

	private View submitButton;
	private View previousButton;

	/**
	 * Selected person ids, shared by every PersonGridAdapter: a tap adds or removes an id, the
	 * grids read it to color names, and getMeetingUser joins it on submit. Being a set, an id is
	 * stored at most once and its iteration order is not fixed.
	 */
	private HashSet<Integer> selPersonsIds = new HashSet<Integer>();
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView();
		mView = inflater.inflate(R.layout.meeting_booking_members_frag, null);
		initViews();
		setListener();
		mLayoutInflater = LayoutInflater.from(mActivity);
		initViews();
		setListener();
		// The tree request starts only after the load views exist, because its callbacks change
		// their visibility and text.
		GG_HYUserList_Tree();
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    //让输入法被调起时候能够推动内容获得焦点,避免输入法遮盖其他空间
		setInputMethodVisible(false);
	}
	/**
	 * 软键盘的显示与隐藏.
	 **/
	public void setInputMethodVisible(boolean visible){
		// ADJUST_PAN is always kept and only the state flag varies; with false the mode is
		// ADJUST_PAN | SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard stays hidden when the
		// window gains focus.
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		if (visible){
			mode  =  mode | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		}else{
			mode  =  mode | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;	
		}
		// Relies on the fragment being attached; here it is called from onActivityCreated, when
		// getActivity() returns the host.
		getActivity().getWindow().setSoftInputMode(mode);
	}
	
	private void initViews() {
		mStoreLoadLayout = mView.findViewById(R.id.stores_load_layout);
		mStoreLoadingView = (TextView)mView.findViewById(R.id.stores_loading);
		mStoreRefreshButton = (Button) mView.findViewById(R.id.stores_load_refresh);
		mStoreLoadProgressBar = (ProgressBar) mView.findViewById(R.id.stores_load_progress_bar);
		submitButton = mView.findViewById(R.id.btn_submit);
		previousButton = mView.findViewById(R.id.btn_previous);

		list = (ExpandableListView) mView.findViewById(R.id.expandlist);
		adapter = new MyAdapter();
		list.setAdapter(adapter);

		// Tapping the refresh image reissues the same tree request, and the new reply replaces the
		// groups shown.
		View temp = mView.findViewById(R.id.refreshImage);

		temp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GG_HYUserList_Tree();
			}
		});
	}
	
	//呈现查询结果
	private void fillMessageListView(List<MeetingBookingMember>  memberRows) {
		// For a null or empty result nothing here changes, so the load layout stays visible with
		// the progress bar and text already hidden by onResponse.
		if (memberRows!=null && memberRows.size()>0) {
			list.setVisibility(View.VISIBLE);
			mStoreLoadLayout.setVisibility(View.GONE);
			// The loaded groups replace any the adapter already holds, so a refresh shows each once.
			adapter.myList.clear();
			adapter.addItems(memberRows);

			if(adapter.getGroupCount() > 0){
				list.setVisibility(View.VISIBLE);
				mStoreLoadingView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}else{
				mStoreRefreshButton.setVisibility(View.VISIBLE);
				mStoreLoadingView.setText(R.string.no_data);
				mStoreLoadingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//查询用户组织结构
	private void GG_HYUserList_Tree() {
		JSONObject object = new JSONObject();
		
		// The loading state is shown before the request goes out; onResponse and onErrorResponse
		// hide or replace it.
		mStoreLoadLayout.setVisibility(View.VISIBLE);
		mStoreLoadProgressBar.setVisibility(View.VISIBLE);
		mStoreLoadingView.setVisibility(View.VISIBLE);
		mStoreLoadingView.setText(R.string.load_loading_text);
		
		try {
			// Needs sLoginInfo to be set already; the server reads the login, the action name and
			// the company from this body.
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "GG_HYUserList_Tree");
			object.put("CompanyId", MetroApplication.sLoginInfo.CompanyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonRequet = new JsonObjectRequest(
				JsonObjectRequest.Method.POST,
				ServerAPICreator.getBgsURL(),
				object,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result="+result);						
						// errorMsg starts empty and is filled by the else branch or the catch, and
						// the finally block shows it whenever isSuccess is still false.
						boolean isSuccess = false;
						String errorMsg = "";
						mStoreLoadProgressBar.setVisibility(View.GONE);
						mStoreLoadingView.setVisibility(View.GONE);
						try {
							// The server's success marker is compared as the literal shown; a
							// missing State key makes getString throw, which the catch turns into
							// parse_data_failed.
							if (result.getString("State").equals("Sucess")) {
								isSuccess = true;
								List<MeetingBookingMember> info = MetroJsonParser.parseBookingMeetingMembers(result);
								fillMessageListView(info);
							}else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
							}
						} catch (Exception e) {
							e.printStackTrace();
							isSuccess = false;
							errorMsg = getString(R.string.parse_data_failed);
						}finally{
							if (!isSuccess) {
								mStoreLoadingView.setVisibility(View.VISIBLE);
								mStoreLoadingView.setText(errorMsg);
							}
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);						
						log("error=" + error);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						// Only the text is replaced here; it is still visible from the loading
						// state set before the request.
						String errMsg = getString(R.string.fetch_data_failed);
						mStoreLoadingView.setText(errMsg);
					}
			});
		log("object="+object);
		
		// The tag lets onDestroy cancel this request with cancelAll(this).
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);	}
	
	private void setListener() {
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BGS_HY_Scheduled();
			}
			
		});
		
		previousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.switchFragment(MeetingConstants.MEETING_SITE_LIST);
			}
			
		});
	}

	private void dismissProgressDialog(){
		log("dismissProgressDialog()");
		// The dialog is dismissed and cleared only while it is showing and the activity is not
		// finishing; otherwise mLoadDialog keeps its reference.
		if (mLoadDialog!=null && mLoadDialog.isShowing() && !mActivity.isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}
	
	private void showProgressDialog() {
		log("showProgressDialog()");
		// A new dialog is built on each call and made non-cancelable, so the user waits until a
		// callback calls dismissProgressDialog.
		mLoadDialog = DialogCreator.createLoadingDialog(mActivity, getString(R.string.submitting));
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}
	
	/**
	 * Builds the MeetingUser value as ids joined by commas with no trailing comma: {3, 7, 12}
	 * gives "3,7,12" in the set's iteration order, one id gives just that id, and an empty set
	 * gives "".
	 */
	private String getMeetingUser() {
		int selSize = selPersonsIds.size();
		String s = "";
		if (selSize == 1) {
			s = selPersonsIds.iterator().next().toString();
		}else if(selSize >= 1){
			int i = 0;
			for (Iterator<Integer> ite = selPersonsIds.iterator(); ite.hasNext();) {
				Integer personId = ite.next();
				i++;
				// The counter tells when the last id is reached so only that one is written
				// without a following comma.
				if (selSize == i) {
					s += personId;
				}else{
					s += (personId + ",");
				}
			}
		}
		return s;
	}
	
	private void BGS_HY_Scheduled() {
		JSONObject object = new JSONObject();

		// The dialog goes up before the body is built, and both callbacks below take it down.
		showProgressDialog();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "BGS_HY_Scheduled");
			//ScheduledModel
			JSONObject childObj = new JSONObject();
			childObj.put("MeetingName", mActivity.getMeetingName());
			childObj.put("MeetingHost", mActivity.getMeetingHold());
			// Date and slot are split at the first space, and only for values longer than 10
			// characters that contain one; otherwise neither key is added. If the first space is
			// at index 10, MeetingBeginDate gets characters 0–9 and StartType gets everything from
			// index 12, so the character right after the space is skipped.
			String dateStr = mActivity.getMeetingTimeBegin();
			if (dateStr.contains(" ")) {
				if (dateStr.length() > 10) {
					int idx = dateStr.indexOf(" ");
					childObj.put("MeetingBeginDate", dateStr.substring(0, idx));
					childObj.put("StartType", dateStr.substring(idx+2, dateStr.length()));
				}
			}
			// The end value is split the same way into MeetingEndDate and EndType.
			String dateStrEnd = mActivity.getMeetingTimeEnd();
			if (dateStrEnd.contains(" ")) {
				if (dateStrEnd.length() > 10) {
					int idx = dateStrEnd.indexOf(" ");
					childObj.put("MeetingEndDate", dateStrEnd.substring(0, idx));
					childObj.put("EndType", dateStrEnd.substring(idx+2, dateStrEnd.length()));
				}
			}
			childObj.put("MeetingPlace", mActivity.getMeetingSite());
			// An empty string is sent when no person is selected.
			childObj.put("MeetingUser", getMeetingUser());
			childObj.put("SiteId", mActivity.getMeetingSiteId());
			object.put("ScheduledModel", childObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonRequet = new JsonObjectRequest(
				JsonObjectRequest.Method.POST,
				ServerAPICreator.getBgsURL(),
				object,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result="+result);
						dismissProgressDialog();
						boolean isSuccess = false;
						String errorMsg = "";
						try {
							// On success the booking list opens with the user's department id, and
							// the host activity finishes, so going back does not return to the
							// booking screen.
							if (result.getString("State").equals("Sucess")) {
								isSuccess = true;
								Intent intent = new Intent();
								intent.setClass(mActivity, MyBookingMeetingsListActivity.class);
								intent.putExtra("bundle_key_departmentid", MetroApplication.sLoginInfo.DepartmentId);
								startActivity(intent);
								mActivity.finish();
							}else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
							}
						} catch (Exception e) {
							e.printStackTrace();
							isSuccess = false;
							errorMsg = getString(R.string.parse_data_failed);
						}finally{
							// Any failure, whether a server error message or a parse exception, is
							// shown as a short toast while the fragment stays on screen.
							if (!isSuccess) {
								Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						String errMsg = getString(R.string.fetch_data_failed);
						Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
					}
			});
		log("object="+object);
		
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);
	}
		
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this fragment, so neither reply reaches views that
		// were torn down.
		MetroApplication.mQueue.cancelAll(this);
	}
	
	/**
	 * Each group is one top-level MeetingBookingMember; each group has exactly one child view,
	 * which renders all of that group's children at once.
	 */
	private class MyAdapter extends BaseExpandableListAdapter {

		private ArrayList<MeetingBookingMember> myList = new ArrayList<MeetingBookingMember>();

		public void addItems(List<MeetingBookingMember>  apps) {
			myList.addAll(apps);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View newView = convertView;
			// The child view is built from the group's node alone; childPosition is always 0
			// because getChildrenCount returns 1.
			final MeetingBookingMember node = myList.get(groupPosition);
			if (convertView == null) {
				newView = mLayoutInflater.inflate(R.layout.meeting_booking_member_child_item, null);
			}
			ArrayList<BookingMemberRow> childrenDpt = new ArrayList<BookingMemberRow>();
			ArrayList<BookingMemberRow> childrenPerson = new ArrayList<BookingMemberRow>();
			// Total pixel height for the nested department list, summed per department.
			int sumListHeight = 0;
			for (BookingMemberRow bookingRow : node.children) {
				if (bookingRow.isPerson()) {
					childrenPerson.add(bookingRow);
				}else{
					childrenDpt.add(bookingRow);
					int height = mActivity.getResources().getDimensionPixelSize(R.dimen.booking_person_height);
					double sSize = bookingRow.children.size();
					int rows = (int)Math.ceil(sSize/CMD_COLUMN_NUM);
					// One extra row per department leaves room for its title above the grid: a
					// department with 5 people adds ceil(5/4) + 1 = 3 row heights, and one with no
					// people still adds 1.
					sumListHeight += height*(rows+1);
				}
			}

			ListView childList = (ListView) newView.findViewById(R.id.child_item_list);
			if (childrenDpt.size()>0) {
				childList.setVisibility(View.VISIBLE);
				ChildItemListAdapter childAdapter = new ChildItemListAdapter(mActivity, R.layout.meeting_booking_member_child_person_item, childrenDpt);
				childList.setAdapter(childAdapter);

				android.view.ViewGroup.LayoutParams listParams = childList.getLayoutParams();
				// The list is sized to the sum so every department row shows at full height inside
				// the group's child.
				listParams.height = sumListHeight;
				childList.setLayoutParams(listParams);
			}else {
				childList.setVisibility(View.GONE);
			}
			GridView childGrid = (GridView) newView.findViewById(R.id.child_item_gridview);
			int perSize = childrenPerson.size();
			if (perSize>0) {
				childGrid.setVisibility(View.VISIBLE);
				PersonGridAdapter mGridAdapter = new PersonGridAdapter(mActivity, 0, childrenPerson);
				childGrid.setAdapter(mGridAdapter);
				int height = mActivity.getResources().getDimensionPixelSize(R.dimen.booking_person_height);
				android.view.ViewGroup.LayoutParams params =childGrid.getLayoutParams();
				double sSize = perSize;
				// Direct people in the group get a grid sized to its rows only, with no title row:
				// 4 people give 1 row and 5 give 2.
				int rows = (int)Math.ceil(sSize/CMD_COLUMN_NUM);
				params.height = height * rows;
				childGrid.setLayoutParams(params);
			}else{
				childGrid.setVisibility(View.GONE);
			}
			
			return newView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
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

		@Override
		public View getGroupView(int position, boolean isExpanded, View contentView, ViewGroup parent) {
			View view = contentView;
			if (contentView == null) {
				view = mLayoutInflater.inflate(R.layout.meeting_booking_member_group_item, null);
			}

			ImageView indicator = (ImageView) view.findViewById(R.id.member_indicator);
			TextView gName = (TextView) view.findViewById(R.id.member_groupname);
			gName.setText(myList.get(position).name);
			if (isExpanded) {
				indicator.setImageResource(R.drawable.arrow_down);
				gName.setTextColor(mActivity.getResources().getColor(R.color.green));			
			}else {
				indicator.setImageResource(R.drawable.arrow);
				gName.setTextColor(mActivity.getResources().getColor(R.color.black));
			}
			return view;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (list.isGroupExpanded(i)) {
					if (i != groupPosition) {
						list.collapseGroup(i);
					}
				}
			}		
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, and a reload replaces the whole list, so a position maps to the
			// same group until the next refresh.
			return true;
		}
	}
	
	/**
	 * One row per sub-department: its name as a title over a person grid. Each call inflates a
	 * fresh row and does not reuse contentView.
	 */
	private class ChildItemListAdapter extends ArrayAdapter<BookingMemberRow>{
		
		public ChildItemListAdapter(Context context, int resource, List<BookingMemberRow> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup viewGroup) {
			BookingMemberRow node = getItem(position);
			View view = mLayoutInflater.inflate(R.layout.meeting_booking_member_child_person_item, null);

			GridView itemGroup = (GridView) view.findViewById(R.id.gridview_person);
			TextView titleView = (TextView) view.findViewById(R.id.member_groupname);
			titleView.setText(node.name);
			
			PersonGridAdapter mCmdAdapter = new PersonGridAdapter(mActivity, 0, node.children);
			itemGroup.setAdapter(mCmdAdapter);
			int height = mActivity.getResources().getDimensionPixelSize(R.dimen.booking_person_height);
			android.view.ViewGroup.LayoutParams params =itemGroup.getLayoutParams();
			// Same row count as in getChildView but without the title row, since the title has its
			// own place in the row layout.
			int rows = (int)Math.ceil(node.children.size()/(double)CMD_COLUMN_NUM);
			params.height = height * rows;
			itemGroup.setLayoutParams(params);
			
			return view;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
	/**
	 * Shows one name per person and toggles that person in selPersonsIds on tap. The list passed
	 * in is kept as given, and getCount returns 0 when it is null.
	 */
	private class PersonGridAdapter extends ArrayAdapter<BookingMemberRow> {
		private List<BookingMemberRow> myList;
		
		public PersonGridAdapter(Context context, int resource, List<BookingMemberRow> objects) {
			super(context, resource, objects);
			this.myList = objects;
		}

		@Override
		public int getCount() {
			return myList!=null ? myList.size() : 0;
		}
				
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View contetView, ViewGroup parent) {
			final BookingMemberRow msgNode = getItem(position);
			
			TextView view = null;
			if (contetView == null) {
				view = new TextView(mActivity);
				int height = mActivity.getResources().getDimensionPixelSize(R.dimen.booking_person_height);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
				// The view is stored as its own tag, so a recycled view is read back from getTag
				// and cast to TextView.
				view.setTag(view);
			}else {
				view = (TextView)contetView.getTag();
			}
			
			view.setText(msgNode.name);
			// Green marks a selected id and black an unselected one, taken from the shared set on
			// every bind.
			if (selPersonsIds.contains(msgNode.id)) {
				view.setTextColor(mActivity.getResources().getColor(R.color.green));
			}else{
				view.setTextColor(mActivity.getResources().getColor(R.color.black));
			}
			
			// A new listener is set on each bind so a recycled view toggles the person it is
			// showing now, not the one it showed before.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selPersonsIds.contains(msgNode.id)) {
						selPersonsIds.remove(msgNode.id);
					}else{
						selPersonsIds.add(msgNode.id);
					}
					// Redraws this grid so the tapped name changes color right away.
					notifyDataSetChanged();
				}
			});
			
			return view;
		}
	}
}
