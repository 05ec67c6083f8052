/*
 * Holiday screen for a single room. Depending on whether the room is a switching actor, it shows
 * either the temperature controls or the on/off buttons, and it relabels the forward button as OK.
 * On OK, with a pick strictly between now and 23:59:59 one year ahead, it sets the original room
 * to mode "Temporary" with the edited setpoint. It then refreshes the main room list, sends the
 * request and removes itself. An out-of-range pick only shows an alert.
 */
package com.elneren.common.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elneren.common.R;
import com.elneren.common.model.Room;

import java.util.Calendar;

public class HolidayPerRoomFragment extends HolidayFragment {

	public HolidayPerRoomFragment(Room room) {
		super(room);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The controls are laid out by onCreateView, which runs before this, so the visibility can
		// be switched here.
		if (!roomCopy.isSwitchingActor()) {
			roomSwitchingActorContainer.setVisibility(View.GONE);
			pointTemperatureTextView.setText(roomCopy
					.getPointTemperatureString());
		} else {
			roomTemperatureContainer.setVisibility(View.GONE);
			roomSwitchingActorContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The base method inflates the layout and wires the buttons. Only the label of the forward
		// button changes.
		View rootView = super.onCreateView(layoutInflater, container,
				savedInstanceState);

		Button okButton = (Button) rootView.findViewById(
				R.id.go_forward_to_room_choice_button);
		okButton.setText(getString(R.string.ok_button));
		
		return rootView;
	}

	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		if (viewID == R.id.go_forward_to_room_choice_button) {

			Calendar cl = Calendar.getInstance();
			Calendar cl2 = Calendar.getInstance();
			cl2.set(cl2.get(Calendar.YEAR) + DATE_PICKER_YEARS_TO_ADD,
					cl2.get(Calendar.MONTH), cl2.get(Calendar.DAY_OF_MONTH), 23,
					59, 59);

			if (cl.getTime().before(getPickerDate())
					&& cl2.getTime().after(getPickerDate())) {

				String dateFormatString = createDateString();
				Log.i("### dev", "Date Picked:" + dateFormatString);

				// The local room is changed before the server answers, and a failed request does
				// not undo it.
				room.setControlMode("Temporary");

				// apply the edited temperature to the original room
				room.setPointTemperature(roomCopy.getPointTemperature());
				

				mainActivity.getMainFragment().getRoomAdapter()
						.notifyDataSetChanged();

				// The original room goes out, now carrying the copy's setpoint. For ids of 0 or
				// below, the base method sends the stored holiday temperature instead.
				requestSetRoomToTemporary(room, dateFormatString);

				// Remove the Holiday Slider
				mainActivity.getSupportFragmentManager().beginTransaction()
						.remove(this).commit();
			} else {

				final AlertDialog alertDialog = new AlertDialog.Builder(
						getActivity()).create();

				alertDialog.setTitle(getString(R.string.error_holiday_date_title));
				alertDialog.setMessage(getString(R.string.error_holiday_date_message));

				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						getString(R.string.error_holiday_date_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						});

				alertDialog.show();

			}
		} else {
			super.onClick(view);
		}
	}
}
