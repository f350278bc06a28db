/*
 * Shows the logged-in user's meetings as a paged list. Each page is fetched by POSTing a JSON body
 * through the application's shared Volley queue. onResume starts a fetch; each successful response
 * is parsed and appended to the ArrayList that backs the adapter, and the page counter advances
 * while fewer rows than the server's reported total are held. The list view's bottom listener and
 * a refresh button request the next page. Tapping a row opens the detail activity, and onPause
 * cancels pending requests and resets the list and page counter.
 */
package com.zalnetec.metro.meetings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MyMeetings;
import com.zalnetec.metro.entity.MyMeetings.MyMeetingsRow;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.NetworkUtils;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DataLoadListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMeetingsListActivity extends BaseActivity implements
		OnClickListener{

	private DataLoadListView mMyMeetingsListView;

	/**
	 * Sent as PageSize with every request; whether more pages remain is decided from the server's
	 * total count, not from this value.
	 */
	private static final int PAGE_SIZE = 10;
	private static final String BUNDLE_ITEM_MSG_ARRAYLIST = "bundle_item_msg_arraylist";

	/**
	 * One-based page index sent as PageIndex. It also chooses between the full-screen loading
	 * layout (page 1) and the list footer. It rises only in fillMessageListView and goes back to 1
	 * in onPause.
	 */
	private int mStorePage = 1;

	private MyMeetingsAdapter mAdapter;
	/**
	 * Single store of rows. The adapter's getCount, addItems and clear all act on this field
	 * directly. It is created in the constructor, so it exists before onCreate builds the adapter.
	 */
	private ArrayList<MyMeetingsRow> mMyMeetingsList;
	
	private Context mContext;

	// variables for the command item list
	private static final int CMD_ITEM_CLICKED = 0x01;
	
	private View mStoreLoadLayout;
	private TextView mStoreLoadingView;
	private Button mStoreRefreshButton;
	private ProgressBar mStoreLoadProgressBar;

	/**
	 * View holder kept in each row view's tag, so recycled rows skip the findViewById lookups.
	 */
	private class CmdItemDataHolder {
		TextView meetingName;
		TextView meetingPlace;
		TextView meetingHold;
		TextView meetingTime;
		View listItem;
	}

	/**
	 * Receives row clicks that getView posts, with the row position in arg1. It routes them to the
	 * same onCmdItemClicked used by the list-level item listener.
	 */
	Handler mCmdItemHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			int position = msg.arg1;
			switch (msg.what) {
			case CMD_ITEM_CLICKED:
				onCmdItemClicked(position);
				break;
			default:
				break;
			}
		}
	};

	private OnItemClickListener mCmdItemClickedListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onCmdItemClicked(position);
		}
	};

	public MyMeetingsListActivity() {
		super();
		mMyMeetingsList = new ArrayList<MyMeetingsRow>();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Must be set before the adapter is built below, because getView inflates rows with it.
		mContext = this;
		setContentView(R.layout.my_meetings_main);

		findViewById(R.id.tleftImage).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tmiddleText);
		findViewById(R.id.trightImage).setVisibility(View.INVISIBLE);

		// Falls back to the app name when the extra is missing or empty.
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
		mMyMeetingsListView = (DataLoadListView) findViewById(R.id.listview_messages);

		mAdapter = new MyMeetingsAdapter(mContext, R.layout.my_meetings_listview_item, mMyMeetingsList);
		mMyMeetingsListView.setAdapter(mAdapter);
		mMyMeetingsListView.setClickable(false);
		mMyMeetingsListView.setLongClickable(false);
		mMyMeetingsListView.setOnItemClickListener(mCmdItemClickedListener);

		// init the data load listener in ListView
		mMyMeetingsListView.setOnBottomListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline, hides the list and shows its no-network state instead of
				// requesting; otherwise asks for the page held in mStorePage.
				if (!NetworkUtils.isNetworkConnected(getBaseContext())) {
					mMyMeetingsListView.setVisibility(View.GONE);
					mMyMeetingsListView.showNoConnectedNetwork();
				} else {
					requestItemMessageData();
				}
			}
		});
		mStoreRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the page held in mStorePage, which has not advanced after a failed or
				// empty load.
				requestItemMessageData();
			}
		});

		// The base onCreate runs only after all views and listeners are wired.
		super.onCreate(icicle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tleftImage:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * save the list status including messages
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// Stores the loaded rows as a parcelable list under the key that onRestoreInstanceState
		// reads back.
		savedInstanceState.putParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST,
				mMyMeetingsList);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * load the list status including messages if exist
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(BUNDLE_ITEM_MSG_ARRAYLIST)) {
			ArrayList<MyMeetingsRow> msgNodeList = savedInstanceState
					.getParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST);
			// A missing or empty saved list leaves the current rows as they are.
			if (msgNodeList != null && msgNodeList.size() > 0) {
				mMyMeetingsList.clear();
				mMyMeetingsList.addAll(msgNodeList);

				mAdapter.notifyDataSetChanged();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void requestItemMessageData() {

		doFetchMyMeetingsListByPage();
	}

	/**
	 * count is the server's total row count. For example, with total 23 and pages of 10: after
	 * page 1 the adapter holds 10 < 23, so the page becomes 2. After page 2 it holds 20, and the
	 * page becomes 3. After page 3 it holds 23 >= 23, so hasMore is false and the page stays 3.
	 */
	private void fillMessageListView(List<MyMeetingsRow> stores, int count) {
		if (stores != null && stores.size() > 0) {
			mStoreLoadLayout.setVisibility(View.GONE);

			mAdapter.addItems(stores);

			// The list is revealed and the loading text hidden only on the first page; later pages
			// are already visible.
			if (mStorePage == 1 && mAdapter.getCount() > 0) {
				mMyMeetingsListView.setVisibility(View.VISIBLE);
				mStoreLoadingView.setVisibility(View.GONE);
			}

			mAdapter.notifyDataSetChanged();
			boolean hasMore = mAdapter.getCount() >= count ? false : true;
			if (hasMore)
				mStorePage++;
			mMyMeetingsListView.setHasMore(hasMore);

		} else if (mStorePage == 1) {
			// Only an empty first page shows the no-data text and the refresh button; an empty
			// later page changes nothing here.
			mStoreRefreshButton.setVisibility(View.VISIBLE);
			mStoreLoadingView.setText(R.string.no_data);
			mStoreLoadingView.setVisibility(View.VISIBLE);
		}
	}

	private void onCmdItemClicked(int position) {
		// Negative positions are ignored. The meeting name goes under the same title key this
		// activity reads in onCreate, and the row Id goes as the id.
		if (position >= 0) {
			MyMeetingsRow msgNode = mAdapter.getItem(position);

			Bundle bundle = new Bundle();
			Intent intent = new Intent();

			bundle.putString("bundle_key_title", msgNode.MeetingName);
			bundle.putInt("bundle_key_id", msgNode.Id);
			intent.putExtras(bundle);
			intent.setClass(this, MyMeetingDetailedActivity.class);
			startActivity(intent);
		}
	}

	private class MyMeetingsAdapter extends ArrayAdapter<MyMeetingsRow> {

		public MyMeetingsAdapter(Context context, int resource,
				List<MyMeetingsRow> objects) {
			super(context, resource, objects);
		}

		@Override
		public int getCount() {
			// Counts the activity's list field, returning 0 if it is null.
			return (mMyMeetingsList != null) ? mMyMeetingsList.size() : 0;
		}

		public void addItems(List<MyMeetingsRow> apps) {
			// Appends without notifying; fillMessageListView calls notifyDataSetChanged
			// afterwards.
			mMyMeetingsList.addAll(apps);
		}

		@Override
		public void clear() {
			// Clears only the activity's list and does not notify; onPause notifies right after
			// calling this.
			mMyMeetingsList.clear();
		}

		@Override
		public View getView(final int position, View contetView, ViewGroup parent) {

			View view = null;
			CmdItemDataHolder dataHolder = null;
			final MyMeetingsRow msgNode = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(mContext);

			if (contetView == null) {

				// Inflated with a null parent, so the row is not attached here; the ListView
				// attaches the returned view.
				view = inflater.inflate(R.layout.my_meetings_listview_item,
						null);
				dataHolder = new CmdItemDataHolder();

				dataHolder.meetingName = (TextView) view
						.findViewById(R.id.meeting_name);
				dataHolder.meetingTime = (TextView) view
						.findViewById(R.id.meeting_time);
				dataHolder.meetingPlace = (TextView) view
						.findViewById(R.id.meeting_place);
				dataHolder.meetingHold = (TextView) view
						.findViewById(R.id.meeting_holder);
				
				dataHolder.listItem = view;
				view.setTag(dataHolder);
			} else {
				view = contetView;
				dataHolder = (CmdItemDataHolder) view.getTag();
			}

			// The listener is rebuilt on every bind, so a recycled row posts its current position,
			// not the one it was first created for.
			dataHolder.listItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					log("onClick");
					Message msg = mCmdItemHandler
							.obtainMessage(CMD_ITEM_CLICKED);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
			
			dataHolder.meetingName.setText(msgNode.MeetingName);
			// The time string is formatted from both the begin and the end date.
			dataHolder.meetingTime.setText(getString(R.string.meeting_time, msgNode.MeetingBeginDate, msgNode.MeetingEndDate));
			dataHolder.meetingPlace.setText(getString(R.string.meeting_place, msgNode.MeetingPlace));
			dataHolder.meetingHold.setText(getString(R.string.meeting_holder, msgNode.MeetingHost));

			return view;
		}
	}

	private void doFetchMyMeetingsListByPage() {
		// The first page uses the full-screen loading layout; later pages use the list's own
		// footer loading state.
		if (mStorePage == 1) {
			mStoreLoadLayout.setVisibility(View.VISIBLE);
			mStoreLoadProgressBar.setVisibility(View.VISIBLE);
			mStoreLoadingView.setVisibility(View.VISIBLE);
			mStoreLoadingView.setText(R.string.load_loading_text);
		} else {
			mMyMeetingsListView.onLoadingStart();
		}
		// Dates and SiteId are sent as empty strings. A JSONException is only printed, and the
		// request is still sent with whatever fields were set.
		JSONObject object = new JSONObject();
		try {
			// Reads the static login info, which must be filled before this screen fetches.
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("PageSize", PAGE_SIZE);
			object.put("PageIndex", mStorePage);
			object.put("action", "BGS_HY_MeetingList_ByPage");
			object.put("MeetingBeginDate", "");
			object.put("MeetingEndDate", "");
			object.put("SiteId", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						mStoreLoadingView.setVisibility(View.GONE);
						boolean isSuccess = false;
						String errorMsg = "";
						try {
							// Only this exact State literal counts as success; any other value
							// takes the error branch. A missing State field throws and lands in
							// the catch.
							if (result.getString("State").equals("Sucess")) {
								isSuccess = true;
								MyMeetings msgMeetings = MetroJsonParser
										.parseMyMeetingsByPage(result);
								// A null parse result passes null rows and a total of 0, so an
								// empty first page shows the no-data state.
								ArrayList<MyMeetingsRow> tmpMsgNodeList = msgMeetings == null ? null
										: msgMeetings.rows;
								fillMessageListView(tmpMsgNodeList,
										msgMeetings == null ? 0 : msgMeetings.totalCount);

							} else {
								errorMsg = MetroJsonParser
										.parseErrorMsg(result);
							
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception, from reading the response or from filling the list,
							// is reported with the generic fetch-failed text.
							errorMsg = getString(R.string.fetch_data_failed);
						} finally {
							// Runs on every path, so the list view always learns that this load
							// has ended.
							mMyMeetingsListView.onLoadingFinish(isSuccess, errorMsg);
							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						String errMsg = getString(R.string.fetch_data_failed);
						// On the first page the loading text stays on screen showing the error; on
						// later pages it is hidden and the list footer reports the failure.
						if (mStorePage == 1)
							mStoreLoadingView.setText(errMsg);
						else
							mStoreLoadingView.setVisibility(View.GONE);
						mMyMeetingsListView.onLoadingFinish(false, errMsg);
					}
				});
		log("object=" + object);
		// Tagging with the activity lets cancelAll(this) in onPause find this request.
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);
	}

	@Override
	public void onPause() {
		log("onPause()");

		super.onPause();
		// Pausing cancels the request in flight, drops all loaded rows and rewinds to the first
		// page, and onResume then fetches again. Every return to the screen reloads from page 1
		// with no duplicate rows.
		MetroApplication.mQueue.cancelAll(this);
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mStorePage = 1;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on the first start and after every pause, fetching whatever page mStorePage holds.
		// After onPause that is page 1.
		requestItemMessageData();
	}

	@Override
	public void onDestroy() {
		log("onDestroy()");
		super.onDestroy();
	}

	void log(String msg) {
		// Logs at error level, and only when the application's debug flag is set.
		if (MetroApplication.IS_DEBUG)
			Log.e(MyMeetingsListActivity.class.getSimpleName(), msg);
	}
}
