// Stand-in for simplecropview's Utils (the library is not served): only ensureUriPermission.
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Keeps the read permission a picker granted on the returned Uri, where the picker allows it.
     */
    public static Uri ensureUriPermission(Context context, Intent intent) {
        Uri uri = intent.getData();
        int flags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (uri != null && flags != 0) {
            try {
                context.getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (SecurityException e) {
                // Not a persistable grant: the temporary one still covers this use.
            }
        }
        return uri;
    }
}
