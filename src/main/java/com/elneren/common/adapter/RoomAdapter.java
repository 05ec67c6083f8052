/*
 * Builds one row per room for a list, filling a RoomLayout with the room's name, temperatures,
 * mode, window and device state. The adapter also listens for house mode changes and then asks the
 * list to redraw, which re-runs getView for the visible rows with the current Room data.
 */
package com.elneren.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.model.Room;
import com.elneren.common.view.HouseLayout;
import com.elneren.common.view.RoomLayout;

import java.util.List;

public class RoomAdapter extends BaseAdapter implements HouseLayout.OnHouseModeChangedListener {

	private Context context;
	private List<Room> rowItems;

	/**
	 * Swaps the backing list without notifying, so the rows change only after a later
	 * notifyDataSetChanged.
	 */
	public void setRowItems(List<Room> rowItems) {
		this.rowItems = rowItems;
	}

	public RoomAdapter(Context context, List<Room> items) {
		this.context = context;
		this.rowItems = items;
	}

	@Override
	public void onHouseModeChanged() {
		Log.i("### dev", "houseModeChanged");
		// Redraws visible rows so each RoomLayout picks up the new house mode through
		// setModeForRoom.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Inflates a new row each time instead of recycling convertView, so no text or switch
		// state carries over from another room.
		convertView = LayoutInflater.from(context).inflate(R.layout.room, parent, false);
		RoomLayout roomLayout = (RoomLayout) convertView.findViewById(R.id.room_layout);
		TextView titleTextView = (TextView) convertView.findViewById(R.id.room_title_tv);
		TextView actualTemperatureTextView = (TextView) convertView.findViewById(R.id.room_actual_temperature_tv);
		TextView setPointTemperatureTextView = (TextView) convertView.findViewById(R.id.room_point_temperature_tv);
		// the room displayed in this row
		Room currentRoom = (Room) getItem(position);

		// Hands the room to the layout before the RoomLayout calls below, none of which take a
		// Room argument.
		roomLayout.initRoomAndErrors(currentRoom);

		titleTextView.setText(currentRoom.getName());

		// A switching actor shows a switch and gets no set-point text; other rooms reset the
		// switch and show the set-point temperature.
		if (currentRoom.isSwitchingActor()) {
			roomLayout.setSwitchForRoom();
			roomLayout.showSwitchingActor();

		} else {
			roomLayout.resetSwitchingActor();
			setPointTemperatureTextView.setText(currentRoom.getPointTemperatureString());
		}

		actualTemperatureTextView.setText(currentRoom.getActualTemperatureString());

		roomLayout.setModeForRoom();
		roomLayout.showContainer();
		roomLayout.updateWindowViews();
		roomLayout.checkForNoDevices();

		return convertView;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Index of the first equal Room, so equal rooms share an id.
		return rowItems.indexOf(getItem(position));
	}

}
