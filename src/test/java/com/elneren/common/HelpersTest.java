/*
 * Tests helpers one by one. It checks TimePicker5Intervals's five-minute spinner and its plain
 * clock mode, and the HolidayRoomLayout inflated from holiday_room. It also checks TestHelper's
 * canned activation, its series of test changes tied to a counter, and its writing of JSON to the
 * card directory.
 */
package com.elneren.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.elneren.common.helper.TimePicker5Intervals;
import com.elneren.common.model.Backend;
import com.elneren.common.model.ProductActivation;
import com.elneren.common.model.Room;
import com.elneren.common.test.TestHelper;
import com.elneren.common.view.HolidayRoomLayout;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HelpersTest extends Jobs {

    @Test
    public void timePicker5IntervalsOffersFiveMinuteSteps() throws Exception {
        start();
        TimePicker5Intervals picker = new TimePicker5Intervals(device.activity);
        // Finds the platform's minute NumberPicker by the id name "minute" in the android package.
        NumberPicker minutes = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        assertArrayEquals(new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"},
                minutes.getDisplayedValues());
        // The twelve steps are indices 0 to 11. setCurrentMinute takes an index and
        // getCurrentMinute gives minutes, so 7 gives 7 × 5 = 35.
        assertEquals(11, minutes.getMaxValue());
        picker.setCurrentMinute(7);
        assertEquals(35, (int) picker.getCurrentMinute());
        // a clock has no minute spinner: its minutes are plain ones
        TimePicker5Intervals clock = new TimePicker5Intervals(new ContextThemeWrapper(device.activity, android.R.style.Theme_Material_Light),
                null, android.R.attr.timePickerStyle);
        // In the clock style the minute goes in and comes out unchanged: 37 stays 37.
        clock.setCurrentMinute(37);
        assertEquals(37, (int) clock.getCurrentMinute());
    }

    @Test
    public void holidayRoomLayoutHoldsTheRow() throws Exception {
        start();
        View row = LayoutInflater.from(device.activity).inflate(R.layout.holiday_room, null);
        assertTrue(row instanceof HolidayRoomLayout);
        assertNotNull(row.findViewById(R.id.holiday_room_name));
        assertNotNull(row.findViewById(R.id.holiday_room_box));
    }

    @Test
    public void theCannedActivationAsksToInformAboutExpiry() {
        ProductActivation activation = new Gson().fromJson(TestHelper.getBuildTestProductString(), ProductActivation.class);
        // The canned answer asks to inform about expiry with 0 days left.
        assertTrue(activation.isInformAboutExpiry());
        assertEquals(0, activation.getDaysTillExpiry());
    }

    @Test
    public void testChangesAddAThermostatThenShutterContacts() {
        Backend backend = new Gson().fromJson("{\"rooms\":[{\"id\":1,\"devices\":[]},{\"id\":2,\"devices\":[]}]}", Backend.class);
        List<Room> rooms = backend.getRooms();
        // At the starting counter value a call adds nothing. After one increment a call adds a
        // WallMountedThermostat to the second room and renames it "Test Room". After another
        // increment two calls bring that room to three devices, the third a ShutterContact. The
        // first room stays empty throughout.
        TestHelper.createTestChanges(backend);
        assertEquals(0, rooms.get(1).getDevices().size());
        TestHelper.incrementTestCounter();
        TestHelper.createTestChanges(backend);
        assertEquals("WallMountedThermostat", rooms.get(1).getDevices().get(0).getDeviceType());
        assertEquals("Test Room", rooms.get(1).getName());
        TestHelper.incrementTestCounter();
        TestHelper.createTestChanges(backend);
        TestHelper.createTestChanges(backend);
        assertEquals("ShutterContact", rooms.get(1).getDevices().get(2).getDeviceType());
        assertEquals(3, rooms.get(1).getDevices().size());
        assertEquals(0, rooms.get(0).getDevices().size());
    }

    @Test
    public void writeJsonToSdCardWritesWhereTheCardExistsAndOnlyLogsElsewhere() throws Exception {
        File card = new File("/sdcard");
        File file = new File(card, "backend_file_new.json");
        // Without the card directory the write fails and only logs "error writing response" under
        // the tag "### dev", with no exception.
        assertFalse(card.exists());
        TestHelper.writeJsonToSdCard("{}");
        assertTrue(ShadowLog.getLogsForTag("### dev").get(0).msg.startsWith("error writing response"));
        assertTrue(card.mkdir());
        try {
            TestHelper.writeJsonToSdCard("{\"rooms\":[]}");
            assertEquals("{\"rooms\":[]}", new String(Files.readAllBytes(file.toPath())));
        } finally {
            // The finally block removes the file and the directory so later tests start without
            // the card.
            file.delete();
            card.delete();
        }
    }
}
