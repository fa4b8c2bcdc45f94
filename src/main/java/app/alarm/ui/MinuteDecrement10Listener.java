/*
 * Moves the activity's time picker ten minutes earlier. It works from pickerHour and pickerMinute
 * and writes the result through pickerHourValue and pickerMinuteValue.
 */
package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class MinuteDecrement10Listener implements android.view.View.OnClickListener {

  public final AlarmActivity activity;

  public MinuteDecrement10Listener(AlarmActivity activity) {
      this.activity = activity;
  }

  // steps the picker back by ten minutes, wrapping the hour when needed
  @Override
  public void onClick(View v) {
      // Example: 7:05 goes to 6:55, and 0:05 wraps to 23:55. pickerHourValue and pickerMinuteValue hold
      // the new values only temporarily.
      activity.pickerMinuteValue = activity.pickerMinute - 10;
      if (activity.pickerMinuteValue < 0) {
          activity.pickerHourValue = activity.pickerHour - 1;
          if (activity.pickerHourValue < 0) {
              activity.pickerHourValue = activity.pickerHourValue + 24;
          }
          activity.pickerMinuteValue = activity.pickerMinuteValue + 60;
      } else {
          activity.pickerHourValue = activity.pickerHour;
      }
      // The picker takes hours 0 to 23 and minutes 0 to 59, and the wrap above keeps both in
      // range. For example, 0:03 gives -7, then the hour becomes -1+24=23 and the minute -7+60=53.
      activity.timePicker.setCurrentHour(activity.pickerHourValue);
      activity.timePicker.setCurrentMinute(activity.pickerMinuteValue);
  }
}
