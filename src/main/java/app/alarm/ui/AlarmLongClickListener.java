/*
 * Makes a long press on an alarm row act like a tap on that row's menu button.
 */
package app.alarm.ui;

import android.view.View;

public class AlarmLongClickListener implements View.OnLongClickListener {

    public final AlarmListAdapter.AlarmViewHolder holder;

    public AlarmLongClickListener(AlarmListAdapter adapter, AlarmListAdapter.AlarmViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        holder.menuButton.performClick();
        // Returning true consumes the long press, so no normal click follows.
        return true;
    }
}
