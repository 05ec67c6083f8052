/*
 * Base screen for putting a room, or the whole house, into a temporary mode up to a picked date
 * and time. The controls edit roomCopy, a clone of the room, so the original is touched only when
 * a subclass applies the result. Each change to the setpoint is also saved as the holiday
 * temperature in shared preferences. Subclasses handle the forward button and read the picked
 * moment through getPickerDate and createDateString. They then send it with
 * requestSetRoomToTemporary, which restarts the activity's timed polling on success.
 */
package com.elneren.common.controller;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.model.Room;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class HolidayFragment extends SherlockFragment implements View.OnClickListener{

	/** The main activity. */
	protected MainActivity mainActivity;

	/**
	 * Upper bound of the pickers, in years ahead, ending at 23:59:59 of the same day. Subclasses
	 * reuse it when they check a pick.
	 */
	protected static final int DATE_PICKER_YEARS_TO_ADD = 1;
	

	/**
	 * Step in minutes that every time pick is snapped to.
	 */
	private static final int TIME_PICKER_INTERVAL = 30;
    /**
     * True only while the listener writes the snapped time back. The change events this raises are
     * then ignored.
     */
    private boolean ignoreTimeChangedEvent=false ;
	
	private DatePicker datepicker;
	private TimePicker timePicker;

	private ViewGroup rootView;
	
	protected RelativeLayout roomTemperatureContainer; 
	protected LinearLayout roomSwitchingActorContainer; 
	protected TextView pointTemperatureTextView;
	
	protected Button onButton;
	
	protected Button offButton;

	/** The room being edited. */
	protected Room room;
	
	/**
	 * Working copy edited by the controls. It stays null if clone throws, because the exception is
	 * only printed.
	 */
	protected Room roomCopy;


	public HolidayFragment(Room room) {
		super();
		try {
			this.room=room;
			
			roomCopy = (Room) room.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Without a room argument, the screen edits a fresh Room.
	 */
	public HolidayFragment() {
		this(new Room());
	}



	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) layoutInflater.inflate(R.layout.holiday_content,
				container, false);
		// initElements sets mainActivity, which onClick and setRoomPulsing use later.
		initElements();
		registerButtonEvents();

		return rootView;
	}

	private void registerButtonEvents() {
		Button backButton = (Button) rootView
				.findViewById(R.id.go_back_to_main_view_button);
		Button forwardButton = (Button) rootView
				.findViewById(R.id.go_forward_to_room_choice_button);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);

		
		ImageButton minusButton = (ImageButton) rootView.findViewById(R.id.room_minus_bt);
		ImageButton plusButton = (ImageButton) rootView.findViewById(R.id.room_plus_bt);
		
		minusButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		
		onButton = (Button) rootView
		           .findViewById(R.id.room_switching_actor_on_bt);
		offButton = (Button) rootView
				.findViewById(R.id.room_switching_actor_off_bt);
		onButton.setOnClickListener(this);
		offButton.setOnClickListener(this);
	}

	private void initElements() {
		mainActivity = MainActivity.getMainActivity().get();
		
		roomTemperatureContainer = (RelativeLayout) rootView.findViewById(R.id.room_temperature_container_rl);
		roomSwitchingActorContainer = (LinearLayout) rootView.findViewById(R.id.room_switching_actor_container);
		// Hidden by default. HolidayPerRoomFragment shows it for switching-actor rooms.
		roomSwitchingActorContainer.setVisibility(View.GONE);
		
		pointTemperatureTextView =  (TextView) rootView.findViewById(R.id.room_point_temperature_tv);

		datepicker = (DatePicker) rootView.findViewById(R.id.datePicker);
		
		timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		    @Override
		    public void onTimeChanged(TimePicker view,
		                              int hourOfDay,
		                              int minute) {

		        if ( !ignoreTimeChangedEvent )
		        {
		            // Minutes snap up to the next multiple of 30. For example, 17 gives floor 0
		            // and becomes 30, and 45 becomes 60, shown as 0 of the next hour.
		            if ( minute % TIME_PICKER_INTERVAL != 0 )
		            {
		                int minuteFloor = minute - ( minute % TIME_PICKER_INTERVAL );
		                minute = minuteFloor + ( minute == minuteFloor ? 0 : TIME_PICKER_INTERVAL );
		                // The minute can reach 60 only from 31 to 59, and then it rolls to the
		                // next hour, so 23:45 becomes 0:00 through (23 + 1) % 24 = 0.
		                if ( minute == 60 ) { minute = 0; hourOfDay = ( hourOfDay + 1 ) % 24; }

		                // Avoids infinite loop.
		                ignoreTimeChangedEvent = true;
		                timePicker.setCurrentHour( hourOfDay );
		                timePicker.setCurrentMinute( minute );
		                ignoreTimeChangedEvent = false;
		            }
		        }
		    }
		});

		
		
		// setMinDate and setMaxDate exist only from Honeycomb (API 11). On older versions the date
		// picker keeps no bounds and the starting hour is left as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			Calendar cal2 = Calendar.getInstance();
			// Keeps today's month and day but uses next year's year at 23:59:59. For example, any
			// day in year Y allows picks up to that day in Y + 1.
			cal2.set(cal2.get(Calendar.YEAR) + DATE_PICKER_YEARS_TO_ADD , cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			long lFutureTime = cal2.getTimeInMillis();
			datepicker.setMaxDate(lFutureTime);

			
			Calendar cal = Calendar.getInstance();
			// Sets the minimum to one second before now. If the second is 0, the value -1 is
			// rolled into the previous minute by the lenient Calendar.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND) - 1);
			long lCurrentTime = cal.getTimeInMillis();

			datepicker.setMinDate(lCurrentTime); 
			
			cal = Calendar.getInstance();
			
			// Starts on the next hour once more than 30 minutes have passed. For example, 14:40
			// sets hour 15 and 14:20 keeps hour 14.
			if (cal.get(Calendar.MINUTE) > 30){
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY) +1 );			
			}else{
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			}

			
		}
	}

	@Override
	public void onClick(View view) {
		// Minus, plus, on and off change only roomCopy. Back removes this fragment. The forward
		// button is not handled here, so subclasses must catch it before delegating.
		int viewID = view.getId();
		if (viewID == R.id.room_minus_bt) {
			roomCopy.decreasePointTemperature();
			setRoomPulsing();
		} else if (viewID == R.id.room_plus_bt) {
			roomCopy.increasePointTemperature();
			setRoomPulsing();			
		} else if (viewID == R.id.go_back_to_main_view_button) {
			mainActivity.getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
		}	
		else if (viewID == R.id.room_switching_actor_on_bt) {
			// Switching actors know only two fixed setpoints. The selected state marks which of
			// the two buttons is active.
			roomCopy.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_ON);
			setRoomPulsing();
			offButton.setSelected(false);
			onButton.setSelected(true);
		}
		else if (viewID == R.id.room_switching_actor_off_bt) {
			roomCopy.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_OFF);
			setRoomPulsing();
			offButton.setSelected(true);
			onButton.setSelected(false);
		}
	}
	

	/**
	 * The five-argument set leaves seconds and milliseconds from the current time, so the result
	 * looks like yyyy-MM-ddT14:30:07.123+0100, with the zone offset from Z.
	 */
	protected String createDateString(){
		
		Calendar cal = Calendar.getInstance();
		cal.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth() ,timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ");
		return dateFormat.format(cal.getTime());

	}
	
	/**
	 * Builds the same moment as createDateString, from the same picker values, but returns it as a
	 * Date for the range checks in the subclasses.
	 */
	protected Date getPickerDate(){
		Calendar cal = Calendar.getInstance();
		cal.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth() ,timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		
		return cal.getTime();
		
	}
	
	
	/**
	 * Storing the setpoint means the whole-house screen starts from this value the next time it
	 * opens.
	 */
	private void setRoomPulsing(){
		roomCopy.setPulsing(true);
	
		pointTemperatureTextView.setText(roomCopy.getPointTemperatureString());
		mainActivity.getSharedPreferencesHelper().setHolidayTemperature(roomCopy.getPointTemperature());
	}
	
	protected void requestSetRoomToTemporary(Room room,String date){
		
		
		float pointTemperature ;
		// A room without a valid id takes the holiday temperature stored in the settings
		if (room.getId() <= 0){
			pointTemperature = mainActivity.getSharedPreferencesHelper().getHolidayTemperature();
		}else{
			pointTemperature = room.getPointTemperature();
		}
		
		// The call is asynchronous. On success it restarts timed polling so the displayed rooms
		// refresh. On failure it only logs, so local changes already made to the room stay as they
		// are.
		ApiClient.setRoomTemporaryMode(room.getId(),
				pointTemperature, date,
				mainActivity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String content = new String(responseBody);
						Log.i("### dev", "requestSetRoomToTemporary, response >> "
								+ content);
						Log.i("### dev", "requestSetRoomToTemporary, statusCode >> "
								+ statusCode);
				
						mainActivity.getPollingThread().restartTimedPolling();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						Log.e("### dev", "requestSetRoomToTemporary, onFailure , statusCode >> " + statusCode);
						Log.e("### dev", "requestSetRoomToTemporary, onFailure >> " + e);
					}

				});
	}
	
}
