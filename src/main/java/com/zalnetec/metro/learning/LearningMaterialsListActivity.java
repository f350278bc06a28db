/*
 * Shows a paged list of learning materials and opens the detail screen for a tapped row. onResume
 * requests the page in mStorePage, which starts at 1. Each successful reply appends its rows to
 * mFolderList, the list shared by the adapter and the saved state, and moves to the next page
 * while fewer rows are held than the server's total. Scrolling to the bottom or pressing refresh
 * asks for the next page. onPause cancels in-flight requests, empties the list and resets the
 * page, so every return to the screen reloads from page 1. Row taps go through mCmdItemHandler,
 * which starts LearningMaterialsDetailedActivity with the row id.
 */
package com.zalnetec.metro.learning;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.LearningMaterials;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.NetworkUtils;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DataLoadListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LearningMaterialsListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bundle key under which mFolderList is saved and restored.
	 */
	private static final String BUNDLE_ITEM_MSG_ARRAYLIST = "bundle_item_msg_arraylist";
	/**
	 * Rows requested per page, sent as PageSize.
	 */
	private static final int PAGE_SIZE = 10;
	private Context mContext;
	private DataLoadListView mFolderListView;
	private FolderAdapter mAdapter;
	private View mStoreLoadLayout;
	private TextView mStoreLoadingView;
	private Button mStoreRefreshButton;
	private ProgressBar mStoreLoadProgressBar;
	/**
	 * Next page to request, 1-based. It rises only when more rows remain, and it decides whether
	 * loading shows in the full-screen layout (page 1) or in the list footer.
	 */
	private int mStorePage = 1;

	/**
	 * Message what used by the row click listener and matched in mCmdItemHandler.
	 */
	private final int CMD_ITEM_CLICKED = 1;
	/**
	 * A Handler allows you to send messages associated with a thread. A Handler
	 * is bound to the thread / message queue of the thread that created it --
	 * from that point on, it will deliver messages and runnables to that
	 * message queue and execute them as they come out of the message queue.
	 * 
	 * 
	 * Message is lightly defined class; You should construct a Message by
	 * calling on of Message.obtain() or Handler.obtainMessage() methods, which
	 * will pull them from a pool of recycled objects.
	 */
	Handler mCmdItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// arg1 carries the row position set by the click listener in getView.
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
	/**
	 * The same list is passed to FolderAdapter's superclass and is also read and changed directly
	 * by getCount, addItems, clear and the save and restore methods.
	 */
	private ArrayList<LearningMaterials.LearningMaterialsRow> mFolderList = new ArrayList<LearningMaterials.LearningMaterialsRow>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;
		setContentView(R.layout.learning_materials_main);
		
		// Set up header
		findViewById(R.id.tleftImage).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tmiddleText);
		findViewById(R.id.trightImage).setVisibility(View.INVISIBLE);
		// Falls back to the app name when no title extra is present or it is empty.
		String title = getIntent().getStringExtra("bundle_key_title");
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		} else {
			tvTitle.setText(R.string.app_name);
		}
		

		mStoreLoadLayout = findViewById(R.id.stores_load_layout);
		mStoreLoadingView = (TextView) findViewById(R.id.stores_loading);
		mStoreRefreshButton = (Button) findViewById(R.id.stores_load_refresh);
		mStoreRefreshButton.setOnClickListener(this);
		mStoreLoadProgressBar = (ProgressBar) findViewById(R.id.stores_load_progress_bar);

		mFolderListView = (DataLoadListView) findViewById(R.id.listview_messages);
		mAdapter = new FolderAdapter(mContext, R.layout.learning_materials_listview_item, mFolderList);
		mFolderListView.setAdapter(mAdapter);
		// set click and long click disable
		mFolderListView.setClickable(false);
		mFolderListView.setLongClickable(false);
		// Called by DataLoadListView when the bottom is reached. Without a network the list is
		// hidden and its no-network state shown instead of requesting.
		mFolderListView.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkConnected(getBaseContext())) {
					mFolderListView.setVisibility(View.GONE);
					mFolderListView.showNoConnectedNetwork();
				} else {
					requestItemMessageData();
				}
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
		case R.id.stores_load_refresh:
			requestItemMessageData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Rows are stored as a Parcelable list so they can be put back in onRestoreInstanceState.
		outState.putParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST, mFolderList);
		super.onSaveInstanceState(outState);
	}

	/*
	 * This method is called after onStart() when the activity is being
	 * re-initialized from a previously saved state, given here in savedInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(BUNDLE_ITEM_MSG_ARRAYLIST)) {
			ArrayList<LearningMaterials.LearningMaterialsRow> msgNodeList = savedInstanceState
					.getParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST);
			// A missing or empty saved list leaves the current contents untouched.
			if (msgNodeList != null && msgNodeList.size() > 0) {
				mFolderList.clear();
				mFolderList.addAll(msgNodeList);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void requestItemMessageData() {
		BGS_WJ_FileList_ByPage();

	}

	 
	/**
	 * fillListView
	 * 
	 * @param stores
	 * @param totalCount
	 */
	private void fillMessageListView(List<LearningMaterials.LearningMaterialsRow> stores, int totalCount) {
		// Appends the page and sets hasMore by comparing rows held with totalCount. With a total
		// of 23: page 1 holds 10 < 23, so the page becomes 2. Page 2 holds 20 < 23, so it becomes
		// 3. Page 3 holds 23, which is not < 23, so the page stays at 3 and setHasMore(false) is
		// called.
		if (stores != null && stores.size() > 0) {
			mStoreLoadLayout.setVisibility(View.GONE);
			mAdapter.addItems(stores);
			if (mStorePage == 1 && mAdapter.getCount() > 0) {
				mFolderListView.setVisibility(View.VISIBLE);
				mStoreLoadingView.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();

			boolean hasMore = mAdapter.getCount() < totalCount;
			if (hasMore) {
				mStorePage++;
			}
			mFolderListView.setHasMore(hasMore);
		} else {
			// An empty first page shows no_data and the refresh button. An empty later page
			// changes nothing here.
			if (mStorePage == 1) {
				mStoreRefreshButton.setVisibility(View.VISIBLE);
				mStoreLoadingView.setText(R.string.no_data);
				mStoreLoadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Launch the detail activity for the clicked item
	 * 
	 * @param position
	 */
	private void onCmdItemClicked(int position) {
		// position comes from msg.arg1; a negative value opens nothing.
		if (position >= 0) {
			LearningMaterials.LearningMaterialsRow msgNode = mAdapter.getItem(position);
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			// The detail activity reads only bundle_key_url and is_from_push. No push flag is put
			// here, so it reads false.
			bundle.putString("bundle_key_title",msgNode.FileName);
			bundle.putInt("bundle_key_url",msgNode.Id);
			intent.putExtras(bundle);
			intent.setClass(LearningMaterialsListActivity.this,LearningMaterialsDetailedActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * getCount reads mFolderList, and ArrayAdapter holds the same list, so getItem indexes the
	 * rows that addItems and clear change.
	 */
	private class FolderAdapter extends ArrayAdapter<LearningMaterials.LearningMaterialsRow> {
		public FolderAdapter(Context context, int resource, List<LearningMaterials.LearningMaterialsRow> objects) {
			super(context, resource, objects);
		}

		@Override
		public int getCount() {
			return mFolderList != null ? mFolderList.size() : 0;
		}
		public void addItems(List<LearningMaterials.LearningMaterialsRow> apps) {
			mFolderList.addAll(apps);
		}

		public void clear() {
			mFolderList.clear();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View contetView, ViewGroup parent) {
			View view;
			CmdItemDataHolder dataHolder;
			LearningMaterials.LearningMaterialsRow msgNode = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			// Inflates only when there is no recycled view. Otherwise the holder stored in the tag
			// saves the findViewById lookups.
			if (contetView == null) {
				view = inflater.inflate(R.layout.learning_materials_listview_item,  null);
				dataHolder = new CmdItemDataHolder();
				dataHolder.icon = (ImageView) view.findViewById(R.id.img_btn);
			
				dataHolder.labelTitle = (TextView) view.findViewById(R.id.label_title);
				dataHolder.labelContent = (TextView) view.findViewById(R.id.label_type);
				dataHolder.listItem = view;
				view.setTag(dataHolder);

			} else {
				view = contetView;
				dataHolder = (CmdItemDataHolder) view.getTag();
			}
			
			String imgUrl = msgNode.FileImageUrl;
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row has an image.
			if (TextUtils.isEmpty(imgUrl)) {
				dataHolder.icon.setVisibility(View.INVISIBLE);
			} else {
				dataHolder.icon.setVisibility(View.VISIBLE);
				Picasso.with(mContext)
						.load(imgUrl)
						.placeholder(R.drawable.doc_ic)
						.error(R.drawable.doc_ic)
						.into(dataHolder.icon);
			}

			// Forward clicks on each list item to the handler
			dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					log("onClick");
					Message msg = mCmdItemHandler.obtainMessage(CMD_ITEM_CLICKED);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
			
			dataHolder.labelTitle.setText(msgNode.FileName);
			// An IsRecord value of 0 shows the title in red; any other value shows it in black.
			if (msgNode.IsRecord == 0) {
				dataHolder.labelTitle.setTextColor(mContext.getResources().getColor(R.color.red));
			} else {
				dataHolder.labelTitle.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			dataHolder.labelContent.setText(msgNode.FileType);
			return view;
		}
	}

	private class CmdItemDataHolder {
		ImageView icon;
		TextView labelTitle;
		TextView labelContent;
		View listItem;
	}
	
	/**
	 * Fetches page mStorePage. The first page uses the full loading layout, and later pages use
	 * the list footer through onLoadingStart.
	 */
	private void BGS_WJ_FileList_ByPage() {
		
		if(mStorePage == 1){
	        mStoreLoadLayout.setVisibility(View.VISIBLE);
	        mStoreLoadProgressBar.setVisibility(View.VISIBLE);
	        mStoreLoadingView.setVisibility(View.VISIBLE);
	        mStoreLoadingView.setText(R.string.load_loading_text);
		}else{
		    mFolderListView.onLoadingStart();
		}
		
		    
		// The body identifies the user, company and department from MetroApplication.sLoginInfo,
		// plus the page size and index.
		JSONObject object = new JSONObject();
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("CompanyId", MetroApplication.sLoginInfo.CompanyId);
			object.put("DepartmentId", MetroApplication.sLoginInfo.DepartmentId);
			object.put("PageSize", PAGE_SIZE);
			object.put("PageIndex", mStorePage);
			object.put("action", "BGS_WJ_FileList_ByPage");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST, ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						mStoreLoadProgressBar.setVisibility(View.GONE);
						mStoreLoadingView.setVisibility(View.GONE);
						boolean isSuccess = false;
						String errorMsg = "";
						try {
							if (result.getString("State").equals("Sucess")) {
								isSuccess = true;
								// A null parse result is passed on as no rows and a total of 0,
								// which on page 1 shows the no-data state.
								LearningMaterials mFolder = MetroJsonParser.parseMyFolderByPage(result);
								ArrayList<LearningMaterials.LearningMaterialsRow> tmpMsgNodeList = mFolder
										== null ? null : mFolder.rows;
								fillMessageListView(tmpMsgNodeList, mFolder == null ? 0 : mFolder.totalCount);
							} else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = getString(R.string.fetch_data_failed);
						} finally {
							mFolderListView.onLoadingFinish(isSuccess, errorMsg);
							if(!TextUtils.isEmpty(errorMsg)){
								if(mStorePage == 1){
									mStoreLoadingView.setText(errorMsg);
								}
							}	

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						// Unlike the success path, the loading text stays visible, and on page 1
						// it shows the failure message.
						mStoreLoadProgressBar.setVisibility(View.GONE);
						String errMsg = getString(R.string.fetch_data_failed);
						mFolderListView.onLoadingFinish(false, errMsg);
							if(!TextUtils.isEmpty(errMsg)){
								if(mStorePage == 1){
									mStoreLoadingView.setText(errMsg);
								}
							}	

					}
				});
		log("object=" + object);
		// The tag lets cancelAll(this) in onPause drop this request, so a reply that arrives after
		// the list was cleared is not appended.
		jsonRequet.setTag(this);
		MetroApplication.mQueue.add(jsonRequet);		
		
	}
	

	@Override
	public void onPause() {
		log("onPause()");
		super.onPause();
		// Clearing the rows and resetting the page makes onResume load again from page 1 instead
		// of appending to old rows.
		MetroApplication.mQueue.cancelAll(this);
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mStorePage = 1;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, including the first after onCreate, so this is the only place the
		// first page is requested.
		requestItemMessageData();
	}
	
	@Override
	public void onDestroy(){
		log("onDestroy()");
		super.onDestroy();
	}

	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(LearningMaterialsListActivity.class.getSimpleName(), msg);
		}
	}
	
}
