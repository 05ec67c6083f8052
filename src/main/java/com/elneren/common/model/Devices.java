/*
 * Holds one device's portal data as plain fields with accessors: its name, type, serial number,
 * radio address and radio state, a state text, and a State object with its flags and set-point
 * temperature. Nothing is checked or derived, and the fields keep their defaults until something
 * sets them.
 */
package com.elneren.common.model;

/**
 * A device of a room or of the house, as the portal reports it.
 */
public class Devices {
    private String name;
    private String deviceType;
    private String serialNumber;
    private int radioAddress;
    private String radioState;
    private String stateInfo;
    /**
     * Stays null until setState is called, so callers of getState must allow for null.
     */
    private State state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setRadioAddress(int radioAddress) {
        this.radioAddress = radioAddress;
    }

    public String getRadioState() {
        return radioState;
    }

    public void setRadioState(String radioState) {
        this.radioState = radioState;
    }

    public String getStateInfo() {
        return stateInfo;
    }

    public void setStateInfo(String stateInfo) {
        this.stateInfo = stateInfo;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
