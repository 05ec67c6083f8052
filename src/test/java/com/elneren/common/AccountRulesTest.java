/*
 * Checks SharedPreferencesHelper's account rules and ApiClient's requests under Robolectric. The
 * store tests cover a store written with another version number, data kept per user name, the
 * holiday temperature's default and the changed-user flag. The request test drives ApiClient with
 * a handler that records the status code and the body. It waits on a Device until an answer
 * arrives and then reads the list of requests the portal received.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elneren.common.backend.ApiClient;
import com.elneren.common.helper.SharedPreferencesHelper;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.CubeLastPing;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeOfAnotherVersionIsWiped() {
        // commit writes synchronously, so the version-0 entries are in the store before the next
        // helper reads it.
        context.getSharedPreferences("MAX_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putInt("version", 0).putString("username", "demo").commit();
        // A fresh helper does not count the user in a version-0 store as known. After a save
        // through a current helper, a fresh helper does.
        assertFalse(new SharedPreferencesHelper(context).isUserKnown());
        SharedPreferencesHelper current = new SharedPreferencesHelper(context);
        current.saveUsername("demo");
        assertTrue(new SharedPreferencesHelper(context).isUserKnown());
    }

    @Test
    public void dataIsKeptPerUserName() {
        SharedPreferencesHelper store = new SharedPreferencesHelper(context);
        store.saveUsername("demo");
        store.saveData("house of demo");
        store.saveUsername("guest");
        // A name with nothing saved reads as an empty string, and switching back to demo brings
        // demo's data back.
        assertEquals("", store.getData());
        store.saveData("house of guest");
        store.saveUsername("demo");
        assertEquals("house of demo", store.getData());
    }

    @Test
    public void holidayTemperatureDefaultsTo21() {
        SharedPreferencesHelper store = new SharedPreferencesHelper(context);
        // A delta of 0 makes these exact float checks. 21 and 17.5 are both exact in binary.
        assertEquals(21f, store.getHolidayTemperature(), 0);
        store.setHolidayTemperature(17.5f);
        assertEquals(17.5f, new SharedPreferencesHelper(context).getHolidayTemperature(), 0);
    }

    @Test
    public void userChangedComparesWithTheLastNameSaved() {
        SharedPreferencesHelper store = new SharedPreferencesHelper(context);
        store.saveUsername("demo");
        // The first save in a fresh store counts as a change, saving the same name again does not,
        // and a different name does.
        assertTrue(store.isUserChanged());
        store.saveUsername("demo");
        assertFalse(store.isUserChanged());
        store.saveUsername("guest");
        assertTrue(store.isUserChanged());
    }

    @Test
    public void cubeLastPingReadsThePortalsFormOrNothing() {
        CubeLastPing ping = new CubeLastPing();
        ping.setDate("2026-12-17T10:26:02.123+0100");
        // Only the full form with milliseconds and a numeric zone parses. The form without seconds
        // and zone gives null rather than an exception.
        assertEquals(1797499562123L, ping.getDate().getTime());
        ping.setDate("2026-12-17 10:26");
        assertNull(ping.getDate());
    }

    private String answer;
    private int status;

    private AsyncHttpResponseHandler handler() {
        // answer is reset to null so that send waits for this request's answer and not an earlier
        // one. onFailure sets it to an empty string so the wait also ends when the request fails.
        answer = null;
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                status = statusCode;
                answer = new String(body);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                status = statusCode;
                answer = "";
            }
        };
    }

    private String send(Runnable request) {
        request.run();
        // Runs the device until the handler has set answer, with 5000 as the limit.
        new Device().idleUntil(() -> answer != null, 5000);
        return answer;
    }

    @Test
    public void requestsCarryJsonBodiesAndTheCurrentSessionToken() throws Exception {
        Configuration.setConfigBaseUrl(context.getString(R.string.EQPortalBaseURL));
        Device.portal().reset();
        send(() -> ApiClient.login(context, "demo", "demo", handler()));
        // Each received entry is the operation name followed by the JSON body.
        assertEquals("login {\"username\":\"demo\",\"password\":\"demo\"}", Device.portal().received.get(0));
        // a restarted portal forgets the first token: only the second one is valid
        Device.portal().reset();
        String token = send(() -> ApiClient.login(context, "demo", "demo", handler()));
        // The login answer's body is used as the session token as it stands.
        ApiClient.setSessionToken(token);
        send(() -> ApiClient.setRoomTemporaryMode(3, 20.5f, "2026-12-18T10:00:00.000+0100", context, handler()));
        assertEquals(200, status);
        // The room id and 20.5 go out as JSON numbers and the date as the string given.
        assertEquals("setRoomTemporaryMode {\"roomId\":3,\"temperature\":20.5,\"date\":\"2026-12-18T10:00:00.000+0100\"}",
                Device.portal().received.get(1));
        send(() -> ApiClient.setRoomAutoMode(3, context, handler()));
        assertEquals("setRoomAutoMode {\"roomId\":3}", Device.portal().received.get(2));
        ApiClient.resetSessionToken();
        send(() -> ApiClient.maxCubeState(handler()));
        // Once the token is reset, the cube state request is refused with 401 and goes through
        // onFailure.
        assertEquals(401, status);
    }
}
