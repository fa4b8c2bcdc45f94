package app.alarm.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.CompoundButton;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;

public class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final AlarmListAdapter adapter;
    public final AlarmListAdapter.AlarmViewHolder holder;

    public AlarmSwitchListener(AlarmListAdapter adapter, AlarmListAdapter.AlarmViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.context = buttonView.getContext();
        // The state is read from the holder's switch rather than the isChecked argument.
        final boolean switchOn = holder.alarmSwitch.isChecked();
        final int position = holder.getAdapterPosition();
        // If the database cannot open, nothing is stored, the error is shown and the row is
        // redrawn from its unchanged item.
        SQLiteOpenHelper databaseHelper = new AlarmDatabaseHelper(Globals.storageContext);
        try {
            adapter.database = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            adapter.showDbErrorDialog();
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.values = new ContentValues();
        adapter.values.put("switch", String.valueOf(switchOn));
        // Either toggle clears the stored next alarm, alarm flag and snooze time.
        adapter.values.put("nextAlarm", 0);
        adapter.values.put("alarmFlg", "false");
        adapter.values.put("nextSnooze", 0);
        adapter.changedRows = adapter.database.update("alarm_table", adapter.values, "_id = ?",
                new String[]{String.valueOf(adapter.alarms.get(position).id)});
        adapter.database.close();
        // When no row was updated, the list item is set back to the opposite of the switch, and
        // the list redraws only when refreshing is not blocked.
        if (adapter.changedRows < 1) {
            adapter.showDbErrorDialog();
            // the update failed, so the stored state is the opposite of the switch
            AlarmItem item;
            Boolean previousState;
            if (switchOn) {
                item = adapter.alarms.get(position);
                previousState = Boolean.FALSE;
            } else {
                item = adapter.alarms.get(position);
                previousState = Boolean.TRUE;
            }
            item.enabled = previousState;
            if (!adapter.binding) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // commit writes synchronously, so the preference is stored before the listener code
            // runs.
            adapter.alarms.get(position).enabled = switchOn;
            adapter.prefsEditor.putBoolean("alarmSwitchFlg", switchOn);
            adapter.prefsEditor.commit();
            AlarmListAdapter.AlarmCallback listener = adapter.listener;
            if (listener != null) {
                // The listener is cast to MainActivity, so any other implementation throws
                // ClassCastException.
                MainActivity activity = (MainActivity) listener;
                activity.prefsEditor.putBoolean("alarmReedFlg", true);
                activity.prefsEditor.commit();
                activity.loadAlarms();
                // The battery settings dialog is offered only while alarmSwitchFlg is true.
                if (activity.prefs.getBoolean("alarmSwitchFlg", false)) {
                    new BatteryOptimizationDialog().show(activity, activity);
                }
            }
        }
    }
}
