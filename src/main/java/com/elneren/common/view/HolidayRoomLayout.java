/*
 * Inflates the holiday room picker layout into this LinearLayout when built from XML, and adds no
 * behaviour of its own.
 */
package com.elneren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elneren.common.R;

public class HolidayRoomLayout extends LinearLayout {
    public HolidayRoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.holiday_room_picker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
