/*
 * Estimates the time remaining in a life of a given length. The user types a number of years and
 * picks a date, and the fragment shows the years, months, days, hours, minutes, working days and
 * weekend days left. The remaining span is the typed years counted as 365-day years, minus the
 * whole days from the picked date to the moment the view was created. Results update only when a
 * date is picked, and only if the typed text parses as an int. Every figure is shown as an
 * absolute value, so a span that has already run past shows as a positive number.
 */
package com.taotao.tools.lifeclock;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LifeFragment extends Fragment implements View.OnClickListener {

	private TextView mTV_YEAR;
	private TextView mTV_MONTH;
	private TextView mTV_DAY;
	private TextView mTV_HOUR;
	private TextView mTV_MINUTE;
	private TextView mTV_WORKINGDAY;
	private TextView mTV_WEEKEND;
	private Button mBtn_LIFE;
	private EditText mET_AGE;
	private SimpleDateFormat mSimpleDateFormat;
	/**
	 * The date chosen in the dialog. It keeps the time of day of its creation because only the
	 * date fields are set.
	 */
	private Calendar pickedDate;
	/**
	 * Fixed reference instant taken when the view was created.
	 */
	private Calendar currentTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_life, container, false);
		mBtn_LIFE = view.findViewById(R.id.btn_life);
		// The age text is read only when a date is set; editing it afterwards changes nothing
		// until another date is picked.
		mET_AGE = view.findViewById(R.id.et_age);
		mTV_YEAR = view.findViewById(R.id.tv_life);
		mTV_MONTH = view.findViewById(R.id.tv_month);
		mTV_DAY = view.findViewById(R.id.tv_day);
		mTV_HOUR = view.findViewById(R.id.tv_hour);
		mTV_MINUTE = view.findViewById(R.id.tv_minute);
		mTV_WORKINGDAY = view.findViewById(R.id.tv_workingday);
		mTV_WEEKEND = view.findViewById(R.id.tv_weekend);
		pickedDate = Calendar.getInstance();
		currentTime = Calendar.getInstance();

		mBtn_LIFE.setOnClickListener(this);
		mSimpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		String dateString = mSimpleDateFormat.format(new Date(pickedDate
				.getTimeInMillis()));
		mBtn_LIFE.setText(dateString);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_life) {
			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker datePicker, int selectedYear,
								int selectedMonth, int selectedDay) {
							pickedDate.set(selectedYear, selectedMonth, selectedDay);
							String dateString = mSimpleDateFormat
									.format(new Date(pickedDate
											.getTimeInMillis()));
							mBtn_LIFE.setText(dateString);
							String age = mET_AGE.getText().toString();
							// Skip the calculation while the age field holds no valid number
							try {
								Integer.parseInt(age);
							} catch (NumberFormatException e) {
								// Leaves the previous results on screen, although the picked date
								// and the button text have already been updated.
								return;
							}
							if (currentTime != null) {
								// Example: an age of 80 with 10000 elapsed days gives 80 -
								// 10000/365 = 80 - 27 = 53. This subtracts truncated elapsed
								// years, so it can be one more than the 19200 remaining days
								// divided by 365, which is 52.
								int year = (int) (Integer.parseInt(age)
										- ((currentTime.getTimeInMillis() - pickedDate
												.getTimeInMillis()) / 86400000 / 365));
								if (year > 0) {
									mTV_YEAR.setText(String.valueOf(year));
								} else {
									mTV_YEAR.setText(String.valueOf(year * -1));
								}
							}

							if (currentTime != null) {
								// Using the same example, (29200 - 10000)/30 = 640 months.
								int month = (int) ((Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000)) / 30);
								if (month > 0) {
									mTV_MONTH.setText(String.valueOf(month));
								} else {
									mTV_MONTH.setText(String.valueOf(month * -1));
								}
							}

							if (currentTime != null) {
								// Remaining whole days: 29200 - 10000 = 19200.
								int day = (int) (Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000));
								if (day > 0) {
									mTV_DAY.setText(String.valueOf(day));
								} else {
									mTV_DAY.setText(String.valueOf(day * -1));
								}
							}

							if (currentTime != null) {
								// Hours and minutes scale the whole remaining days, so 19200 days
								// gives 460800 hours and 27648000 minutes.
								int hour = (int) ((Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000)) * 24);
								if (hour > 0) {
									mTV_HOUR.setText(String.valueOf(hour));
								} else {
									mTV_HOUR.setText(String.valueOf(hour * -1));
								}
							}

							if (currentTime != null) {
								int minute = (int) ((Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000)) * 1440);
								if (minute > 0) {
									mTV_MINUTE
											.setText(String.valueOf(minute));
								} else {
									mTV_MINUTE.setText(String.valueOf(minute
											* -1));
								}
							}

							if (currentTime != null) {
								// Five days of every seven are working days, two are weekend.
								int workingday = (int) ((Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000)) * 5 / 7);
								if (workingday > 0) {
									mTV_WORKINGDAY.setText(String
											.valueOf(workingday));
								} else {
									mTV_WORKINGDAY.setText(String
											.valueOf(workingday * -1));
								}
							}

							if (currentTime != null) {
								// Each split truncates on its own, so 19200 days gives 13714
								// working days and 5485 weekend days, which add up to one day
								// fewer than the total.
								int weekend = (int) ((Integer.parseInt(age)
										* 365 - ((currentTime.getTimeInMillis() - pickedDate
										.getTimeInMillis()) / 86400000)) * 2 / 7);
								if (weekend > 0) {
									mTV_WEEKEND
											.setText(String.valueOf(weekend));
								} else {
									mTV_WEEKEND.setText(String
											.valueOf(weekend * -1));
								}
							}
						}
					}, pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH),
					pickedDate.get(Calendar.DATE));
			dialog.show();
		}
	}
}
