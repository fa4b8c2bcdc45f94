package app.alarm.ui;

import com.raltelio.talkalarmclock.MainActivity;

/**
 * Only keeps the activity; it declares no method of its own.
 */
public class ConsentLoadListener implements c.b.b.d.c.b {
    public final MainActivity activity;
    public ConsentLoadListener(MainActivity activity){
        this.activity = activity;
    }
}
