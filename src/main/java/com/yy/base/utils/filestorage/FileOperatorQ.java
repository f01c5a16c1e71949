package com.yy.base.utils.filestorage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.yy.base.env.RuntimeContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves files into MediaStore (scoped storage, Android 10 and up).
 */
public enum FileOperatorQ {
    INSTANCE;

    /**
     * Copies the file at path into MediaStore's images (or videos) under fileName.
     *
     * @return the new media uri, or null when it could not be saved
     */
    public Uri saveMediaFile(String path, boolean isVideo, String fileName) {
        // Throws NullPointerException if the application context is not set yet.
        ContentResolver resolver = RuntimeContext.sApplicationContext.getContentResolver();
        // The extension is read as from a url, so some names yield none and get the default type
        // below.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Unknown types fall back by isVideo: "a.png" gets image/png, while a name with no known
        // extension gets image/jpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : (isVideo ? "video/mp4" : "image/jpeg"));
        Uri uri = resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means no row was created, so there is nothing to delete.
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(new File(path)); OutputStream out = resolver.openOutputStream(uri)) {
            in.transferTo(out);
            return uri;
        } catch (Exception e) {
            // Deletes the inserted row so that a failed copy leaves no empty media entry.
            resolver.delete(uri, null, null);
            return null;
        }
    }
}
