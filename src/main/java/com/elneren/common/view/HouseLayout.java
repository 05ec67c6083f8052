/*
 * Shows the house card: a title that opens or closes the content area through CustomAnimator,
 * three buttons that apply Auto, Eco or Comfort to every room of the loaded App, and a list of
 * device error rows. The constructor inflates the layout and fetches the main fragment.
 * onFinishInflate then wires the clicks, loads the house and its errors and applies the stored
 * expanded state. The first global layout records the content height that later animations reuse.
 * The House object keeps the expanded flag and the container height, so both outlast this view.
 */
package com.elneren.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.controller.HolidayPerHouseFragment;
import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;
import com.elneren.common.helper.CustomAnimator;
import com.elneren.common.model.App;
import com.elneren.common.model.Devices;
import com.elneren.common.model.House;
import com.elneren.common.model.Room;
import com.elneren.common.model.State;

import java.util.ArrayList;
import java.util.List;

public class HouseLayout extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private final MainFragment mainFragment;
    private final LayoutInflater layoutInflater;
    private LinearLayout contentContainer;
    private LinearLayout errorContainer;
    private CustomAnimator customAnimator;
    private House house;
    private int height;
    private Resources resources;
    private OnHouseModeChangedListener onHouseModeChangedListener;

    public HouseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.house_item, this);
        // Needs MainActivity's static reference to be set before the view is inflated, since the
        // fragment and the inflater come from it.
        MainActivity mainActivity = MainActivity.getMainActivity().get();
        mainFragment = mainActivity.getMainFragment();

        layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        errorContainer = (LinearLayout) layoutInflater.inflate(R.layout.room_error, null);

        customAnimator = new CustomAnimator();

        resources = mainActivity.getResources();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentContainer = (LinearLayout) findViewById(R.id.house_content_container);
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Replaces the detached room_error view made in the constructor with the container from
        // house_item, so error rows land inside this card.
        errorContainer = (LinearLayout) findViewById(R.id.error_house_container);

        // title
        TextView houseName = (TextView) findViewById(R.id.house_title_tv);

        // content
        Button houseAuto = (Button) findViewById(R.id.house_auto_bt);
        Button houseEco = (Button) findViewById(R.id.house_eco_bt);
        Button houseComfort = (Button) findViewById(R.id.house_comfort_bt);

        // title
        houseName.setOnClickListener(this);

        // content
        houseAuto.setOnClickListener(this);
        houseEco.setOnClickListener(this);
        houseComfort.setOnClickListener(this);

        initHouseAndErrors();

        customAnimator.show(contentContainer, house.isExpanded());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.house_auto_bt) {
            setHouseMode("Auto");
        } else if (id == R.id.house_eco_bt) {
            setHouseMode("Eco");
        } else if (id == R.id.house_comfort_bt) {
            setHouseMode("Comfort");
        } else if (id == R.id.house_title_tv) {
            Log.i("### dev", "house title clicked");
            animateView();
        } else if (id == R.id.room_error_tool_button) {
            // Assumes the view was inflated with MainActivity as its context; the holiday fragment
            // is added on top of the whole activity content.
            MainActivity mainActivity =
                    (MainActivity) getContext();

            mainActivity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HolidayPerHouseFragment(), "fragmentHolidayTag")
                    .commit();
        }
    }

    private void animateView() {
        Log.i("### dev", "animate view >> house expanded >> " + house.isExpanded());
        // A 1 is passed when collapsing and a 0 when expanding, both with the same 500 value. The
        // height is saved before collapsing and restored before expanding, so the content reopens
        // to its earlier size.
        if (house.isExpanded()) {
            customAnimator.animate(contentContainer, 500, 1);
            height = customAnimator.getHeight();
            contentContainer.startAnimation(customAnimator);
            house.setExpanded(false);
        } else {
            customAnimator.animate(contentContainer, 500, 0);
            customAnimator.setHeight(height);
            contentContainer.startAnimation(customAnimator);
            house.setExpanded(true);
        }
        Log.i("### dev", "after animate view >> house expanded >> " + house.isExpanded());
    }

    /**
     * Reloads the house from the App and rebuilds the error rows; if no App is loaded yet, the
     * earlier house and rows stay unchanged.
     */
    public void initHouseAndErrors() {
        App app = mainFragment.getApp();
        if (app != null) {
            house = app.getHouse();

            // init error container
            initErrors();
        }
    }

    private void initErrors() {
        // Rows are rebuilt from scratch on every call, so repeated calls do not stack duplicates.
        errorContainer.removeAllViews();

        boolean setErrorToolButton;
        // show the battery and funklan error
        if (house.getErrorDevices().size() <= 0) {
            // With no faulty devices, one row holding only the tool button is still shown, so the
            // holiday screen stays reachable.
            buildErrorView();
        }
        for (Devices device : house.getErrorDevices()) {
            State deviceState = device.getState();

            // only the last error entry gets the tool button
            setErrorToolButton = house.getErrorDevices().indexOf(device) == house.getErrorDevices().size() - 1;

            if (deviceState.isBatteryLow()) {
                buildErrorView(device.getName(), resources.getString(R.string.error_battery_low), R.drawable.ic_low_bat_black, setErrorToolButton);
            }

            if (device.getRadioState().equals("Error")) {
                buildErrorView(device.getName(), resources.getString(R.string.error_transmit), R.drawable.ic_funk_error_black, setErrorToolButton);
            }

            if (device.getStateInfo().equals("NotInitialized")) {
                buildErrorView(device.getName(), resources.getString(R.string.error_not_valid), R.drawable.ic_error_black, setErrorToolButton);
            }
        }
    }

    private void buildErrorView(String deviceName, String deviceErrorMessage, int errorImage, boolean setErrorToolButton) {
        final View errorDeviceLayout = layoutInflater.inflate(R.layout.room_error, null);
        TextView errorDeviceName = (TextView) errorDeviceLayout.findViewById(R.id.room_error_device_tv);
        TextView errorMessage = (TextView) errorDeviceLayout.findViewById(R.id.room_error_message_tv);
        ImageView errorImageView = (ImageView) errorDeviceLayout.findViewById(R.id.room_error_iv);

        // When the flag is false, the button keeps the visibility set in room_error.
        if (setErrorToolButton) {
            ImageButton errorToolButton = (ImageButton) errorDeviceLayout.findViewById(R.id.room_error_tool_button);
            errorToolButton.setVisibility(VISIBLE);
            errorToolButton.setOnClickListener(this);
        }

        errorImageView.setImageResource(errorImage);
        errorDeviceName.setText(deviceName);
        errorMessage.setText(deviceErrorMessage);

        errorContainer.addView(errorDeviceLayout);
    }

    /**
     * Name, message and icon keep the room_error defaults; only the tool button is shown and
     * wired.
     */
    private void buildErrorView() {
        final View errorDeviceLayout = layoutInflater.inflate(R.layout.room_error, null);
        ImageButton errorToolButton = (ImageButton) errorDeviceLayout.findViewById(R.id.room_error_tool_button);
        errorToolButton.setVisibility(VISIBLE);
        errorToolButton.setOnClickListener(this);

        errorContainer.addView(errorDeviceLayout);
    }

    @Override
    public void onGlobalLayout() {
        height = contentContainer.getHeight();

        // A zero height, such as when the card was laid out collapsed, falls back to the height
        // the house stored on an earlier measure.
        if (height > 0) {
            house.setContainerHeight(height);
        } else {
            height = house.getContainerHeight();
        }
        customAnimator.setHeight(height);

        // The listener is removed after the first call, so later layouts, including animation
        // frames, do not overwrite the height. removeOnGlobalLayoutListener exists only from API
        // 16, so older versions use the deprecated name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    private void setHouseMode(String mode) {
        // The listener is fetched from the main fragment's room adapter on first use and then
        // kept.
        if (onHouseModeChangedListener == null) {
            onHouseModeChangedListener = mainFragment.getRoomAdapter();
        }
        // get all rooms to set mode in each room
        List<Room> rooms = mainFragment.getApp().getRooms();
        // A missing room list is treated as empty, so the listener is still notified once.
        if (rooms == null) {
            rooms = new ArrayList<Room>();
        }
        for (Room room : rooms) {
            room.setPulsing(true);

            // auto
            if (mode.equals("Auto")) {
                room.setControlMode("Auto");
                room.setPointTemperature(room.getCurrentAutoTemperature());
            } else if (mode.equals("Eco")) {
                room.setControlMode("Permanently");
                room.setPointTemperature(room.getEcoTemperature());
                // needed for checking if the new temperature has been set
                room.getRoomSetting().setTemperature(room.getPointTemperature());
            } else if (mode.equals("Comfort")) {
                room.setControlMode("Permanently");
                room.setPointTemperature(room.getComfortTemperature());
                // needed for checking if the new temperature has been set
                room.getRoomSetting().setTemperature(room.getPointTemperature());
            }
        }
        onHouseModeChangedListener.onHouseModeChanged();
    }

    public interface OnHouseModeChangedListener {
        void onHouseModeChanged();
    }
}
