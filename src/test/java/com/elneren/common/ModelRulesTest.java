/*
 * Checks the model's rules on their own, building rooms and houses from JSON with Gson. The rules
 * cover Room's set point limits and texts, switching-actor detection, window and shutter contact
 * state, faulty devices, Configuration's seconds-to-milliseconds conversion and how long a
 * RoomSetting lingers. Two tests involve time. One runs PollingThread against a MainActivity
 * subclass that records each poll on the looper's clock. The other logs in on the device, edits
 * rooms in the model and checks which room requests reach the portal once the push interval has
 * passed.
 */
package com.elneren.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.elneren.common.backend.PollingThread;
import com.elneren.common.controller.MainActivity;
import com.elneren.common.model.App;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.House;
import com.elneren.common.model.Room;
import com.elneren.common.model.RoomSetting;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ModelRulesTest extends Jobs {

    /**
     * Device fields for a healthy device: radio Ok, state info Valid and an empty state.
     */
    private static final String OK = "\"radioState\":\"Ok\",\"stateInfo\":\"Valid\",\"state\":{}";

    private static Room room(String json) {
        return new Gson().fromJson(json, Room.class);
    }

    /**
     * Puts the given device objects into a room's devices array; only that field is set.
     */
    private static Room withDevices(String... devices) {
        return room("{\"devices\":[" + String.join(",", devices) + "]}");
    }

    /**
     * The name repeats the serial, so names read back identify each device; rest is spliced in
     * verbatim and must be a valid list of JSON members.
     */
    private static String device(String type, String serial, String rest) {
        return "{\"name\":\"" + serial + "\",\"deviceType\":\"" + type + "\",\"serialNumber\":\"" + serial + "\"," + rest + "}";
    }

    @Test
    public void setPointStaysWithinItsLimitsInHalfSteps() {
        // Traced: 30.0 + 0.5 = 30.5 reads ON, and a further increase leaves it at 30.5. Likewise
        // 5.0 − 0.5 = 4.5 reads OFF, and a further decrease stays at 4.5.
        Room warm = room("{\"setPointTemperature\":30.0}");
        warm.increasePointTemperature();
        assertEquals("ON", warm.getPointTemperatureString());
        warm.increasePointTemperature();
        assertEquals(30.5f, warm.getPointTemperature(), 0);
        Room cold = room("{\"setPointTemperature\":5.0}");
        cold.decreasePointTemperature();
        cold.decreasePointTemperature();
        assertEquals(4.5f, cold.getPointTemperature(), 0);
        assertEquals("OFF", cold.getPointTemperatureString());
        cold.increasePointTemperature();
        assertEquals("5.0°", cold.getPointTemperatureString());
        // Any set point step counts as a change to the room's setting.
        assertTrue(cold.isRoomSettingChanged());
        // An actual temperature of 0 shows as empty text rather than "0.0°".
        assertEquals("", room("{\"actualTemperature\":0}").getActualTemperatureString());
        assertEquals("21.5°", room("{\"actualTemperature\":21.5}").getActualTemperatureString());
    }

    @Test
    public void switchingActorsAreKnownBySerialWithoutWallThermostat() {
        // Each of these serials makes a room whose only device is that heating thermostat a
        // switching actor. HTE0000001, the bare "HTE", and adding a wall-mounted thermostat to the
        // room each rule it out.
        for (String serial : new String[]{"HTE9000001", "HTE7000001", "HTE8000001"}) {
            assertTrue(serial, withDevices(device("HeatingThermostat", serial, OK)).isSwitchingActor());
        }
        assertFalse(withDevices(device("HeatingThermostat", "HTE0000001", OK)).isSwitchingActor());
        assertFalse(withDevices(device("HeatingThermostat", "HTE", OK)).isSwitchingActor());
        assertFalse(withDevices(device("HeatingThermostat", "HTE9000001", OK),
                device("WallMountedThermostat", "WMT0000001", OK)).isSwitchingActor());
    }

    @Test
    public void shutterContactsTellOpenWindowsAndMissingInitialisation() {
        // One open shutter contact is enough for the room's window to count as open, even while
        // another contact reports nothing.
        Room open = withDevices(device("ShutterContact", "S1", "\"radioState\":\"Ok\",\"stateInfo\":\"Valid\",\"state\":{\"windowOpen\":true}"),
                device("ShutterContact", "S2", OK));
        assertTrue(open.isWindowOpen());
        assertFalse(open.isShutterContactNotInitialized());
        // NotInitialized state info marks the room's contact as not initialised, and is not taken
        // as an open window.
        Room unknown = withDevices(device("ShutterContact", "S3", "\"radioState\":\"Ok\",\"stateInfo\":\"NotInitialized\",\"state\":{}"));
        assertTrue(unknown.isShutterContactNotInitialized());
        assertFalse(unknown.isWindowOpen());
        // windowOpen reported by a heating thermostat does not make the room's window open.
        Room none = withDevices(device("HeatingThermostat", "H1", "\"radioState\":\"Ok\",\"stateInfo\":\"Valid\",\"state\":{\"windowOpen\":true}"));
        assertFalse(none.isWindowOpen());
    }

    @Test
    public void errorDevicesAreTheFaultyOnesOnce() {
        // Low battery, a radio error and a not-initialised contact each make a device faulty.
        // "lost" has two faults but must appear once, and the names come back in device order.
        String[] devices = {device("HeatingThermostat", "low", "\"radioState\":\"Ok\",\"stateInfo\":\"Valid\",\"state\":{\"batteryLow\":true}"),
                device("HeatingThermostat", "fine", OK),
                device("HeatingThermostat", "lost", "\"radioState\":\"Error\",\"stateInfo\":\"Valid\",\"state\":{\"batteryLow\":true}"),
                device("ShutterContact", "new", "\"radioState\":\"Ok\",\"stateInfo\":\"NotInitialized\",\"state\":{}")};
        House house = new Gson().fromJson("{\"devices\":[" + String.join(",", devices) + "]}", House.class);
        List<String> names = new ArrayList<>();
        house.getErrorDevices().forEach(device -> names.add(device.getName()));
        assertEquals(Arrays.asList("low", "lost", "new"), names);
        // A room holding the same devices gives the same three faulty devices.
        assertEquals(3, withDevices(devices).getErrorDevices().size());
    }

    @Test
    public void configurationTurnsSecondsIntoMilliseconds() {
        // The setters take seconds and the getters give milliseconds: 2 becomes 2000, 8 becomes
        // 8000, and {5, 10} becomes {5000, 10000}.
        Configuration.setConfigPushInterval(2);
        Configuration.setConfigLingerTime(8);
        int[] polls = {5, 10};
        Configuration.setConfigPeriodicPolls(polls);
        assertEquals(2000, Configuration.getCONFIG_PUSH_INTERVAL_IN_MILLIS());
        assertEquals(8000, Configuration.getCONFIG_LINGER_Time_IN_MILLIS());
        assertArrayEquals(new int[]{5000, 10000}, Configuration.getCONFIG_PERIODIC_POLLS_IN_MILLIS());
    }

    @Test
    public void roomSettingLingersFromItsLastChange() {
        RoomSetting setting = new RoomSetting(1);
        setting.setRoomSettingLingerTimeInterval(8000);
        setting.setControlMode("Auto");
        // After only a mode change, the linger time still equals the configured linger duration,
        // not a point in time.
        assertEquals(Configuration.getCONFIG_LINGER_Time_IN_MILLIS(), setting.getRoomSettingLingerTime());
        long before = System.currentTimeMillis();
        // A temperature change moves the linger end to the change's time plus 8000 ms, so it must
        // lie between before + 8000 and now + 8000.
        setting.setTemperature(20f);
        long lingerEnd = setting.getRoomSettingLingerTime();
        assertTrue(lingerEnd >= before + 8000 && lingerEnd <= System.currentTimeMillis() + 8000);
        // Setting the same temperature again is no change, and the linger end stays where it was.
        setting.setTemperature(20f);
        assertEquals(lingerEnd, setting.getRoomSettingLingerTime());
    }

    /** Records when the polling thread asks for the state, on the looper's clock. */
    public static class PollRecorder extends MainActivity {
        final List<Long> polls = new ArrayList<>();

        @Override
        public void performCubeStateUpdate() {
            polls.add(SystemClock.uptimeMillis());
        }
    }

    @Test
    public void pollingKeepsTheLastIntervalAndRestartsFromTheFirst() {
        // With intervals of 5, 10 and 30 s, the first poll comes 5 s after the start, and by 200 s
        // the polls have settled 30 s apart.
        Configuration.setConfigPeriodicPolls(new int[]{5, 10, 30});
        PollRecorder recorder = new PollRecorder();
        PollingThread polling = new PollingThread(recorder);
        long start = SystemClock.uptimeMillis();
        polling.startPollingMacCubeState();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(200));
        List<Long> polls = recorder.polls;
        // Exact equality holds because the looper's clock moves only when idleFor runs.
        assertEquals(start + 5000, (long) polls.get(0));
        int last = polls.size() - 1;
        assertEquals(30000, polls.get(last) - polls.get(last - 1));
        assertEquals(30000, polls.get(last - 1) - polls.get(last - 2));
        // A restart goes back to the first interval, so the two polls after it are 5000 ms apart.
        polling.restartTimedPolling();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(5000, polls.get(last + 2) - polls.get(last + 1));
        // Once stopped, no poll may come in the next 100 s.
        polling.stopHandlerThread();
        int count = polls.size();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(count, polls.size());
    }

    @Test
    public void roomSettingsSendWhatTheModeAsksForOnceTheirTimeIsDue() throws Exception {
        start();
        login("demo", "demo");
        device.idle(2500);
        // the mode each room came with is the baseline, not a change
        assertEquals(Collections.emptyList(), roomRequests());
        // no state answer in between: a room that it still shows unchanged would take its set point as changed too
        device.activity.getPollingThread().stopHandlerThread();
        App app = device.activity.getMainFragment().getApp();
        // Room 1 gets a new set point in its own mode, room 2 switches to Auto, room 3 switches to
        // Temporary with a set point, and room 5 switches to Permanently.
        Room auto = app.getRoomById(1);
        auto.setPointTemperature(22f);
        auto.getRoomSetting().setTemperature(22f);
        app.getRoomById(2).setControlMode("Auto");
        Room temporary = app.getRoomById(3);
        temporary.setControlMode("Temporary");
        temporary.setPointTemperature(23f);
        temporary.getRoomSetting().setTemperature(23f);
        app.getRoomById(5).setControlMode("Permanently");
        // One second after the edits nothing may have gone out yet, since sending waits for the
        // push interval.
        device.idle(1000);
        assertEquals(Collections.emptyList(), roomRequests());
        // Three requests are expected and room 3's Temporary change sends none; the extra second
        // catches any request beyond them.
        assertTrue(device.idleUntil(() -> roomRequests().size() >= 3, 8000));
        device.idle(1000);
        assertEquals(Arrays.asList("setRoomAutoMode {\"roomId\":2}",
                "setRoomAutoModeWithTemperature {\"roomId\":1,\"temperature\":22}",
                "setRoomPermanentMode {\"roomId\":5,\"temperature\":4.5}"), roomRequests());
    }
}
