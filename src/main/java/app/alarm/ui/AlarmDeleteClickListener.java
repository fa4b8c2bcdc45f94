/*
 * Deletes the alarm chosen from a row's menu once the user confirms the dialog. It takes the
 * adapter and row position from the menu listener and removes the matching alarm_table row by its
 * id. On success it drops the item from the adapter's list and reloads the list in MainActivity;
 * on failure it shows the adapter's database error dialog.
 */
package app.alarm.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.MainActivity;

// 削除

public class AlarmDeleteClickListener implements DialogInterface.OnClickListener {

    public final AlarmMenuItemClickListener row;

    public AlarmDeleteClickListener(AlarmMenuItemClickListener row) {
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlarmListAdapter adapter = row.adapter;
        int position = row.position;
        SQLiteOpenHelper helper = new AlarmDatabaseHelper(Globals.storageContext);
        SQLiteDatabase database;
        try {
            // A new helper is opened on each click, and the handle is also kept in
            // adapter.database.
            database = adapter.database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
        }
        // If the database cannot be opened, nothing is deleted and the error is shown.
        if (database != null) {
            // changedRows holds the number of deleted rows, so 0 means no row had that id.
            adapter.changedRows = database.delete("alarm_table", "_id = ?", new String[]{String.valueOf(adapter.alarms.get(position).id)});
            database.close();
        }
        if (database == null || row.adapter.changedRows < 1) {
            row.adapter.showDbErrorDialog();
        } else {
            row.adapter.alarms.remove(row.position);
            row.adapter.notifyItemRangeRemoved(row.position, 1);
            // Items after the removed one move up by one, so the changed range makes them rebind
            // with their new positions.
            row.adapter.notifyItemRangeChanged(row.position, row.adapter.getItemCount());
            // スクロール位置を保ったままリストを再読み込み
            if (row.adapter.listener != null) {
                // The listener must be a MainActivity here, or this cast throws.
                MainActivity activity = (MainActivity) row.adapter.listener;
                // The layout state is taken before loadAlarms and given back after it, so the
                // scroll position survives the reload.
                activity.alarmListState = activity.alarmList.getLayoutManager().onSaveInstanceState();
                // commit writes the flag synchronously, before loadAlarms runs.
                activity.prefsEditor.putBoolean("alarmReedFlg", true);
                activity.prefsEditor.commit();
                activity.loadAlarms();
                activity.alarmList.getLayoutManager().onRestoreInstanceState(activity.alarmListState);
            }
        }
    }

}
