package com.elneren.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** What the job tests share: the device, and a login through the login dialog. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {

    protected Device device;

    protected Device start() throws Exception {
        device = new Device().start();
        return device;
    }

    /** Fills in the login dialog and sends it. */
    protected void send(String name, String password) {
        device.type("login_name_et", name);
        device.type("login_password_et", password);
        device.click("login_send_bt", 0);
    }

    /** Logs in through the dialog and closes the activation notice that follows, as a user can: with its shop button. */
    protected void login(String name, String password) {
        send(name, password);
        closeActivationNotice();
        assertTrue(device.idleUntil(() -> !device.views("room_title_tv").isEmpty(), 10000));
    }

    protected void closeActivationNotice() {
        assertTrue(device.idleUntil(() -> count("product_activation_go_to_bt") == 1, 10000));
        device.click("product_activation_go_to_bt", 0);
    }

    protected int count(String idName) {
        return device.views(idName).size();
    }

    protected List<String> texts(String idName) {
        List<String> texts = new ArrayList<>();
        for (View view : device.views(idName)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Moves the looper's clock past the next poll. */
    protected void poll() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** The room requests that the stand-in received, sorted. */
    protected List<String> roomRequests() {
        List<String> requests = new ArrayList<>();
        for (String request : Device.portal().received) {
            if (request.startsWith("setRoom")) {
                requests.add(request);
            }
        }
        Collections.sort(requests);
        return requests;
    }
}
