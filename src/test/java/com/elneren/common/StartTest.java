package com.elneren.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutStoredUserTheLoginDialogShows() throws Exception {
        Device device = new Device().start();
        assertEquals(1, device.views("login_send_bt").size());
    }
}
