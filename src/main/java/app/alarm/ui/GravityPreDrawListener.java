/*
 * One-shot pre-draw listener that sets a row's name text gravity once its line count is known:
 * vertically centered when the text wraps, end-aligned and vertically centered when it fits on one
 * line.
 */
package app.alarm.ui;

import android.view.Gravity;
import android.view.ViewTreeObserver;

public class GravityPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final AlarmListAdapter.AlarmViewHolder viewHolder;

    public GravityPreDrawListener(AlarmListAdapter adapter, AlarmListAdapter.AlarmViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so it runs only once; returning true lets this frame draw.
        viewHolder.nameText.getViewTreeObserver().removeOnPreDrawListener(this);
        if (viewHolder.nameText.getLineCount() > 1) {
            viewHolder.nameText.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            viewHolder.nameText.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        }
        return true;
    }
}
