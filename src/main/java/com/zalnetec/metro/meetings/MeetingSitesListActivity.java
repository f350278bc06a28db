/*
 * Shows the meeting sites for the logged-in user, fetched from the server again each time the
 * screen resumes. doFetchMyMeetingsListByPage posts a JSON request through the shared Volley
 * queue. The response is parsed by MetroJsonParser and appended by fillMessageListView to
 * mMeetingSitesList, the one list that MeetingSitesAdapter reads, writes and counts. Tapping a
 * site reaches onCmdItemClicked either directly or through mCmdItemHandler, and opens a dialog
 * listing that site's child rows via SiteRowAdapter. onPause cancels the pending request and
 * empties the list, so the next onResume fills it from a new fetch.
 */
package com.zalnetec.metro.meetings;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MeetingSite;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.utils.DESUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSitesListActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Bundle key for the site list in the saved instance state; MeetingSite must be Parcelable for
	 * putParcelableArrayList to accept the list.
	 */
	private static final String BUNDLE_ITEM_MSG_ARRAYLIST = "bundle_item_msg_arraylist";

	private MeetingSitesAdapter mAdapter;
	/**
	 * Backing list shared by the activity and MeetingSitesAdapter; it is passed to the adapter's
	 * super constructor, so getItem indexes the same data that getCount measures.
	 */
	private ArrayList<MeetingSite> mMeetingSitesList = new ArrayList<MeetingSite>();
	private View mStoreLoadLayout;
	private TextView mStoreLoadingView;
	private Button mStoreRefreshButton;
	private ProgressBar mStoreLoadProgressBar;
	private Context mContext;
	private ListView mMyMeetingsListView;
	private final int CMD_ITEM_CLICKED = 1;
	/**
	 * The handler is created while the activity is constructed on the UI thread, so row taps
	 * posted from getView are handled on that thread's looper.
	 */
	Handler mCmdItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// arg1 carries the tapped row's position, as set by the row click listeners in
				// both adapters.
				final int position = msg.arg1;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;
		setContentView(R.layout.meeting_sites_main);
		findViewById(R.id.tleftImage).setOnClickListener(this);
		TextView tvTitle = ((TextView) findViewById(R.id.tmiddleText));
		findViewById(R.id.trightImage).setVisibility(View.INVISIBLE);

		Intent intent = getIntent();
		// A missing or empty title extra falls back to the app name.
		String title = intent.getStringExtra("bundle_key_title");
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		} else {
			tvTitle.setText(R.string.app_name);
		}

		mStoreLoadLayout = findViewById(R.id.stores_load_layout);
		mStoreLoadingView = (TextView) findViewById(R.id.stores_loading);
		mStoreRefreshButton = (Button) findViewById(R.id.stores_load_refresh);
		mStoreLoadProgressBar = (ProgressBar) findViewById(R.id.stores_load_progress_bar);
		mMyMeetingsListView = (ListView) findViewById(R.id.listview_messages);

		mAdapter = new MeetingSitesAdapter(mContext,
				R.layout.meeting_site_listview_item, mMeetingSitesList);
		mMyMeetingsListView.setAdapter(mAdapter);
		mMyMeetingsListView.setClickable(false);
		mMyMeetingsListView.setLongClickable(false);
		// Each row view also gets its own click listener in getView, which posts to
		// mCmdItemHandler instead of going through this item listener.
		mMyMeetingsListView.setOnItemClickListener(mCmdItemClickedListener);
		// Refresh runs the same fetch again; the results are appended to whatever the list already
		// holds.
		mStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestItemMessageData();
			}
		});
		// super.onCreate runs last, after every view lookup and listener is set.
		super.onCreate(savedInstanceState);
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST,
				mMeetingSitesList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A null or empty saved list leaves the current list and adapter untouched.
		if (savedInstanceState.containsKey(BUNDLE_ITEM_MSG_ARRAYLIST)) {
			final ArrayList<MeetingSite> msgNodeList = savedInstanceState
					.getParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST);
			if (msgNodeList != null && msgNodeList.size() > 0) {
				mMeetingSitesList.clear();
				mMeetingSitesList.addAll(msgNodeList);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void requestItemMessageData() {
		doFetchMyMeetingsListByPage();
	}

	/**
	 * Appends fetched sites and toggles between the list and the no-data panel. A null or empty
	 * result shows no_data with the refresh button, and the list keeps its earlier rows.
	 */
	private void fillMessageListView(List<MeetingSite> siteRows) {
		if (siteRows != null && siteRows.size() > 0) {

			// The whole loading panel, including its progress bar, is hidden once there are rows
			// to show.
			mStoreLoadLayout.setVisibility(View.GONE);
			mAdapter.addItems(siteRows);

			if (mAdapter.getCount() > 0) {
				mMyMeetingsListView.setVisibility(View.VISIBLE);
				mStoreLoadingView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else {
				mStoreRefreshButton.setVisibility(View.VISIBLE);
				mStoreLoadingView.setText(R.string.no_data);
				mStoreLoadingView.setVisibility(View.VISIBLE);
			}
		} else {
			mStoreRefreshButton.setVisibility(View.VISIBLE);
			mStoreLoadingView.setText(R.string.no_data);
			mStoreLoadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored. For a site with children, it opens a cancelable dialog
	 * titled with the site name that lists the children through SiteRowAdapter.
	 */
	private void onCmdItemClicked(int position) {
		if (position >= 0) {
			final MeetingSite msgNode = mAdapter.getItem(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
			List<MeetingSite.MeetingSiteRow> mSiteRowList = new ArrayList<MeetingSite.MeetingSiteRow>();
			mSiteRowList = msgNode.Children;
			if (mSiteRowList != null && mSiteRowList.size() > 0) {
				final ListAdapter listAdapter = new SiteRowAdapter(mContext,
						R.layout.meeting_site_listview_item, mSiteRowList);
				builder.setAdapter(listAdapter, null);
				builder.setTitle(msgNode.SiteName);
				builder.setPositiveButton(android.R.string.ok, null);
				final Dialog siteDialog = builder.create();
				siteDialog.setCancelable(true);
				siteDialog.setCanceledOnTouchOutside(true);
				siteDialog.show();
			} else {
				Toast.makeText(mContext, R.string.meeting_site_no_use,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * getCount, addItems and clear act on mMeetingSitesList directly and never call
	 * notifyDataSetChanged; callers such as fillMessageListView and onPause notify afterwards.
	 */
	private class MeetingSitesAdapter extends ArrayAdapter<MeetingSite> {
		public MeetingSitesAdapter(Context context, int resource,
				List<MeetingSite> objects) {
			super(context, resource, objects);
		}

		@Override
		public int getCount() {
			return mMeetingSitesList != null ? mMeetingSitesList.size() : 0;
		}

		public void addItems(final List<MeetingSite> apps) {
			mMeetingSitesList.addAll(apps);
		}

		@Override
		public void clear() {
			mMeetingSitesList.clear();
		}

		@Override
		public View getView(final int position, View contetView,
				ViewGroup parent) {
			final View view;
			final MeetingSite msgNode = getItem(position);
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			final CmdItemDataHolder dataHolder;

			// A new row is inflated only when none is recycled; the holder stored as the tag
			// spares later findViewById calls on reused rows.
			if (contetView == null) {
				view = inflater.inflate(R.layout.meeting_site_listview_item,
						null);
				dataHolder = new CmdItemDataHolder();
				dataHolder.siteName = (TextView) view
						.findViewById(R.id.site_name);
				dataHolder.siteNote = (TextView) view
						.findViewById(R.id.site_note);
				dataHolder.listItem = view;
				view.setTag(dataHolder);
			} else {
				view = contetView;
				dataHolder = (CmdItemDataHolder) view.getTag();
			}

			// The listener is set again on every bind, so a recycled row posts its current
			// position, not the one it was first built for.
			dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					log("onClick");
					final Message msg = mCmdItemHandler
							.obtainMessage(CMD_ITEM_CLICKED);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});

			dataHolder.siteName.setText(msgNode.SiteName);
			final String key = "12345678";
			// The note is cleared before decrypting, so if DESUtil throws, a recycled row shows an
			// empty note instead of the previous site's text.
			dataHolder.siteNote.setText("");
			try {
				// SiteNote is stored encrypted and is decrypted with the fixed key above each time
				// the row is bound.
				dataHolder.siteNote.setText(DESUtil.decryptDES(
						msgNode.SiteNote, key));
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

			return view;
		}
	}

	private class CmdItemDataHolder {
		TextView siteName;
		TextView siteNote;
		View listItem;
	}

	private AdapterView.OnItemClickListener mCmdItemClickedListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onCmdItemClicked(position);
		}
	};

	/**
	 * The constructor replaces its own empty list with the caller's list. getCount and clear
	 * therefore work on the site's Children list itself, and clear empties that list.
	 */
	private class SiteRowAdapter extends
			ArrayAdapter<MeetingSite.MeetingSiteRow> {
		private List<MeetingSite.MeetingSiteRow> mSiteRowList = new ArrayList<MeetingSite.MeetingSiteRow>();

		public SiteRowAdapter(Context context, int resource,
				List<MeetingSite.MeetingSiteRow> objects) {
			super(context, resource, objects);
			mSiteRowList.clear();
			mSiteRowList = objects;
		}

		@Override
		public int getCount() {
			return mSiteRowList != null ? mSiteRowList.size() : 0;
		}

		@Override
		public void clear() {
			mSiteRowList.clear();
		}

		@Override
		public View getView(final int position, View contetView,
				ViewGroup parent) {
			final View view;
			final MeetingSite.MeetingSiteRow msgNode = getItem(position);
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			final SiteRowDataHolder dataHolder;

			if (contetView == null) {
				view = inflater.inflate(
						R.layout.meeting_site_row_listview_item, null);
				dataHolder = new SiteRowDataHolder();
				dataHolder.meetingName = (TextView) view
						.findViewById(R.id.meeting_name);
				dataHolder.meetingTime = (TextView) view
						.findViewById(R.id.meeting_time);
				dataHolder.meetingDepart = (TextView) view
						.findViewById(R.id.meeting_depart);
				dataHolder.meetingHold = (TextView) view
						.findViewById(R.id.meeting_holder);
				dataHolder.listItem = view;
				view.setTag(dataHolder);
			} else {
				view = contetView;
				dataHolder = (SiteRowDataHolder) view.getTag();
			}

			// Posts this row's position to mCmdItemHandler, which hands it to onCmdItemClicked as
			// a position in the site list.
			dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					log("onClick");
					final Message msg = mCmdItemHandler
							.obtainMessage(CMD_ITEM_CLICKED);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});

			dataHolder.meetingName.setText(msgNode.MeetingName);
			dataHolder.meetingHold.setText(msgNode.FullName);
			// The meeting_time format string receives the begin and end dates as its two
			// arguments.
			dataHolder.meetingTime.setText(getString(R.string.meeting_time,
					msgNode.UseBeginDate, msgNode.UseEndDate));
			dataHolder.meetingDepart.setText(msgNode.depName);
			return view;
		}
	}
	
	private class SiteRowDataHolder {
		TextView meetingName, meetingTime, meetingHold, meetingDepart;
		View listItem;
	}

	/**
	 * Shows the loading panel, then posts LoginId and the action name to the Bgs URL. The
	 * listeners update the panel and pass parsed sites to fillMessageListView.
	 */
	private void doFetchMyMeetingsListByPage() {
		mStoreLoadLayout.setVisibility(View.VISIBLE);
		mStoreLoadProgressBar.setVisibility(View.VISIBLE);
		mStoreLoadingView.setVisibility(View.VISIBLE);
		mStoreLoadingView.setText(R.string.load_loading_text);
		final JSONObject object = new JSONObject();
		try {

			// Dereferences MetroApplication.sLoginInfo, so it must be set before this screen
			// resumes.
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "BGS_HY_MeetingSite");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		final JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						mStoreLoadingView.setVisibility(View.GONE);
						try {
							// Only a State equal to the exact literal "Sucess" counts as success;
							// any other value shows the server's error message in the loading
							// view.
							if (result.getString("State").equals("Sucess")) {
								final List<MeetingSite> sites = MetroJsonParser
										.parseMeetingSites(result);
								fillMessageListView(sites);
							} else {
								mStoreLoadingView.setText(MetroJsonParser.parseErrorMsg(result));
								mStoreLoadingView.setVisibility(View.VISIBLE);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							final String errMsg = getString(R.string.fetch_data_failed);
							mStoreLoadingView.setText(errMsg);
							mStoreLoadingView.setVisibility(View.VISIBLE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						// On a network error the progress bar is hidden and the failure text set.
						// The loading view stays visible from the start of the fetch, and the
						// refresh button is not made visible here.
						mStoreLoadProgressBar.setVisibility(View.GONE);
						final String errMsg = getString(R.string.fetch_data_failed);
						mStoreLoadingView.setText(errMsg);
					}
				});
		log("object=" + object);
		// The tag lets onPause drop this request with cancelAll(this) if the screen leaves before
		// the reply arrives.
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);
	}

	public void onPause() {
		log("onPause()");
		super.onPause();
		// Requests are cancelled and the list emptied on every pause, so onResume's fetch does not
		// append to stale rows.
		MetroApplication.mQueue.cancelAll(this);
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void onResume() {
		super.onResume();
		// Runs on first start and on every return to the screen.
		requestItemMessageData();
	}
	
	public void onDestroy() {
		log("onDestroy()");
		super.onDestroy();
	}
	
	/**
	 * Writes at error level, and only when MetroApplication.IS_DEBUG is true.
	 */
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(MyMeetingsListActivity.class.getSimpleName(), msg);
		}
	}
}
