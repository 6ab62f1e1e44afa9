package app.alerts;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public abstract class BitmapLoader {
    public static Bitmap loadMediaBitmap(final Context context, final String contentPath) {
        ContentResolver cr = context.getContentResolver();
        InputStream is;

        try {
            is = cr.openInputStream(Uri.parse("content://media" + contentPath));
            if (is == null) return null;
        } catch (Exception e) {
            return null;
        }
        // The stream is closed once decoded. A null result means the content could not be decoded.
        try (is) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }
}
