/*
 * Shows the signed-in user's booked meetings as a paged list fetched from the server ten rows at a
 * time. onResume requests the page in mStorePage, doFetchMyBookingMeetingsListByPage posts it, and
 * fillMessageListView appends the returned rows to mMyBookingMeetingsList, the one list that the
 * adapter, the saved state and the click handlers all read. Page 1 reports progress and errors
 * through the stores_load layout, while later pages use the DataLoadListView footer, reached
 * through its bottom listener. onPause cancels the pending request, empties the list and resets
 * the page, so each resume starts again from page 1.
 */
package com.zalnetec.metro.meetings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MyBookingMeetings;
import com.zalnetec.metro.entity.MyBookingMeetings.MyBookingMeetingsRow;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.NetworkUtils;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DataLoadListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingMeetingsListActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;

	private View mStoreLoadLayout;
	private TextView mStoreLoadingView;
	private Button mStoreRefreshButton;
	private ProgressBar mStoreLoadProgressBar;

	private static final int PAGE_SIZE = 10;
	private int mStorePage = 1;

	private MyBookingMeetingsAdapter mAdapter;
	private static final String BUNDLE_ITEM_MSG_ARRAYLIST = "bundle_item_msg_arraylist";

	private DataLoadListView mMyBookingMeetingsListView;

	/**
	 * Wires the title bar, the loading layout and the list. The adapter is built on
	 * mMyBookingMeetingsList, which its field initializer has already created, so the adapter and
	 * the activity share one backing list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;

		setContentView(R.layout.my_booking_meetings_main);
		findViewById(R.id.tleftImage).setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tmiddleText);
		findViewById(R.id.trightImage).setVisibility(View.INVISIBLE); // 隐藏不处理

		// A missing or empty title extra falls back to the app name.
		String title = getIntent().getStringExtra("bundle_key_title");
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		} else {
			tvTitle.setText(R.string.app_name);
		}

		mStoreLoadLayout = findViewById(R.id.stores_load_layout);
		mStoreLoadingView = (TextView) findViewById(R.id.stores_loading);
		mStoreRefreshButton = (Button) findViewById(R.id.stores_load_refresh);
		mStoreLoadProgressBar = (ProgressBar) findViewById(R.id.stores_load_progress_bar);

		mMyBookingMeetingsListView = (DataLoadListView) findViewById(R.id.listview_messages);
		mAdapter = new MyBookingMeetingsAdapter(mContext,
				R.layout.my_booking_meetings_listview_item,
				mMyBookingMeetingsList);
		mMyBookingMeetingsListView.setAdapter(mAdapter);
		mMyBookingMeetingsListView.setClickable(false);
		mMyBookingMeetingsListView.setLongClickable(false);
		// Row taps reach onCmdItemClicked by this listener and also by the per-row click listener
		// set in getView, which posts through mCmdItemHandler.
		mMyBookingMeetingsListView.setOnItemClickListener(mCmdItemClickedListener);
		mMyBookingMeetingsListView.setOnBottomListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no network the list is hidden and no request is sent; otherwise the next
				// page is fetched.
				if (!NetworkUtils
						.isNetworkConnected(MyBookingMeetingsListActivity.this.getBaseContext())) {
					mMyBookingMeetingsListView.setVisibility(View.GONE);
					mMyBookingMeetingsListView.showNoConnectedNetwork();
				} else {
					requestItemMessageData();
				}
			}
		});
		// Shown only after page 1 came back empty; it retries using the current mStorePage.
		mStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestItemMessageData();
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tleftImage:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the loaded rows so a recreated activity can show them again; this needs
	 * MyBookingMeetingsRow to be Parcelable.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(
				MyBookingMeetingsListActivity.BUNDLE_ITEM_MSG_ARRAYLIST,
				mMyBookingMeetingsList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only a saved list with at least one row replaces the current contents; an empty or null
		// list leaves the adapter as it is.
		if (savedInstanceState
				.containsKey(MyBookingMeetingsListActivity.BUNDLE_ITEM_MSG_ARRAYLIST)) {
			ArrayList<MyBookingMeetingsRow> msgNodeList = savedInstanceState
					.getParcelableArrayList(MyBookingMeetingsListActivity.BUNDLE_ITEM_MSG_ARRAYLIST);
			if (msgNodeList != null && msgNodeList.size() > 0) {
				mMyBookingMeetingsList.clear();
				mMyBookingMeetingsList.addAll(msgNodeList);
				mAdapter.notifyDataSetChanged();
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	private void requestItemMessageData() {
		doFetchMyBookingMeetingsListByPage();
	}

	/**
	 * Appends one page of rows and updates the paging state. count is the server's total; hasMore
	 * compares it with the rows now held. Example with a total of 23: page 1 gives 10 rows, 10 <
	 * 23, so the page becomes 2; page 2 gives 20 < 23, so it becomes 3; page 3 adds 3 rows, 23 is
	 * not < 23, so hasMore is false and the page stays at 3.
	 */
	private void fillMessageListView(List<MyBookingMeetingsRow> stores, int count) {
		if (stores != null && stores.size() > 0) {
			mStoreLoadLayout.setVisibility(View.GONE);

			mAdapter.addItems(stores);
			// The list is made visible only by the first page; later pages add to an already
			// visible list.
			if (mStorePage == 1 && mAdapter.getCount() > 0) {
				mMyBookingMeetingsListView.setVisibility(View.VISIBLE);
				mStoreLoadingView.setVisibility(View.GONE);
			}

			mAdapter.notifyDataSetChanged();

			boolean hasMore = mAdapter.getCount() < count;
			if (hasMore) {
				mStorePage++;
			}
			mMyBookingMeetingsListView.setHasMore(hasMore);
		} else {
			if (mStorePage == 1) {
				mStoreRefreshButton.setVisibility(View.VISIBLE);
				mStoreLoadingView.setText(R.string.no_data);
				mStoreLoadingView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * The what code that mCmdItemHandler dispatches, with the row position carried in arg1.
	 */
	private final int CMD_ITEM_CLICKED = 1;

	@SuppressLint("HandlerLeak")
	Handler mCmdItemHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				int position = msg.arg1;
				switch (msg.what) {
				case CMD_ITEM_CLICKED:
					onCmdItemClicked(position);
					break;
				default:
					break;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mCmdItemClickedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onCmdItemClicked(position);
		}
	};

	/**
	 * Negative positions are ignored. The row's MeetingName and Id go to the detail screen under
	 * "bundle_key_title" and "bundle_key_id", the same keys this activity and
	 * MyMeetingDetailedActivity read from their intents.
	 */
	private void onCmdItemClicked(int position) {
		if (position >= 0) {
			MyBookingMeetingsRow msgNode = mAdapter.getItem(position);
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			bundle.putString("bundle_key_title", msgNode.MeetingName);
			bundle.putInt("bundle_key_id", msgNode.Id);
			intent.putExtras(bundle);
			intent.setClass(this, MyBookingMeetingDetailedActivity.class);
			startActivity(intent);
		} 
	}

	/**
	 * On page 1 the full-screen loading layout shows the loading text; on later pages only the
	 * list footer enters its loading state.
	 */
	private void doFetchMyBookingMeetingsListByPage() {
		if (mStorePage == 1) {
			mStoreLoadLayout.setVisibility(View.VISIBLE);
			mStoreLoadProgressBar.setVisibility(View.VISIBLE);
			mStoreLoadingView.setVisibility(View.VISIBLE);
			mStoreLoadingView.setText(R.string.load_loading_text);
		} else {
			mMyBookingMeetingsListView.onLoadingStart();
		}

		// A JSONException is only printed, so the request is still sent with whatever fields were
		// put before it. The date and site filters are sent empty.
		JSONObject object = new JSONObject();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("PageSize", PAGE_SIZE);
			object.put("PageIndex", mStorePage);
			object.put("action", "BGS_HY_OurMeetingList_ByPage");
			object.put("MeetingBeginDate", "");
			object.put("MeetingEndDate", "");
			object.put("SiteId", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(
				Request.Method.POST, ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						boolean isSuccess = false;
						String errorMsg = "";
						try {
							// Only an exact State of "Sucess" is parsed. A missing State key
							// throws into the catch, which sets the generic fetch-failed message.
							if (result.getString("State").equals("Sucess")) {
								isSuccess = true;
								MyBookingMeetings msgBookingMeetings = MetroJsonParser
										.parseMyBookingMeetingsByPage(result);

								// A null parse result becomes a null list with total 0, which
								// fillMessageListView treats like an empty page.
								List<MyBookingMeetingsRow> tmpMsgNodeList = msgBookingMeetings == null ? null
										: msgBookingMeetings.rows;

								fillMessageListView(tmpMsgNodeList, msgBookingMeetings == null ? 0
										: msgBookingMeetings.totalCount);
							} else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = getString(R.string.fetch_data_failed);
						} finally {
							// On success fillMessageListView has set the loading text. Only a
							// first-page failure keeps it visible with the error, because later
							// pages report through the list footer.
							if (mStorePage == 1 && !TextUtils.isEmpty(errorMsg)) {
								mStoreLoadingView.setText(errorMsg);
							} else if (!isSuccess) {
								mStoreLoadingView.setVisibility(View.GONE);
							}
							mMyBookingMeetingsListView.onLoadingFinish(isSuccess, errorMsg);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport failures go to the loading text on page 1 and to the list
						// footer on later pages.
						log("error=" + error);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						String errMsg = getString(R.string.fetch_data_failed);
						if (mStorePage == 1) {
							mStoreLoadingView.setText(errMsg);
						} else {
							mStoreLoadingView.setVisibility(View.GONE);
						}
						mMyBookingMeetingsListView.onLoadingFinish(false, errMsg);
					}
				});
		log("object="+object);

		// The tag lets onPause cancel this request with cancelAll(this), so a late response cannot
		// append rows to a list that onPause has cleared.
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);
	}
	
	@Override
	public void onPause() {
		log("onPause()");
		super.onPause();
		MetroApplication.mQueue.cancelAll(this);
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		// Cancelling the request in flight, clearing the list and going back to page 1 makes every
		// onResume, including the first one after onCreate, reload from the first page instead of
		// appending to rows already shown.
		mStorePage = 1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		requestItemMessageData();
	}
	
	@Override
	public void onDestroy() {
		log("onDestroy()");
		super.onDestroy();
	}

	/**
	 * Reads and writes mMyBookingMeetingsList directly: getCount, addItems and clear use the
	 * activity's field, not a copy held by ArrayAdapter.
	 */
	private class MyBookingMeetingsAdapter extends ArrayAdapter<MyBookingMeetingsRow> {
		public MyBookingMeetingsAdapter(Context context, int resource,
				List<MyBookingMeetingsRow> objects) {
			super(context, resource, objects);
		}

		@Override
		public int getCount() {
			return mMyBookingMeetingsList != null ? mMyBookingMeetingsList.size() : 0;
		}

		public void addItems(List<MyBookingMeetingsRow> apps) {
			mMyBookingMeetingsList.addAll(apps);
		}

		public void clear() {
			mMyBookingMeetingsList.clear();
		}

		/**
		 * Reuses a recycled row through the CmdItemDataHolder stored in its tag and inflates a new
		 * row only when none is given.
		 */
		public View getView(final int position, View contetView,
				ViewGroup parent) {
			MyBookingMeetingsRow msgNode = getItem(position);
			CmdItemDataHolder dataHolder = null;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = null;
			if (contetView == null) {
				view = inflater.inflate(R.layout.my_booking_meetings_listview_item,
						null);
				dataHolder = new CmdItemDataHolder();
				dataHolder.meetingName = (TextView) view.findViewById(R.id.meeting_name);
				dataHolder.meetingTime = (TextView) view.findViewById(R.id.meeting_time);
				dataHolder.meetingPlace = (TextView) view.findViewById(R.id.meeting_place);
				dataHolder.meetingHold = (TextView) view.findViewById(R.id.meeting_holder);
				dataHolder.meetingState = (TextView) view.findViewById(R.id.meeting_state);
				dataHolder.listItem = view;
				view.setTag(dataHolder);
			} else {
				view = contetView;
				dataHolder = (CmdItemDataHolder) view.getTag();
			}

			// The listener is set again on every bind, so a recycled row posts its current
			// position rather than the one it was first built for.
			dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					log("onClick");
					Message msg = mCmdItemHandler.obtainMessage(CMD_ITEM_CLICKED);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
			
			dataHolder.meetingName.setText(getString(R.string.meeting_name,
					msgNode.MeetingName));
			dataHolder.meetingTime.setText(getString(R.string.meeting_time,
					msgNode.MeetingBeginDate, msgNode.MeetingEndDate));
			dataHolder.meetingPlace.setText(getString(R.string.meeting_place, msgNode.MeetingPlace));
			dataHolder.meetingHold.setText(getString(R.string.meeting_holder, msgNode.MeetingHost));

			// ExamineState "1", "2" and "3" map to pending, passed and not passed; any other
			// value, null included, shows the unknown state in red.
			if ("1".equals(msgNode.ExamineState)) {
				dataHolder.meetingState.setText(R.string.state_not_audit);
				dataHolder.meetingState.setTextColor(getResources().getColor(android.R.color.black));
			} else if ("2".equals(msgNode.ExamineState)) {
				dataHolder.meetingState.setText(R.string.state_passed);
				dataHolder.meetingState.setTextColor(getResources().getColor(android.R.color.holo_green_light));
			} else if ("3".equals(msgNode.ExamineState)) {
				dataHolder.meetingState.setText(R.string.state_not_pass);
				dataHolder.meetingState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			} else {
				dataHolder.meetingState.setText(R.string.state_unknown);
				dataHolder.meetingState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			}

			return view;
		}
	}

	private class CmdItemDataHolder {
		TextView meetingName;
		TextView meetingTime;
		TextView meetingPlace;
		TextView meetingHold;
		TextView meetingState;
		View listItem;
	}

	/**
	 * The single backing store for the adapter, saved state and item clicks. It starts empty, is
	 * cleared in onPause and grows one page at a time.
	 */
	private ArrayList<MyBookingMeetingsRow> mMyBookingMeetingsList = new ArrayList<MyBookingMeetingsRow>();

	/**
	 * Writes at error level, and only while MetroApplication.IS_DEBUG is set.
	 */
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(MyBookingMeetingsListActivity.class.getSimpleName(), msg);
		}
	}
}
