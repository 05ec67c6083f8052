package com.elneren.common.model;

import android.util.Log;

import com.elneren.common.controller.MainActivity;
import com.elneren.common.controller.MainFragment;

// this class configures all the requests build from user input. it also sets the time when to job should be send to the backend.
public class RoomSetting {

    private int roomId;
    /**
     * -1 marks "no temperature yet", so the first setTemperature call always counts as a change.
     */
    private float temperature = -1;
    /**
     * Empty means no mode known yet, and the first setControlMode call only records a baseline.
     */
    private String controlMode = "";
    /**
     * -1 means no push is scheduled. buildRequest sends nothing until configureStartTime has set a
     * time.
     */
    private long requestTime = -1;
    private boolean temperatureChanged = false;
    private boolean modeChanged = false;
    private long roomSettingLingerTime;
    private long roomSettingLingerTimeInterval;

    /**
     * Constructor
     *
     * @param id the id of the room that this request should be send to
     */
    public RoomSetting(final int id) {
        this.roomId = id;
        this.roomSettingLingerTime = Configuration.getCONFIG_LINGER_Time_IN_MILLIS();
    }

    /**
     * configures a new room setting for the given room with the given temperature
     *
     * @param temperature the value which should be set as new temperature in the room
     */
    public void setTemperature(final float temperature) {
        // This runs before the comparison, so every call, even with an unchanged value,
        // reschedules the push.
        configureStartTime();
        if (temperature != this.temperature) {
            Log.w("### dev", "setTemperature, called, temperatureChanged");
            this.temperature = temperature;
            this.temperatureChanged = true;
            // The linger uses the interval from setRoomSettingLingerTimeInterval. If that was
            // never set, it is 0 and the linger ends at once.
            setChangedTimeWithInterval(roomSettingLingerTimeInterval);
        }
    }

    /**
     * configures a new room setting for the given room with the given controlMode
     *
     * @param controlMode the value which should be set as new controlMode in the room
     */
    public void setControlMode(final String controlMode) {
        configureStartTime();
        // The first mode seen is adopted without setting modeChanged, so the initial value never
        // triggers a request.
        if (this.controlMode.equals("")) {
            this.controlMode = controlMode;
        }
        // controlMode must not be null, or equals throws here.
        if (!controlMode.equals(this.controlMode)) {
            Log.w("### dev", "setControlMode, called, modeChanged");
            this.controlMode = controlMode;
            this.modeChanged = true;
            setChangedTimeWithInterval(roomSettingLingerTimeInterval);
        }
    }

    /**
     * sets the new time when the upload to the backend is started
     */
    private void configureStartTime() {
        // Repeated edits keep postponing the push. A passed or unset (-1) time restarts the full
        // push interval from now. A pending time with 1000 ms or less left is moved to now + 1000,
        // so 300 ms left becomes 1000 ms. More than 1000 ms left stays as is.
        final long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis > requestTime) || (requestTime == 0)) {
            requestTime = System.currentTimeMillis() + Configuration.getCONFIG_PUSH_INTERVAL_IN_MILLIS();
        } else if ((currentTimeMillis < requestTime) && (requestTime - currentTimeMillis) <= Configuration.ONE_SECOND_IN_MILLIS) {
            //wenn currenttime bis start request time 1 sec. oder weniger
            requestTime = System.currentTimeMillis() + Configuration.ONE_SECOND_IN_MILLIS;
        }
    }

    /**
     * the request which should be send to the backend is build and send
     */
    public void buildRequest() {
        // This fires only once the scheduled time has passed. The >= 0 check excludes -1, which
        // means never scheduled.
        if ((requestTime <= System.currentTimeMillis()) && (requestTime >= 0)) {
            final MainFragment mainFragment = MainActivity.getMainActivity().get().getMainFragment();
            // A temperature change wins over a mode change. With mode "Temporary" nothing is sent
            // for either.
            if (temperatureChanged) {
                if (controlMode.equals("Auto")) {
                    mainFragment.requestSetRoomToAutoWithTemperature(roomId);
                } else if (!controlMode.equals("Temporary")) {
                    mainFragment.requestSetRoomToPermanent(roomId);
                }
            } else if (modeChanged) {
                if (controlMode.equals("Auto")) {
                    mainFragment.requestSetRoomToAuto(roomId);
                } else if (!controlMode.equals("Temporary")) {
                    mainFragment.requestSetRoomToPermanent(roomId);
                }
            }
            // The flags are cleared even when nothing was sent, so a change made in "Temporary"
            // mode is dropped. requestTime stays as is, so later calls send nothing until a setter
            // marks a new change.
            modeChanged = false;
            temperatureChanged = false;
        }
    }

    /**
     * sets the linger time when a setting in the room setting should not be changed by the backend
     */
    public void setChangedTimeWithInterval(final long timeInterval) {
        // This stores an absolute time, now + interval, not a duration.
        roomSettingLingerTime = System.currentTimeMillis() + timeInterval;
    }

    /**
     * @param roomSettingLingerTime the new time when the linger should be finished and the setting can be replaced by backend responses
     */
    public void setRoomSettingLingerTime(long roomSettingLingerTime) {
        this.roomSettingLingerTime = roomSettingLingerTime;
    }

    /**
     * @return the time when the linger should be finished and the setting can be replaced by backend responses
     */
    public long getRoomSettingLingerTime() {
        return roomSettingLingerTime;
    }

    /**
     * @return the id of the room
     */
    public int getRoomId() {
        return roomId;
    }

    /**
     * @return the setTemperature which the user has set earlier at the explicit time
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * @return the controlMode which the user has set earlier at the explicit time
     */
    public String getControlMode() {
        return controlMode;
    }

    /**
     * This affects only changes made afterwards. The current linger time is not recomputed.
     */
    public void setRoomSettingLingerTimeInterval(long roomSettingLingerTimeInterval) {
        this.roomSettingLingerTimeInterval = roomSettingLingerTimeInterval;
    }
}
