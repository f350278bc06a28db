/*
 * Shows the sites that can be booked for a meeting, lets the user check one, and exposes that
 * choice through getMeetingSite and getMeetingSiteId. Each resume calls
 * doFetchMyMeetingsListByPage, which posts the login id and the meeting's begin and end values to
 * the server. A successful reply is parsed and passed to fillMessageListView, which appends the
 * rows to mBookingSiteRowsList, the list the adapter also reads. A tap posts the row position
 * through mCmdItemHandler to onCmdItemClicked, which stores the site id and redraws the list.
 * getView checks the row whose id matches and copies its name and id into the fields behind the
 * getters.
 */
package com.zalnetec.metro.meetings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MeetingBookingSite;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MeetingBookingSiteList extends BaseFragment {

    /**
     * previousButton and nextButton switch to the neighbouring meeting fragments; refreshImage
     * starts a new fetch.
     */
    private View previousButton, nextButton, refreshImage;

    /**
     * Loading panel, shown during a fetch and kept showing the message when there is no data or an
     * error.
     */
    private View mStoreLoadLayout;
    private TextView mStoreLoadingView;
    private ProgressBar mStoreLoadProgressBar;
    private Button mStoreRefreshButton;

    private ListView mMyMeetingsListView;

    private BookingSiteRowsAdapter mAdapter;

    /**
     * Id of the last tapped site, 0 until a tap. getView checks each row whose id equals it.
     */
    private int siteId;

    private final int CMD_ITEM_CLICKED = 1;

    /**
     * Row clicks set up in getView arrive here with the row position in arg1. The Handler is bound
     * to the looper of the thread that creates the fragment, so onCmdItemClicked runs later on
     * that thread.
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

    /**
     * List-level click path; it calls onCmdItemClicked directly, with no Handler message.
     */
    private AdapterView.OnItemClickListener mCmdItemClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onCmdItemClicked(position);
        }
    };

    /**
     * The adapter is built on this same list, and its getCount, addItems and clear act on this
     * field. Every change here is therefore a change to what the list shows.
     */
    private ArrayList<MeetingBookingSite.BookingSiteRow> mBookingSiteRowsList = new ArrayList<MeetingBookingSite.BookingSiteRow>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView();
        mView = inflater.inflate(R.layout.meeting_booking_sites_frag, null);
        initViews();
        setListener();
        return mView;
    }

    private void initViews() {
        previousButton = mView.findViewById(R.id.btn_previous);
        nextButton = mView.findViewById(R.id.btn_next);
        refreshImage = mView.findViewById(R.id.refreshImage);

        mStoreLoadLayout = mView.findViewById(R.id.stores_load_layout);
        mStoreLoadingView = (TextView) mView.findViewById(R.id.stores_loading);
        mStoreRefreshButton = (Button) mView.findViewById(R.id.stores_load_refresh);
        mStoreLoadProgressBar = (ProgressBar) mView.findViewById(R.id.stores_load_progress_bar);
        mMyMeetingsListView = (ListView) mView.findViewById(R.id.listview_messages);
        mAdapter = new BookingSiteRowsAdapter(mActivity,
                R.layout.meeting_booking_site_listview_item, mBookingSiteRowsList);
        mMyMeetingsListView.setAdapter(mAdapter);
        mMyMeetingsListView.setClickable(false);
        mMyMeetingsListView.setLongClickable(false);
        mMyMeetingsListView.setOnItemClickListener(mCmdItemClickedListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setInputMethodVisible(false);
    }

    /**
     * Hidden with pan by default, visible with pan when visible is true; onActivityCreated passes
     * false.
     */
    public void setInputMethodVisible(boolean visible) {
        int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        if (visible) {
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        }
        getActivity().getWindow().setSoftInputMode(mode);
    }

    public void setListener() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.switchFragment(MeetingConstants.MEETING_MEMBERS);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.switchFragment(MeetingConstants.MEETING_CONTENT);
            }
        });
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestItemMessageData();
            }
        });
        mStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestItemMessageData();
            }
        });
    }

    public void requestItemMessageData() {
        doFetchMyMeetingsListByPage();
    }

    private void fillMessageListView(List<MeetingBookingSite.BookingSiteRow> site_rows) {
        // A null or empty result adds no rows; the loading panel says there is no data and offers
        // the refresh button.
        if (site_rows == null || site_rows.size() <= 0) {
            mStoreRefreshButton.setVisibility(View.VISIBLE);
            mStoreLoadingView.setText(R.string.no_data);
            mStoreLoadingView.setVisibility(View.VISIBLE);
            return;
        }

        mMyMeetingsListView.setVisibility(View.VISIBLE);
        mStoreLoadLayout.setVisibility(View.GONE);
        mAdapter.addItems(site_rows);
        if (mAdapter.getCount() > 0) {
            mMyMeetingsListView.setVisibility(View.VISIBLE);

            mStoreLoadingView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            mStoreRefreshButton.setVisibility(View.VISIBLE);
            mStoreLoadingView.setText(R.string.no_data);
            mStoreLoadingView.setVisibility(View.VISIBLE);
        }
    }

    private class CmdItemDataHolder {
        TextView siteName;
        CheckBox siteCheck;
        View listItem;
    }

    /**
     * A negative position is ignored. For example, tapping position 2 whose row has id 17 sets
     * siteId to 17. The redraw then checks every row with id 17 and unchecks the rest.
     */
    private void onCmdItemClicked(int position) {
        if (position >= 0) {
            siteId = mBookingSiteRowsList.get(position).getId();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the shared mBookingSiteRowsList; it also records the checked row's name and id
     * while drawing.
     */
    private class BookingSiteRowsAdapter extends ArrayAdapter<MeetingBookingSite.BookingSiteRow> {

        public BookingSiteRowsAdapter(Context context, int resource,
                                      List<MeetingBookingSite.BookingSiteRow> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // The count comes from the shared field, not from ArrayAdapter's own bookkeeping.
            return mBookingSiteRowsList != null ? mBookingSiteRowsList.size() : 0;
        }

        /**
         * Appends without notifying; fillMessageListView calls notifyDataSetChanged afterwards.
         */
        public void addItems(List<MeetingBookingSite.BookingSiteRow> apps) {
            mBookingSiteRowsList.addAll(apps);
        }

        @Override
        public void clear() {
            mBookingSiteRowsList.clear();
        }

        @Override
        public View getView(final int position, View contetView, ViewGroup parent) {
            // getItem reads the list passed to the constructor, which is the same object as
            // mBookingSiteRowsList.
            MeetingBookingSite.BookingSiteRow msgNode = getItem(position);
            View view = null;
            CmdItemDataHolder dataHolder = null;
            // A new row is inflated and its views are cached in a CmdItemDataHolder on the tag, so
            // recycled rows skip findViewById.
            if (contetView == null) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                view = inflater.inflate(R.layout.meeting_booking_site_listview_item, null);
                dataHolder = new CmdItemDataHolder();
                dataHolder.siteName = (TextView) view.findViewById(R.id.site_name);
                dataHolder.siteCheck = (CheckBox) view.findViewById(R.id.site_check);
                dataHolder.listItem = view;
                view.setTag(dataHolder);
            } else {
                view = contetView;
                dataHolder = (CmdItemDataHolder) view.getTag();
            }
            // The listener is set again on every bind, so a recycled row reports the position it
            // now shows and not an old one.
            dataHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log("onClick");

                    Message msg = mCmdItemHandler.obtainMessage(CMD_ITEM_CLICKED);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            });
            dataHolder.siteName.setText(msgNode.SiteName);
            dataHolder.siteCheck.setChecked(siteId == msgNode.getId());
            // The chosen name and id are copied only when a checked row is drawn. If no row is
            // checked, the getters keep their earlier values.
            if (dataHolder.siteCheck.isChecked()) {
                mSites = msgNode.SiteName;
                mSiteId = msgNode.getId();
            }
            return view;
        }
    }

    /**
     * Written only in getView; starts empty, with mSiteId 0, until a checked row is drawn.
     */
    private String mSites = "";
    private int mSiteId;

    public String getMeetingSite() {
        return mSites;
    }

    public int getMeetingSiteId() {
        return mSiteId;
    }

    private void doFetchMyMeetingsListByPage() {
        // A request still in flight is cancelled, so only this one fills the list. The rows are
        // dropped without a notify; the list is hidden on the next line and is shown again only
        // once new rows arrive.
        MetroApplication.mQueue.cancelAll(this);
        mBookingSiteRowsList.clear();
        mMyMeetingsListView.setVisibility(View.GONE);
        mStoreLoadLayout.setVisibility(View.VISIBLE);
        mStoreLoadProgressBar.setVisibility(View.VISIBLE);
        mStoreLoadingView.setVisibility(View.VISIBLE);
        mStoreLoadingView.setText(R.string.load_loading_text);

        // The request body carries the login id and the action name, plus date and type fields for
        // each time value that can be split.
        JSONObject object = new JSONObject();
        try {
            object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
            object.put("action", "BGS_HY_SiteSelection");
            String beginTime = mActivity.getMeetingTimeBegin();
            // The text before the first space becomes the date. The type starts two characters
            // after the space, so the character right after it is dropped. For example,
            // "aaaaaaaaaa xyz" gives date "aaaaaaaaaa" and type "yz". A value of 10 characters or
            // fewer, or one without a space, adds neither field.
            if (beginTime.contains(" ") && beginTime.length() > 10) {
                int spaceIndex = beginTime.indexOf(" ");
                object.put("MeetingBeginDate", beginTime.substring(0, spaceIndex));
                object.put("StartType", beginTime.substring(spaceIndex + 2, beginTime.length()));
            }
            String endTime = mActivity.getMeetingTimeEnd();
            if (endTime.contains(" ") && endTime.length() > 10) {
                int spaceIndex = endTime.indexOf(" ");
                object.put("MeetingEndDate", endTime.substring(0, spaceIndex));
                object.put("EndType", endTime.substring(spaceIndex + 2, endTime.length()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is POSTed to the BGS URL; Volley calls back either the response listener or the
        // error listener below.
        JsonObjectRequest jsonRequet = new JsonObjectRequest(
                JsonObjectRequest.Method.POST,
                ServerAPICreator.getBgsURL(),
                object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {
                        log("result=" + result);
                        mStoreLoadProgressBar.setVisibility(View.GONE);
                        String errMessage = "";
                        mStoreLoadingView.setVisibility(View.GONE);
                        boolean parseSuccess = false;
                        try {
                            String code = result.getString("State");
                            // Only this exact State value counts as success. Any other value falls
                            // through to the server's parsed error message.
                            if (code.equals("Sucess")) {
                                List<MeetingBookingSite.BookingSiteRow> sites = MetroJsonParser
                                        .parseBookingMeetingSites(result);
                                fillMessageListView(sites);
                                parseSuccess = true;
                                // The return still runs the finally block; parseSuccess is already
                                // true, so the list is left as is.
                                return;
                            }
                            errMessage = MetroJsonParser.parseErrorMsg(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errMessage = getString(R.string.parse_data_failed);
                        } finally {
                            if (!parseSuccess) {
                                mStoreLoadingView.setVisibility(View.VISIBLE);
                                mStoreLoadingView.setText(errMessage);
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("error=" + error);
                        mStoreLoadProgressBar.setVisibility(View.GONE);
                        String tip = getString(R.string.fetch_data_failed);
                        mStoreLoadingView.setText(tip);
                    }
                });
        log("object=" + object);
        // Tagging with the fragment lets the cancelAll(this) calls in the fetch and in onPause
        // find this request.
        jsonRequet.setTag(this);
        MetroApplication.mQueue.add(jsonRequet);
    }

    @Override
    public void onPause() {
        log("onPause()");
        super.onPause();
        // The request in flight is cancelled and the rows are dropped on pause, and onResume
        // fetches again. siteId is kept, so the previous choice is re-checked if that site comes
        // back.
        MetroApplication.mQueue.cancelAll(this);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Each resume fetches again; onPause emptied the list.
        super.onResume();
        requestItemMessageData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
