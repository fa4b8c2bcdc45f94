/*
 * Opens the themed popup menu for an alarm row when its menu button is tapped, and sends the
 * chosen item to a handler for that row.
 */
package app.alarm.ui;

import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;

import com.raltelio.talkalarmclock.R;

public class PopupMenuClickListener implements View.OnClickListener {

    public final AlarmListAdapter adapter;
    public final AlarmListAdapter.AlarmViewHolder holder;

    public PopupMenuClickListener(AlarmListAdapter adapter, AlarmListAdapter.AlarmViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The row position is read at tap time and handed to the item handler, which therefore
        // acts on the row shown when the menu opened.
        final int position = holder.getAdapterPosition();
        adapter.context = v.getContext();
        ContextThemeWrapper themedContext = new ContextThemeWrapper(adapter.context, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(themedContext, v);
        new SupportMenuInflater(themedContext).inflate(R.menu.popup_main, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new AlarmMenuItemClickListener(adapter, position));
    }
}
