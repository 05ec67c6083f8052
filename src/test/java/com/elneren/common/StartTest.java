/*
 * Checks how MainActivity starts. Without stored credentials only the login dialog shows and the
 * action bar hides its title. With a user name and password saved through SharedPreferencesHelper
 * before start, the app logs in by itself and shows the five rooms, the living room first.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.elneren.common.helper.SharedPreferencesHelper;

public class StartTest extends Jobs {

    @Test
    public void withoutStoredUserTheLoginDialogShows() throws Exception {
        start();
        assertEquals(1, count("login_send_bt"));
        assertEquals(0, count("room_title_tv"));
        // The bitwise and keeps only DISPLAY_SHOW_TITLE, so zero means the title is not shown.
        assertEquals(0, device.activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void withStoredUserTheStartLogsInByItself() throws Exception {
        SharedPreferencesHelper stored = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        stored.saveUsername("demo");
        stored.savePassword("demo");
        start();
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 5, 10000));
        assertEquals(0, count("login_send_bt"));
        assertEquals("Living room", device.text("room_title_tv", 0));
    }
}
