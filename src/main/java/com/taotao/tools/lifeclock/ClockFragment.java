/*
 * Lets the user pick a date and shows how far that date is from the moment the fragment's view was
 * created, in years, months, weeks, days, hours and minutes. Both calendars are created in
 * onCreateView, and currentTime is never advanced, so every result is measured from that moment.
 * Each count divides the millisecond difference by a fixed unit, using 365-day years and 30-day
 * months, and truncates toward zero. The result is shown as an absolute value, so past and future
 * dates give the same figures.
 */
package com.taotao.tools.lifeclock;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ClockFragment extends Fragment implements View.OnClickListener {

	private TextView mTV_CLOCK;
	private TextView mTV_YEAR;
	private TextView mTV_MONTH;
	private TextView mTV_WEEK;
	private TextView mTV_DAY;
	private TextView mTV_HOUR;
	private TextView mTV_MINUTE;
	private Button mBT_day;
	private SimpleDateFormat mSimpleDateFormat;
	/**
	 * The date chosen in the dialog. It starts at "now", and it keeps that time of day, because
	 * set(year, month, day) changes only the date fields.
	 */
	private Calendar pickedDate;
	/**
	 * Fixed reference instant taken when the view was created.
	 */
	private Calendar currentTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clock, container, false);
		mTV_CLOCK = view.findViewById(R.id.tv_clock1);
		mTV_YEAR = view.findViewById(com.taotao.core.R.id.tv_year);
		mTV_MONTH = view.findViewById(R.id.tv_month);
		mTV_WEEK = view.findViewById(R.id.tv_week);
		mTV_DAY = view.findViewById(R.id.tv_day);
		mTV_HOUR = view.findViewById(R.id.tv_hour);
		mTV_MINUTE = view.findViewById(R.id.tv_minute);
		mBT_day = view.findViewById(R.id.bt_day);
		pickedDate = Calendar.getInstance();
		currentTime = Calendar.getInstance();
		
		mBT_day.setOnClickListener(this);
		// Formats a four-digit year with two-digit month and day, each followed by its Chinese
		// unit character.
		mSimpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		String dateString = mSimpleDateFormat.format(new Date(pickedDate.getTimeInMillis()));
		mBT_day.setText(dateString);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_day) {
			// The dialog opens on the currently picked date.
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
					// selectedMonth is 0-based, the same as Calendar.MONTH.
					pickedDate.set(selectedYear, selectedMonth, selectedDay);
					String dateString = mSimpleDateFormat.format(new Date(pickedDate.getTimeInMillis()));
					mBT_day.setText(dateString);
					
					if(currentTime != null){
						// Example: an 800-day difference gives 800/365 = 2 years. The long
						// divisions truncate toward zero.
						int years = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/86400000/365);
						// A picked date after currentTime gives a negative count, and multiplying
						// by -1 shows its size.
						if(years > 0){
							mTV_CLOCK.setText(String.valueOf(years));
							// The same year count fills both the clock view and the year view.
							mTV_YEAR.setText(String.valueOf(years));
						}else{
							mTV_CLOCK.setText(String.valueOf(years*-1));
							mTV_YEAR.setText(String.valueOf(years*-1));
						}
					}
					
					if(currentTime != null){
						// With 30-day months, 800 days gives 26 months.
						int month = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/86400000/30);
						if(month > 0){
							mTV_MONTH.setText(String.valueOf(month));
						}else{
							mTV_MONTH.setText(String.valueOf(month*-1));
						}
					}
					
					if(currentTime != null){
						// 800 days gives 114 weeks.
						int week = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/86400000/7);
						if(week > 0){
							mTV_WEEK.setText(String.valueOf(week));
						}else{
							mTV_WEEK.setText(String.valueOf(week*-1));
						}
					}
					
					if(currentTime != null){
						int day = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/86400000);
						if(day > 0){
							mTV_DAY.setText(String.valueOf(day));
						}else{
							mTV_DAY.setText(String.valueOf(day*-1));
						}
					}
					
					if(currentTime != null){
						// Hours and minutes use the raw millisecond difference, so they include
						// the time-of-day part that the day-based counts drop (3600000 ms per
						// hour, 60000 ms per minute).
						int hour = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/3600000);
						if(hour > 0){
							mTV_HOUR.setText(String.valueOf(hour));
						}else{
							mTV_HOUR.setText(String.valueOf(hour*-1));
						}
					}
					
					if(currentTime != null){
						int minute = (int) ((currentTime.getTimeInMillis() - pickedDate.getTimeInMillis())/60000);
						if(minute > 0){
							mTV_MINUTE.setText(String.valueOf(minute));
						}else{
							mTV_MINUTE.setText(String.valueOf(minute*-1));
						}
					}
					
				}
			}, pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH), pickedDate.get(Calendar.DATE));
			dialog.show();
		}
	}
}
