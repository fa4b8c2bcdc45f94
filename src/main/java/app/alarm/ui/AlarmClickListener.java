package app.alarm.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens AlarmActivity by explicit class name with mode "upd" and the id of the clicked row's
 * alarm.
 */
public
class AlarmClickListener implements View.OnClickListener {
    public final AlarmListAdapter adapter;
    public final AlarmListAdapter.AlarmViewHolder holder;

    public AlarmClickListener(final AlarmListAdapter a_adapter,
                                   final AlarmListAdapter.AlarmViewHolder a_holder){
        adapter = a_adapter;
        holder = a_holder;
    }

    @Override
    public void onClick(View aView) {
        Intent localIntent = new Intent();
        localIntent.setClassName(
                "com.raltelio.talkalarmclock",
                "com.raltelio.talkalarmclock.AlarmActivity");
        localIntent.putExtra("mode","upd");
        // holder.getAdapterPosition() must be a valid index into adapter.alarms when the click arrives, or get()
        // throws.
        localIntent.putExtra("m_id",adapter.alarms.get(holder.getAdapterPosition()).id);
        aView.getContext().startActivity(localIntent);
    }
}
