/*
 * Works the room list through its buttons. It checks the set point texts shown and the room
 * requests the portal receives once the push interval has passed. Portal.change edits a room of an
 * account, either before login to set a room's mode or between polls to overturn a local edit. The
 * pushed helper waits for the expected number of requests and then one second more, so an extra or
 * repeated request shows up in its list.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import device.Device;

public class RoomTest extends Jobs {

    /** Waits for this many room requests, and a second more for any that shouldn't come. */
    private List<String> pushed(int count) {
        // Up to 8 s for the expected requests, then one more second in which any extra request
        // would arrive.
        assertTrue(device.idleUntil(() -> roomRequests().size() >= count, 8000));
        device.idle(1000);
        return roomRequests();
    }

    @Test
    public void plusAndMinusGoOutOnceAfterThePushInterval() throws Exception {
        start();
        // Room 3 starts in Temporary mode at 20.0 so that its plus button can be tested.
        Device.portal().change("demo", 3, "Temporary", 20f);
        login("demo", "demo");
        // plus buttons: living room (Auto), kitchen (Temporary)
        device.click("room_plus_bt", 1);
        device.click("room_plus_bt", 1);
        device.click("room_minus_bt", 0);
        // Two plus taps take room 3 from 20.0 to 21.0 and one minus takes room 1 to 20.5. Each
        // room still sends only one request, and room 3's goes out as Permanent mode.
        assertEquals(Arrays.asList("20.5°", "18.5°", "21.0°", "---"), texts("room_point_temperature_tv"));
        assertTrue(device.view("room_manual_bt", 2).isSelected());
        assertEquals(Arrays.asList("setRoomAutoModeWithTemperature {\"roomId\":1,\"temperature\":20.5}",
                "setRoomPermanentMode {\"roomId\":3,\"temperature\":21}"), pushed(2));
    }

    @Test
    public void modeButtonsSendAutoAndPermanentMode() throws Exception {
        start();
        login("demo", "demo");
        device.click("room_auto_bt", 2);
        device.click("room_manual_bt", 0);
        // Room 1's shown 21.0° is the temperature its Permanent request carries, written as 21.
        assertEquals(Arrays.asList("21.0°", "18.5°", "19.5°", "---"), texts("room_point_temperature_tv"));
        assertEquals(Arrays.asList("setRoomAutoMode {\"roomId\":3}",
                "setRoomPermanentMode {\"roomId\":1,\"temperature\":21}"), pushed(2));
    }

    @Test
    public void theSwitchingActorSendsOnAndOff() throws Exception {
        start();
        login("demo", "demo");
        // Room 4 on sends Permanent mode at 25 and off sends it at 15; after off, the list holds
        // both requests.
        device.click("room_switching_actor_on_bt", 0);
        assertEquals(Arrays.asList("setRoomPermanentMode {\"roomId\":4,\"temperature\":25}"), pushed(1));
        device.click("room_switching_actor_off_bt", 0);
        assertEquals(Arrays.asList("setRoomPermanentMode {\"roomId\":4,\"temperature\":15}",
                "setRoomPermanentMode {\"roomId\":4,\"temperature\":25}"), pushed(2));
    }

    @Test
    public void aLocalChangeLingersThenThePortalWins() throws Exception {
        start();
        login("demo", "demo");
        // The time is taken before the click, so edited + 8500 lies at least half a second past
        // the end of the 8 s linger.
        long edited = System.currentTimeMillis();
        device.click("room_plus_bt", 1);
        assertTrue(device.idleUntil(() -> roomRequests().size() == 1, 8000));
        // The portal sets room 3 to 20.0 while the local 20.5 still lingers; the poll must leave
        // 20.5 shown, and only a poll after the linger shows 20.0.
        Device.portal().change("demo", 3, "Permanently", 20f);
        poll();
        device.idle(1000);
        assertEquals("20.5°", texts("room_point_temperature_tv").get(2));
        device.idle(edited + 8500 - System.currentTimeMillis());
        poll();
        assertTrue(device.idleUntil(() -> texts("room_point_temperature_tv").get(2).equals("20.0°"), 5000));
    }
}
