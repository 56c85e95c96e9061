/*
 * Keeps a process-wide list of audio recordings taken from the MediaStore, along with the helpers
 * that edit that list and the store. loadRecordings fills recordings with files whose path
 * contains appFolder, newest first, and puts a header row before the first row of each calendar
 * day. After the list changes, rebuildSections recomputes those headers, while addRecording,
 * removeEmptySection and removeSectionDate keep headers and the date lists in step. countHeaders,
 * setSelectedIndex and setPlayingIndex work on positions in that list with headers included. The
 * other members are path, size, duration, MIME and media-scanner helpers, plus one instance method
 * that plays a path.
 */
package com.gallanex.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import com.gallanex.model.PlaybackInfo;

public class MediaFiles {

    /**
     * loadRecordings keeps a row only when its path contains this string. It starts equal to
     * AppConstants.audioFolder but is a separate mutable field.
     */
    public static String appFolder = AppConstants.audioFolder;
    public static final String APP_ARTIST = "voicechanger";
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_FINISHED = 5;
    /**
     * Dates that rebuildSections has given a header row. The list is cleared and refilled on each
     * call.
     */
    public static ArrayList<String> sectionHeaders;
    /**
     * Dates that loadRecordings has given a header row; removeSectionDate drops entries from it.
     */
    public static ArrayList<String> sectionDates;
    /**
     * Rows in display order. A header row (isHeader true) carries its day in sectionDate and
     * copies display fields from the first recording of that day. The list is null until
     * loadRecordings runs, and the methods here that read it check for null first.
     */
    public static List<PlaybackInfo> recordings;

