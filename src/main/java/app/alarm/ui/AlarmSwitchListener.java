package app.alarm.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.CompoundButton;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;

import java.util.Objects;

public class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final AlarmListAdapter presenter;
    public final AlarmListAdapter.AlarmViewHolder holder;

    public AlarmSwitchListener(AlarmListAdapter presenter, AlarmListAdapter.AlarmViewHolder holder) {
        this.presenter = presenter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        presenter.context = buttonView.getContext();
        // The state is read from the holder's switch rather than the isChecked argument.
        final boolean switchOn = holder.alarmSwitch.isChecked();
        final int position = holder.getAdapterPosition();
        Objects.requireNonNull(presenter);
        // If the database cannot open, nothing is stored, the error is shown and the row is
        // redrawn from its unchanged item.
        SQLiteOpenHelper databaseHelper = new AlarmDatabaseHelper(Globals.storageContext);
        try {
            presenter.database = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            presenter.showDbErrorDialog();
            presenter.notifyDataSetChanged();
            return;
        }
        presenter.values = new ContentValues();
        presenter.values.put("switch", String.valueOf(switchOn));
        // Either toggle clears the stored next alarm, alarm flag and snooze time.
        presenter.values.put("nextAlarm", 0);
        presenter.values.put("alarmFlg", "false");
        presenter.values.put("nextSnooze", 0);
        presenter.lastUpdated = presenter.database.update("alarm_table", presenter.values, "_id = ?",
                new String[]{String.valueOf(presenter.alarms.get(position).id)});
        presenter.database.close();
        // When no row was updated, the list item is set back to the opposite of the switch, and
        // the list redraws only when refreshing is not blocked.
        if (presenter.lastUpdated < 1) {
            presenter.showDbErrorDialog();
            // the update failed, so the stored state is the opposite of the switch
            AlarmItem item;
            Boolean previousState;
            if (switchOn) {
                item = presenter.alarms.get(position);
                previousState = Boolean.FALSE;
            } else {
                item = presenter.alarms.get(position);
                previousState = Boolean.TRUE;
            }
            item.enabled = previousState;
            if (!presenter.binding) {
                presenter.notifyDataSetChanged();
            }
        } else {
            // commit writes synchronously, so the preference is stored before the listener code
            // runs.
            presenter.alarms.get(position).enabled = switchOn;
            presenter.prefsEditor.putBoolean("alarmSwitchFlg", switchOn);
            presenter.prefsEditor.commit();
            AlarmListAdapter.AlarmCallback listener = presenter.listener;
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
