/*
 * recordEvent does nothing with its arguments, and emptyCursor returns null rather than a cursor,
 * so callers must handle a null result.
 */
package com.dorrilia.mwg.util;

import android.content.Context;
import android.database.Cursor;

public class CursorUtils {

    public static void recordEvent(Context context, String Type, String url) {
    }

    public static final Cursor emptyCursor(Context ctx) {
        return null;
    }

}
