/*
 * Creates and seeds the app's SQLite database at schema version 1: an alarm table, two indexes on
 * it, and a template table with the same columns. onCreate builds one ContentValues per seeded row
 * in the shared values field, sets the time and weekday columns itself, and then calls
 * fillDefaults to add every other column before inserting. Flags are stored as the strings "true"
 * and "false". onUpgrade is empty, so no step runs when the version number changes.
 */
package app.alarm.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;

public class AlarmDatabaseHelper extends SQLiteOpenHelper{
    
    /**
     * Shared by onCreate and fillDefaults; fillDefaults writes into whatever instance this holds,
     * so a fresh ContentValues is assigned before each seeded row.
     */
    public ContentValues values;

    public AlarmDatabaseHelper(Context context) {
        // File name and schema version; SQLiteOpenHelper calls onCreate only when this file does
        // not exist yet, so the seed rows are inserted once per install.
        super(context, "mydb.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Apart from _id, columns are declared without types, so SQLite keeps each value with the
        // type it was put with: text for the flags and the op letters, integers for times, counts
        // and op0 to op9.
        db.execSQL(
"CREATE TABLE alarm_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
+  "switch,hour,minute,repeatFlg,autoStop,monday,tuesday,wednesday,"
+  "thursday,friday,saturday,sunday,nextAlarm,alarmFlg,previewFlg,"
+  "nextSnooze,alarm_name,talkAlarmNameFlg,talkDateFlg,"
+  "alarmType,alarmSound,volume,fadeIn,vibe,"
+  "snoozeTime,stopMethod,stopDifficulty,stopQuestion,"
+  "snoozeMethod,snoozeDifficulty,snoozeQuestion,"
+  "op0,op1,op2,op3,op4,op5,op6,op7,op8,op9,"
+  "opA,opB,opC,opD,opE,opF,opG,opH,opI,opJ)"
        );

        db.execSQL(
        "CREATE INDEX alarm_index1 on alarm_table("
                + "hour,minute,monday,tuesday,wednesday,thursday,friday,"
                + "saturday,sunday,alarm_name)"
        );

        // This second index is on (alarmFlg, nextAlarm), the same columns that AlarmService and
        // BootService sort alarm_table by.
        db.execSQL(
        "CREATE INDEX alarm_index2 on alarm_table("
                + "alarmFlg,nextAlarm)"
        );

        // First seed row: 07:00 on Monday to Friday, switched off.
        values = new ContentValues();

        values.put("switch","false");
        values.put("hour",7);
        values.put("minute",0);
        values.put("monday","true");
        values.put("tuesday","true");
        values.put("wednesday","true");
        values.put("thursday","true");
        values.put("friday","true");
        values.put("saturday","false");
        values.put("sunday","false");
        fillDefaults();

        db.insert("alarm_table", null, values);

        // Second seed row: 09:00 on Saturday and Sunday, also switched off.
        values = new ContentValues();

        values.put("switch","false");
        values.put("hour",9);
        values.put("minute",0);
        values.put("monday","false");
        values.put("tuesday","false");
        values.put("wednesday","false");
        values.put("thursday","false");
        values.put("friday","false");
        values.put("saturday","true");
        values.put("sunday","true");
        fillDefaults();

        db.insert("alarm_table", null, values);

        // Repeats alarm_table's column list; fillDefaults fills both tables' rows, so a column it
        // puts that is missing from either table would make that row's insert fail.
        db.execSQL(
                "CREATE TABLE template_table" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +  "switch,hour,minute,repeatFlg,autoStop,"
                        +  "monday,tuesday,wednesday,"
                        +  "thursday,friday,saturday,sunday,nextAlarm,"
                        +  "alarmFlg,previewFlg,"
                        +  "nextSnooze,alarm_name,talkAlarmNameFlg,talkDateFlg,"
                        +  "alarmType,alarmSound,volume,fadeIn,vibe,"
                        +  "snoozeTime,stopMethod,stopDifficulty,stopQuestion,"
                        +  "snoozeMethod,snoozeDifficulty,snoozeQuestion,"
                        +  "op0,op1,op2,op3,op4,op5,op6,op7,op8,op9,"
                        +  "opA,opB,opC,opD,opE,opF,opG,opH,opI,opJ)"
        );

        // Template row: 07:00 every day with switch "true"; no index is created for this table.
        values = new ContentValues();

        values.put("switch","true");
        values.put("hour",7);
        values.put("minute",0);
        values.put("monday","true");
        values.put("tuesday","true");
        values.put("wednesday","true");
        values.put("thursday","true");
        values.put("friday","true");
        values.put("saturday","true");
        values.put("sunday","true");
        fillDefaults();

        db.insert("template_table", null, values);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Puts every column except switch, hour, minute and the seven weekday flags, replacing any
     * earlier value under those keys; values must be non-null when this is called.
     */
    public final void fillDefaults() {
        values.put("repeatFlg",0);
        values.put("autoStop",0);
        values.put("nextAlarm",0);
        values.put("alarmFlg","false");
        values.put("previewFlg","false");
        values.put("nextSnooze",0);
        values.put("alarm_name","");
        values.put("talkAlarmNameFlg","true");
        values.put("talkDateFlg","true");
        values.put("alarmType",0);
        // The sound column holds the URI string of the system default alarm ringtone, read at
        // database creation time.
        values.put("alarmSound",
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM).toString());
        values.put("volume",100);
        values.put("fadeIn",30);
        values.put("vibe",3);

        values.put("snoozeTime",5);
        values.put("stopMethod",1);
        values.put("stopDifficulty",3);
        values.put("stopQuestion",1);
        values.put("snoozeMethod",0);
        values.put("snoozeDifficulty",2);
        values.put("snoozeQuestion",1);
        // op0 to op9 default to 0; opA to opJ default to the empty string.
        values.put("op0",0);
        values.put("op1",0);
        values.put("op2",0);
        values.put("op3",0);
        values.put("op4",0);
        values.put("op5",0);
        values.put("op6",0);
        values.put("op7",0);
        values.put("op8",0);
        values.put("op9",0);
        values.put("opA","");
        values.put("opB","");
        values.put("opC","");
        values.put("opD","");
        values.put("opE","");
        values.put("opF","");
        values.put("opG","");
        values.put("opH","");
        values.put("opI","");
        values.put("opJ","");
    }

}
