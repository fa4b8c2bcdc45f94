/*
 * Option button of the snooze method dialog that sets snoozeMethod to 0;
 * SnoozeMethodConfirmListener sets 1 instead. Only these two options write snoozeMethod directly.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltelio.talkalarmclock.AlarmActivity;

public class SnoozeMethodTapListener implements android.view.View.OnClickListener {

  public final AlarmActivity activity;
  public final AlertDialog dialog;

  public SnoozeMethodTapListener(AlarmActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
      // The label is refreshed before the dialog closes, and dataChanged marks the edit as not yet
      // saved.
      activity.snoozeMethod = 0;
      activity.updateSnoozeMethodLabel();
      activity.dataChanged = true;
      dialog.dismiss();
  }
}
