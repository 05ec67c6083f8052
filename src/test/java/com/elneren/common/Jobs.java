package com.elneren.common;

import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** What the job tests share: the device, and a login through the login dialog. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {

    protected Device device;

    protected Device start() throws Exception {
        device = new Device().start();
        return device;
    }

    /** Logs in through the dialog and waits for the room list. */
    protected void login(String name, String password) {
        device.type("login_name_et", name);
        device.type("login_password_et", password);
        device.click("login_send_bt", 0);
        assertTrue(device.idleUntil(() -> !device.views("room_title_tv").isEmpty(), 10000));
    }

    protected int count(String idName) {
        return device.views(idName).size();
    }
}
