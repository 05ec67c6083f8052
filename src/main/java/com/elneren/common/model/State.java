/*
 * Holds one device's flags for low battery, transmit error and open window, and its set-point
 * temperature, as plain fields. Each flag is false and the temperature 0 until set.
 */
package com.elneren.common.model;

/**
 * The state that the portal reports for one device.
 */
public class State {
    private boolean batteryLow;
    private boolean transmitError;
    private boolean windowOpen;
    private float setPointTemperature;

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public void setTransmitError(boolean transmitError) {
        this.transmitError = transmitError;
    }

    public boolean isWindowOpen() {
        return windowOpen;
    }

    public void setSetPointTemperature(float setPointTemperature) {
        this.setPointTemperature = setPointTemperature;
    }
}
