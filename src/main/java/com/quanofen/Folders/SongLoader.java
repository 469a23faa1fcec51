/*
 * Turns MediaStore audio queries into Song objects, id arrays or JSON. makeSongCursor builds the
 * general queries with a fixed eight-column projection, and the readers take columns by position 0
 * to 7 in that order, so the projection and the readers must change together. Every reader except
 * getSongForCursorJSON closes the cursor it is given, so callers hand it over. The path lookups
 * repeat the projection inline and reject tracks under 100000 ms. songFromFile reads tags from the
 * file itself instead of MediaStore.
 */
package com.quanofen.Folders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to fetch Songs contained in a MediaStore cursor
 */
public class SongLoader {

    /**
     * Shared zero-length result returned for a null cursor.
     */
    private static final long[] sEmptyList = new long[0];

    /**
     * Walks every row from the first, building one Song per row from columns 0 to 7, then closes
     * the cursor. A null or empty cursor yields an empty list, never null.
     */
    public static ArrayList<Song> getSongsForCursor(Cursor cursor) {
        ArrayList<Song> mSongList = new ArrayList<Song>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                int duration = cursor.getInt(4);
                int trackNumber = cursor.getInt(5);
                long artist_id = cursor.getInt(6);
                long album_id = cursor.getLong(7);

                Song mSong = new Song(id, album_id, artist_id, name, artist, album, duration, trackNumber);
                mSongList.add(mSong);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return mSongList;
    }

    /**
     * Same row walk and close as getSongsForCursor, but each Song object itself is stored as an
     * array element through put(Object); no JSON fields are built from it here.
     */
    public static JSONArray getSongsForCursorJSonArray(Cursor cursor) {
        JSONArray mSongList = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                int duration = cursor.getInt(4);
                int trackNumber = cursor.getInt(5);
                long artist_id = cursor.getInt(6);
                long albumId = cursor.getLong(7);

                Song mSong = new Song(id, albumId, artist_id, name, artist, album, duration, trackNumber);
                mSongList.put(mSong);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return mSongList;
    }

