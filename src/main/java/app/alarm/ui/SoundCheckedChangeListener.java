/*
 * Passes a radio button change to SoundListAdapter.selectSound for the position captured at bind
 * time; selectSound ignores calls made while the adapter is binding.
 */
package app.alarm.ui;

import android.widget.CompoundButton;

// 各行のRadioButtonのOnChangeListener

public class SoundCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final SoundListAdapter adapter;
    public final int position;

    public SoundCheckedChangeListener(SoundListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SoundListAdapter.selectSound(adapter, position);
    }

}
