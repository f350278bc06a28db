/*
 * Shows the home grid of service types fetched from the server, each cell with an icon, a name and
 * an unread flag. A tap either opens a bottom popup grid of that type's children or starts the
 * screen picked by its type number. onCreate wires the grid to mTypes through CmdAdapter and asks
 * for the types once; onResume asks for unread counts on every return. Both requests are POSTs to
 * the index URL, built by createRequest from MetroApplication.sLoginInfo and queued on
 * MetroApplication.mQueue. Each cell's flag is recomputed in getView from mCounts, so a counts
 * refresh only needs notifyDataSetChanged on the adapters.
 */
package com.zalnetec.metro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.entity.MessageCountAll;
import com.zalnetec.metro.entity.MessageTypeInfo;
import com.zalnetec.metro.learning.LearningMaterialsListActivity;
import com.zalnetec.metro.meetings.MeetingBookingActivity;
import com.zalnetec.metro.meetings.MeetingSitesListActivity;
import com.zalnetec.metro.meetings.MyBookingMeetingsListActivity;
import com.zalnetec.metro.meetings.MyMeetingsListActivity;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.utils.SharePreUtils;
import com.zalnetec.metro.widget.DialogCreator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：服务器给出的服务类型宫格，带图标、名称和未读标记。有子类型的一项打开子宫格，
 * 其他项打开对应的页面；标题栏右侧打开设置菜单。
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The screen each service type opens, indexed by the type the server gives: 1 news, 2 learning
	 * materials, 3 my meetings, 4 meetings I booked, 5 meeting rooms, 6 book a meeting, 7 salary,
	 * 8 to 10 training files, videos and finished items.
	 */
	private static final Class<?>[] SCREENS = { null, KyfwMessagesListActivity.class,
			LearningMaterialsListActivity.class, MyMeetingsListActivity.class,
			MyBookingMeetingsListActivity.class, MeetingSitesListActivity.class,
			MeetingBookingActivity.class, GongziActivity.class, TrainingActivity.class,
			TrainingActivity.class, TrainingActivity.class };
	/**
	 * Type numbers that need extra intent data: news needs its department id, and 8 and 9 pick
	 * their first-page URL in trainingUrl, with type 10 taking the default there.
	 */
	private static final int TYPE_NEWS = 1;
	private static final int TYPE_TRAINING_FILES = 8;
	private static final int TYPE_TRAINING_VIDEOS = 9;

	/**
	 * Backing list of the main adapter; requestTypes clears and refills it in place, so the
	 * adapter keeps the same list object.
	 */
	private ArrayList<MessageTypeInfo.MessageNode> mTypes = new ArrayList<MessageTypeInfo.MessageNode>();
	/**
	 * Unread counts from the latest reply, replaced whole by requestCounts and read by
	 * unreadCount; empty until the first reply, so every flag starts hidden.
	 */
	private ArrayList<MessageCountAll.MessageCount> mCounts = new ArrayList<MessageCountAll.MessageCount>();
	private CmdAdapter mAdapter;
	/**
	 * Adapter of the most recently opened child grid, kept after its popup closes so that count
	 * refreshes also reach it; null until a child grid is first shown.
	 */
	private CmdAdapter mSubAdapter;
	/**
	 * Both popups are kept so that dismissPopups can close them before navigating and in
	 * onDestroy.
	 */
	private PopupWindow mSubWindow;
	private PopupWindow mInfoWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);
		// There is no back action here; INVISIBLE hides the left image but keeps its layout space.
		findViewById(R.id.tleftImage).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tmiddleText)).setText(R.string.app_name);
		ImageView settings = (ImageView) findViewById(R.id.trightImage);
		settings.setImageResource(R.drawable.personal);
		settings.setOnClickListener(this);

		GridView grid = (GridView) findViewById(R.id.gridview_cmd);
		mAdapter = new CmdAdapter(this, mTypes);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem reads from mTypes, so the position maps to the node drawn in that cell.
				onTypeClicked(mAdapter.getItem(position), view);
			}
		});
		// Types are fetched once per creation; counts come separately from onResume.
		requestTypes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading an item elsewhere changes the unread counts, so they are asked for on every return.
		requestCounts();
	}

	@Override
	protected void onDestroy() {
		// Closes any open popup while the activity's window still exists.
		dismissPopups();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The switch fills this intent; the cases that return early never use it.
		Intent intent = new Intent();
		switch (v.getId()) {
		// The settings image opens the menu; the other ids are the menu's items, registered in
		// showInfoPopup.
		case R.id.trightImage:
			showInfoPopup(v);
			return;
		case R.id.personal_info:
			intent.setClass(this, PersonalInfoActivity.class);
			break;
		case R.id.changepass:
			intent.setClass(this, ChangePassActivity.class);
			break;
		case R.id.bind_mail:
			intent.setClass(this, BindmailActivity.class);
			break;
		case R.id.feedback:
			intent.setClass(this, FeedbackActivity.class);
			break;
		case R.id.about:
			intent.setClass(this, AboutActivity.class);
			break;
		// Logout closes the menu, then asks for confirmation instead of navigating.
		case R.id.logout:
			dismissPopups();
			confirmLogout();
			return;
		default:
			return;
		}
		// Reached only by the five menu items that set a target class.
		dismissPopups();
		startActivity(intent);
	}

	/**
	 * A node with children opens them as a sub-grid, and taps there come back here, so nested
	 * children open a further popup. A leaf starts SCREENS[Type] with its name as title; for
	 * example, Type 3 starts MyMeetingsListActivity.
	 */
	private void onTypeClicked(MessageTypeInfo.MessageNode node, View anchor) {
		if (node.Children != null && node.Children.size() > 0) {
			showSubPopup(node, anchor);
			return;
		}
		// Index 0 of SCREENS is null and there is nothing past index 10, so a type outside 1..10
		// only shows an error toast.
		if (node.Type <= 0 || node.Type >= SCREENS.length) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, SCREENS[node.Type]);
		intent.putExtra("bundle_key_title", node.TypeName);
		if (node.Type == TYPE_NEWS) {
			// News lists are per department, so the node's DepartmentId goes along.
			intent.putExtra("bundle_key_departmentid", node.DepartmentId);
		} else if (SCREENS[node.Type] == TrainingActivity.class) {
			// The training screen gets a full URL: the type's first-page URL with the LoginId
			// digits appended directly, without any separator added here.
			intent.putExtra("bundle_key_url", trainingUrl(node.Type) + MetroApplication.sLoginInfo.LoginId);
		}
		// Closes the child popup when the tap came from it.
		dismissPopups();
		startActivity(intent);
	}

	/** The first page of a training type, which TrainingActivity closes on back. */
	private static String trainingUrl(int type) {
		// Only types 8 to 10 reach this method, so the default serves type 10.
		switch (type) {
		case TYPE_TRAINING_FILES:
			return ServerAPICreator.getTRAINING_FILELIST_FIRST_URL();
		case TYPE_TRAINING_VIDEOS:
			return ServerAPICreator.getTRAINING_VIDEOORFILEITEM_LIST_FIRST_URL();
		default:
			return ServerAPICreator.getTRAINING_ITEMHAVEDONE_LIST_FIRST_URL();
		}
	}

	/**
	 * Each call builds a new popup and a new adapter, replacing mSubWindow and mSubAdapter.
	 */
	private void showSubPopup(MessageTypeInfo.MessageNode node, View anchor) {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_main, null);
		GridView grid = (GridView) view.findViewById(R.id.gridview_sub);
		mSubAdapter = new CmdAdapter(this, node.Children);
		grid.setAdapter(mSubAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTypeClicked(mSubAdapter.getItem(position), view);
			}
		});
		// The last argument makes the popup focusable, so it takes touches and the back key.
		mSubWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup dismiss it.
		mSubWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
		mSubWindow.setOutsideTouchable(true);
		mSubWindow.setAnimationStyle(R.style.PopupAnimation);
		// The anchor only supplies the window; the popup sits at the bottom of that window.
		mSubWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	private void showInfoPopup(View anchor) {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_info, null);
		int[] items = { R.id.personal_info, R.id.changepass, R.id.bind_mail, R.id.feedback,
				R.id.about, R.id.logout };
		// Every menu item routes to this activity's onClick.
		for (int id : items) {
			view.findViewById(id).setOnClickListener(this);
		}
		mInfoWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInfoWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_info_bg));
		mInfoWindow.setOutsideTouchable(true);
		mInfoWindow.setAnimationStyle(R.style.PopupInfoAnimation);
		// Dropped down below the settings image.
		mInfoWindow.showAsDropDown(anchor);
	}

	private void dismissPopups() {
		// Either popup may never have been created, hence the null checks.
		if (mSubWindow != null && mSubWindow.isShowing()) {
			mSubWindow.dismiss();
		}
		if (mInfoWindow != null && mInfoWindow.isShowing()) {
			mInfoWindow.dismiss();
		}
	}

	private void confirmLogout() {
		// The positive button logs out; cancel just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.logout);
		builder.setMessage(R.string.logout_msg);
		builder.setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Ends the session. The saved credentials go too, or the Login screen would log straight back
	 * in; the names typed before stay in the login history.
	 */
	private void logout() {
		// A fresh LoginInfo has LoginId 0, which the entity treats as not logged in.
		MetroApplication.sLoginInfo = new LoginInfo();
		SharePreUtils.setUserName("");
		SharePreUtils.setPassword("");
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes any activities above an existing Login screen in the task, and
		// finish() removes this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Every index request carries the action name plus the user's LoginId, CompanyId and
	 * DepartmentId; on a JSONException the object is returned as built so far.
	 */
	private JSONObject createRequest(String action) {
		JSONObject object = new JSONObject();
		try {
			object.put("action", action);
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("CompanyId", MetroApplication.sLoginInfo.CompanyId);
			object.put("DepartmentId", MetroApplication.sLoginInfo.DepartmentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	private void requestTypes() {
		JSONObject object = createRequest("Index_MessageTypeInfo");
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getIndexURL(), object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						try {
							// A missing State throws JSONException, which falls into the catch and
							// shows the fetch-failed toast; any other State value shows the
							// server's error message.
							if (result.getString("State").equals("Sucess")) {
								List<MessageTypeInfo.MessageNode> types = MetroJsonParser.parseMessageTypeInfo(result);
								// Cleared even when parsing gives null, so the grid empties
								// instead of keeping stale types.
								mTypes.clear();
								if (types != null) {
									mTypes.addAll(types);
								}
								mAdapter.notifyDataSetChanged();
							} else {
								DialogCreator.showErrorMsgDialog(HomeActivity.this,
										MetroJsonParser.parseErrorMsg(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(HomeActivity.this, R.string.fetch_data_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						Toast.makeText(HomeActivity.this, R.string.fetch_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
		MetroApplication.mQueue.add(jsonRequet);
	}

	/**
	 * A failure here is only logged; the flags keep their previous counts.
	 */
	private void requestCounts() {
		JSONObject object = createRequest("Index_MessageCountAll");
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST,
				ServerAPICreator.getIndexURL(), object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						try {
							if (result.getString("State").equals("Sucess")) {
								MessageCountAll counts = MetroJsonParser.parseMessageCountaAll(result);
								// The list is replaced, not merged; both adapters then redraw so
								// that every cell recomputes its flag.
								mCounts = counts.Message;
								mAdapter.notifyDataSetChanged();
								// Stays null until the first child grid is shown.
								if (mSubAdapter != null) {
									mSubAdapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
					}
				});
		MetroApplication.mQueue.add(jsonRequet);
	}

	/**
	 * Unread items of a type; for a type with children, the sum over them. News types are told
	 * apart by their department.
	 */
	private int unreadCount(MessageTypeInfo.MessageNode node) {
		// Example: a parent whose two children have counts 2 and 0 sums to 2, so its flag shows. A
		// leaf adds every entry that matches both its Type and its DepartmentId, so duplicate
		// entries add up and no match gives 0.
		int sum = 0;
		if (node.Children != null && node.Children.size() > 0) {
			for (MessageTypeInfo.MessageNode child : node.Children) {
				sum += unreadCount(child);
			}
			return sum;
		}
		// Guards against a reply whose Message list was null.
		if (mCounts != null) {
			for (MessageCountAll.MessageCount count : mCounts) {
				if (count.Type == node.Type && count.DepartmentId == node.DepartmentId) {
					sum += count.Count;
				}
			}
		}
		return sum;
	}

	/**
	 * Serves both the main grid and each child grid; it reads the activity's mCounts, so the flags
	 * follow the latest counts.
	 */
	private class CmdAdapter extends ArrayAdapter<MessageTypeInfo.MessageNode> {

		CmdAdapter(Context context, List<MessageTypeInfo.MessageNode> nodes) {
			super(context, R.layout.home_gridview_item, nodes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused; every field is set below, so nothing from an earlier node
			// remains.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.home_gridview_item, parent, false);
			}
			MessageTypeInfo.MessageNode node = getItem(position);
			ImageView icon = (ImageView) view.findViewById(R.id.img_btn);
			// doc_ic shows while the icon loads and stays if the load fails.
			Picasso.with(getContext()).load(node.TypeImgUrl).placeholder(R.drawable.doc_ic)
					.error(R.drawable.doc_ic).into(icon);
			((TextView) view.findViewById(R.id.label)).setText(node.TypeName);
			// INVISIBLE keeps the flag's layout space.
			view.findViewById(R.id.unread_flag).setVisibility(
					unreadCount(node) > 0 ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}

	/**
	 * Logs at error level, and only when IS_DEBUG is set.
	 */
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(HomeActivity.class.getSimpleName(), msg);
		}
	}
}
