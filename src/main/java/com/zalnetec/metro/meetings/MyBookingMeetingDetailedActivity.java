/*
 * Shows the details of one booked meeting, looked up by the id passed in the launching intent.
 * onCreate wires the back button, reads bundle_key_id and sends one POST request through the
 * shared Volley queue while a loading dialog is shown. The response listener dismisses the dialog
 * and then either fills four text views from the parsed MyBookingMeetingDetails or shows the
 * server's error in a toast.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.MyBookingMeetingDetails;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DialogCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingMeetingDetailedActivity extends BaseActivity{
	private MyBookingMeetingDetails mBookingMeetingDetails;
	private String TAG = MyMeetingDetailedActivity.class.getSimpleName();
	private ImageView tleftImage;
	private int meetingId = 0;
	private Dialog mLoadDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题     
		setContentView(R.layout.my_booking_meeting_detail);
		initView();
		setListener();
		Bundle bundle = getIntent().getExtras();
		TextView tmiddleText = (TextView) this
				.findViewById(R.id.tmiddleText);
		tmiddleText.setText(R.string.detailed_meeting);
		if (bundle != null) {
			// getInt returns 0 when the key is absent, and 0 is also sent when there are no extras
			// at all.
			meetingId = bundle.getInt("bundle_key_id");
			log("meetingId=" + meetingId);
		}
		// The details are fetched once per creation; nothing fetches them again on resume.
		doFetchMyMeetingById();
	}

	private void initView() {
		findViewById(R.id.trightImage).setVisibility(View.GONE);
		tleftImage = (ImageView) findViewById(R.id.tleftImage);
	}

	private void setListener() {
		tleftImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The field is cleared only when the dialog was still showing; a dialog the user has already
	 * cancelled is left referenced.
	 */
	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		mLoadDialog = DialogCreator.createLoadingDialog(this,
				getString(R.string.webview_loading));
		// Back can cancel the dialog but a tap outside cannot; cancelling it does not stop the
		// request, which carries no tag.
		mLoadDialog.setCancelable(true);
		mLoadDialog.setCanceledOnTouchOutside(false);
		mLoadDialog.show();
	}
	
	private void doFetchMyMeetingById() {
		showProgressDialog();
		final JSONObject object = new JSONObject();
		try {
			
			// Requires MetroApplication.sLoginInfo to be set, since its LoginId is read directly.
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			object.put("action", "BGS_HY_MeetingInfo_ById_My");
			object.put("MeetingId", meetingId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		final JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getBgsURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							// Success needs State to equal the literal "Sucess" exactly; any other
							// value shows the parsed error message in a long toast.
							if (result.getString("State").equals("Sucess")) {
								mBookingMeetingDetails = MetroJsonParser.parseMyBookingMeetingDetails(result);
								TextView meetingTitle = (TextView) findViewById(R.id.meeting_title);
								meetingTitle.setText(getString(R.string.meeting_name, mBookingMeetingDetails.MeetingName));
								TextView meetingCreator = (TextView) findViewById(R.id.meeting_creator);
								meetingCreator.setText(getString(R.string.meeting_creator, mBookingMeetingDetails.FullName));
								TextView nowMeetingTime = (TextView) findViewById(R.id.meeting_create_time);
								nowMeetingTime.setText(getString(R.string.meeting_time_create, mBookingMeetingDetails.CreateDate));
								TextView meetingJoinerNames = (TextView) findViewById(R.id.meeting_members);
								meetingJoinerNames.setText(mBookingMeetingDetails.MeetingUser);
								
							} else {
								Toast.makeText(getApplicationContext(), MetroJsonParser.parseErrorMsg(result),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							final String errMsg = getString(R.string.fetch_data_failed);
							Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
					}
				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}
	
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(TAG, msg);
		}
	}
}
