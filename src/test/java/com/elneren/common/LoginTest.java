package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;

import device.Device;

public class LoginTest extends Jobs {

    @Test
    public void loginShowsTheHouseAndItsRooms() throws Exception {
        start();
        login("demo", "demo");
        assertEquals(1, count("house_title_tv"));
        assertEquals(5, count("room_title_tv"));
        assertEquals("demo", device.activity.getSharedPreferencesHelper().getUsername());
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndSendsNothing() throws Exception {
        start();
        device.type("login_name_et", "demo");
        device.click("login_send_bt", 0);
        EditText password = (EditText) device.view("login_password_et", 0);
        assertNotNull(password.getError());
        assertTrue(Device.portal().received.isEmpty());
        device.type("login_password_et", "demo");
        assertNull(password.getError());
    }

    @Test
    public void wrongCredentialsShowTheErrorDialogWhichLeadsBackToLogin() throws Exception {
        start();
        device.type("login_name_et", "demo");
        device.type("login_password_et", "wrong");
        device.click("login_send_bt", 0);
        assertTrue(device.idleUntil(() -> count("error_bt") == 1, 10000));
        device.click("error_bt", 0);
        assertEquals(0, count("error_bt"));
        login("demo", "demo");
        assertEquals(5, count("room_title_tv"));
    }

    @Test
    public void logoutStopsPollingAndAnotherUserGetsTheirHouse() throws Exception {
        start();
        login("demo", "demo");
        device.menu("logout_item_abs");
        assertEquals(false, device.activity.getPollingThread().isRunning());
        assertEquals(1, count("login_send_bt"));
        login("guest", "guest");
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 1, 10000));
        assertEquals("Office", device.text("room_title_tv", 0));
    }

    @Test
    public void anExpiredSessionLogsInAgainAndGoesOn() throws Exception {
        start();
        login("demo", "demo");
        Device.portal().reset();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(device.idleUntil(() -> Device.portal().received.size() >= 3, 10000));
        assertEquals("maxCubeState {}", Device.portal().received.get(0));
        assertTrue(Device.portal().received.get(1).startsWith("login "));
        assertEquals("maxCubeState {}", Device.portal().received.get(2));
        assertEquals(5, count("room_title_tv"));
    }

    @Test
    public void theModelStoredOnPauseIsComparedWithAtTheNextStart() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_title_container", 0);
        device.controller.pause();
        assertTrue(device.activity.getSharedPreferencesHelper().getData().contains("\"isExpanded\":false"));
        start();
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 5, 10000));
        closeActivationNotice();
        poll();
        device.idle(1000);
        assertEquals(3, count("room_mode_container"));
    }
}
