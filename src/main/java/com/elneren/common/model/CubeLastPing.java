/*
 * Carries the cube's last contact time as the raw string from the data, along with an outdated
 * flag, and parses the string into a Date only when asked.
 */
package com.elneren.common.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CubeLastPing {
    private String date;
    private boolean outdated;

    public String getDateString() {
        return date;
    }

    /**
     * Creates a new formatter on each call; the pattern expects a date, a 'T', a time with
     * milliseconds, then zone text. Text that fails to parse is logged and yields null, so callers
     * must handle null.
     */
    public Date getDate() {
        Date cubeCommunicationDate;
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSzzz");
        try {
            cubeCommunicationDate = myFormat.parse(date);
        } catch (ParseException e) {
            cubeCommunicationDate = null;
            Log.e("### dev", "error on parsing date >>" + e);
        }
        return cubeCommunicationDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }
}
