/*
 * Forms the first booking step: two text fields plus begin and end times chosen in a
 * DateTimePickerDialog. A shared TextWatcher on all four views enables Next only when each one is
 * non-empty, and Next moves the host activity to the site list. The picker listeners write dates
 * as year-month-day, two spaces, then the noon label, and the show methods parse that same format
 * back to seed the picker. mView and mActivity are inherited and are set up by the BaseFragment
 * calls.
 */
package com.zalnetec.metro.meetings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnetec.metro.R;
import com.zalnetec.metro.widget.DateTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingBookingContent extends BaseFragment {
	
	private View nextButton;
	private EditText meetingName;
	private EditText meetingHold;
	private TextView meetingTimeBegin;
	private TextView meetingTimeEnd;
	
	/**
	 * monthOfYear is zero-based, so month index 2 and day 5 with label N give "Y-3-5  N". The two
	 * spaces are what the show methods rely on when they split the text.
	 */
	private DateTimePickerDialog.OnDateTimeSetListener mMeetingTimeBeginListener = new DateTimePickerDialog.OnDateTimeSetListener(){
		@Override
		public void onDateTimeSet(DatePicker datePicker, int year,
				int monthOfYear, int dayOfMonth,String noon) {
			String newTableTime = new StringBuilder().append(year).append("-").
					append(monthOfYear + 1).append("-").append(dayOfMonth).append("  ").append(noon).toString();
            String oldTableTime = meetingTimeBegin.getText().toString();
            // Setting the text only when it differs keeps the watcher from firing for an identical
            // pick.
            if (!newTableTime.equals(oldTableTime)) {
            	meetingTimeBegin.setText(newTableTime);
            }
		}
	};
	
	private DateTimePickerDialog.OnDateTimeSetListener mMeetingTimeEndListener = new DateTimePickerDialog.OnDateTimeSetListener(){
		@Override
		public void onDateTimeSet(DatePicker datePicker, int year,
				int monthOfYear, int dayOfMonth,String noon) {
			String newTableTime = new StringBuilder().append(year).append("-").
					append(monthOfYear + 1).append("-").append(dayOfMonth).append("  ").append(noon).toString();
            String oldTableTime = meetingTimeEnd.getText().toString();
            if (!newTableTime.equals(oldTableTime)) {
            	meetingTimeEnd.setText(newTableTime);
            }
		}
	};

	/**
	 * Only afterTextChanged does work; it runs for typing and for picker setText calls alike.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateNextButton();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView();
		mView = inflater.inflate(R.layout.meeting_booking_content_frag, null);
		initViews();
		setListener();
		// On a fresh view every field is empty, so this first call leaves Next disabled.
		updateNextButton();
		return mView;
	}
	
	private void initViews() {
		nextButton = mView.findViewById(R.id.btn_next);
		meetingName = (EditText) mView.findViewById(R.id.et_meeting_name);
		meetingHold= (EditText) mView.findViewById(R.id.et_meeting_hold);
		meetingTimeBegin = (TextView)mView.findViewById(R.id.et_meeting_time_begin);
		meetingTimeEnd = (TextView)mView.findViewById(R.id.et_meeting_time_end);
		meetingTimeBegin = (TextView)mView.findViewById(R.id.et_meeting_time_begin);

		meetingName.addTextChangedListener(mWatcher);
		meetingHold.addTextChangedListener(mWatcher);
		// Watching the time TextViews lets the picker's setText re-evaluate Next even though the
		// user never types there.
		meetingTimeBegin.addTextChangedListener(mWatcher);
		meetingTimeEnd.addTextChangedListener(mWatcher);
	}
	/**
	 * Defaults to the current date and the before-noon label. Text with a space and more than 10
	 * characters is split at its first space: the part before it is parsed as yyyy-MM-dd, and
	 * everything from two characters past it is taken as the label. If parsing throws, both
	 * defaults stay, because the label is assigned after the parse.
	 */
	private void showBeginDateTmePick(){
        
        String dateStr = meetingTimeBegin.getText().toString();
        
        Date tmpDate = new Date();
        String noon = getString(R.string.before_noon);
        
        if(dateStr.contains(" ")&&dateStr.length()>10){
        	
        	try{
	            SimpleDateFormat sdf = new SimpleDateFormat();    
	            sdf.applyPattern("yyyy-MM-dd"); 
	            int idx = dateStr.indexOf(" ");
	            tmpDate = sdf.parse(dateStr.substring(0,idx));
	            noon = dateStr.substring(idx+2,dateStr.length());
        	}catch(Exception e)	{    		
        		e.printStackTrace();    		
        	} 
        }
        DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(mActivity,
        		mMeetingTimeBeginListener, tmpDate, noon);
        datePickerDialog.show();
    
    }
	
	/**
	 * Same parsing and defaults as the begin picker, but it seeds from the end field and reports
	 * to the end listener.
	 */
	private void showEndDateTmePick(){
		
        String dateStr = meetingTimeEnd.getText().toString();
        
        Date tmpDate = new Date();
        String noon = getString(R.string.before_noon);
        
        if(dateStr.contains(" ")&&dateStr.length()>10){
        	
        	try{
	            SimpleDateFormat sdf = new SimpleDateFormat();    
	            sdf.applyPattern("yyyy-MM-dd"); 
	            int idx = dateStr.indexOf(" ");
	            tmpDate = sdf.parse(dateStr.substring(0,idx));
	            noon = dateStr.substring(idx+2,dateStr.length());
        	}catch(Exception e)	{    		
        		e.printStackTrace();    		
        	} 
        }
        DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(mActivity,
        		mMeetingTimeEndListener, tmpDate, noon);
        datePickerDialog.show();
    
    }

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the soft keyboard once the activity exists, so the form does not open with it
		// showing.
		setInputMethodVisible(false);
	}
	
	public void setInputMethodVisible(boolean visible) {
		int mode = visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				: WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		// ADJUST_PAN is OR'd in so that, when the keyboard does show, the window pans to the
		// focused field instead of resizing.
		mode = mode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		getActivity().getWindow().setSoftInputMode(mode);
	}
	
	public void setListener() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The switch happens first, and then the site fragment is asked to reload its
				// data.
				mActivity.switchFragment(MeetingConstants.MEETING_SITE_LIST);
				mActivity.refreshMeetingSites();
			}
		});
		meetingTimeBegin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBeginDateTmePick();
			}
		});
		meetingTimeEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEndDateTmePick();
			}
		});
	}
	
	private void updateNextButton() {
		// All four values must be non-empty; any single empty field disables Next.
		if(!TextUtils.isEmpty(getMeetingName()) && 
				!TextUtils.isEmpty(getMeetingHold()) && 
				!TextUtils.isEmpty(getMeetingTimeBegin()) && 
				!TextUtils.isEmpty(getMeetingTimeEnd())){
			nextButton.setEnabled(true);
		}else{
			nextButton.setEnabled(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * These read the live view text on every call, so the activity always gets what is currently
	 * on screen.
	 */
	public String getMeetingName() {
		return meetingName.getText().toString();
	}
	
	public String getMeetingHold() {
		return meetingHold.getText().toString();
	}
	
	public String getMeetingTimeBegin() {
		return meetingTimeBegin.getText().toString();
	}
	
	public String getMeetingTimeEnd() {
		return meetingTimeEnd.getText().toString();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
