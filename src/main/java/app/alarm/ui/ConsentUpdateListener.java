package app.alarm.ui;

import com.raltelio.talkalarmclock.MainActivity;

/**
 * Holds no state; the activity passed in is discarded.
 */
public class ConsentUpdateListener implements c.b.b.d.c.a  {
    public ConsentUpdateListener(MainActivity activity){
    }
}
