/*
 * Copies the settings of the alarm chosen from a row's menu into the template row, so that later
 * alarms can start from them. It opens the database, finds the template id, and reads the chosen
 * alarm by its id. It then builds a ContentValues with most columns copied and a few reset, and
 * updates template_table at that id. The row count of the update is left in adapter.changedRows
 * and decides whether the error dialog is shown.
 */
package app.alarm.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltelio.talkalarmclock.Globals;

// 選択したアラームの設定をテンプレートとして保存

public class AlarmSaveClickListener implements DialogInterface.OnClickListener  {

    /**
     * Menu listener of the tapped row; it supplies the adapter and the list position.
     */
    public final AlarmMenuItemClickListener row;

    public AlarmSaveClickListener(AlarmMenuItemClickListener row) {
        this.row = row;
    }

    /**
     * Copies the chosen alarm's settings over the template row. The error dialog appears whenever
     * the database cannot be opened or fewer than one row was updated.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlarmListAdapter adapter = row.adapter;
        int position = row.position;
        SQLiteOpenHelper helper = new AlarmDatabaseHelper(Globals.storageContext);
        SQLiteDatabase database;
        try {
            // A failed open is turned into a null database, so the error dialog below is shown
            // instead of the exception escaping.
            database = adapter.database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
        }
        if (database != null) {
            // テンプレートのIDを取得
            Cursor cursor = database.rawQuery("select * from template_table", null);
            // Every template row is visited and each overwrites templateId, so with several rows
            // the last one's id wins; with none, templateId keeps its earlier value.
            if (cursor.moveToFirst()) {
                do {
                    adapter.templateId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the second query is opened on the same database.
            cursor.close();
            // The alarm id comes from the adapter's list entry at the tapped position.
            String sql = "select * from alarm_table where _id = " + adapter.alarms.get(position).id;
            Cursor alarmCursor = adapter.database.rawQuery(sql, null);
            // Each matching row rebuilds adapter.values from scratch, so only the last row counts;
            // if none matches, adapter.values is not rebuilt.
            if (alarmCursor.moveToFirst()) {
                do {
                    adapter.values = new ContentValues();
                    // The template is stored switched on, whatever the source alarm's switch state
                    // is.
                    adapter.values.put("switch", "true");
                    // Time, repeat and day columns are copied from the source alarm; the day flags
                    // are read as strings and the others as integers.
                    adapter.values.put("hour", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("hour")));
                    adapter.values.put("minute", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("minute")));
                    adapter.values.put("repeatFlg", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("repeatFlg")));
                    adapter.values.put("autoStop", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("autoStop")));
                    adapter.values.put("monday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("monday")));
                    adapter.values.put("tuesday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("tuesday")));
                    adapter.values.put("wednesday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("wednesday")));
                    adapter.values.put("thursday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("thursday")));
                    adapter.values.put("friday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("friday")));
                    adapter.values.put("saturday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("saturday")));
                    adapter.values.put("sunday", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("sunday")));
                    // The name is cleared rather than copied, so the template holds no alarm name.
                    adapter.values.put("alarm_name", "");
                    adapter.values.put("talkAlarmNameFlg", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("talkAlarmNameFlg")));
                    adapter.values.put("talkDateFlg", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("talkDateFlg")));
                    // nextAlarm, alarmFlg, previewFlg and nextSnooze are reset to 0 or "false"
                    // instead of being copied from the source alarm.
                    adapter.values.put("nextAlarm", 0);
                    adapter.values.put("alarmFlg", "false");
                    adapter.values.put("previewFlg", "false");
                    adapter.values.put("nextSnooze", 0);
                    // Sound, volume, snooze and stop settings are copied as they are.
                    adapter.values.put("alarmType", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("alarmType")));
                    adapter.values.put("alarmSound", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("alarmSound")));
                    adapter.values.put("volume", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("volume")));
                    adapter.values.put("fadeIn", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("fadeIn")));
                    adapter.values.put("vibe", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("vibe")));
                    adapter.values.put("snoozeTime", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("snoozeTime")));
                    adapter.values.put("stopMethod", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("stopMethod")));
                    adapter.values.put("stopDifficulty", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("stopDifficulty")));
                    adapter.values.put("stopQuestion", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("stopQuestion")));
                    adapter.values.put("snoozeMethod", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("snoozeMethod")));
                    adapter.values.put("snoozeDifficulty", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("snoozeDifficulty")));
                    adapter.values.put("snoozeQuestion", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("snoozeQuestion")));
                    // op0 to op9 are read as integers and opA to opJ as strings;
                    // getColumnIndexOrThrow throws if the table lacks any of these columns.
                    adapter.values.put("op0", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op0")));
                    adapter.values.put("op1", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op1")));
                    adapter.values.put("op2", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op2")));
                    adapter.values.put("op3", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op3")));
                    adapter.values.put("op4", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op4")));
                    adapter.values.put("op5", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op5")));
                    adapter.values.put("op6", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op6")));
                    adapter.values.put("op7", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op7")));
                    adapter.values.put("op8", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op8")));
                    adapter.values.put("op9", alarmCursor.getInt(alarmCursor.getColumnIndexOrThrow("op9")));
                    adapter.values.put("opA", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opA")));
                    adapter.values.put("opB", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opB")));
                    adapter.values.put("opC", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opC")));
                    adapter.values.put("opD", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opD")));
                    adapter.values.put("opE", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opE")));
                    adapter.values.put("opF", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opF")));
                    adapter.values.put("opG", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opG")));
                    adapter.values.put("opH", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opH")));
                    adapter.values.put("opI", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opI")));
                    adapter.values.put("opJ", alarmCursor.getString(alarmCursor.getColumnIndexOrThrow("opJ")));
                } while (alarmCursor.moveToNext());
            }
            alarmCursor.close();
            // Updates only the template row whose id was found above; changedRows becomes the
            // count of updated rows, which is 0 if that id is no longer present.
            adapter.changedRows = adapter.database.update("template_table", adapter.values, "_id = ?", new String[]{String.valueOf(adapter.templateId)});
            // The database is closed only after both cursors are closed and the update has run.
            database.close();
        }
        // database == null is tested first, so changedRows is not consulted after a failed open.
        if (database == null || row.adapter.changedRows < 1) {
            row.adapter.showDbErrorDialog();
        }
    }

}
