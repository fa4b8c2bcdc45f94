/*
 * Music tab of the alarm sound picker. When storageReedFlg is set, onViewCreated queries external
 * MediaStore audio whose title contains the saved searchTitle. It marks the row whose content URI
 * equals musicSound and records musicListFlg and musicPosition; without storage access, the
 * permission hint replaces the list. listShown and storageReady gate every later use of
 * recyclerView in onPause, onResume and the hide path. Hiding the tab stops the shared AudioHolder
 * preview when the list is shown, and it always writes alarmType.
 */
package app.alarm.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.util.ArrayList;

public class MusicSoundFragment extends Fragment {

    public ArrayList<SoundData> items;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;
    public TextView permissionText;
    public int selectedPosition;
    public Parcelable scrollState;
    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public View rootView;
    /**
     * Set to true only once the list branch of onViewCreated has filled items and configured
     * recyclerView.
     */
    public boolean listShown = false;
    public boolean resumed = false;
    /**
     * Read in onViewCreated and read again each time the tab is hidden.
     */
    public boolean storageReady;

    // Saves the list's scroll state when the fragment pauses
    @Override
    public void onPause() {
        super.onPause();
        // Without storage access at view creation, recyclerView gets no layout manager, so scroll
        // handling is skipped, even after access is granted later.
        if (storageReady && listShown) {
            scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    // Rebuilds the list when the fragment resumes
    @Override
    public void onResume() {
        super.onResume();
        if (storageReady && listShown) {
            populateList();
        }
        resumed = true;
    }

    // Visibility change: when hidden, refreshes the list, stops the preview
    // playback and stores the other tab as the chosen alarm type
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (resumed) {
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context = Globals.storageContext;
            } else {
                context = Globals.appContext;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = prefs.edit();

            // Re-read so a grant made since view creation is seen; onPause and onResume then use
            // the updated value together with listShown.
            storageReady = prefs.getBoolean("storageReedFlg", false);
            if (storageReady) {
                if (listShown) {
                    if (recyclerView != null) {
                        scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
                        populateList();
                    }
                    // The preview player is only stopped here when the list is shown.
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
                }
            }
            // This tab is now hidden, so the ringtone tab's type (0) is chosen. It is written even
            // without storage access.
            prefsEditor.putInt("alarmType", 0);
            prefsEditor.commit();
        }
    }

    // Inflates the fragment's layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_music, container, false);
        return rootView;
    }

    // Lists the device's audio files matching the saved search title,
    // or shows the permission hint when storage access is missing
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = getContext().createDeviceProtectedStorageContext();
        } else {
            context = getContext();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        // URI string of the saved music, compared against each row's content URI.
        String musicSound = prefs.getString("musicSound", "");

        storageReady = prefs.getBoolean("storageReedFlg", false);
        if (storageReady) {
            permissionText = rootView.findViewById(R.id.t_musicPermission);
            permissionText.setVisibility(View.GONE);
            recyclerView = rootView.findViewById(R.id.lv_musicSound);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            items = new ArrayList<>();
            selectedPosition = 0;
            boolean selected;

            // The search text is wrapped in % on both sides, so it matches anywhere in the title;
            // 'rain' matches 'Morning rain'. A % or _ inside the search text also acts as a LIKE
            // wildcard.
            String whereClause = "title like ?";
            String[] whereArgs = {"%" + prefs.getString("searchTitle", "") + "%"};
            // A null sort order leaves the row order to the media provider.
            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    AudioProjection.columns,
                    whereClause,
                    whereArgs,
                    null
            );
            // Starts at 0 because, unlike the ringtone tab, there is no fixed first entry; it ends
            // as the row count.
            int position = 0;
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(
                        "title"));
                long audioId = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.AudioColumns._ID));
                // Content URI of the track; id 42 appends /42 to EXTERNAL_CONTENT_URI.
                Uri audioUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                // Exact match; with several matches the last one sets selectedPosition.
                if (audioUri.toString().equals(musicSound)) {
                    selected = true;
                    selectedPosition = position;
                } else {
                    selected = false;
                }
                items.add(new SoundData(selected, title, audioUri));
                position++;
            }
            cursor.close();
            // musicListFlg records whether the search found any track.
            if (position == 0) {
                prefsEditor.putBoolean("musicListFlg", false);
            } else {
                prefsEditor.putBoolean("musicListFlg", true);
            }
            prefsEditor.commit();

            // 0 both when the first row matched and when nothing matched.
            prefsEditor.putInt("musicPosition", selectedPosition);
            prefsEditor.commit();

            // With rows but no match, the first row is marked and saved as musicSound, so the
            // stored choice names a listed track. With no rows, musicSound is left as it was.
            if (position != 0) {
                if (selectedPosition == 0) {
                    items.get(selectedPosition).selected = true;
                    prefsEditor.putString("musicSound",
                            items.get(selectedPosition).uri.toString());
                    prefsEditor.commit();
                }
            }
            recyclerView.scrollToPosition(selectedPosition);

            // Captured so the first populateList in onResume restores the scroll to the chosen
            // row.
            scrollState = recyclerView.getLayoutManager().onSaveInstanceState();

            listShown = true;
        } else {
            permissionText = rootView.findViewById(R.id.t_musicPermission);
            permissionText.setVisibility(View.VISIBLE);
            // Up to API 32 (S_V2) one hint text is shown, and from API 33 on another.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                permissionText.setText(R.string.musicPermission);
            } else {
                permissionText.setText(R.string.musicPermission2);
            }
            recyclerView = rootView.findViewById(R.id.lv_musicSound);
            recyclerView.setVisibility(View.GONE);
            listShown = false;
        }
    }

    /**
     * Creates a new adapter over items and then restores scrollState; callers only reach it with
     * storageReady and listShown set.
     */
    public void populateList() {
        adapter = new SoundListAdapter(items);
        recyclerView.setAdapter(adapter);
        recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
    }
}
