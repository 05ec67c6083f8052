package com.elneren.common.test;

import android.util.Log;

import com.elneren.common.model.Backend;
import com.elneren.common.model.Devices;
import com.elneren.common.model.Room;
import com.elneren.common.model.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

// class for testing
public class TestHelper {
    /**
     * This drives createTestChanges. At 0 nothing changes, at 1 a thermostat is added, and above 1
     * a shutter contact is added on every call.
     */
    private static int testCounter = 0;

    // this method is only used to test the backend responses. it writes every backend response to a json file on the externel SDcard.

    /**
     * write a given string to an external sd card for testing purposes
     *
     * @param respone the string to be written
     */
    public static void writeJsonToSdCard(final String respone) {
        try {
            // The path is fixed and each call truncates the file, so only the latest response is
            // kept. The writer uses the platform default charset.
            final File myFile = new File("/sdcard/backend_file_new.json");
            myFile.createNewFile();
            final FileOutputStream fOut = new FileOutputStream(myFile);
            final OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(respone);
            myOutWriter.close();
            fOut.close();
        } catch (final Exception e) {
            Log.e("### dev", "error writing response to SdCard  >> ", e);
        }
    }

    // this method returns a prebuild json string for the inapppurchase test

    /**
     * simulates the end date of an in app purchase
     *
     * @return a json object containing in app purchase information
     */
    public static String getBuildTestProductString() {
        // The product data is fixed. daysTillExpiry is 0 and informAboutExpiry is true, so the
        // expiry notice is exercised. informationText is a string holding "{}", not a nested
        // object.
        return "{\n" +
                "\"activated\":true,\n" +
                "\"activationDate\":\"2013-04-08T10:26:02\",\n" +
                "\"expiryDate\":\"2013-04-10T10:26:02\",\n" +
                "\"daysTillExpiry\":0,\n" +
                "\"informAboutExpiry\":true,\n" +
                "\"webShopURI\":\"http://www.store.example\",\n" +
                "\"businessName\":\"Example Store\",\n" +
                "\"informationText\":\"{}\"" +
                "\n}";
    }

    // this method just simulates some changes on the last room for visual debugging.

    /**
     * simulates change in the app after loading json
     *
     * @param backend the built backend object
     */
    public static void createTestChanges(final Backend backend) {
        // This throws IndexOutOfBoundsException when the backend has no rooms.
        final Room lastRoom = backend.getRooms().get(backend.getRooms().size() - 1);

        // The device list of the last room grows by one on each call while the counter stays above
        // 1.
        if (testCounter == 1) {
            final Devices testDevice = new Devices();
            testDevice.setDeviceType("WallMountedThermostat");
            testDevice.setName("Wandthermostat NEU");
            final State state = new State();
            state.setBatteryLow(false);
            state.setSetPointTemperature(21.0f);
            state.setTransmitError(false);
            testDevice.setState(state);
            testDevice.setSerialNumber("IEQ0493671");
            testDevice.setRadioState("Ok");
            testDevice.setStateInfo("Valid");
            lastRoom.getDevices().add(testDevice);


            // This reads back the entry just appended, which is last in the list.
            Log.i("### dev", "device name >> " + lastRoom.getDevices().get(lastRoom.getDevices().size() - 1).getName());
            Log.i("### dev", "device type >> " + lastRoom.getDevices().get(lastRoom.getDevices().size() - 1).getDeviceType());
            lastRoom.setName("Test Room");

        } else if (testCounter > 1) {
            final Devices window = new Devices();
            window.setDeviceType("ShutterContact");
            window.setName("window Test");
            window.setStateInfo("Valid");
            window.setRadioAddress(354645);
            window.setSerialNumber("dgrdfh");
            window.setRadioState("Ok");
            final State state = new State();
            state.setBatteryLow(false);
            state.setSetPointTemperature(21.0f);
            state.setTransmitError(false);
            window.setState(state);
            lastRoom.getDevices().add(window);

            Log.i("### dev", "device name >> " + lastRoom.getDevices().get(lastRoom.getDevices().size() - 1).getName());
            Log.i("### dev", "device type >> " + lastRoom.getDevices().get(lastRoom.getDevices().size() - 1).getDeviceType());
        }
    }

    /**
     * increments the test counter for the method
     */
    public static void incrementTestCounter() {
        // createTestChanges changes nothing until this has been called at least once.
        testCounter++;
    }
}
