/*
 * Holds the display values of one alarm row as plain public fields; the constructor copies them in
 * as given, and nothing here formats or checks them.
 */
package app.alarm.ui;

/**
 * One row of the alarm list, built by MainActivity.loadAlarms from an alarm_table row. The time
 * is held in the three parts TimeFormatter gives: the text before the time (午前/午後), the time,
 * and the text after it (AM/PM).
 */
public class AlarmItem {

    /**
     * The key that AlarmPreviewClickListener passes as the "_id = ?" argument when it updates this
     * alarm's row.
     */
    public int id;              // alarm_table の _id
    /**
     * This is a boxed Boolean, so it can hold null as well as true or false.
     */
    public Boolean enabled;     // スイッチの状態
    public String periodText;   // 時刻の前の表示
    public String timeText;     // 時刻
    public String ampmText;     // 時刻の後の表示
    public String alarmName;    // アラーム名
    public String weekText;     // 曜日の一覧

    /**
     * bitDayWeek (time plus the weekday bits) is not kept; nothing in the list reads it.
     */
    public AlarmItem(int id, Boolean enabled, String bitDayWeek, String periodText, String timeText,
                     String ampmText, String alarmName, String weekText) {
        this.id = id;
        this.enabled = enabled;
        this.periodText = periodText;
        this.timeText = timeText;
        this.ampmText = ampmText;
        this.alarmName = alarmName;
        this.weekText = weekText;
    }
}
