/*
 * Represents one heating room: its temperatures, control mode, devices and display flags. Edits to
 * the set point or control mode raise roomSettingChanged, which the caller clears through its
 * setter after handling them, and the control mode is mirrored into the attached RoomSetting.
 * Device queries scan the device list by type text and serial number to find switching actors,
 * open windows and faulty devices.
 */
package com.elneren.common.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Room implements Cloneable {

    public static final transient int ON = 1;
    public static final transient int OFF = 0;
    public static final transient float SWITCHING_ACTOR_THRESHOLD = 20F;
    public static final transient float SWITCHING_ACTOR_TEMPERATURE_OFF = 15F;
    public static final transient float SWITCHING_ACTOR_TEMPERATURE_ON = 25F;

    /**
     * Bounds of the set point: at or below 4.5 it reads "OFF", at or above 30.5 it reads "ON", and
     * stepping stops at each bound.
     */
    private static final transient float MAX_TEMPERATURE = 30.5F;
    private static final transient float MIN_TEMPERATURE = 4.5F;
    private static final transient float TEMPERATURE_STEP = 0.5F;
    private static final transient String CELSIUS_STRING = "°";
    /**
     * Fourth serial characters that isSwitchingActor treats as marking a switching heating
     * thermostat; the serial must have at least four characters for index 3 to exist.
     */
    private static final transient Character SERIAL_FOURTH_CHARACTER_SWITCH = '9';
    private static final transient Character SERIAL_FOURTH_CHARACTER_BCA_1 = '7';
    private static final transient Character SERIAL_FOURTH_CHARACTER_BCA_2 = '8';
    private static final transient int SERIAL_MIN_LENGTH = 4;
    private static final transient int SERIAL_FOURTH_CHARACTER_INDEX = 3;
    private int id;
    private String name;
    private float comfortTemperature;
    private float ecoTemperature;
    private String controlMode;
    private float setPointTemperature;
    private float actualTemperature;
    private float currentAutoTemperature;
    private boolean setPointTemperatureValid;
    private boolean temperatureControllable;
    private List<Devices> devices;
    private boolean isExpanded = true;
    private int containerHeight;
    private boolean isPulsing;
    private RoomSetting roomSetting;
    private boolean roomSettingChanged;
    private boolean stateChanged;
    private boolean stateDirty;
    /**
     * Scratch list that getShutterContacts refills on every call, shared by every reader of this
     * room.
     */
    private transient List<Devices> shutterContacts = new ArrayList<>();
    private boolean isCheckBoxChecked = false;

    public float getPointTemperature() {
        return setPointTemperature;
    }

    /**
     * Example: 21.5 gives "21.5°", 4.5 gives "OFF" and 30.5 gives "ON".
     */
    public String getPointTemperatureString() {
        if (this.setPointTemperature <= MIN_TEMPERATURE) {
            return "OFF";
        } else if (this.setPointTemperature >= MAX_TEMPERATURE) {
            return "ON";
        } else
            return String.valueOf(setPointTemperature) + CELSIUS_STRING;
    }

    /**
     * Any direct set marks the room changed, even when the value is the same or lies outside the
     * 4.5 to 30.5 range.
     */
    public void setPointTemperature(float setPointTemperature) {
        this.setPointTemperature = setPointTemperature;
        roomSettingChanged = true;
    }

    public void increasePointTemperature() {
        // The bound is checked before stepping, so 30.0 rises to 30.5 and the next call does
        // nothing; the flag is raised only when a step actually happens.
        if (this.setPointTemperature < MAX_TEMPERATURE) {
            this.setPointTemperature = this.setPointTemperature + TEMPERATURE_STEP;
            roomSettingChanged = true;
        }
    }

    public void decreasePointTemperature() {
        // Mirrors the increase: 5.0 drops to 4.5, after which further calls leave the value and
        // the flag untouched.
        if (this.setPointTemperature > MIN_TEMPERATURE) {
            this.setPointTemperature = this.setPointTemperature - TEMPERATURE_STEP;
            roomSettingChanged = true;
        }
    }

    public float getEcoTemperature() {
        return ecoTemperature;
    }

    public String getActualTemperatureString() {
        // Zero is treated as no reading and shown as an empty string rather than "0.0°".
        return actualTemperature == 0 ? "" : String.valueOf(this.actualTemperature) + CELSIUS_STRING;
    }

    public int getId() {
        return id;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        Log.d("### dev", "######### setControlMode(" + controlMode + ") #########");
        this.controlMode = controlMode;
        // A RoomSetting must be attached first; the mode is copied there so both objects stay
        // aligned.
        roomSetting.setControlMode(controlMode);
        roomSettingChanged = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getComfortTemperature() {
        return comfortTemperature;
    }

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    public float getCurrentAutoTemperature() {
        return currentAutoTemperature;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    public boolean isPulsing() {
        return isPulsing;
    }

    public void setPulsing(boolean isPulsing) {
        this.isPulsing = isPulsing;
    }

    public RoomSetting getRoomSetting() {
        return roomSetting;
    }

    public void setRoomSetting(RoomSetting roomSetting) {
        this.roomSetting = roomSetting;
    }

    public boolean isRoomSettingChanged() {
        return roomSettingChanged;
    }

    public void setRoomSettingChanged(boolean roomSettingChanged) {
        this.roomSettingChanged = roomSettingChanged;
    }

    /**
     * Object.clone gives a shallow copy, so the device lists and the RoomSetting are shared with
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setCheckBoxChecked(boolean isCheckBoxChecked) {
        this.isCheckBoxChecked = isCheckBoxChecked;
    }

    public boolean isCheckBoxChecked() {
        return isCheckBoxChecked;
    }

    /**
     * True only when the room has no wall-mounted thermostat and at least one heating thermostat
     * whose serial has 9, 7 or 8 as its fourth character; serial "ABC7X" counts, while "AB9" is
     * too short. Other device types are ignored.
     */
    public boolean isSwitchingActor() {
        boolean isWallMountedThermostatAvailable = false;
        boolean isSerialNumberSwitchingActor = false;
        for (Devices device : devices) {
            if (device.getDeviceType().equals("WallMountedThermostat")) {
                isWallMountedThermostatAvailable = true;
            } else if (device.getDeviceType().equals("HeatingThermostat")) {
                String deviceSerial = device.getSerialNumber();
                if (deviceSerial.length() >= SERIAL_MIN_LENGTH && (deviceSerial.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == (SERIAL_FOURTH_CHARACTER_SWITCH) || deviceSerial.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == (SERIAL_FOURTH_CHARACTER_BCA_1) || deviceSerial.charAt(SERIAL_FOURTH_CHARACTER_INDEX) == (SERIAL_FOURTH_CHARACTER_BCA_2))) {
                    isSerialNumberSwitchingActor = true;
                }
            }
        }
        return !isWallMountedThermostatAvailable && isSerialNumberSwitchingActor;
    }

    /**
     * True when any shutter contact reports an open window; a room with no contacts returns false.
     */
    public boolean isWindowOpen() {
        boolean isWindowOpen = false;
        for (Devices shutterContact : getShutterContacts()) {
            if (shutterContact.getState().isWindowOpen()) {
                isWindowOpen = true;
            }
        }
        return isWindowOpen;
    }

    /**
     * True when any shutter contact's state info is "NotInitialized"; false for a room without
     * contacts.
     */
    public boolean isShutterContactNotInitialized() {
        boolean isNotInitialized = false;
        for (Devices shutterContact : getShutterContacts()) {
            if (shutterContact.getStateInfo().equals("NotInitialized")) {
                isNotInitialized = true;
            }
        }
        return isNotInitialized;
    }

    /**
     * Filters devices of type "ShutterContact" into the shared scratch list, so a list returned by
     * an earlier call changes under whoever still holds it.
     */
    private List<Devices> getShutterContacts() {
        shutterContacts.clear();
        for (Devices device : devices) {
            if (device.getDeviceType().equals("ShutterContact")) {
                shutterContacts.add(device);
            }
        }
        return shutterContacts;
    }

    /**
     * Uses the same test as the house-level error list: a device lands here once if its radio
     * state is "Error", its battery is low, or its state info is "NotInitialized".
     */
    public List<Devices> getErrorDevices() {
        List<Devices> errorDevices = new ArrayList<>();
        for (Devices device : devices) {
            State state = device.getState();
            if (device.getRadioState().equals("Error") || state.isBatteryLow() || device.getStateInfo().equals("NotInitialized")) {
                errorDevices.add(device);
            }
        }
        return errorDevices;
    }
}