    /**
     * Removes the MediaStore row whose DATA equals path, then deletes the file if it still exists.
     */
    public static void deleteRecording(Context context, String path) {
        // The row count returned by delete is only logged, and the file below is removed whether
        // or not a store row matched.
        AppLogger.logError("AUDIOOOOOOOOOOOO del " + context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Audio.Media.DATA + "=?", new String[]{path}));

        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Points the store row for recording.path at AppConstants.audioFolder/newName, then renames
     * the file itself to that path, whatever folder it was in before. newName must already carry
     * its extension because nothing is appended. The PlaybackInfo passed in is left unchanged, so
     * its path still names the old file.
     */
    public static void renameRecording(Context context, String newName, PlaybackInfo recording) {
        ContentResolver contentResolver = context.getContentResolver();
        // The cursor is used only to test whether a row with this DATA exists.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{recording.path}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                // Below Android Q the TITLE column is updated as well; from Q on only DATA is
                // written.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Audio.Media.TITLE, newName);
                }
                values.put(MediaStore.Audio.Media.DATA, AppConstants.audioFolder + "/" + newName);
                int update = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.DATA + " = ?", new String[]{recording.path});
                AppLogger.logError("LOADDDDDDDDDDD\u0110 rename file " + update + " " + newName);
            }

            cursor.close();
        }
        // The file is renamed even when the query returned no cursor or no matching row.
        File file = new File(recording.path);
        if (file.exists()) {
            file.renameTo(new File(AppConstants.audioFolder + File.separator + newName));
        }
    }


    /**
     * Rebuilds recordings and sectionDates from the audio table, newest DATE_ADDED first. A row is
     * skipped when its DATA is null, its file is missing, its path lacks appFolder, or its
     * duration is zero both in the store and from AudioLibrary.extractTrackDuration. Rows arrive
     * in descending date order, so each day's header is added just before the first kept row of
     * that day.
     */
    public static void loadRecordings(Context context) {
        if (recordings == null) {
            recordings = new ArrayList<>();
        } else {
            recordings.clear();
        }
        if (sectionDates == null) {
            sectionDates = new ArrayList<>();
        } else {
            sectionDates.clear();
        }
        // The getters below read by position (0 title, 1 data, 2 duration, 4 date added, 5 id), so
        // reordering this array breaks them. SIZE at index 3 is never read, because the size comes
        // from the file on disk.
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media._ID,
        };
        // A null selection returns every audio row on the volume, and the folder filter is applied
        // inside the loop.
        String selection = null;
        ContentResolver musicResolver = context.getContentResolver();
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if (musicCursor != null) {
            // Handle each item
            while (musicCursor.moveToNext()) {
                String dataPath = musicCursor.getString(1);
                if (dataPath == null) continue;
                File file = new File(dataPath);
                if (!file.exists()) {
                    continue;
                }
                // Add the recording and, for a new date, its section header
                PlaybackInfo item = new PlaybackInfo();
                item.id = musicCursor.getLong(5);
                // A null TITLE becomes an empty string, so the title is never null for kept rows.
                item.title = musicCursor.getString(0) == null ? "" : musicCursor.getString(0);
                item.path = musicCursor.getString(1);
                long duration = musicCursor.getLong(2);
                // A zero store duration falls back to reading the file, and if that also gives
                // zero the row is dropped.
                if (duration == 0) {
                    duration = AudioLibrary.extractTrackDuration(item.path);
                }
                if (duration == 0) {
                    continue;
                }
                item.duration = duration;
                item.durationText = AudioUtil.formatDuration(duration);
                String fileSize = formatFileSize(file.length());
                if (fileSize != null) {
                    item.sizeText = fileSize;
                }
                // The store keeps DATE_ADDED in seconds, so it is scaled to milliseconds; for
                // example, 90 becomes 90,000.
                long dateAdded = musicCursor.getLong(4) * 1000L;
                if (dateAdded > 0) {
                    item.dateText = TimeFormatter.formatDate(dateAdded, TimeFormatter.DATE_PATTERN);
                } else {
                    item.dateText = "";
                }
                // This day-level pattern is what groups rows into sections, and rows that format
                // to the same string share one header.
                item.sectionDate = TimeFormatter.formatDate(dateAdded, "EEE, MMM dd, yyyy");
                if (item.path != null) {
                    if (!sectionDates.contains(item.sectionDate)) {
                        if (item.path != null) {
                            // A header is created only for rows under appFolder, so sectionDates
                            // holds only the dates of rows that are kept.
                            if (item.path.contains(appFolder)) {

                                sectionDates.add(item.sectionDate);
                                PlaybackInfo header = new PlaybackInfo();
                                // The header copies the item's id and display fields; only
                                // isHeader sets it apart.
                                header.id = item.id;
                                header.isHeader = true;
                                header.sectionDate = item.sectionDate;
                                header.title = item.title;
                                header.path = item.path;
                                header.duration = item.duration;
                                header.durationText = item.durationText;
                                header.sizeText = item.sizeText;
                                header.dateText = item.dateText;
                                recordings.add(header);
                            }
                        }
                    }
                }
                if (item.path != null) {
                    if (item.path.contains(appFolder)) {
                        recordings.add(item);
                    }
                }
            }
            musicCursor.close();
        }

        AppLogger.logError("SECTIONNNNNNNNNNN " + recordings.size());
    }

    /**
     * Counts the header rows before position index. For [header, a, b, header, c] and index 4 the
     * result is 2, and 4 - 2 = 2 is c's place among the non-header rows. index must not exceed
     * recordings.size().
     */
    public static int countHeaders(int index) {
        int countHead = 0;
        if (recordings != null) {
            for (int i = 0; i < index; i++) {
                if (recordings.get(i).isHeader) countHead++;
            }
        }
        return countHead;
    }

    /**
     * Drops header rows in a first pass, then walks the remaining rows in their current order. It
     * inserts a new header before the first row of each distinct sectionDate and records that date
     * in sectionHeaders. Rows are not re-sorted, so each header lands before the first occurrence
     * of its date.
     */
    public static void rebuildSections() {
        if (recordings != null) {
            if (sectionHeaders == null) {
                sectionHeaders = new ArrayList<>();
            } else {
                sectionHeaders.clear();
            }

            int count = recordings.size();
            AppLogger.logError("SECTIONNNNNNNNNNN " + count);

            for (int k = 0; k < count; k++) {
                if (recordings.get(k).isHeader) {
                    recordings.remove(k);
                    count = count - 1;

                }
            }

            int size = recordings.size();
            for (int i = 0; i < size; i++) {

                PlaybackInfo item = recordings.get(i);

                String dateItem = item.sectionDate;

                if (!sectionHeaders.contains(dateItem)) {
                    sectionHeaders.add(dateItem);
                    // Unlike the headers made by loadRecordings, these get no id; their display
                    // fields come from the first row of the date.
                    PlaybackInfo header = new PlaybackInfo();
                    header.isHeader = true;
                    header.sectionDate = item.sectionDate;
                    header.title = item.title;
                    header.path = item.path;
                    header.duration = item.duration;
                    header.durationText = item.durationText;
                    header.sizeText = item.sizeText;
                    header.dateText = item.dateText;
                    // Inserting at i pushes the current item to i+1. Its date is already in
                    // sectionHeaders, so meeting it again adds nothing; the bound grows with the list.
                    recordings.add(i, header);
                    size = recordings.size();
                }

            }
        }
    }

    /**
     * Clears isPlaying on every row, headers included; a null or empty list is left as it is.
     */
    public static void clearPlaying() {
        if (recordings == null || recordings.size() == 0) return;
        for (int i = 0; i < recordings.size(); i++) {
            PlaybackInfo item = recordings.get(i);
            item.isPlaying = false;
        }
    }

    /**
     * Selects only the row at index and clears all the others. index counts header rows too, and
     * an out-of-range index such as -1 clears every row.
     */
    public static void setSelectedIndex(int index) {
        if (recordings != null) {
            int size = recordings.size();
            for (int i = 0; i < size; i++) {
                PlaybackInfo item = recordings.get(i);
                item.isSelected = index == i;
            }
        }
    }

    /**
     * Uses the same position rule as setSelectedIndex but sets isPlaying, so exactly one row, or
     * none, is marked as playing.
     */
    public static void setPlayingIndex(int index) {
        if (recordings != null) {
            int size = recordings.size();
            for (int i = 0; i < size; i++) {
                PlaybackInfo item = recordings.get(i);
                item.isPlaying = index == i;
            }
        }
    }

    /**
     * True only if some non-header row has this sectionDate; header rows for the date don't count,
     * and a null list gives false.
     */
    public static boolean hasEntriesForDate(String dateString) {
        boolean itemFound = false;

        if (recordings != null) {
            int size = recordings.size();
            for (int i = 0; i < size; i++) {
                PlaybackInfo item = recordings.get(i);
                if (item.sectionDate.equals(dateString)) {
                    if (!item.isHeader) {

                        // Found a recording with the specified section date
                        itemFound = true;
                        break;
                    }
                }
            }
        }
        return itemFound;
    }

    public static void removeSectionDate(String sectionDate) {
        if (sectionDates != null) {
            int size = sectionDates.size();
            for (int i = 0; i < size; i++) {
                if (sectionDates.get(i).equals(sectionDate)) {
                    sectionDates.remove(i);
                    // Stepping i back re-checks the element that slid into slot i, so adjacent
                    // copies of the date are all removed.
                    i--;
                    size = sectionDates.size();
                }
            }
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole path
     * comes back, and "a.b/c" gives "b/c". An empty path returns "".
     */
    public static String getExtension(String filePath) {
        String fName = "";

        if (filePath.length() > 0) {

            fName = filePath.substring(filePath.lastIndexOf(".") + 1);
        }

        return fName;
    }

    /**
     * Cuts at the last dot only when that dot is past position 0, so ".temp" stays whole and
     * "x.mp3" becomes "x".
     */
    public static String getNameWithoutExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }

        return fileName;
    }

    /**
     * Chooses the power of 1024 from a base-1024 logarithm. For example, 1536 bytes gives a
     * logarithm of about 1.06, so group 1, and 1536 / 1024 = 1.5 prints as "1.5 kB" with at most
     * one decimal. Zero or negative sizes return "0" with no unit.
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * Puts the file at the front of recordings, rebuilds the headers and writes a store row for
     * it. It returns false for a missing file or a duration of 0 or less. If a row with this DATA
     * already exists, that row is updated, key_add_new_file is broadcast and false is returned.
     * Reaching the insert returns true, and the new row id is saved under KEY_ID in the
     * PrefsHelper preferences.
     */
    public static boolean addRecording(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) return false;
        // getDuration returns 0 on any failure, and that ends the call here with false.
        long audioDuration = getDuration(context, path);

        if (audioDuration <= 0) return false;
        String nameFile = file.getName();
        long nowTime = System.currentTimeMillis();
        PlaybackInfo playbackInfo = new PlaybackInfo();
        playbackInfo.duration = audioDuration;
        playbackInfo.title = nameFile;
        playbackInfo.path = path;
        // Unlike loadRecordings, durationText goes through TimeFormatter with DURATION_PATTERN,
        // and dateText uses the current time rather than a store date.
        playbackInfo.durationText = TimeFormatter.formatDate(audioDuration, TimeFormatter.DURATION_PATTERN);
        playbackInfo.dateText = TimeFormatter.formatDate(System.currentTimeMillis(), TimeFormatter.DATE_PATTERN);
        playbackInfo.createdAt = System.currentTimeMillis();
        String fileSize = formatFileSize(file.length());
        if (fileSize != null) {
            playbackInfo.sizeText = fileSize;
        }
        // This is the same day pattern as loadRecordings, so the new row joins the current day's
        // section.
        playbackInfo.sectionDate = TimeFormatter.formatDate(nowTime, "EEE, MMM dd, yyyy");
        if (recordings != null) {
            // Position 0 puts the new row first, and rebuildSections then places its date's header
            // ahead of it.
            recordings.add(0, playbackInfo);
        }
        rebuildSections();

        //insert to mediaStore
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DURATION, audioDuration);
        values.put(MediaStore.Audio.Media.TITLE, nameFile);
        // The store keeps both dates in seconds.
        values.put(MediaStore.Audio.Media.DATE_ADDED, nowTime / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, nowTime / 1000);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType(path));
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.ARTIST, APP_ARTIST);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver contentResolver = context.getContentResolver();
        AppLogger.logError("TIMEMMM adddddddd " + nowTime);
        // This lookup by DATA decides whether the existing row is updated or a new one is
        // inserted.
        Cursor cursor = contentResolver.query(getAudioUri(), null, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null && cursor.getCount() > 0) {
            int update = contentResolver.update(getAudioUri(), values, MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
            AppLogger.logError("LOADDDDDDDDDDD\u0110 Update media " + update);
            context.sendBroadcast(new Intent("key_add_new_file"));

            cursor.close();
            return false;
        }
        if (cursor != null) {
            cursor.close();
        }
        AppLogger.logErrorMessage("LOADDDDDDDDDDD\u0110 Add media");

        Uri uri = contentResolver.insert(getAudioUri(), values);
        AppLogger.logErrorMessage(uri + "");
        if (uri != null) {
            String uriPath = uri.getLastPathSegment();
            AppLogger.logErrorMessage("xxx uriId= " + uriPath);

            try {
                // The last segment of the returned content Uri is parsed as the row id. A
                // non-numeric segment is caught and only printed, which leaves KEY_ID as it was.
                long uriId = Long.parseLong(uri.getLastPathSegment());
                PrefsHelper.getPrefs(context).edit().putLong("KEY_ID", uriId).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both broadcasts go out after any insert attempt, whether or not a Uri came back.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        context.sendBroadcast(new Intent("key_add_new_file"));
        return true;
    }

    /**
     * Does nothing for a missing file. Above JELLY_BEAN_MR2 it requests a scan of this one file in
     * two ways. Older versions broadcast a mount for the location FileUtil.getAudioRoot() returns.
     */
    public static void notifyMediaScanner(Context context, String filePath) {
        File file = new File(filePath);

        if (!file.exists()) return;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The completion listener only logs the scanned path and its content Uri.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppLogger.logErrorWithTag("ExternalStorage", "Scanned " + path + ":");
                            AppLogger.logErrorWithTag("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + FileUtil.getAudioRoot())));
        }
    }

    /**
     * Reads METADATA_KEY_DURATION, a millisecond count given as a decimal string, from a Uri
     * parsed from path. Any exception, a missing value or a non-numeric value gives 0, and the
     * retriever is released in finally on every path.
     */
    public static long getDuration(Context context, String path) {
        Uri uri = Uri.parse(path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);

            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                return Long.parseLong(time);
            }

        } catch (Exception e) {

        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Counts the non-header rows with sectionDate. Only when none remain does it remove that
     * date's header rows and its entries in sectionDates. It must therefore run after the
     * recording itself has left recordings, with that recording's date.
     */
    public static void removeEmptySection(String sectionDate) {
        int recordingSectionSize = 0;
        if (recordings != null) {
            int size = recordings.size();
            for (int i = 0; i < size; i++) {
                PlaybackInfo item = recordings.get(i);
                if (!item.isHeader) {
                    if (item.sectionDate.equals(sectionDate)) {
                        recordingSectionSize = recordingSectionSize + 1;
                    }
                }
            }
        }
        if (recordingSectionSize == 0) {

            // We don't have any recordings left in this section so remove the section header.

            if (recordings != null) {
                int size = recordings.size();
                for (int i = 0; i < size; i++) {
                    PlaybackInfo item = recordings.get(i);
                    if (item.isHeader) {
                        if (item.sectionDate.equals(sectionDate)) {
                            recordings.remove(i);
                            // Setting i to -1 restarts the scan from 0 after each removal, so
                            // every matching header is removed even when headers sit next to each
                            // other.
                            i = -1;
                            size = recordings.size();
                        }
                    }
                }
            }

            removeSectionDate(sectionDate);

        }
    }

    /**
     * index divided by frameSize gives a frame count, truncated first. Then 1000 / sampleRate
     * turns it into ms, e.g. 88200 / 2 = 44100 frames at 44100 Hz gives 1000 ms. The product is
     * taken in long, so it doesn't overflow past about 48 s at 44.1 kHz.
     */
    public static int progressMillis(int index, int sampleRate, int frameSize) {

        // A sampleRate or frameSize of 0 throws ArithmeticException from the integer division.
        return (int) ((long) (index / frameSize) * 1000 / sampleRate);
    }

    /**
     * Stops and resets the given player, then loads uri, prepares it synchronously and starts it.
     * Errors in either block are printed and swallowed, and a null player only reaches the log
     * line.
     */
    public void playAudio(MediaPlayer mPlayer, String uri) {
        if (mPlayer != null) {
            try {
                // If stop throws, reset is skipped too, but the second block still runs.
                mPlayer.stop();
                mPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(uri);
                mPlayer.prepare();
                mPlayer.start();
            }
            AppLogger.logError("VOICECALLLLFRAGMETN " + uri);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * From Android R on, the audio Uri is requested for VOLUME_EXTERNAL by name; earlier versions
     * use the fixed EXTERNAL_CONTENT_URI.
     */
    public static Uri getAudioUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri getUriFromString(String filePath) {
        return Uri.fromFile(new File(filePath));
    }

    public static String getMimeType(String filePath) {
        String mimeType = "audio/*";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            if (extension != null && !extension.isEmpty()) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                mimeType = "audio/mpeg";
            }
            return mimeType;
        }

        return mimeType;
    }

}
