/*
 * Lists the audio on the device's shared storage that is flagged as music, sorted by title, as a
 * JSON array of objects with "stream_url" (the file path column), "id" and "title" (the display
 * name).
 */
package com.quanofen.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicHandler {

    private Context mContext;

    public LocalMusicHandler(Context context){
        this.mContext = context;
    }

    public JSONArray getSongs(){

        // A null projection returns all columns; the selection keeps rows whose IS_MUSIC value is
        // non-zero.
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Uri
                null,
                MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                null,
                MediaStore.Audio.Media.TITLE + " ASC"
        );
        JSONArray songs = new JSONArray();
        // A null cursor yields an empty array.
        if(cursor != null){
            while(cursor.moveToNext()){
                JSONObject song = new JSONObject();

                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String uri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // The album name is read but never stored.
                String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                try{
                    song.put("stream_url", uri);
                    song.put("id", id);
                    song.put("title",displayName);
                    songs.put(song);
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
            cursor.close();
        }
        return songs;
    }
}
