package app.alarm.ui;

import app.util.callback.Markers;

import com.raltelio.talkalarmclock.MainActivity;

/**
 * Holds no state; the activity passed in is discarded.
 */
public class ConsentUpdateListener implements Markers.SecondMarker  {
    public ConsentUpdateListener(MainActivity activity){
    }
}
