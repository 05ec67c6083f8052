/*
 * Lists the rooms that can take a holiday setting and applies the chosen date and temperature to
 * the ticked ones. HolidayPerHouseFragment passes the date and temperature through the
 * constructor, and they are also put in the arguments so onCreateView can rebuild them. OK sets
 * each ticked row to "Temporary" with the chosen setpoint, sends one request per room and closes
 * all overlays. Back removes only this fragment, which returns to the house screen below it.
 */
package com.elneren.common.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.adapter.HolidayListAdapter;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.model.Room;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class HolidayRoomChooserFragment extends SherlockFragment implements
		View.OnClickListener {

	private MainActivity mainActivity;

	private ViewGroup rootView;

	private String holidayDate;
	private ListView holidayRoomListView;

	private Room roomChanges;

	/**
	 * Argument keys under which the constructor stores the date and the temperature.
	 */
	private static final String HOLIDAY_DATE = "holidayDate";
	private static final String HOLIDAY_TEMPERATURE = "holidayTemperature";

	/**
	 * Android recreates fragments with the no-argument constructor. The date and the temperature
	 * are kept in the arguments, which it hands back then.
	 */
	@SuppressLint("ValidFragment")
	public HolidayRoomChooserFragment(String holidayDate, Room roomChanges) {
		this.holidayDate = holidayDate;
		this.roomChanges = roomChanges;
		Bundle arguments = new Bundle();
		arguments.putString(HOLIDAY_DATE, holidayDate);
		arguments.putFloat(HOLIDAY_TEMPERATURE, roomChanges.getPointTemperature());
		setArguments(arguments);
	}

	public HolidayRoomChooserFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {
		mainActivity = MainActivity.getMainActivity().get();

		// roomChanges is null only after creation through the no-argument constructor. In that
		// case only the temperature is restored, into a new Room.
		if (roomChanges == null) {
			holidayDate = getArguments().getString(HOLIDAY_DATE);
			roomChanges = new Room();
			roomChanges.setPointTemperature(getArguments().getFloat(HOLIDAY_TEMPERATURE));
		}

		rootView = (ViewGroup) layoutInflater.inflate(
				R.layout.holiday_room_chooser_content, container, false);

		// drawRooms reads the room list through mainActivity, so it must run after mainActivity is
		// set above.
		drawRooms();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The buttons are wired here, once rootView exists.
		initElements();
	}

	private void initElements() {
		Button backButton = (Button) rootView
				.findViewById(R.id.holiday_room_back_button);
		Button okButton = (Button) rootView
				.findViewById(R.id.holiday_room_ok_button);

		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

	}

	/**
	 * Rebuilds the list on each call with a new adapter, so any earlier ticks held by the old
	 * adapter are lost.
	 */
	public void drawRooms() {


		HolidayListAdapter adapter;
		
		holidayRoomListView = (ListView) rootView
				.findViewById(R.id.holyday_room_listview);

		List<Room> rows = new ArrayList<Room>();
		for (Room room : mainActivity.getMainFragment().getApp().getRooms()) {

			// Switching actors and rooms with an open window are left out. The list holds the Room
			// objects returned by getRooms.
			if ((!room.isSwitchingActor() && !room.isWindowOpen())) {
				rows.add(room);
			}
		}

		adapter = new HolidayListAdapter(mainActivity, rows);
		holidayRoomListView.setAdapter(adapter);

	}

	@Override
	public void onClick(View view) {
		int viewID = view.getId();

		HolidayListAdapter adapter;

		if (viewID == R.id.holiday_room_ok_button) {

			adapter = (HolidayListAdapter) holidayRoomListView.getAdapter();

			// The ticked state is read from each Room row, so rooms that are not ticked keep their
			// mode and setpoint.
			for (int i = 0; i < holidayRoomListView.getAdapter().getCount(); i++) {
				Log.i("### dev", "ID : "
						+ adapter.getRowItems().get(i).getId());

				Room room = adapter.getRowItems().get(i);

				if (room.isCheckBoxChecked()) {
					room.setControlMode("Temporary");
					// update temperature
					room.setPointTemperature(roomChanges.getPointTemperature());

					// Notifies once per ticked room, after that room has changed.
					mainActivity.getMainFragment().getRoomAdapter()
							.notifyDataSetChanged();

					requestSetRoomToHoliday(room);
				}

			}

			// Close the overlays and return to the main view
			mainActivity.removeAllOverlayFragments();
		} else if (viewID == R.id.holiday_room_back_button) {
			mainActivity.getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}
	}

	/**
	 * Sends the temperature chosen on the holiday screen, which the room has just taken.
	 */
	private void requestSetRoomToHoliday(Room room) {

		// Unlike requestSetRoomToTemporary in HolidayFragment, this has no fallback for ids of 0
		// or below. The room's own, just-updated setpoint is always sent.
		float pointTemperature = room.getPointTemperature();


		ApiClient.setRoomTemporaryMode(room.getId(), pointTemperature,
				holidayDate, mainActivity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String content = new String(responseBody);
						Log.i("### dev",
								"requestSetRoomToTemporary, response >> "
										+ content);
						Log.i("### dev",
								"requestSetRoomToTemporary, statusCode >> "
										+ statusCode);

						// Each successful request restarts polling. A failure is only logged, and
						// the room keeps its local changes.
						mainActivity.getPollingThread().restartTimedPolling();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						Log.e("### dev",
								"requestSetRoomToTemporary, onFailure , statusCode >> "
										+ statusCode);
						Log.e("### dev",
								"requestSetRoomToTemporary, onFailure >> " + e);
					}

				});
	}


}
