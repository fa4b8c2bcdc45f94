/*
 * Ringtone tab of the alarm sound picker. onViewCreated builds items with a voice-only entry at
 * index 0 and every system ringtone after it. It marks the ringtone whose URI string equals the
 * saved alarmSound and stores that index as alarmPosition. populateList puts a new adapter over
 * items and restores the saved scroll state; it runs on each resume and when the tab is hidden.
 * Hiding the tab also stops the shared preview player in AudioHolder and writes alarmType.
 */
package app.alarm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.util.ArrayList;

public class AlarmSoundFragment extends Fragment {

    public ArrayList<SoundData> items;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;
    /**
     * Index into items of the saved sound; 0 is the voice-only entry.
     */
    public int selectedPosition;
    /**
     * Saved on pause, on hide and after the first build, and restored by populateList.
     */
    public Parcelable scrollState;
    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public View rootView;
    public boolean resumed = false;

    // Saves the list's scroll state when the fragment pauses
    @Override
    public void onPause() {
        super.onPause();
        scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    // Rebuilds the list when the fragment resumes
    @Override
    public void onResume() {
        super.onResume();
        // items and recyclerView come from onViewCreated, which runs before the first onResume.
        populateList();
        resumed = true;
    }

    // Fills the list with a voice-only entry followed by all system ringtones
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage lets these preferences be read during Direct Boot, before
            // the user unlocks the device.
            context = getContext().createDeviceProtectedStorageContext();
        } else {
            context = getContext();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        String alarmSound = prefs.getString("alarmSound", "");
        recyclerView = rootView.findViewById(R.id.lv_alarmSound);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        selectedPosition = 0;
        boolean selected;

        String title = requireContext().getResources().getString(R.string.voiceOnly);
        Uri uri = Uri.parse("");

        items.add(new SoundData(false, title, uri));

        // Starts at 1 because index 0 holds the voice-only entry.
        int position = 1;
        RingtoneManager ringtoneManager = new RingtoneManager(getContext());
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // Built as the column URI plus '/' plus the row id, the same form that is compared
            // with alarmSound below.
            uri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) +
                    "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            // Exact string match; if several rows match, each is marked and selectedPosition keeps
            // the last one.
            if (uri.toString().equals(alarmSound)) {
                selected = true;
                selectedPosition = position;
            } else {
                selected = false;
            }
            items.add(new SoundData(selected, title, uri));
            position++;
        }
        // Written even without a match, in which case it is 0.
        prefsEditor.putInt("alarmPosition", selectedPosition);
        prefsEditor.commit();
        // No saved ringtone matched, so the voice-only entry is shown as chosen.
        if (selectedPosition == 0) {
            items.get(selectedPosition).selected = true;
        }
        recyclerView.scrollToPosition(selectedPosition);

        // Captured after scrolling to the chosen row, so the first populateList in onResume
        // restores that position.
        scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    // Visibility change: when hidden, refreshes the list, stops the preview
    // playback and stores the other tab as the chosen alarm type
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (resumed) {
            }
        } else {
            // Null when the hint arrives before onViewCreated.
            if (recyclerView != null) {
                scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
                populateList();
            }
            // The preview player is shared through AudioHolder; it is released and set to null so
            // other code sees no active player.
            if (AudioHolder.mediaPlayer != null) {
                if (AudioHolder.mediaPlayer.isPlaying()) {
                    AudioHolder.mediaPlayer.stop();
                }
                AudioHolder.mediaPlayer.reset();
                AudioHolder.mediaPlayer.release();
                AudioHolder.mediaPlayer = null;
            }
            if (AudioHolder.audioManager != null) {
                AudioHolder.audioManager.abandonAudioFocus(null);
            }

            // Same storage choice as onViewCreated, but taken from Globals rather than the
            // fragment's context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context = Globals.storageContext;
            } else {
                context = Globals.appContext;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = prefs.edit();
            // This tab is now hidden, so the music tab's type (1) is chosen; the music tab writes 0.
            prefsEditor.putInt("alarmType", 1);
            prefsEditor.commit();
        }

    }

    // Inflates the fragment's layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_alarm, container, false);
        return rootView;
    }

    /**
     * A new adapter is built over the same items list each time, and scrollState is applied after
     * setAdapter so the list keeps its place.
     */
    public void populateList() {
        adapter = new SoundListAdapter(items);
        recyclerView.setAdapter(adapter);
        recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
    }
}
