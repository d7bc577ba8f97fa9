/*
 * Reads the item, folder and type extras, runs the copy, and turns the outcome into one of two
 * local broadcasts. Any IOException or RuntimeException, including a null item, becomes ERROR.
 * setAs picks the public folder and MediaStore flag from the type, takes the file name and MIME
 * type from the item's uri, and streams the track from open. On Android 10 and later the stream
 * goes into a MediaStore entry; on earlier versions it goes into a file that is then registered.
 * The input stream is closed on every path before the new entry is made the default sound of the
 * type.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of its type. Answers with a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Used for both the connect and the read timeout when a remote track is fetched, so each phase
     * waits at most 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cyrevik.Al_Shatri.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cyrevik.Al_Shatri.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setAs(item, folder, type);
            result = new Intent("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.cyrevik.Al_Shatri.SetRingtoneService.ERROR");
        }
        // Every category on an intent must be listed in a receiver's filter, so receivers of these
        // broadcasts need CATEGORY_DEFAULT in their filters.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setAs(AudioItem item, String folder, int type) throws IOException {
        String directory, typeColumn;
        // Each supported type selects a folder and the one flag column set true below; any other
        // type throws, and the caller reports it as ERROR.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IOException("Invalid type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // All four flags are cleared first, and then only the chosen column is set true, so the
        // entry is listed under exactly one sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(typeColumn, true);
        ContentResolver resolver = getContentResolver();
        // Opened before the try, so a failure here leaves no file or MediaStore row behind and
        // needs no close.
        InputStream in = open(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage takes no paths: the MediaStore makes the file in the public
                // folder and hands it out for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The insert both creates the file in the public folder and returns the uri to
                // write through; null means the MediaStore refused it.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try {
                    Downloader.copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the entry that was just created, so a failed copy leaves no empty
                    // sound listed.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing; if it can't be created, nothing is
                // written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Can't create " + dir);
                }
                // An existing file of the same name in that folder is overwritten.
                File file = new File(dir, name);
                try {
                    Downloader.copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    // No half-copied sound is left behind.
                    file.delete();
                    throw e;
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath picks the internal or external table from where the path
                // lies.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }
        } finally {
            in.close();
        }
        // Runs only after the copy and the insert succeeded; anything it throws reaches
        // onHandleIntent's catch and becomes ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is read under the playlist folder; any other track is fetched from its url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed, so folder "audio" and uri "001.wav" read the asset
            // "audio/001.wav".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        // Any status outside 2xx, such as 404 or 500, drops the connection and fails before any
        // body is read.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
