/*
 * Holiday screen for the whole house. It starts from the holiday temperature saved in preferences.
 * On forward, it checks that the picked moment lies strictly after now and before 23:59:59 one
 * year ahead. If so, it opens HolidayRoomChooserFragment on top with the date string and the
 * edited copy. Otherwise it shows an alert that only dismisses. All other clicks go to the base
 * class.
 */
package com.elneren.common.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.elneren.common.R;

import java.util.Calendar;

public class HolidayPerHouseFragment extends HolidayFragment {

	public HolidayPerHouseFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreateView, so mainActivity and the text view are already
		// set here.
		float savedTemp =  mainActivity.getSharedPreferencesHelper().getHolidayTemperature();
		roomCopy.setPointTemperature(savedTemp);
		pointTemperatureTextView.setText(roomCopy.getPointTemperatureString());
	}


	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		if (viewID == R.id.go_forward_to_room_choice_button) {
		
			
			Calendar cl = Calendar.getInstance();
			Calendar cl2 = Calendar.getInstance();
			cl2.set(cl2.get(Calendar.YEAR) + DATE_PICKER_YEARS_TO_ADD , cl2.get(Calendar.MONTH), cl2.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			
			// The pick is compared with the current moment, so a time earlier today fails. For
			// example, at 14:10 a pick of 14:00 shows the alert, while 14:30 passes.
			if (cl.getTime().before(getPickerDate()) && cl2.getTime().after(getPickerDate())){
			
			String dateFormatString = createDateString();
			Log.i("### dev","Date Picked:" + dateFormatString);
			
			
			mainActivity
					.getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, new HolidayRoomChooserFragment(dateFormatString,roomCopy),
							"fragmentRoomTag").commit();

			}else{
				
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				
				alertDialog.setTitle(getString(R.string.error_holiday_date_title));
				alertDialog.setMessage(getString(R.string.error_holiday_date_message));
				
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						getString(R.string.error_holiday_date_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
				
				alertDialog.show();
			}
		}
		else{
			super.onClick(view);
		}
	}

}
