package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File path of a picked image: a file uri's path, or a content uri's _data column (null when
 * the provider has none).
 */
public final class UriUtils {

    private UriUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            cursor.close();
        }
        return path;
    }
}
