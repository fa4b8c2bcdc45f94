package app.alarm.ui;

import app.util.callback.ErrorInfo;
import app.util.callback.ErrorListener;

import com.raltelio.talkalarmclock.MainActivity;

public class ConsentFormListener implements ErrorListener  {
    public ConsentFormListener(MainActivity activity) {
    }

    /**
     * The error is ignored; this listener keeps no state.
     */
    @Override
    public void onError(ErrorInfo error) { }
}