    /**
     * Reads only the first row. A null or empty cursor yields a Song from the no-argument
     * constructor instead of null, and the cursor is closed in every case.
     */
    public static Song getSongForCursor(Cursor cursor) {
        Song mSong = new Song();
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            String artist = cursor.getString(2);
            String album = cursor.getString(3);
            int duration = cursor.getInt(4);
            int trackNumber = cursor.getInt(5);
            long artist_id = cursor.getInt(6);
            long album_id = cursor.getLong(7);

            mSong = new Song(id, album_id, artist_id, name, artist, album, duration, trackNumber);
        }
        if (cursor != null)
            cursor.close();
        return mSong;
    }

    /**
     * Builds JSON from the first row, with the given path as stream_url and the album id under
     * art. The cursor must not be null and stays open for the caller. Column 4 is the duration in
     * milliseconds: under 100000 (100 s) returns null, and a cursor with no rows gives an empty
     * object.
     */
    public static JSONObject getSongForCursorJSON(Cursor cursor, String path) {
        JSONObject songJson = new JSONObject();
        if (cursor.moveToFirst()) {
            if (cursor.getInt(4) < 100000) return null;
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            try {
                songJson.put("stream_url", path);
                songJson.put("id", id);
                songJson.put("title", name);
                songJson.put("art", cursor.getLong(7));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return songJson;
    }

    /**
     * Sizes the array from getCount and fills one id per row. The id comes from the
     * playlist-member audio_id column when present, else _ID; cursors from makeSongCursor lack
     * audio_id and take the _ID path. An empty cursor gives a zero-length array.
     */
    public static final long[] getSongListForCursor(Cursor aCursor) {
        if (aCursor == null) {
            return sEmptyList;
        }

        int aLen = aCursor.getCount();
        long[] aList = new long[aLen];
        aCursor.moveToFirst();
        int aColumnIndex;

        try {
            aColumnIndex = aCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (IllegalArgumentException e) {
            aColumnIndex = aCursor.getColumnIndexOrThrow(BaseColumns._ID);

        }

        for (int i = 0; i < aLen; i++) {
            aList[i] = aCursor.getLong(aColumnIndex);
            aCursor.moveToNext();
        }
        aCursor.close();
        return aList;

    }

    /**
     * Looks up rows whose DATA path equals songPath exactly. No row gives an empty Song, a first
     * row under 100000 ms gives null, and otherwise its Song is returned.
     */
    public static Song getSongFromPath(String songPath, Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = {songPath};
        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ID,
        };

        Cursor cursor = contentResolver.query(songUri, projection,
                selection, selectionArgs, "title ASC");

        if (cursor != null && cursor.getCount() > 0) {
            Song song = getSongForCursor(cursor);

            if (song.duration < 100000) return null;


            cursor.close();
            return song;
        } else {
            return new Song();
        }


    }

    /**
     * Same exact-path query as getSongFromPath; null when nothing matches or when
     * getSongForCursorJSON rejects a short track.
     */
    public static JSONObject getSongFromPathJson(String songPath, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = {songPath};
        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ID,
        };

        Cursor cursor = contentResolver.query(songUri, projection,
                selection, selectionArgs, "title ASC");

        if (cursor != null && cursor.getCount() > 0) {
            JSONObject jsonObject = getSongForCursorJSON(cursor, songPath);
            cursor.close();
            return jsonObject;
        } else {
            return null;
        }

    }

    /**
     * @param context The {@link Context} to use
     * @return The {@link ArrayList} of {@link Song}s.
     */

    public static ArrayList<Song> getAllSongs(Context context) {

        return getSongsForCursor(makeSongCursor(context, null, null));
    }

    /**
     * @param context The {@link Context} to use
     * @return The ids of the songs whose path starts with the given folder path.
     */

    public static long[] getSongListInFolder(Context context, String folderPath) {

        // The pattern is the folder path plus %, so it matches any path starting with that text:
        // "/music/rock" matches "/music/rock/a.mp3" and also "/music/rockabilly/b.mp3".
        // Underscores or percent signs in the path act as LIKE wildcards.
        return getSongListForCursor(makeSongCursor(context, MediaStore.Audio.AudioColumns.DATA + " LIKE ?", new String[]{folderPath + "%"}, null));
    }


    public static Song getSongForID(Context context, long id) {
        // The id is a long, so it goes straight into the selection; only the first matching row is
        // read.
        return getSongForCursor(makeSongCursor(context, "_id=" + String.valueOf(id), null));
    }

    /**
     * First finds titles starting with searchString; only when fewer than limit, adds titles
     * containing it after at least one character. With "Love", "Love Song" matches the first
     * query, "My Love" the second, and "Love of Love" both. Once the list reaches limit it is cut
     * by subList, a view backed by songs.
     */
    public static List<Song> searchSongs(Context context, String searchString, int limit) {
        List<Song> result;
        ArrayList<Song> songs = getSongsForCursor(makeSongCursor(context, "title LIKE ?", new String[]{searchString + "%"}));
        result = songs;
        if (songs.size() < limit) {
            songs.addAll(getSongsForCursor(makeSongCursor(context, "title LIKE ?", new String[]{"%_" + searchString + "%"})));
        }

        if (songs.size() >= limit) {
            result = songs.subList(0, limit);
        }

        return result;
    }

    /**
     * Public overload that passes an empty sort-order string.
     */
    public static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs) {
        return makeSongCursor(context, selection, selectionArgs, "");
    }

    /**
     * Every query here keeps only rows with is_music=1 and a non-empty title; a caller's selection
     * is ANDed after that, and selectionArgs bind only to the ? marks in that part. The numbered
     * projection fixes the indices all readers use.
     */
    private static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
        String selectionStatement = "is_music=1 AND title != ''";
        if (!TextUtils.isEmpty(selection)) {
            selectionStatement += (" AND " + selection);
        }

        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        /* 0 */
                        BaseColumns._ID,
                        /* 1 */
                        MediaStore.Audio.AudioColumns.TITLE,
                        /* 2 */
                        MediaStore.Audio.AudioColumns.ARTIST,
                        /* 3 */
                        MediaStore.Audio.AudioColumns.ALBUM,
                        /* 4 */
                        MediaStore.Audio.AudioColumns.DURATION,
                        /* 5 */
                        MediaStore.Audio.AudioColumns.TRACK,
                        /* 6 */
                        MediaStore.Audio.AudioColumns.ARTIST_ID,
                        /* 7 */
                        MediaStore.Audio.AudioColumns.ALBUM_ID

                }, selectionStatement, selectionArgs, sortOrder);
    }

    /**
     * Tags give title, artist, album and duration; the three MediaStore ids are -1 and the track
     * number 0. parseInt throws NumberFormatException when the duration tag is absent and
     * extractMetadata returns null.
     */
    public static Song songFromFile(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        return new Song(-1, -1, -1,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)),
                0);

    }
}
