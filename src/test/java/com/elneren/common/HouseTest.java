/*
 * Tests the main overview after demo logs in. It checks the titles, temperatures and error rows of
 * the house and its five rooms, and polling that picks up a change made at the portal. It also
 * checks that house eco mode sends a permanent temperature for each room, and that title clicks
 * collapse panels that stay collapsed across a poll.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import device.Device;

public class HouseTest extends Jobs {

    @Test
    public void theOverviewShowsTheHouseAndEveryRoom() throws Exception {
        start();
        login("demo", "demo");
        assertEquals(Arrays.asList("Living room", "Bedroom", "Kitchen", "Garage", "Hall"), texts("room_title_tv"));
        // An empty text stands where a room shows no actual temperature.
        assertEquals(Arrays.asList("20.5°", "19.0°", "", "12.5°", ""), texts("room_actual_temperature_tv"));
        assertEquals(Arrays.asList("21.0°", "18.5°", "20.0°", "---"), texts("room_point_temperature_tv"));
        assertEquals(Arrays.asList("Battery low", "Transmit error", "Not initialized",
                "Battery low", "Transmit error", "Not initialized", ""), texts("room_error_message_tv"));
        // the house's last row, and the first row of each room but the one with the open window
        assertEquals(4, count("room_error_tool_button"));
        assertEquals(1, count("window_iv"));
        assertEquals(1, count("room_switching_actor_on_bt"));
        // the room without devices shows "---" (above), stays collapsed and does not expand
        device.click("room_title_container", 4);
        assertEquals(4, count("room_mode_container"));
    }

    @Test
    public void pollingShowsAChangeMadeAtThePortal() throws Exception {
        start();
        login("demo", "demo");
        // The change at the portal sets demo's room 2 to 22.5. poll moves the looper 30 seconds on
        // so that the next poll fetches it.
        Device.portal().change("demo", 2, "Permanently", 22.5f);
        poll();
        assertTrue(device.idleUntil(() -> texts("room_point_temperature_tv").contains("22.5°"), 10000));
        // The status line shows the hour and minute of the last refresh.
        assertTrue(device.text("status_date", 0).matches("Status \\d\\d:\\d\\d"));
    }

    @Test
    public void houseModesSetEveryRoomAndGoOutRoomByRoom() throws Exception {
        start();
        login("demo", "demo");
        device.click("house_eco_bt", 0);
        assertEquals(Arrays.asList("17.0°", "16.0°", "16.5°", "---"), texts("room_point_temperature_tv"));
        assertTrue(device.idleUntil(() -> roomRequests().size() == 5, 5000));
        // Requests are sorted, so they run by room id. Whole temperatures go out without a
        // decimal, as 17, while a half goes as 16.5. Rooms 4 and 5 also get 15 and 4.5.
        assertEquals(Arrays.asList("setRoomPermanentMode {\"roomId\":1,\"temperature\":17}",
                "setRoomPermanentMode {\"roomId\":2,\"temperature\":16}",
                "setRoomPermanentMode {\"roomId\":3,\"temperature\":16.5}",
                "setRoomPermanentMode {\"roomId\":4,\"temperature\":15}",
                "setRoomPermanentMode {\"roomId\":5,\"temperature\":4.5}"), roomRequests());
    }

    @Test
    public void titlesCollapseAndExpandTheirPanelsAcrossRefreshes() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_title_container", 0);
        device.click("house_title_tv", 0);
        // Idling lets the collapse animations finish before the views are counted.
        device.idle(1000);
        assertEquals(3, count("room_mode_container"));
        assertEquals(4, count("room_point_temperature_tv"));
        assertEquals(0, count("house_eco_bt"));
        poll();
        device.idle(2000);
        // After the poll's refresh the first room and the house panel are still collapsed, so the
        // collapse state survives a refresh.
        assertEquals(3, count("room_mode_container"));
        assertEquals(0, count("house_eco_bt"));
        device.click("room_title_container", 0);
        device.click("house_title_tv", 0);
        device.idle(1000);
        assertEquals(4, count("room_mode_container"));
        assertEquals(1, count("house_eco_bt"));
    }
}
