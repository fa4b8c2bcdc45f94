package app.alarm.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

public class SoundPagerAdapter extends FragmentPagerAdapter {

    /**
     * The titles are read from Globals.appContext at construction, so it must be set before this
     * adapter exists.
     */
    public CharSequence items[] = {Globals.appContext.getString(R.string.alarmSound_name), Globals.appContext.getString(R.string.music_name)};

    public SoundPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The page index equals the alarm type: 0 is the ringtone tab, 1 the music tab.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new AlarmSoundFragment();
        } else {
            return new MusicSoundFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    // Tab titles for the TabLayout
    @Override
    public CharSequence getPageTitle(int position) {
        return items[position];
    }
}
