/*
 * Opens the alarm editing screen in update mode when a row of the alarm list is tapped. The alarm
 * id passed along is found by looking up the holder's current adapter position in the adapter's
 * alarms list. The target activity is named by package and class string rather than by a class
 * reference.
 */
package app.alarm.ui;

import android.content.Intent;
import android.view.View;

public
class AlarmClickListener implements View.OnClickListener {
    public final AlarmListAdapter adapter;
    public final AlarmListAdapter.AlarmViewHolder holder;

    public AlarmClickListener(final AlarmListAdapter adapter,
                                   final AlarmListAdapter.AlarmViewHolder holder){
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClassName(
                "com.raltelio.talkalarmclock",
                "com.raltelio.talkalarmclock.AlarmActivity");
        intent.putExtra("mode","upd");
        // holder.getAdapterPosition() must be a valid index into adapter.alarms when the click arrives, or get()
        // throws.
        intent.putExtra("m_id",adapter.alarms.get(holder.getAdapterPosition()).id);
        view.getContext().startActivity(intent);
    }
}
