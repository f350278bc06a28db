package com.zalnetec.metro.meetings;

import android.app.Fragment;
import android.util.Log;
import android.view.View;

import com.zalnetec.metro.MetroApplication;

/**
 * Base of the three booking steps hosted by MeetingBookingActivity.
 */
public class BaseFragment extends Fragment {

	protected View mView;
	protected MeetingBookingActivity mActivity;

	/**
	 * Called first by each step's onCreateView, so mActivity is set before its views are built.
	 */
	public void onCreateView() {
		mActivity = (MeetingBookingActivity) getActivity();
	}

	protected void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e(getClass().getSimpleName(), msg);
		}
	}
}
