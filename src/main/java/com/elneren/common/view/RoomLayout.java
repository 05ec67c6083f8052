package com.elneren.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneren.common.R;
import com.elneren.common.adapter.RoomAdapter;
import com.elneren.common.controller.HolidayPerRoomFragment;
import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;
import com.elneren.common.helper.CustomAnimator;
import com.elneren.common.model.Devices;
import com.elneren.common.model.Room;
import com.elneren.common.model.State;

public class RoomLayout extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final int ENABLED_ALPHA = 255;

    private final RoomAdapter roomAdapter;
    private final LayoutInflater layoutInflater;
    private final Resources resources;

    private ImageButton minusButton;
    private ImageButton plusButton;

    private Button autoButton;
    private Button manualButton;
    private Button onButton;
    private Button offButton;

    private TextView pointTemperatureTextView;
    private TextView roomTitleTv;

    private LinearLayout errorContainer;
    private LinearLayout modeContainer;
    private LinearLayout contentContainer;
    private LinearLayout roomTitleContainer;
    private LinearLayout switchingActorContainer;
    private RelativeLayout setTemperatureContainer;

    private ImageView windowImageView;

    private Drawable autoDefaultDrawable;
    private Drawable manualDefaultDrawable;
    private Drawable windowOpenDrawable;
    private Drawable windowNotInitialized;

    private MainActivity mainActivity;

    private Room room;

    private CustomAnimator customAnimator;

    private int height;

    private int disabledAlpha = 60;

    private final Handler handler = new Handler();

    public RoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.room_item, this);

        // Views, adapter and resources all come from the activity returned here, not from the
        // passed context.
        mainActivity = MainActivity.getMainActivity().get();
        MainFragment mainFragment = mainActivity.getMainFragment();

        this.layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.roomAdapter = mainFragment.getRoomAdapter();
        this.resources = mainActivity.getResources();
        // Overrides the default of 60 with the resource value before any button state is applied.
        this.disabledAlpha = resources.getInteger(R.integer.disabled_alpha);
    }


    @Override
    protected void onFinishInflate() {
        // Drawables are loaded before initButtons because the mode buttons take them as compound
        // drawables. Listeners are attached only after every view is looked up.
        super.onFinishInflate();

        // init views
        initViews();

        // init drawables
        initDrawables();

        // init buttons
        initButtons();

        // set onclick listeners for buttons and title container
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
        roomTitleContainer.setOnClickListener(this);

        // The animator is created here, and onGlobalLayout uses it, so that callback must not run
        // before this point.
        customAnimator = new CustomAnimator();
    }


    /**
     * initialize views
     */
    private void initViews() {
        contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // The height listener is registered before the first layout pass, so onGlobalLayout sees
        // the measured container.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

        setTemperatureContainer = (RelativeLayout) findViewById(R.id.room_temperature_container_rl);
        modeContainer = (LinearLayout) findViewById(R.id.room_mode_container);
        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        switchingActorContainer = (LinearLayout) findViewById(R.id.room_switching_actor_container);
        roomTitleTv = (TextView) findViewById(R.id.room_title_tv);
        pointTemperatureTextView = (TextView) findViewById(R.id.room_point_temperature_tv);
        roomTitleContainer = (LinearLayout) findViewById(R.id.room_title_container);
        windowImageView = (ImageView) findViewById(R.id.window_iv);
    }


    /**
     * initialize the drawables for the auto- and manual-buttons and for the window states
     */
    private void initDrawables() {
        // mutate: the alpha set on these must not reach the same icons in the other rooms
        autoDefaultDrawable = resources.getDrawable(R.drawable.ic_auto_selector).mutate();
        manualDefaultDrawable = resources.getDrawable(R.drawable.ic_manu_selector).mutate();

        windowOpenDrawable = resources.getDrawable(R.drawable.ic_window_open_black);
        windowNotInitialized = resources.getDrawable(R.drawable.ic_window_sensor_error_black);
    }


    /**
     * initialize buttons (plus- and minus-button, auto- and manual-mode-button, on and off-switching-button)
     */
    private void initButtons() {
        minusButton = (ImageButton) findViewById(R.id.room_minus_bt);
        plusButton = (ImageButton) findViewById(R.id.room_plus_bt);

        autoButton = (Button) findViewById(R.id.room_auto_bt);
        autoButton.setCompoundDrawablesWithIntrinsicBounds(autoDefaultDrawable, null, null, null);

        manualButton = (Button) findViewById(R.id.room_manual_bt);
        manualButton.setCompoundDrawablesWithIntrinsicBounds(manualDefaultDrawable, null, null, null);

        onButton = (Button) findViewById(R.id.room_switching_actor_on_bt);
        offButton = (Button) findViewById(R.id.room_switching_actor_off_bt);
    }


    /**
     * if a button is selected, then the set the selected property to true,
     * disable the clickable state and compute the icon alpha of the auto- or manual-button
     *
     * @param button the selected mode button
     */
    private void setModeButtonState(Button button) {
        resetModeButtons();

        // The selected button is made non-clickable, so tapping the current mode again fires no
        // click. The reset step first makes both buttons clickable and unselected again.
        button.setSelected(true);
        button.setClickable(false);

        // The alpha is changed on the same drawable instances that were set as compound drawables
        // in initButtons, so this dims the icon on the other button.
        if (button == autoButton){
            autoDefaultDrawable.setAlpha(ENABLED_ALPHA);
            manualDefaultDrawable.setAlpha(disabledAlpha);
        }
        else if (button == manualButton){
            autoDefaultDrawable.setAlpha(disabledAlpha);
            manualDefaultDrawable.setAlpha(ENABLED_ALPHA);
        }
    }


    /**
     * sets clickable to true and selected to false for the auto- and manual-button
     */
    private void resetModeButtons() {
        autoButton.setClickable(true);
        manualButton.setClickable(true);
        autoButton.setSelected(false);
        manualButton.setSelected(false);
    }


    /**
     * if a button is selected, then the set the selected property to true and
     * disable the clickable state
     *
     * @param button the selected switch button
     */
    private void setSwitchButtonState(Button button) {
        resetSwitchButtons();

        button.setSelected(true);
        button.setClickable(false);
    }


    /**
     * sets clickable to true and selected to false for the off- and on-button
     */
    private void resetSwitchButtons() {
        onButton.setClickable(true);
        offButton.setClickable(true);
        onButton.setSelected(false);
        offButton.setSelected(false);
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.room_minus_bt) {
            /**
             * if the control mode is temporary, then the control mode is reset to manual/permanent,
             * the target temperature is decreased and also set in the room setting and lastly a property is set so
             * that this changes can be indicated.
             */
            if ("Temporary".equals(room.getControlMode())) {
                room.setControlMode("Permanently");
            }
            room.decreasePointTemperature();
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setRoomPulsing();
        } else if (viewId == R.id.room_plus_bt) {
            /**
             * if the control mode is temporary, then the control mode is reset to manual/permanent,
             * the target temperature is increased and also set in the room setting and lastly a property is set so
             * that this changes can be indicated.
             */
            if ("Temporary".equals(room.getControlMode())) {
                room.setControlMode("Permanently");
            }
            room.increasePointTemperature();
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setRoomPulsing();
        } else if (viewId == R.id.room_auto_bt) {
            /**
             * if the auto-button is pressed, then the target temperature is set to the current auto temperature,
             * the control mode is set to auto,
             * the state of the auto button is changed and
             * a property is set so that this change can be indicated.
             */
            room.setPointTemperature(room.getCurrentAutoTemperature());
            room.setControlMode("Auto");
            setModeButtonState(autoButton);
            setRoomPulsing();
        } else if (viewId == R.id.room_manual_bt) {
            /**
             * if the manual-button is pressed, then the control mode is set to manual,
             * the state of the manual button is changed and
             * a property is set so that this change can be indicated.
             */
            room.setControlMode("Permanently");
            setModeButtonState(manualButton);
            setRoomPulsing();
        } else if (viewId == R.id.room_switching_actor_on_bt) {
            /**
             * if the on-button is pressed, then the target temperature is set to 25° in both the room and its room setting,
             * the state of the on button is changed,
             * the property to indicate the change is set.
             */
            room.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_ON);
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setSwitchButtonState(onButton);
            setRoomPulsing();
        } else if (viewId == R.id.room_switching_actor_off_bt) {
            /**
             * if the off-button is pressed, then the target temperature is set to 15° in both the room and its room setting,
             * the state of the off button is changed,
             * the property to indicate the change is set.
             */
            room.setPointTemperature(Room.SWITCHING_ACTOR_TEMPERATURE_OFF);
            room.getRoomSetting().setTemperature(room.getPointTemperature());
            setSwitchButtonState(offButton);
            setRoomPulsing();
        } else if (viewId == R.id.room_title_container) {
            /**
             * if the room's title container is pressed/clicked, then the view can be expanded/collapsed
             */
            animateView();
        } else if (viewId == R.id.room_error_tool_button) {
            // The error rows route their tool-button clicks here. This cast requires the view's
            // context to be MainActivity itself, not a wrapper.
            MainActivity host = (MainActivity) getContext();
            HolidayPerRoomFragment fragment = new HolidayPerRoomFragment(room);
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "fragmentHolidayTag").commit();
        }
    }


    /**
     * sets a property for the currently changed room
     */
    private void setRoomPulsing() {
        // notifyDataSetChanged re-binds every row of the adapter, not only this room.
        room.setPulsing(true);
        roomAdapter.notifyDataSetChanged();
    }


    /**
     * checks if the room control mode is set to auto or manual and sets the auto- or manual button accordingly
     */
    public void setModeForRoom() {
        // Every mode other than "Auto", including "Temporary", selects the manual button. A null
        // control mode throws here.
        if (room.getControlMode().equals("Auto"))
            setModeButtonState(autoButton);
        else
            setModeButtonState(manualButton);
    }


    /**
     * sets the on- or off-button depending on the room's target temperature
     */
    public void setSwitchForRoom() {
        float target = room.getPointTemperature();

        // A NaN target fails both comparisons, so neither switch button changes state.
        if (target >= Room.SWITCHING_ACTOR_THRESHOLD)
            setSwitchButtonState(onButton);
        else if (target < Room.SWITCHING_ACTOR_THRESHOLD)
            setSwitchButtonState(offButton);
    }


    /**
     * displays the switching actor container, and hides the temperature container
     */
    public void showSwitchingActor() {

        // The switching actor container is null-checked, while the temperature container is
        // assumed present.
        if (switchingActorContainer != null) {
            switchingActorContainer.setVisibility(View.VISIBLE);
        }
        setTemperatureContainer.setVisibility(View.GONE);

        // The expanded state is applied again after the visibility swap, because the content
        // height changed.
        customAnimator.show(contentContainer, room.isExpanded());
    }


    /**
     * hides the switching actor container and shows the room temperature container
     */
    public void resetSwitchingActor() {
        if (switchingActorContainer != null) {
            switchingActorContainer.setVisibility(View.GONE);
        }
        setTemperatureContainer.setVisibility(View.VISIBLE);

        customAnimator.show(contentContainer, room.isExpanded());
    }


    /**
     * Performs a selective show on the view container which takes the
     * height of the layout depending on the expanded state of the selected room.
     */
    public void showContainer() {
        customAnimator.show(contentContainer, room.isExpanded());
    }


    /**
     * Displays the window image for a not initialized shutter contact or an open window, otherwise resets the window views
     */
    public void updateWindowViews() {
        // A shutter contact that isn't initialized takes precedence over an open window.
        if (room.isShutterContactNotInitialized()) {
            Log.w("### dev", "room ID >> " + room.getId() + ", isShutterContactNotInitialized() == true");

            showWindowStatus(windowNotInitialized);
        } else if (room.isWindowOpen()) {
            Log.w("### dev", "room ID >> " + room.getId() + ", isWindowOpen() == true");

            showWindowStatus(windowOpenDrawable);
        } else {
            resetWindow();
        }
    }


    /**
     * checks if a room has any devices, if not then collapse the view, disable expanding,
     * hide the mode container, the plus and minus button and the error container and show "---" as temperature
     */
    public void checkForNoDevices() {
        // The title listener is removed so a room without devices can't be expanded. It is
        // collapsed first if it was open.
        if (room.getDevices().size() <= 0) {
            Log.w("### dev", "room ID >> " + room.getId() + ", has no devices");

            if (room.isExpanded())
                collapseView();

            roomTitleContainer.setOnClickListener(null);
            modeContainer.setVisibility(View.GONE);

            minusButton.setVisibility(INVISIBLE);
            plusButton.setVisibility(INVISIBLE);
            errorContainer.setVisibility(INVISIBLE);

            pointTemperatureTextView.setText("---");
        }
    }


    /**
     * hides window open image view, enables the auto- and manual-buttons and sets the plus- and minus-buttons
     * which were hidden in the window-open-state to visible again
     */
    private void resetWindow() {
        autoButton.setEnabled(true);
        manualButton.setEnabled(true);

        minusButton.setVisibility(VISIBLE);
        plusButton.setVisibility(VISIBLE);

        windowImageView.setVisibility(View.GONE);
        windowImageView.setImageDrawable(null);
    }


    /**
     * disables the auto- and manual-buttons, hides the plus- and minus-button of the room layout,
     * centers the room temperature textview and
     * sets the shutter drawable in the window image view to the given drawable
     *
     * @param windowDrawable the drawable showing the window state
     */
    private void showWindowStatus(Drawable windowDrawable) {
        autoButton.setEnabled(false);
        manualButton.setEnabled(false);
        minusButton.setVisibility(INVISIBLE);
        plusButton.setVisibility(INVISIBLE);

        windowImageView.setImageDrawable(windowDrawable);
        windowImageView.setVisibility(View.VISIBLE);
        pointTemperatureTextView.setGravity(Gravity.CENTER);
    }


    /**
     * this method handles the on click event on the room layout, if the
     * view is currently expanded then collapse the view , otherwise we
     * expand the view. The container height is set for each room individually
     * so that each room can be expanded/collapsed depending on its content height.
     */
    private void animateView() {

        boolean isExpanded = room.isExpanded();

        // Collapsing reads the animator's height into the field before starting, and expanding
        // hands that same value back. Expand then restores the height measured at the last
        // collapse or layout pass.
        if (isExpanded) {
            customAnimator.animate(contentContainer, 500, 1);
            height = customAnimator.getHeight();
            contentContainer.startAnimation(customAnimator);
            room.setExpanded(false);
        } else {
            customAnimator.animate(contentContainer, 500, 0);
            customAnimator.setHeight(height);
            contentContainer.startAnimation(customAnimator);
            room.setExpanded(true);
        }
    }


    /**
     * collapses the room's container
     */
    private void collapseView() {
        customAnimator.animate(contentContainer, 500, 1);
        height = customAnimator.getHeight();
        contentContainer.startAnimation(customAnimator);
        room.setExpanded(false);
    }


    /**
     * set the rooms object and build its error views
     *
     * @param r the room shown by this layout
     */
    public void initRoomAndErrors(Room r) {
        this.room = r;
        initErrors();
    }


    /**
     * this methods contains the conditions in which the different error/warning(drawable) are shown,
     * it checks if the room is in holiday mode, if any device has low battery, transmit error, or the device is in state notinitialized
     */
    private void initErrors() {
        // Rows are cleared first, so calling this again for the same layout doesn't stack
        // duplicate rows. The divider is attached directly because errorContainer is passed as the
        // root.
        errorContainer.removeAllViews();

        layoutInflater.inflate(R.layout.divider, errorContainer);
        boolean isHoliday = false;

        // When the holiday row exists, it takes the tool button, so no device row gets one.
        if (room.getControlMode().equals("Temporary")) {
            buildErrorView(resources.getString(R.string.error_holiday), "", R.drawable.ic_holiday_mode, true);
            isHoliday = true;
        }

        if (room.getErrorDevices().size() > 0) {
            int index = 0;
            for (Devices device : room.getErrorDevices()) {
                // Only the first row of the first error device shows the tool button. Each branch
                // clears the flag once a row is built, so later rows of the same device get none.
                boolean isFirstDevice = (!isHoliday && index == 0);
                State s = device.getState();

                if (s.isBatteryLow()) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_battery_low), R.drawable.ic_low_bat_black, isFirstDevice);
                    isFirstDevice = false;
                }
                if (device.getRadioState().equals("Error")) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_transmit), R.drawable.ic_funk_error_black, isFirstDevice);
                    isFirstDevice = false;
                }
                if (device.getStateInfo().equals("NotInitialized")) {
                    buildErrorView(device.getName(), resources.getString(R.string.error_not_valid), R.drawable.ic_error_black, isFirstDevice);
                }

                index++;
            }
        } else if (!isHoliday) {
            buildErrorView();
        }
    }


    /**
     * builds the error view depending on if the room is in holiday mode or the device has low battery, transmit error or is in state not initialized
     */
    private void buildErrorView(String device, String message, int drawable, boolean showToolBt) {
        // Inflating without a parent drops the row root's XML layout params. The child views keep
        // theirs inside the row.
        View errorView = layoutInflater.inflate(R.layout.room_error, null);
        TextView deviceTextView = (TextView) errorView.findViewById(R.id.room_error_device_tv);
        TextView messageTextView = (TextView) errorView.findViewById(R.id.room_error_message_tv);
        ImageView imageView = (ImageView) errorView.findViewById(R.id.room_error_iv);

        imageView.setImageResource(drawable);
        deviceTextView.setText(device);
        messageTextView.setText(message);
        if (showToolBt) {
            ImageButton settingsButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);
            // The button is only made visible when the window isn't open; otherwise it keeps its
            // inflated visibility. The listener is attached either way.
            if (!room.isWindowOpen())
                settingsButton.setVisibility(VISIBLE);

            settingsButton.setOnClickListener(this);
        }

        // The holiday row passes an empty message, so the device text gets the wider share. With
        // weights of 70 to 30 it takes 70 % of the row.
        if (message.length() <= 0) {
            LayoutParams layoutParams = (LayoutParams) messageTextView.getLayoutParams();
            layoutParams.weight = 30;
            messageTextView.setLayoutParams(layoutParams);

            layoutParams = (LayoutParams) deviceTextView.getLayoutParams();
            layoutParams.weight = 70;
            deviceTextView.setLayoutParams(layoutParams);
        }

        errorContainer.addView(errorView);
    }


    /**
     * builds an error row without message that only offers the tool button
     */
    private void buildErrorView() {
        View errorView = layoutInflater.inflate(R.layout.room_error, null);

        ImageButton settingsButton = (ImageButton) errorView.findViewById(R.id.room_error_tool_button);

        if (!room.isWindowOpen())
            settingsButton.setVisibility(VISIBLE);

        settingsButton.setOnClickListener(this);

        errorContainer.addView(errorView);
    }


    @Override
    public void onGlobalLayout() {
        // A height of 0 means the container isn't laid out with content yet, so the room's stored
        // height is reused. A fresh layout bound to a known room still gets a usable height for
        // the animator. Room must already be set through initRoomAndErrors before the first layout
        // pass.
        height = contentContainer.getHeight();
        if (height > 0) {
            room.setContainerHeight(height);
        } else
            height = room.getContainerHeight();

        customAnimator.setHeight(height);

        // The listener removes itself after the first pass, so the height is captured only once
        // per inflated layout. removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN),
        // so older devices need the deprecated name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        else
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
