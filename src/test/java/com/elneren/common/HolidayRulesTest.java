/*
 * Tests the rules of the holiday screen. Picked minutes snap up to the half hour. A moment at
 * 23:30 on the same day a year ahead is accepted and sent with seconds, milliseconds and zone.
 * Each temperature edit on a room's holiday screen is stored at once as the holiday temperature.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;

public class HolidayRulesTest extends Jobs {

    private void openForTheHouse() {
        login("demo", "demo");
        // the house's last error row
        device.click("room_error_tool_button", 0);
    }

    @Test
    public void minutesSnapUpToHalfHours() throws Exception {
        start();
        openForTheHouse();
        TimePicker picker = (TimePicker) device.view("timePicker", 0);
        // Each triple is the picked minute, the minute shown and the hour shown, picked at hour
        // 10. 17 becomes 30, 30 and 1 also become 30, and 45 becomes 0 of hour 11.
        int[][] snaps = {{17, 30, 10}, {30, 30, 10}, {45, 0, 11}, {1, 30, 10}};
        for (int[] snap : snaps) {
            device.time(10, snap[0]);
            assertEquals(snap[1], picker.getMinute());
            assertEquals(snap[2], picker.getHour());
        }
    }

    @Test
    public void momentsAreTakenUpToTheEndOfTheSameDayAYearAhead() throws Exception {
        start();
        openForTheHouse();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        device.date(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH) + 1, nextYear.get(Calendar.DAY_OF_MONTH));
        device.time(23, 30);
        device.click("go_forward_to_room_choice_button", 0);
        // Three rooms are offered to choose from.
        assertEquals(3, count("holiday_room_name"));
        device.click("holiday_room_box", 0);
        device.click("holiday_room_ok_button", 0);
        assertTrue(device.idleUntil(() -> roomRequests().size() == 1, 5000));
        // the portal gets the picked moment with seconds, milliseconds and zone
        String date = String.format("%tY-%<tm-%<tdT23:30:\\d\\d\\.\\d{3}[+-]\\d{4}", nextYear);
        assertTrue(roomRequests().get(0), roomRequests().get(0).matches(".*\"date\":\"" + date + "\"}"));
    }

    @Test
    public void everyEditKeepsTheHolidayTemperature() throws Exception {
        start();
        login("demo", "demo");
        // kitchen: plus and minus
        device.click("room_error_tool_button", 2);
        device.click("room_plus_bt", 0);
        // Each press moves the temperature by 0.5 and stores it: 20.5 after one plus, and 19.5
        // after two minus.
        assertEquals(20.5f, device.activity.getSharedPreferencesHelper().getHolidayTemperature(), 0);
        device.click("room_minus_bt", 0);
        device.click("room_minus_bt", 0);
        assertEquals(19.5f, device.activity.getSharedPreferencesHelper().getHolidayTemperature(), 0);
        device.back();
        // garage (switching actor): on and off
        device.click("room_error_tool_button", 3);
        // A switching actor has no plus button. On stores 25 and off stores 15.
        assertEquals(0, count("room_plus_bt"));
        device.click("room_switching_actor_on_bt", 0);
        assertEquals(25f, device.activity.getSharedPreferencesHelper().getHolidayTemperature(), 0);
        device.click("room_switching_actor_off_bt", 0);
        assertEquals(15f, device.activity.getSharedPreferencesHelper().getHolidayTemperature(), 0);
    }
}
