/*
 * Runs a three-step meeting booking flow: a content form, a site list and a members list. The
 * three fragments come from the layout and stay attached; one step is shown by hiding the other
 * two and showing the third. current_fragment records which step is visible, and back navigation
 * steps members to sites to content, then finishes. The getters forward to the content and site
 * fragments, so one fragment can read another's input through this activity.
 */
package com.zalnetec.metro.meetings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnetec.metro.R;

public class MeetingBookingActivity extends FragmentActivity {

	private TextView titleText;
	private ImageView tleftImage;
	private MeetingBookingContent mContentFrag;
	private MeetingBookingSiteList mSitesFrag;
	private MeetingBookingMembers mMembersFrag;
	/**
	 * Starts as INVALID_FRAG so that the first switchFragment call in onCreate never matches and
	 * always commits.
	 */
	private int current_fragment = MeetingConstants.INVALID_FRAG;
	// 1 = content, 2 = sites, 3 = members
	private int target_fragment = MeetingConstants.MEETING_CONTENT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_booking_root);
		
		FragmentManager fragMgr = getFragmentManager();
		// The fragments are created when the layout inflates, so these lookups by id work right
		// after setContentView.
		mContentFrag = (MeetingBookingContent)fragMgr.findFragmentById(R.id.frag_meeting_content);
		mSitesFrag = (MeetingBookingSiteList)fragMgr.findFragmentById(R.id.frag_meeting_sites);
		mMembersFrag = (MeetingBookingMembers)fragMgr.findFragmentById(R.id.frag_meeting_members);
		
		switchFragment(target_fragment);
		titleText = (TextView)findViewById(R.id.tmiddleText);
		titleText.setText(R.string.meeting_booking);
		tleftImage = (ImageView)findViewById(R.id.tleftImage);
		if(tleftImage != null){
			tleftImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		log("onResume");
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}
	
	@Override
	public void onBackPressed() {
		// From content the activity closes; from sites or members, target_fragment moves one step
		// back. If current_fragment matches no case, the stored target is applied again unchanged.
		switch(current_fragment){
		case MeetingConstants.MEETING_CONTENT:
			finish();
			return;
		case MeetingConstants.MEETING_SITE_LIST:
			target_fragment = MeetingConstants.MEETING_CONTENT;
			break;
		case MeetingConstants.MEETING_MEMBERS:
			target_fragment = MeetingConstants.MEETING_SITE_LIST;
			break;
		}
		switchFragment(target_fragment);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		log("onNewIntent");
		// Applies the stored target_fragment again; if that step is already shown, switchFragment
		// does nothing.
		switchFragment(target_fragment);
	}
	
	/**
	 * The parameter shadows the field, so forward moves made through this method leave the
	 * target_fragment field unchanged; only onBackPressed writes that field.
	 */
	public void switchFragment(int target_fragment){
		// If the step is already shown, no transaction is made. A value that matches no case still
		// commits an empty transaction and is recorded as current.
		if(current_fragment != target_fragment){
			FragmentManager fragMgr = getFragmentManager();
			FragmentTransaction transaction = fragMgr.beginTransaction();
			switch(target_fragment){
			case MeetingConstants.MEETING_CONTENT:
				transaction.hide(mSitesFrag);
				transaction.hide(mMembersFrag);
				transaction.show(mContentFrag);
				break;
			case MeetingConstants.MEETING_SITE_LIST:
				transaction.hide(mContentFrag);
				transaction.hide(mMembersFrag);
				transaction.show(mSitesFrag);
				break;
			case MeetingConstants.MEETING_MEMBERS:
				transaction.hide(mContentFrag);
				transaction.hide(mSitesFrag);
				transaction.show(mMembersFrag);
				break;
			}
			// commitAllowingStateLoss lets the switch go through even after the activity's state
			// has been saved, for example when a new intent arrives, at the cost of the change
			// possibly not surviving a restore.
			transaction.commitAllowingStateLoss();
			current_fragment = target_fragment;
		}
	}
	
	public String getMeetingName(){
		return mContentFrag.getMeetingName();
	}
	
	public String getMeetingHold(){
		return mContentFrag.getMeetingHold();
	}
	
	public String getMeetingTimeBegin(){
		return mContentFrag.getMeetingTimeBegin();
	}
	
	public String getMeetingTimeEnd(){
		return mContentFrag.getMeetingTimeEnd();
	}
	
	public String getMeetingSite(){
		return mSitesFrag.getMeetingSite();
	}
	
	public int getMeetingSiteId(){
		return mSitesFrag.getMeetingSiteId();
	}
	
	/**
	 * The content fragment's Next button calls this right after switching to the site list, so the
	 * list reloads each time that step is entered.
	 */
	public void refreshMeetingSites(){
		mSitesFrag.requestItemMessageData();
	}
	
	/**
	 * Logs at error level under the activity's class name.
	 */
	private void log(String msg) {
	    Log.e("MeetingBookingActivity", msg);
    }
}
