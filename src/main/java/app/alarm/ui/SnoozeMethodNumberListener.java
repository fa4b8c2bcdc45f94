/*
 * Option button of the snooze method dialog that passes 1 and 4 to the activity's
 * showQuestionDialog. snoozeMethod and dataChanged are not set here.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SnoozeMethodNumberListener implements android.view.View.OnClickListener {

  public final AlarmActivity activity;
  public final AlertDialog dialog;

  public SnoozeMethodNumberListener(AlarmActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
      // The question dialog opens before this one closes.
      activity.showQuestionDialog(1, 4);
      dialog.dismiss();
  }
}
