/*
 * Models the whole-house group: its device list plus display state for an expandable container,
 * which starts out expanded.
 */
package com.elneren.common.model;

import java.util.ArrayList;
import java.util.List;

public class House {
    private boolean isExpanded;
    private int containerHeight;
    private List<Devices> devices;

    public House() {
        this.isExpanded = true;
    }

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    /**
     * Builds a new list of devices whose radio state is "Error", whose battery is low, or whose
     * state info is "NotInitialized"; a device matching several tests appears once. The device
     * list and each device's state must be non-null.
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

    public int getContainerHeight() {
        return containerHeight;
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
