package com.elneren.common.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class TimePicker5Intervals extends TimePicker {

  /** Whether the minute spinner was found and holds 5-minute slots. */
  private boolean fiveMinuteSlots;

  public TimePicker5Intervals(Context context) {
    this(context, null);
  }

  public TimePicker5Intervals(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Finds the platform's internal minute NumberPicker by reflection and turns it into 12 slots of
   * 5 minutes. If the id or view is not found, the trace is printed and the minutes stay
   * unchanged.
   */
  public TimePicker5Intervals(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    try {
      Class<?> classForId = Class.forName("com.android.internal.R$id");
      Field field = classForId.getField("minute");
      NumberPicker mMinuteSpinner = (NumberPicker) findViewById(field.getInt(null));
      if (mMinuteSpinner != null) {
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(11);
        String[] displayedValues = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        mMinuteSpinner.setDisplayedValues(displayedValues);
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        fiveMinuteSlots = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The spinner holds the slot index 0–11, scaled here to minutes: index 7 gives 35. Without the
   * spinner the minutes are plain ones.
   */
  @Override
  public Integer getCurrentMinute() {
    return fiveMinuteSlots ? super.getCurrentMinute() * 5 : super.getCurrentMinute();
  }
}
