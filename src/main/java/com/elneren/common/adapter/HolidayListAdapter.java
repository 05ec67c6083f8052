/*
 * Lists rooms as rows with a name and a checkbox, and keeps each row's checked state on its Room
 * object rather than in the view. Because the selection lives in the Room, a caller can read it
 * back through getRowItems after the user has ticked rooms.
 */
package com.elneren.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.model.Room;

import java.util.List;

/**
 * Rows are built fresh for every getView call, so a Room's checkbox flag is the only place the
 * selection survives scrolling.
 */
public class HolidayListAdapter extends BaseAdapter {

	private Context context;
	private List<Room> rowItems;

	/**
	 * Constructor.
	 * 
	 * @param context View context
	 * @param rowItems Rooms to list
	 */
	public HolidayListAdapter(Context context, List<Room> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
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
		// Uses the index of the first element equal to the item, so rooms that compare equal share
		// the same id.
		return rowItems.indexOf(getItem(position));
	}

	/**
	 * Returns the same list the adapter displays, so callers see the checkbox flags written by the
	 * click listener.
	 */
	public List<Room> getRowItems() {
		return this.rowItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Room currentRoom = (Room) getItem(position);

		// convertView is not reused; each call inflates a new row, which is why the state must
		// come from the Room.
		View view = layoutInflater.inflate(R.layout.holiday_room_picker, parent, false);

		TextView roomName = (TextView) view.findViewById(R.id.holiday_room_name);
		roomName.setText(currentRoom.getName());
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.holiday_room_box);
		// the fresh row shows the selection that its Room carries
		checkBox.setChecked(currentRoom.isCheckBoxChecked());

		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the new checked state back to the Room on every click; position is
				// captured only for logging.
				currentRoom.setCheckBoxChecked(checkBox.isChecked());
				if (checkBox.isChecked()) {
					Log.i("### dev", "is checked Pos: " + position);
				} else {
					Log.i("### dev", "NOT checked" + position);
				}

			}
		});

		return view;
	}
}
