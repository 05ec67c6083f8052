/*
 * Tests the holiday flow from the main screen. A tool button opens the holiday screen, plus and
 * minus set the temperature, and the date and time pickers set the end. Forward then sends
 * setRoomTemporaryMode for a single room, or for the house opens a chooser of rooms. pickTomorrow
 * returns the expected date text up to the minute, which each test matches at the start of the
 * sent date.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

import device.Device;

public class HolidayTest extends Jobs {

    /** Picks tomorrow at 10:00 on the shown holiday screen. */
    private String pickTomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        device.date(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        device.time(10, 0);
        // Only the part up to the minutes is fixed; seconds, milliseconds and zone follow in the
        // request.
        return String.format("%tY-%<tm-%<tdT10:00", tomorrow);
    }

    @Test
    public void aRoomGoesOnHolidayUntilThePickedMoment() throws Exception {
        start();
        login("demo", "demo");
        // the kitchen's error row carries the tool button: living room, kitchen
        device.click("room_error_tool_button", 2);
        device.click("room_plus_bt", 0);
        // The kitchen starts at 20.0, so one plus gives 20.5.
        assertEquals("20.5°", device.text("room_point_temperature_tv", 0));
        String until = pickTomorrow();
        device.click("go_forward_to_room_choice_button", 0);
        assertEquals(0, count("datePicker"));
        assertTrue(device.idleUntil(() -> roomRequests().size() == 1, 5000));
        String request = roomRequests().get(0);
        // The request text is passed as the message, so a failure shows what was sent.
        assertTrue(request, request.startsWith("setRoomTemporaryMode {\"roomId\":3,\"temperature\":20.5,\"date\":\"" + until));
        assertTrue(texts("room_error_device_tv").contains("Holiday"));
    }

    @Test
    public void aMomentAlreadyPastBringsTheAlertAndBackCloses() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_error_tool_button", 1);
        Calendar now = Calendar.getInstance();
        device.date(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // Midnight today is already past, so forward raises the alert, and no request is sent even
        // after 3000 of idling.
        device.time(0, 0);
        device.click("go_forward_to_room_choice_button", 0);
        assertTrue(device.screen().contains("Choose a moment after now"));
        device.idle(3000);
        assertEquals(Collections.emptyList(), roomRequests());
        // the alert's button
        device.click("button3", 0);
        // With the alert closed, the back-to-main button closes the holiday screen.
        device.click("go_back_to_main_view_button", 0);
        assertEquals(0, count("datePicker"));
    }

    @Test
    public void theHouseSendsTheHolidayTemperatureToTheChosenRooms() throws Exception {
        start();
        login("demo", "demo");
        // the house's last error row
        device.click("room_error_tool_button", 0);
        // The house screen starts from the default holiday temperature of 21.0, and one minus
        // makes it 20.5.
        assertEquals("21.0°", device.text("room_point_temperature_tv", 0));
        device.click("room_minus_bt", 0);
        String until = pickTomorrow();
        device.click("go_forward_to_room_choice_button", 0);
        // no garage (switching actor), no bedroom (open window)
        assertEquals(Arrays.asList("Living room", "Kitchen", "Hall"), texts("holiday_room_name"));
        // Tick the first row, go back and forward again: the chooser's new rows still show the
        // tick.
        device.click("holiday_room_box", 0);
        device.click("holiday_room_back_button", 0);
        assertEquals(0, count("holiday_room_name"));
        device.click("go_forward_to_room_choice_button", 0);
        // the rows are new: the tick stays shown
        assertTrue(((CheckBox) device.view("holiday_room_box", 0)).isChecked());
        device.click("holiday_room_box", 1);
        // The first and third rows are ticked, so room ids 1 and 3 get the request. roomRequests
        // sorts them, which puts id 1 first.
        device.click("holiday_room_ok_button", 0);
        assertEquals(0, count("holiday_room_name") + count("datePicker"));
        assertTrue(device.idleUntil(() -> roomRequests().size() == 2, 5000));
        String prefix = "setRoomTemporaryMode {\"roomId\":%d,\"temperature\":20.5,\"date\":\"" + until;
        assertTrue(roomRequests().get(0).startsWith(String.format(prefix, 1)));
        assertTrue(roomRequests().get(1).startsWith(String.format(prefix, 3)));
    }

    @Test
    public void aRotationKeepsTheChooserWhoseOkStillSends() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_error_tool_button", 0);
        device.click("room_minus_bt", 0);
        String until = pickTomorrow();
        device.click("go_forward_to_room_choice_button", 0);
        // Clearing the list lets the wait below see the cube state request of the automatic login
        // after the rotation.
        Device.portal().received.clear();
        device.rotate();
        assertEquals(Arrays.asList("Living room", "Kitchen", "Hall"), texts("holiday_room_name"));
        // the automatic login after the rotation checks the activation again
        closeActivationNotice();
        assertTrue(device.idleUntil(() -> Device.portal().received.contains("maxCubeState {}"), 5000));
        device.idle(500);
        // The rebuilt chooser still sends: ticking the second row sends the request for room id 3
        // alone.
        device.click("holiday_room_box", 1);
        device.click("holiday_room_ok_button", 0);
        assertTrue(device.idleUntil(() -> roomRequests().size() == 1, 5000));
        assertTrue(roomRequests().get(0).startsWith("setRoomTemporaryMode {\"roomId\":3,\"temperature\":20.5,\"date\":\"" + until));
        // one main screen after the next pause
        device.controller.pause();
        device.controller.resume();
        // Five room titles after a pause and resume show that only one main screen is left.
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 5, 5000));
    }

    @Test
    public void theBackKeyClosesTheChooserThenTheHolidayScreenThenTheApp() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_error_tool_button", 0);
        pickTomorrow();
        device.click("go_forward_to_room_choice_button", 0);
        // Each back press closes one level: the chooser, then the date screen, then the activity.
        device.back();
        assertEquals(0, count("holiday_room_name"));
        assertEquals(1, count("datePicker"));
        device.back();
        assertEquals(0, count("datePicker"));
        device.back();
        assertTrue(device.activity.isFinishing());
    }
}
