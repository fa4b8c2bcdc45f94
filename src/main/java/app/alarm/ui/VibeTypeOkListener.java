/*
 * Applies the vibration dialog's choice on OK. The checked button is found in the dialog's view by
 * the id vibeRadioGroup reports, and its text is compared with the activity's four labels. Then
 * the summary label is refreshed and dataChanged is set.
 */
package app.alarm.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import com.raltelio.talkalarmclock.AlarmActivity;

/**
 * Maps the checked vibration radio button back to vibeType 0 to 3 by comparing its text.
 */
public class VibeTypeOkListener implements DialogInterface.OnClickListener {
    public final AlarmActivity activity;
    /**
     * The dialog's content view; the checked button is looked up here, not in the activity's
     * layout.
     */
    public final View view;

    public VibeTypeOkListener(AlarmActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A button in vibeRadioGroup must be checked; with none checked the id is -1 and
        // findViewById returns null.
        String checkedLabel = ((RadioButton) view.findViewById(activity.vibeRadioGroup.getCheckedRadioButtonId()))
                .getText().toString();
        if (checkedLabel.equals(activity.offLabel)){
            activity.vibeType = 0;
        } else if (checkedLabel.equals(activity.lowLabel)){
            activity.vibeType = 1;
        } else if (checkedLabel.equals(activity.midLabel)){
            activity.vibeType = 2;
        } else if (checkedLabel.equals(activity.hiLabel)){
            activity.vibeType = 3;
        }
        // A label matching none of the four leaves vibeType unchanged, yet data is still marked
        // changed.
        activity.updateVibeLabel();
        activity.dataChanged = true;
    }
}
