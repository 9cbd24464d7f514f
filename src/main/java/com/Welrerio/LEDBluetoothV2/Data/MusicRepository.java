/*
 * Reads the device's audio library from MediaStore into MusicItem objects. loadTracks runs one
 * query over external audio, with all columns and no filter, sorted by title, and copies seven
 * fields from each row into a new list. The static tracks list is a shared holder that loadTracks
 * neither reads nor fills.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class MusicRepository {
    public static ArrayList<MusicItem> tracks = new ArrayList<>();
    public static ArrayList<MusicItem> loadTracks(Context context) {
        ArrayList<MusicItem> musicItems = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();

        // A missing resolver and a null cursor both return an empty list, so an empty result can
        // mean either a failed query or an empty library.
        if (resolver == null)
        {
            return musicItems;
        }
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE);
        if (cursor == null)
        {
            return musicItems;
        }

        // Rows are visited by position from 0 to count - 1, which keeps the title order the query
        // asked for.
        int count = cursor.getCount();
        for (int i = 0; i < count; i++)
        {
            cursor.moveToPosition(i);
            MusicItem musicItem = new MusicItem();

            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            // Only the exact "<unknown>" artist text is replaced; any other value, null included,
            // passes through unchanged.
            if ("<unknown>".equals(artist))
                artist = "Unknown Artist";

            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

            musicItem.setTitle(title);
            musicItem.setArtist(artist);
            musicItem.setAlbum(album);
            musicItem.setSize(size);
            musicItem.setDuration(duration);
            musicItem.setPath(path);
            musicItem.setDisplayName(displayName);
            musicItems.add(musicItem);

        }
        cursor.close();

        return  musicItems;
    }
}
