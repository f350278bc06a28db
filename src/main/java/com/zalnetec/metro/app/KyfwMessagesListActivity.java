/*
 * Lists department messages page by page in a DataLoadListView, fetching 10 rows at a time with a
 * Volley POST and appending them to one ArrayList that the adapter reads directly. A fetch runs on
 * every onResume, on the refresh button and on the list's bottom callback. onPause cancels
 * requests tagged with this activity, empties the rows and resets the page to 1, so each return to
 * the screen reloads from the start. fillMessageListView appends each answer, uses the server's
 * total to decide whether another page exists, and advances mStorePage. Taps on a row or its icon
 * reach onCmdItemClicked, which opens NewsDetailedActivity for that row's news id.
 */
package com.zalnetec.metro.app;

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
import com.zalnetec.metro.entity.MessageKyfw;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.NetworkUtils;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DataLoadListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KyfwMessagesListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Rows asked for per request, sent as PageSize.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * 1-based page to fetch next. It only advances when fillMessageListView finds rows still
     * remaining, and onPause and onNewIntent reset it to 1.
     */
    private int mStorePage = 1;
    /**
     * Sent as DepartmentId in every request; -1 when the intent has no "bundle_key_departmentid"
     * extra.
     */
    private int DepartmentId = -1;
    private Context mContext;
    private Button mStoreRefreshButton;
    private ProgressBar mStoreLoadProgressBar;
    private TextView mStoreLoadingView;
    private View mStoreLoadLayout;
    private DataLoadListView mKyfwMsgListView;

    private KyfuMessageAdapter mAdapter;
    private static final String BUNDLE_ITEM_MSG_ARRAYLIST = "bundle_item_msg_arraylist";

    /**
     * Cached as the row view's tag, so a recycled row reuses its looked-up views instead of
     * calling findViewById again.
     */
    private class CmdItemDataHolder {
        View listItem;
        ImageView icon;
        TextView labelTitle;
    }

    /**
     * getCount, addItems and clear work on the outer field mKyfwMessagesList, while the inherited
     * getItem reads the list given to the constructor. Both must therefore be the same list, as
     * they are where the adapter is built in onCreate and onNewIntent.
     */
    private class KyfuMessageAdapter extends ArrayAdapter<MessageKyfw.KyfwRow> {

        public KyfuMessageAdapter(Context context, int resource, List<MessageKyfw.KyfwRow> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            return mKyfwMessagesList != null ? mKyfwMessagesList.size() : 0;
        }

        public void addItems(List<MessageKyfw.KyfwRow> apps) {
            // Appends without notifying the list; callers call notifyDataSetChanged afterwards.
            mKyfwMessagesList.addAll(apps);
        }

        @Override
        public void clear() {
            mKyfwMessagesList.clear();
        }

        @Override
        public View getView(final int position, View contetView, ViewGroup parent) {
            View view;
            CmdItemDataHolder dataHolder;
            MessageKyfw.KyfwRow msgNode = getItem(position);

            LayoutInflater inflater = LayoutInflater.from(mContext);

            // A null convertView means a new row: it is inflated and gets a holder. Otherwise the
            // recycled row's holder is taken back from its tag.
            if (contetView == null) {
                view = inflater.inflate(R.layout.kyfw_message_listview_item, null);
                dataHolder = new CmdItemDataHolder();
                dataHolder.icon = (ImageView) view.findViewById(R.id.img_btn);
                dataHolder.labelTitle = (TextView) view.findViewById(R.id.label_title);
                dataHolder.listItem = view;
                view.setTag(dataHolder);
            } else {
                view = contetView;
                dataHolder = (CmdItemDataHolder) view.getTag();
            }

            final String imgUrl = msgNode.LoginImageUrl;

            // The icon is requested again on every bind, and doc_ic is shown while it loads and
            // when it fails.
            Picasso.with(mContext).load(imgUrl).placeholder(R.drawable.doc_ic).error(R.drawable.doc_ic)
                    .into(dataHolder.icon);

            // Listeners are set again on every bind, because a recycled view would otherwise keep
            // the position of the row it showed before. Icon and row both post CMD_ITEM_CLICKED
            // with this position through mCmdItemHandler.
            dataHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log("onClick");
                    Message msg = mCmdItemHandler.obtainMessage(CMD_ITEM_CLICKED);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            });

            dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log("onClick");
                    Message msg = mCmdItemHandler.obtainMessage(CMD_ITEM_CLICKED);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            });
            dataHolder.labelTitle.setText(msgNode.Title);

            // Unread messages are shown in red
            if (msgNode.getIsRead() == 0) {
                dataHolder.labelTitle.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                dataHolder.labelTitle.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first because the adapter inflates and colours rows through mContext.
        mContext = this;

        setContentView(R.layout.kyfw_message_main);
        findViewById(R.id.tleftImage).setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tmiddleText);
        findViewById(R.id.trightImage).setVisibility(View.INVISIBLE);
        String title = getIntent().getStringExtra("bundle_key_title");
        DepartmentId = getIntent().getIntExtra("bundle_key_departmentid", -1);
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
        mKyfwMsgListView = (DataLoadListView) findViewById(R.id.listview_messages);
        mAdapter = new KyfuMessageAdapter(mContext, R.layout.kyfw_message_listview_item, mKyfwMessagesList);
        mKyfwMsgListView.setAdapter(mAdapter);
        // Row taps are handled by listeners set on each row view in getView; the item click
        // listener also routes to onCmdItemClicked.
        mKyfwMsgListView.setClickable(false);
        mKyfwMsgListView.setLongClickable(false);
        mKyfwMsgListView.setOnItemClickListener(mCmdItemClickedListener);
        // Called when the list reaches its end. When offline, it hides the list and shows the
        // no-network state instead of requesting the next page.
        mKyfwMsgListView.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkConnected(getBaseContext())) {
                    mKyfwMsgListView.setVisibility(View.GONE);
                    mKyfwMsgListView.showNoConnectedNetwork();
                } else {
                    requestItemMessageData();
                }
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent starts over on page 1 with a fresh list and adapter, so rows from the
        // earlier intent are dropped. getCount follows the field, so it sees the new list.
        mStorePage = 1;
        mKyfwMessagesList = new ArrayList<MessageKyfw.KyfwRow>();
        mAdapter = new KyfuMessageAdapter(mContext, R.layout.kyfw_message_listview_item, mKyfwMessagesList);
        mKyfwMsgListView.setAdapter(mAdapter);
        super.onNewIntent(intent);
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
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The rows are Parcelable, so they can be stored in the bundle and read back in
        // onRestoreInstanceState.
        outState.putParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST, mKyfwMessagesList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(BUNDLE_ITEM_MSG_ARRAYLIST)) {
            ArrayList<MessageKyfw.KyfwRow> msgNodeList = savedInstanceState
                    .getParcelableArrayList(BUNDLE_ITEM_MSG_ARRAYLIST);
            // Only a non-empty saved list replaces the current rows; an empty or missing one
            // leaves them as they are.
            if (msgNodeList != null && msgNodeList.size() > 0) {
                mKyfwMessagesList.clear();
                mKyfwMessagesList.addAll(msgNodeList);
                mAdapter.notifyDataSetChanged();
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void requestItemMessageData() {
        doFetchKyfwNewsListByPage();
    }

    private void fillMessageListView(final List<MessageKyfw.KyfwRow> stores, int total) {
        boolean hasMore = true;
        if (stores != null && stores.size() > 0) {
            mStoreLoadLayout.setVisibility(View.GONE);
            mAdapter.addItems(stores);
            // The list is made visible only for the first page; on later pages it is already
            // showing.
            if (mStorePage == 1 && mAdapter.getCount() > 0) {
                mKyfwMsgListView.setVisibility(View.VISIBLE);
                mStoreLoadingView.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
            // With a total of 23: after page 1 the count is 10 and 10 < 23, so the page goes to 2.
            // After page 2 the count is 20, so it goes to 3. After page 3 the count is 23, so
            // hasMore is false and the page stays 3.
            hasMore = mAdapter.getCount() >= total ? false : true;
            if (hasMore) {
                mStorePage++;
            }
            mKyfwMsgListView.setHasMore(hasMore);
        } else {
            // An empty answer on the first page shows the refresh button and the no-data text. On
            // later pages nothing changes here, and setHasMore is not called.
            if (mStorePage == 1) {
                mStoreRefreshButton.setVisibility(View.VISIBLE);
                mStoreLoadingView.setText(R.string.no_data);
                mStoreLoadingView.setVisibility(View.VISIBLE);
            }
        }

    }

    private AdapterView.OnItemClickListener mCmdItemClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onCmdItemClicked(position);
        }
    };

    final private int CMD_ITEM_CLICKED = 1;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * activity, and row taps are handled there.
     */
    Handler mCmdItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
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

    private void onCmdItemClicked(int position) {
        // A negative position is ignored; any other position is looked up in the adapter.
        if (position >= 0) {
            MessageKyfw.KyfwRow msgNode = mAdapter.getItem(position);

            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            bundle.putString("bundle_key_title", msgNode.Title);
            // The row's NewsId goes under the key "bundle_key_url" as an int.
            bundle.putInt("bundle_key_url", msgNode.NewsId);
            intent.putExtras(bundle);
            intent.setClass(this, NewsDetailedActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Field initializers run before onCreate, so this list exists before the adapter is built.
     */
    private ArrayList<MessageKyfw.KyfwRow> mKyfwMessagesList = new ArrayList<MessageKyfw.KyfwRow>();

    private void doFetchKyfwNewsListByPage() {
        // The first page uses the full loading layout; later pages show the list's own loading
        // footer through onLoadingStart.
        if (mStorePage == 1) {
            mStoreLoadLayout.setVisibility(View.VISIBLE);
            mStoreLoadProgressBar.setVisibility(View.VISIBLE);
            mStoreLoadingView.setVisibility(View.VISIBLE);
            mStoreLoadingView.setText(R.string.load_loading_text);
        } else {
            mKyfwMsgListView.onLoadingStart();
        }

        JSONObject object = new JSONObject();
        try {
            // MetroApplication.sLoginInfo must be non-null here; a NullPointerException would not
            // be caught by the JSONException handler below.
            object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
            object.put("PageSize", PAGE_SIZE);
            object.put("PageIndex", mStorePage);
            object.put("action", "KYFW_NewsList_ByPage");
            object.put("DepartmentId", DepartmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequet = new JsonObjectRequest(Request.Method.POST, ServerAPICreator.getGeneralURL(), object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        log("result=" + result);
                        boolean isSuccess = false;
                        String errorMsg = "";
                        mStoreLoadProgressBar.setVisibility(View.GONE);
                        mStoreLoadingView.setVisibility(View.GONE);
                        try {
                            // State must equal this exact string. If the key is missing, getString
                            // throws, and the catch reports fetch_data_failed. A null parse result
                            // counts as no rows with a total of 0.
                            if (result.getString("State").equals("Sucess")) {
                                isSuccess = true;
                                MessageKyfw msgKyfw = MetroJsonParser.parseKyfwNewsByPage(result);
                                List<MessageKyfw.KyfwRow> tmpMsgNodeList = msgKyfw == null ? null : msgKyfw.rows;
                                fillMessageListView(tmpMsgNodeList, msgKyfw == null ? 0 : msgKyfw.totalCount);
                            } else {
                                errorMsg = MetroJsonParser.parseErrorMsg(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = getString(R.string.fetch_data_failed);
                        } finally {
                            // In finally so the list's loading state always ends, whether parsing
                            // succeeded, the server reported an error or an exception was thrown.
                            mKyfwMsgListView.onLoadingFinish(isSuccess, errorMsg);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("error=" + error);
                        mStoreLoadProgressBar.setVisibility(View.GONE);
                        String errMsg = getString(R.string.fetch_data_failed);
                        // A network or server failure ends loading with the generic
                        // fetch_data_failed message, not the server's own error text.
                        mKyfwMsgListView.onLoadingFinish(false, errMsg);
                    }
                });
        log("object=" + object);
        // The tag lets cancelAll(this) in onPause remove this request if it is still pending.
        jsonRequet.setTag(this);
        MetroApplication.mQueue.add(jsonRequet);
    }

    @Override
    public void onPause() {
        log("onPause()");
        super.onPause();
        // Clearing the rows and resetting the page means the fetch in onResume starts again from
        // page 1; a request still in flight is cancelled so its answer is not added to the new rows.
        MetroApplication.mQueue.cancelAll(this);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mStorePage = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause reset mStorePage to 1 and emptied the rows, so this fetch loads the first page
        // again.
        requestItemMessageData();
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    void log(String msg) {
        if (MetroApplication.IS_DEBUG) {
            Log.e(KyfwMessagesListActivity.class.getSimpleName(), msg);
        }
    }

}
