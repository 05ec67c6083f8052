/*
 * Checks the login flow of MainActivity on the Robolectric device against the local portal on
 * Device.PORT. It covers a good login, field checks, rejected credentials, failing state answers,
 * logout, an expired session and the model stored on pause. To get a different state answer, a
 * test stops the shared portal and starts a Portal subclass on the same port that changes only the
 * /maxCubeState reply. The @After method stops that subclass and restarts the shared portal, so
 * the next test finds the usual server. Request counts are read from the portal's received list as
 * strings such as "login ..." and "maxCubeState {}".
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.elneren.common.helper.SharedPreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;

import device.Device;
import fi.iki.elonen.NanoHTTPD.Response;
import portal.Portal;

public class LoginTest extends Jobs {

    /**
     * The portal started by stateAnswering, or null while the shared portal serves;
     * bringBackTheStandIn checks it to know whether anything must be undone.
     */
    private Portal replaced;

    /** Puts a portal whose state answer is this one in the stand-in's place, until the test ends. */
    private Portal stateAnswering(Response.IStatus status, String body) throws IOException {
        // The shared portal has to stop first, since the replacement binds the same port.
        Device.portal().stop();
        replaced = new Portal(Device.PORT, new File("stubs/accounts.json")) {
            @Override
            public Response serve(IHTTPSession session) {
                // The normal handling runs for every request, this one included, and only
                // afterwards is the state reply swapped for the fixed one.
                Response response = super.serve(session);
                if (session.getUri().equals("/maxCubeState")) {
                    response = newFixedLengthResponse(status, "text/plain", body);
                    response.closeConnection(true);
                }
                return response;
            }
        };
        replaced.start();
        return replaced;
    }

    @After
    public void bringBackTheStandIn() throws IOException {
        // Only a test that called stateAnswering has something to undo; other tests leave the
        // shared portal running.
        if (replaced != null) {
            replaced.stop();
            replaced = null;
            Device.portal().start();
        }
    }

    /**
     * Counts the received entries that begin with "login ", whatever their arguments.
     */
    private long logins(Portal portal) {
        return portal.received.stream().filter(request -> request.startsWith("login ")).count();
    }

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
        // Only the user name is filled in, so the send button must flag the empty password, and
        // the portal must receive nothing at all.
        device.click("login_send_bt", 0);
        EditText password = (EditText) device.view("login_password_et", 0);
        assertNotNull(password.getError());
        assertTrue(Device.portal().received.isEmpty());
        device.type("login_password_et", "demo");
        // Typing into the password field clears the error that the failed send put on it.
        assertNull(password.getError());
    }

    @Test
    public void wrongCredentialsShowTheErrorDialogWhichLeadsBackToLogin() throws Exception {
        start();
        send("demo", "wrong");
        // The error dialog appears only after the portal's reply, so the test waits up to ten
        // seconds instead of checking at once.
        assertTrue(device.idleUntil(() -> count("error_bt") == 1, 10000));
        device.click("error_bt", 0);
        assertEquals(0, count("error_bt"));
        login("demo", "demo");
        assertEquals(5, count("room_title_tv"));
    }

    @Test
    public void afterARotationWrongCredentialsStillShowTheErrorDialog() throws Exception {
        start();
        // rotate recreates the activity, and the new one must show the login dialog again before
        // the wrong credentials are sent.
        device.rotate();
        assertEquals(1, count("login_send_bt"));
        send("demo", "wrong");
        assertTrue(device.idleUntil(() -> count("error_bt") == 1, 10000));
    }

    @Test
    public void aStateThatFailsAgainAfterANewLoginLeadsBackToTheLoginDialog() throws Exception {
        start();
        Portal portal = stateAnswering(Response.Status.INTERNAL_ERROR, "");
        // With the state answering 500, the app is expected to log in exactly once more. The test
        // waits for the second login, idles one more second so a third would have time to arrive,
        // then requires exactly two.
        send("demo", "demo");
        // one login again after the failed state, and no more
        assertTrue(device.idleUntil(() -> logins(portal) >= 2, 5000));
        device.idle(1000);
        assertEquals(2, logins(portal));
        assertEquals(1, count("login_send_bt"));
    }

    @Test
    public void anEmptyStateOnTheFirstRunLeadsBackToTheLoginDialog() throws Exception {
        start();
        // A 200 reply with an empty body on the very first run must not show rooms but bring back
        // the login dialog.
        stateAnswering(Response.Status.OK, "");
        send("demo", "demo");
        assertTrue(device.idleUntil(() -> count("login_send_bt") == 1, 5000));
        assertEquals(0, count("room_title_tv"));
    }

    @Test
    public void logoutStopsPollingAndAnotherUserGetsTheirHouse() throws Exception {
        start();
        login("demo", "demo");
        // Logout must stop the polling thread and show the login dialog; the guest account then
        // shows a single room, Office.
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
        // After reset the received list starts over, so its first entry is the next state request.
        // That request is expected to be followed by a fresh login and a repeated state request.
        Device.portal().reset();
        // Moving the looper clock on by five seconds lets the next timed poll fire without waiting
        // in real time.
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
        // Clicking the first room's title changes its expansion; the pause that follows must store
        // the model with "isExpanded":false in it.
        device.click("room_title_container", 0);
        device.controller.pause();
        assertTrue(device.activity.getSharedPreferencesHelper().getData().contains("\"isExpanded\":false"));
        // A new activity starts from what was stored; after the rooms come back and a poll, three
        // room_mode_container views are expected among the five rooms.
        start();
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 5, 10000));
        closeActivationNotice();
        poll();
        device.idle(1000);
        assertEquals(3, count("room_mode_container"));
    }

    @Test
    public void aStoredRoomThatThePortalNoLongerHasGivesWayToItsRooms() throws Exception {
        start();
        login("demo", "demo");
        device.controller.pause();
        SharedPreferencesHelper store = device.activity.getSharedPreferencesHelper();
        // Stored room id 5 becomes 6. The lookahead makes only a whole 5 followed by a comma or
        // brace match, so "id":50 would be left alone. The next start must still show the portal's
        // five rooms.
        store.saveData(store.getData().replaceFirst("\"id\":5(?=[,}])", "\"id\":6"));
        start();
        assertTrue(device.idleUntil(() -> count("room_title_tv") == 5, 10000));
    }
}
