package app.alarm.ui;

public class AlarmRowCallback
    implements b.b.g.v0.a_2 {

    /**
     * Both values are fixed when the row's menu is built. Later changes to the list do not update
     * position.
     */
    public final AlarmListAdapter adapter;
    public final int position;

    public AlarmRowCallback(AlarmListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

}
