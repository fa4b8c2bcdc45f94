/*
 * Click handler for one row of the sound list. It forwards its adapter and the row's position to
 * SoundListAdapter.selectSound.
 */
package app.alarm.ui;

import android.view.View;

public class SoundRowClickListener implements View.OnClickListener {
    public final SoundListAdapter adapter;
    public final int position;

    public SoundRowClickListener(SoundListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The position is fixed when the listener is built, not read at click time.
        SoundListAdapter.selectSound(adapter, position);
    }
}
