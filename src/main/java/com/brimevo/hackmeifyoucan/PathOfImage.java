/*
 * Turns an image Uri into a file-system path string, or null when no path is found. Uris with the
 * "file" scheme give their own path. Other Uris are queried through the ContentResolver for the
 * MediaStore DATA column. Path_API19 first handles media-documents provider Uris by looking up
 * their image id in the external images table, and sends every other authority to Path_API18.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class PathOfImage {

    public static String PathAPI11(Context context, Uri uri) {
        return Path_API18(context, uri);
    }

    public static String Path_API18(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // The result stays null if the provider returns no cursor or an empty one, and
        // getColumnIndexOrThrow throws if the DATA column is absent.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    public static String Path_API19(Context context, Uri uri) {
        if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
            return Path_API18(context, uri);
        }
        // A document id such as "image:42" gives "42"; an id without a colon throws
        // ArrayIndexOutOfBoundsException here.
        String id = DocumentsContract.getDocumentId(uri).split(":")[1];
        String path = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "_id=?", new String[]{id}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
