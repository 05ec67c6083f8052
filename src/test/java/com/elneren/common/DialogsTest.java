/*
 * Tests the main activity's dialogs through the Jobs helpers. These are the activation dialog for
 * demo's answer and for answers built in the test, the imprint opened from the home menu item, and
 * the no-internet dialog as the network goes and comes back, including across a pause and a
 * rotation.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.elneren.common.model.ProductActivation;
import com.google.gson.Gson;

import org.junit.Test;

import device.Device;

public class DialogsTest extends Jobs {

    @Test
    public void theExpiredActivationOffersQuitAndTheShop() throws Exception {
        start();
        login("demo", "demo");
        // login closed the activation notice with its shop button, which started a view intent for
        // the shop address. The notice is gone afterwards.
        Intent shop = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/heating", shop.getDataString());
        assertEquals(0, count("product_activation_message_tv"));
        device.menu("logout_item_abs");
        // Sending the login without the helper leaves the notice open to read. For demo's expired
        // activation the second button reads Quit, and pressing it finishes the activity.
        send("demo", "demo");
        assertTrue(device.idleUntil(() -> count("product_activation_message_tv") == 1, 10000));
        assertEquals("Your activation has expired.", device.text("product_activation_message_tv", 0));
        assertEquals("Go to Heating Shop", device.text("product_activation_go_to_bt", 0));
        assertEquals("Quit", device.text("product_activation_remind_or_close_bt", 0));
        device.click("product_activation_remind_or_close_bt", 0);
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void theOtherAnswersRemindLater() throws Exception {
        start();
        String[] messages = {"Your activation expires in 5 days.", "Your activation expires today."};
        int[] days = {5, 1};
        for (int i = 0; i < days.length; i++) {
            // Builds the answer for each case: 5 days gives the "in 5 days" message and 1 gives
            // "today". Both offer Remind me later, which closes only the dialog.
            ProductActivation answer = new Gson().fromJson("{\"daysTillExpiry\":" + days[i]
                    + ",\"informAboutExpiry\":true,\"businessName\":\"Shop\",\"webShopURI\":\"https://shop.example/\"}", ProductActivation.class);
            device.activity.showProductActivationDialog().setProductActivation(answer);
            // Idling lets the dialog show before its views are read.
            device.idle(100);
            assertEquals(messages[i], device.text("product_activation_message_tv", 0));
            assertEquals("Remind me later", device.text("product_activation_remind_or_close_bt", 0));
            device.click("product_activation_remind_or_close_bt", 0);
            assertEquals(0, count("product_activation_message_tv"));
            assertFalse(device.activity.isFinishing());
        }
    }

    @Test
    public void homeOpensTheImprint() throws Exception {
        start();
        login("demo", "demo");
        device.menu("home");
        WebView imprint = (WebView) device.view("imprint_web_view", 0);
        assertEquals(device.activity.getString(R.string.imprint_html), shadowOf(imprint).getLastLoadData().data);
    }

    @Test
    public void withoutNetworkTheDialogShowsAndTheReturnGoesOn() throws Exception {
        start();
        login("demo", "demo");
        // The network drops while the activity is paused, so the dialog and the stopped polling
        // come from the check made on resume.
        device.controller.pause();
        device.network(false);
        device.controller.resume();
        device.idle(100);
        assertTrue(device.screen().contains("No internet connection."));
        assertFalse(device.activity.getPollingThread().isRunning());
        // Clearing the list makes the checks see only what is sent after the network returns:
        // first a login, then the cube state request.
        Device.portal().received.clear();
        device.network(true);
        device.idle(100);
        assertFalse(device.screen().contains("No internet connection."));
        assertTrue(device.idleUntil(() -> Device.portal().received.contains("maxCubeState {}"), 5000));
        assertTrue(Device.portal().received.get(0).startsWith("login "));
    }

    @Test
    public void losingTheNetworkWhileShownBringsTheDialogWhichARotationKeeps() throws Exception {
        start();
        login("demo", "demo");
        device.network(false);
        device.idle(100);
        assertTrue(device.screen().contains("No internet connection."));
        assertFalse(device.activity.getPollingThread().isRunning());
        device.rotate();
        // Splitting with -1 keeps trailing empty pieces, so the number of pieces minus one counts
        // the message's appearances. Exactly one dialog is shown after the rotation.
        assertEquals(1, device.screen().split("No internet connection.", -1).length - 1);
        Device.portal().received.clear();
        device.network(true);
        device.idle(100);
        assertFalse(device.screen().contains("No internet connection."));
        assertTrue(device.idleUntil(() -> Device.portal().received.contains("maxCubeState {}"), 5000));
    }
}
