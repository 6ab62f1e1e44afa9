/*
 * Holds seven values passed to the constructor, stored as given. Artist and title can be replaced
 * later. Data path, album art URI and song URI have getters only, and album and the album art
 * bitmap have no getter in this class.
 */
package model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One audio entry of the media store, as the song lists show and play it.
 */
public class Song {
    private String artist;
    private String title;
    private String album;
    private Bitmap albumArt;
    private String dataPath;
    private Uri albumArtUri;
    private Uri songUri;

    public Song(String artist, String title, String album, Bitmap albumArt, String dataPath, Uri albumArtUri, Uri songUri) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.albumArt = albumArt;
        this.dataPath = dataPath;
        this.albumArtUri = albumArtUri;
        this.songUri = songUri;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDataPath() {
        return dataPath;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public Uri getSongUri() {
        return songUri;
    }
}
