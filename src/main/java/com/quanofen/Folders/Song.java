package com.quanofen.Folders;

/**
 * A song file on the device as SongLoader reads it from MediaStore; duration is in milliseconds.
 * The empty song (ids -1) stands for "nothing found".
 */
public class Song {
    public final long id;
    public final long albumId;
    public final long artistId;
    public final String title;
    public final String artistName;
    public final String albumName;
    public final int duration;
    public final int trackNumber;

    /**
     * Every number is -1 and every text is empty, so no field of the empty song is null.
     */
    public Song() {
        this(-1, -1, -1, "", "", "", -1, -1);
    }

    /**
     * Duration is in milliseconds, so a 3:25 song has duration 205000.
     */
    public Song(long id, long albumId, long artistId, String title, String artistName, String albumName,
                int duration, int trackNumber) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }
}
