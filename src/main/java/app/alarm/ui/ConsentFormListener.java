package app.alarm.ui;

import com.raltelio.talkalarmclock.MainActivity;

public class ConsentFormListener implements c.b.b.d.f  {
    public ConsentFormListener(MainActivity activity) {
    }

    /**
     * The error is ignored; this listener keeps no state.
     */
    @Override
    public void b(c.b.b.d.e error) { }
}
