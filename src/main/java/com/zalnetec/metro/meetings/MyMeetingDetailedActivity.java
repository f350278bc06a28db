/*
 * Loads one meeting's details from the server and fills the detail screen's text fields. onCreate
 * reads the meeting id from the intent extras and calls doFetchMyMeetingById, which shows a
 * loading dialog, posts the id and, on an exact "Sucess" State, writes the parsed fields into the
 * views. The dialog is dismissed on both the response and the error path, and a failed response is
 * reported in a toast.
 */
package com.zalnetec.metro.meetings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MyMeetingDetails;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DialogCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMeetingDetailedActivity extends BaseActivity {
	private String TAG = MyMeetingDetailedActivity.class.getSimpleName();
	private ImageView tleftImage;
	private Dialog mLoadDialog;
	/**
	 * Stays 0 when the intent carries no extras; a bundle without "bundle_key_id" also gives 0,
	 * because getInt defaults to 0.
	 */
	private int meetingId = 0;
	private MyMeetingDetails mMeetingDetails;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the window feature before setContentView, the only point at which a window feature
		// can still be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_meeting_detail);
		initView();
		setListener();
		
		Bundle bundle = getIntent().getExtras();
		TextView mMiddleText = (TextView) findViewById(R.id.tmiddleText);
		mMiddleText.setText(R.string.detailed_meeting);
		if(null != bundle) {
			meetingId = bundle.getInt("bundle_key_id");
			log("meetingId="+meetingId);
		}

		doFetchMyMeetingById();
	}

	private void initView() {
		findViewById(R.id.trightImage).setVisibility(View.GONE);
		tleftImage = (ImageView) findViewById(R.id.tleftImage);
	}

	private void setListener() {
		tleftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyMeetingDetailedActivity.this.finish();
			}
		});
	}

	/**
	 * Dismisses and drops the dialog only while it is showing; a dialog already closed, for
	 * example with back, is left as it is.
	 */
	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		if (null != mLoadDialog && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	/**
	 * Builds a new dialog on each call and stores it in mLoadDialog. Back can cancel it, but a
	 * touch outside cannot.
	 */
	private void showProgressDialog() {
		log("showProgressDialog()");
		mLoadDialog = DialogCreator.createLoadingDialog(this,
				getString(R.string.webview_loading));
		mLoadDialog.setCancelable(true);
		mLoadDialog.setCanceledOnTouchOutside(false);
		mLoadDialog.show();
	}

	private void doFetchMyMeetingById() {
		showProgressDialog();
		JSONObject object = new JSONObject();
		// A JSONException is only printed, and the request is still sent with the fields put so
		// far.
		try {
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "BGS_HY_MeetingInfo_ById");
			object.put("MeetingId",meetingId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(
				Request.Method.POST, ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						String errorMsg = "";
						try {
							// Only an exact "Sucess" State fills the fields. Otherwise the server's
							// message, or for a missing key or a parse failure the fetch error, is
							// shown in a toast.
							if (result.getString("State").equals("Sucess")) {
								mMeetingDetails = MetroJsonParser.parseMyMeetingDetails(result);
								TextView mTitle = (TextView) findViewById(R.id.meeting_title);
								// Each field is shown through a format string resource, except the
								// members text, which is set as sent.
								mTitle.setText(getString(R.string.meeting_name, mMeetingDetails.MeetingName));
								TextView mHold = (TextView) findViewById(R.id.meeting_holder);
								mHold.setText(getString(R.string.meeting_holder, mMeetingDetails.MeetingHost));
								TextView mStartTime = (TextView) findViewById(R.id.meeting_start_time);
								mStartTime.setText(getString(R.string.meeting_time_start, mMeetingDetails.MeetingBeginDate));
								TextView mEndTime = (TextView) findViewById(R.id.meeting_end_time);
								mEndTime.setText(getString(R.string.meeting_time_end, mMeetingDetails.MeetingEndDate));
								TextView mAdress = (TextView) findViewById(R.id.meeting_place);
								mAdress.setText(getString(R.string.meeting_place, mMeetingDetails.MeetingPlace));
								TextView mPerson = (TextView) findViewById(R.id.meeting_members);
								mPerson.setText(mMeetingDetails.MeetingUser);
							} else {
								errorMsg = MetroJsonParser.parseErrorMsg(result);
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = getString(R.string.fetch_data_failed);
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {

					// A transport failure only closes the dialog; no message is shown and the
					// fields keep their layout defaults.
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
					}
				});
		log("object=" + object);

		MetroApplication.mQueue.add(jsonRequet);
	}

	/**
	 * Logs at error level under the class's simple name, and only in debug builds.
	 */
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(TAG, msg);
		}
	}
}
