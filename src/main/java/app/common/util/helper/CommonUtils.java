/*
 * Static helpers for reading a text-encoded boolean column from a cursor and for filling display
 * metrics.
 */
package app.common.util.helper;

import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Small helpers shared by the services and screens.
 */
public class CommonUtils {

    /** Reads a flag column; flags are stored as the text 'true' or 'false'. */
    public static boolean getBooleanColumn(Cursor cursor, String columnName) {
        // Any other text, and a null value, reads as false; an unknown column name throws
        // IllegalArgumentException.
        return "true".equals(cursor.getString(cursor.getColumnIndexOrThrow(columnName)));
    }

    /** Returns the display's metrics, as Display.getMetrics fills them. */
    public static DisplayMetrics getDisplayMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }
}
