/*
 * Runs the preview chosen from an alarm row's menu once the user confirms. It sets previewFlg on
 * that alarm's database row, cancels both scheduled broadcasts, stops both services and starts
 * SnoozeService. Database state passes through the adapter's fields (database, values,
 * changedRows) rather than locals. The row is found through the position fixed in the menu
 * listener. The cancels and the service restart run whether or not the update succeeded.
 */
package app.alarm.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.raltelio.talkalarmclock.AlarmReceiver;
import com.raltelio.talkalarmclock.AlarmService;
import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.SnoozeReceiver;
import com.raltelio.talkalarmclock.SnoozeService;

public class AlarmPreviewClickListener implements DialogInterface.OnClickListener {

  public final AlarmMenuItemClickListener row;

  public AlarmPreviewClickListener(AlarmMenuItemClickListener row) {
    this.row = row;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Marks the alarm row as previewed, then cancels pending broadcasts and restarts the snooze
    // service.
    AlarmListAdapter adapter = row.adapter;
    int position = row.position;
    SQLiteOpenHelper databaseHelper = new AlarmDatabaseHelper(Globals.storageContext);
    boolean databaseOpened = true;
    try {
      // getWritableDatabase throws SQLiteException when the database cannot be opened. The flag
      // records this, so the update and close below are skipped.
      adapter.database = databaseHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      databaseOpened = false;
    }
    if (databaseOpened) {
      adapter.values = new ContentValues();
      adapter.values.put("previewFlg", "true");
      // The flag is stored as the text "true", and the where argument is the alarm's _id converted
      // to a string. update returns the number of rows it changed.
      adapter.changedRows = adapter.database.update("alarm_table", adapter.values, "_id = ?",
          new String[]{String.valueOf(adapter.alarms.get(position).id)});
      adapter.database.close();
    }
    // A database that cannot open, or fewer than one updated row, is reported as a failure.
    if (!databaseOpened || row.adapter.changedRows < 1L) {
      row.adapter.showDbErrorDialog();
    }
    Intent alertIntent = new Intent(Globals.appContext, SnoozeReceiver.class);
    int sdkVer = Build.VERSION.SDK_INT;
    PendingIntent alertPendingIntent;
    // FLAG_IMMUTABLE needs API 23. Cancel only matches an intent with the same component and
    // request code 0, so these must match the scheduling side.
    if (sdkVer >= Build.VERSION_CODES.M) {
      alertPendingIntent = PendingIntent.getBroadcast(Globals.appContext, 0, alertIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      alertPendingIntent = PendingIntent.getBroadcast(Globals.appContext, 0, alertIntent, 0);
    }
    // cancel removes any alarm whose PendingIntent matches. When none is scheduled, it does
    // nothing.
    AlarmManager alarmManager = (AlarmManager) Globals.appContext.getSystemService(Context.ALARM_SERVICE);
    // The snooze broadcast is cancelled first, then the alarm broadcast.
    alarmManager.cancel(alertPendingIntent);
    // A new Intent for AlarmReceiver builds a second PendingIntent, so the alarm broadcast is
    // cancelled apart from the snooze one.
    alertIntent = new Intent(Globals.appContext, AlarmReceiver.class);
    if (sdkVer >= Build.VERSION_CODES.M) {
      alertPendingIntent = PendingIntent.getBroadcast(Globals.appContext, 0, alertIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      alertPendingIntent = PendingIntent.getBroadcast(Globals.appContext, 0, alertIntent, 0);
    }
    alarmManager.cancel(alertPendingIntent);
    // Both services are stopped before SnoozeService starts, so it starts afresh.
    Intent serviceIntent = new Intent(Globals.appContext, SnoozeService.class);
    Globals.appContext.stopService(serviceIntent);

    serviceIntent = new Intent(Globals.appContext, AlarmService.class);
    Globals.appContext.stopService(serviceIntent);

    Globals.appContext.startService(new Intent(Globals.appContext, SnoozeService.class));
  }
}
