package com.zalnetec.metro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnetec.metro.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a half day: morning or afternoon. The listener receives the date as DatePicker
 * gives it (month from 0) and the text of the chosen half day.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateTimeSetListener {
		void onDateTimeSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth,
				String noon);
	}

	private final OnDateTimeSetListener mListener;
	private final DatePicker mDatePicker;
	private final RadioGroup mTimeGroup;

	/**
	 * @param noon the half day to preselect; afternoon when it equals R.string.after_noon,
	 *            morning otherwise
	 */
	public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, Date date,
			String noon) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);
		mListener = listener;
		View view = View.inflate(context, R.layout.date_time_picker, null);
		mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
		mTimeGroup = (RadioGroup) view.findViewById(R.id.timeGroup);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		mTimeGroup.check(context.getString(R.string.after_noon).equals(noon) ? R.id.radioAfternoon
				: R.id.radioMorning);

		setView(view);
		setButton(BUTTON_POSITIVE, context.getString(R.string.dlg_confirm), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mListener != null) {
			mDatePicker.clearFocus();
			RadioButton noon = (RadioButton) mTimeGroup.findViewById(mTimeGroup.getCheckedRadioButtonId());
			mListener.onDateTimeSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth(), noon.getText().toString());
		}
	}
}
