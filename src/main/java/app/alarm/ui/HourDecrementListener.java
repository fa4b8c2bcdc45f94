package app.alarm.ui;

import android.view.View;

import com.raltelio.talkalarmclock.AlarmActivity;

public class HourDecrementListener implements android.view.View.OnClickListener {

  public final AlarmActivity activity;

  public HourDecrementListener(AlarmActivity activity) {
      this.activity = activity;
  }

  // steps the picker back by ten minutes, wrapping the hour when needed
  @Override
  public void onClick(View v) {
      // Example: 7:05 goes to 6:55, and 0:05 wraps to 23:55. The unused fields hold the new values
      // only temporarily.
      activity.unusedQuestion = activity.pickerMinute - 10;
      if (activity.unusedQuestion < 0) {
          activity.unusedHour = activity.pickerHour - 1;
          if (activity.unusedHour < 0) {
              activity.unusedHour = activity.unusedHour + 24;
          }
          activity.unusedQuestion = activity.unusedQuestion + 60;
      } else {
          activity.unusedHour = activity.pickerHour;
      }
      activity.timePicker.setCurrentHour(activity.unusedHour);
      activity.timePicker.setCurrentMinute(activity.unusedQuestion);
  }
}
