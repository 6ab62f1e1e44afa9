package app.alerts;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * Tells whether a saved sound URI still opens; the alert screens fall back to a bundled sound when it doesn't.
 */
public class UriChecker {
    public static boolean isAccessible(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        // Any failure to open, such as a missing file or a denied permission, counts as not
        // accessible.
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // A provider can return null instead of throwing; that also counts as not accessible.
            if (in == null) {
                return false;
            }
            // Only opening is checked; the stream is closed unread.
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
