/*
 * An IntentService that handles one request at a time on its worker thread. onHandleIntent reads
 * the track, folder and sound type from the extras, openTrack opens the source, and copy streams
 * it into a new file that MediaStore then knows about. The result goes out as a broadcast. From
 * Android Q on, MediaStore creates the file; on earlier versions the service writes it itself and
 * registers its path.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * given folder, or a remote file) into the public folder for that sound type, registers the copy
 * in MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.quavelio.souqy.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.quavelio.souqy.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.quavelio.souqy.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.quavelio.souqy.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.quavelio.souqy.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless a MediaStore uri is obtained and set as the default; every failure
        // path falls through to the broadcast.
        String action = BROADCAST_ERROR;
        // try-with-resources closes the source stream on success and on failure.
        try (InputStream in = openTrack(item, folder)) {
            String directory = getDirectoryForType(type);
            // The copy keeps the source's file name, e.g. a uri ending in /tracks/rain.mp3 gives
            // rain.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // For the three known types, exactly one of these flags is true, matching the folder
            // getDirectoryForType picks.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder and the track is
                // written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null uri skips the copy and leaves the action as ERROR.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder can't be made, the FileOutputStream below throws and the catch
                // broadcasts ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The DATA path tells MediaStore where the already written file lies;
                // getContentUriForPath picks the table for that storage volume.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(action);
        // With this category, a receiver's intent filter must list CATEGORY_DEFAULT to match the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Maps a RingtoneManager type to a public folder; any type other than notification or alarm
     * goes to the ringtones folder.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The asset of the folder, or the remote file fetched over HTTP. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Any status but 200, such as 404, closes the connection and throws, so nothing is
            // copied and ERROR is sent.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // A local track is read from the app's assets, at a path built from the folder.
        return getAssets().open(item.getAssetPath(folder));
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // Writes only the bytes read, so a 20000-byte track goes out as 8192, 8192 and 3616
            // bytes; -1 at the end of input ends the loop.
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
