/*
 * Projection of the _ID and TITLE columns for MediaStore audio queries.
 */
package app.alarm.ui;

import android.provider.MediaStore;

public class AudioProjection {
    public static final String[] columns = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE
    };
}
