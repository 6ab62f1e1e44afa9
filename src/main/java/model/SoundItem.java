/*
 * Holds a display title and a URI, both fixed at construction. SoundListLoader makes one for each
 * bundled sound.
 */
package model;

import android.net.Uri;

/**
 * One of the app's bundled alert sounds.
 */
public class SoundItem {
    private final String title;
    private final Uri uri;

    public SoundItem(String title, Uri uri) {
        this.title = title;
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }
}
