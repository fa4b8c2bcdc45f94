package com.raltelio.talkalarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheTwoSeededAlarms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.lv_alarm);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("07:00", text(first, R.id.t_time));
        assertEquals("Mo, Tu, We, Th, Fr", text(first, R.id.t_week));
        assertEquals("09:00", text(second, R.id.t_time));
        assertEquals("Sa, Su", text(second, R.id.t_week));
        assertFalse(((CompoundButton) first.findViewById(R.id.sw_alarm)).isChecked());
        assertFalse(((CompoundButton) second.findViewById(R.id.sw_alarm)).isChecked());
        assertEquals("No alarm is on", text(activity.getWindow().getDecorView(), R.id.t_announce));
    }
}
