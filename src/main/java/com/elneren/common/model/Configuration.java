/*
 * Keeps app-wide settings in static fields, so every caller shares one copy for the life of the
 * process. The interval setters take seconds and store milliseconds, while the poll list is stored
 * in seconds and converted on each read.
 */
package com.elneren.common.model;

import android.util.Log;

import java.util.Arrays;

public class Configuration {
    /**
     * Multiplier from seconds to milliseconds; inputs above 2,147,483 seconds overflow int once
     * scaled.
     */
    public static final int ONE_SECOND_IN_MILLIS = 1000;

    private static String configBaseUrl;
    private static int configPushInterval;
    private static int configLingerTime;
    private static int[] configPeriodicPolls;
    private static boolean actionBarImprintEnabled;

    public static String getConfigBaseUrl() {
        return configBaseUrl;
    }

    public static void setConfigBaseUrl(String configBaseUrl) {
        Configuration.configBaseUrl = configBaseUrl;
    }

    public static int getCONFIG_PUSH_INTERVAL_IN_MILLIS() {
        return configPushInterval;
    }

    public static void setConfigPushInterval(int configPushInterval) {
        // Example: 30 seconds is stored as 30000, which the matching getter returns unchanged.
        Configuration.configPushInterval = configPushInterval * ONE_SECOND_IN_MILLIS;
    }

    public static int getCONFIG_LINGER_Time_IN_MILLIS() {
        return configLingerTime;
    }

    public static void setConfigLingerTime(int configLingerTime) {
        Configuration.configLingerTime = configLingerTime * ONE_SECOND_IN_MILLIS;
    }

    /**
     * Builds a fresh array on each call, so callers may change it without touching the stored
     * seconds; {5, 60} becomes {5000, 60000}. setConfigPeriodicPolls must run first, or reading
     * the length throws.
     */
    public static int[] getCONFIG_PERIODIC_POLLS_IN_MILLIS() {
        int[] pollTimes = new int[Configuration.configPeriodicPolls.length];

        for (int i = 0; i < Configuration.configPeriodicPolls.length; i++) {
            pollTimes[i] = configPeriodicPolls[i] * ONE_SECOND_IN_MILLIS;
        }
        Log.i("### dev", "pollTimes >> " + Arrays.toString(pollTimes));

        return pollTimes;
    }

    public static void setConfigPeriodicPolls(int[] configPeriodicPolls) {
        // The caller's array is kept by reference, so later changes to it show up in the next
        // read.
        Configuration.configPeriodicPolls = configPeriodicPolls;
    }

    public static boolean isActionBarImprintEnabled() {
        return actionBarImprintEnabled;
    }

    public static void setActionBarImprintEnabled(boolean actionBarImprintEnabled) {
        Configuration.actionBarImprintEnabled = actionBarImprintEnabled;
    }
}
