/*
 * Builds and keeps two static lists of audio tracks from the device media store and manages their
 * checked state. loadTracks queries external audio newest first and fills in duration, size and
 * date text. It keeps only existing wav, mp3, flac or ogg files at least one second long, adding
 * each one to both lists. The lists share the same objects, so a checked flag set through one
 * shows in the other. The selection helpers still walk both lists, matching by path. The lists
 * stay null until loadTracks runs.
 */
package com.gallanex.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.gallanex.model.AudioFile;
import com.gallanex.model.AudioTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads and keeps the audio tracks found in the media store.
 */
public class AudioLibrary {

    //properties
    private final static int SORT_NONE = 0;
    private final static int SORT_TITLE = 1;
    private final static int SORT_DURATION = 2;
    private final static int SORT_SIZE = 3;
    private final static int SORT_DATE = 4;

    /**
     * loadTracks clears and refills this list in place, so references held elsewhere see the new
     * contents.
     */
    public static ArrayList<AudioTrack> tracks;
    public static ArrayList<AudioTrack> checkedTracks;

    /**
     * Computed once, when the class is loaded.
     */
    private static String rootPath = FileUtil.getAudioRoot().getPath();
    /**
     * Excludes one format value, paths under the root's Android folder and entries directly under
     * the root whose names start with a dot; ends in "and " so that a further condition must
     * follow.
     */
    private static String baseSelection = "format!=12289"
            + "  and (_data not like '" + rootPath + "/Android/%'"
            + " and _data not like '" + rootPath + "/.%') and ";
    /**
     * Appends the audio MIME type condition to the base selection.
     */
    public static String audioQuery = baseSelection + "( ( mime_type like 'audio/%') )";


    //methods
    public static boolean removeTrackByPath(String trackPath) {

        // Removes only the first match, and removes the same index from checkedTracks, which lines
        // up while both lists keep the order loadTracks gave them.
        if (tracks != null) {
            int count = tracks.size();
            for (int i = 0; i < count; i++) {
                if (tracks.get(i).path.equals(trackPath)) {
                    tracks.remove(i);
                    checkedTracks.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or -1 when the file can't be
     * read or the value is missing or not a number; the retriever is released in every case.
     */
    public static int extractTrackDuration(String path) {
        String duration;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Integer.valueOf(duration);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    public static void loadTracks(Context mContext) {
        // The existing list objects are reused when present rather than replaced.
        if (tracks == null) tracks = new ArrayList<>();
        else tracks.clear();

        if (checkedTracks != null) checkedTracks.clear();
        else checkedTracks = new ArrayList<>();

        String sortOrder = "date_added DESC";

        // This order fixes the indices read below: 0 title, 1 path, 2 duration, 3 size, 4 date
        // added, 5 MIME type.
        String[] cursor_cols = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MIME_TYPE
        };

        // No selection is passed, so every external audio row comes back and all filtering happens
        // in the loop.
        final Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, null,
                null, sortOrder
        );

        AudioFile track;
        long duration;

        if (null != cursor) {
            while (cursor.moveToNext()) {
                track = new AudioTrack();
                track.title = cursor.getString(0) == null ? "" : cursor.getString(0);
                track.path = cursor.getString(1) == null ? "" : cursor.getString(1);

                if (track.path == null) continue;

                String ext = MediaFiles.getExtension(track.path);

                // A stored duration of 0 is read again from the file; a failed read gives -1, and
                // the track is dropped below.
                duration = cursor.getLong(2);
                if (duration == 0) { //get again with MediaMetaDataRetriever
                    duration = extractTrackDuration(track.path);
                }

                //skip short tracks and unsupported formats
                if (duration < 1000 || // < 1 s
                        !(ext.equals("wav") ||
                                ext.equals("mp3") ||
                                ext.equals("flac") ||
                                ext.equals("ogg")
                        )) {
                    // Reached for tracks under 1000 ms, e.g. 900 ms, or whose extension is none of
                    // the four listed, e.g. m4a.
                    continue;
                }
                //length
                track.duration = duration;
                track.durationText = AudioUtil.formatDuration(track.duration);
                //size
                File file = new File(track.path);
                // The size is taken from the file on disk rather than from the size column.
                String size = MediaFiles.formatFileSize(file.length());
                if (size != null) {
                    track.sizeText = size;
                }
                //date
                long date = cursor.getLong(4) * 1000;
                // DATE_ADDED is in seconds, hence the multiplication by 1000 above; a zero date
                // gives empty text.
                if (date > 0) track.dateText = TimeFormatter.formatDate(date, TimeFormatter.DATE_PATTERN);
                else track.dateText = "";
                // Added only when the MIME type contains audio/ and the file exists; the same
                // object goes into both lists.
                if (cursor.getString(5).contains("audio/") && new File(track.path).exists()) {
                    tracks.add((AudioTrack) track);
                    checkedTracks.add((AudioTrack) track);
                }
            }

            cursor.close();
        }
    }

    /**
     * Both lists usually hold the same objects, so the second pass mostly clears them again, but
     * it also covers entries that are only in checkedTracks.
     */
    public static void clearTrackSelections() {
        if (tracks != null) {
            int count = tracks.size();
            for (int i = 0; i < count; i++) {
                tracks.get(i).checked = false;
            }
        }
        if (checkedTracks != null) {
            int count = checkedTracks.size();
            for (int i = 0; i < count; i++) {
                checkedTracks.get(i).checked = false;
            }
        }
    }

    /**
     * Checks only tracks[position] and unchecks every other entry in tracks, then checks each
     * checkedTracks entry whose path equals that track's. For example, position 2 checks tracks[2]
     * and any entry sharing its path. An out-of-range position unchecks everything in tracks and
     * matches by an empty path.
     */
    public static void selectTrackAt(int position) {
        int count;
        //mark and get the path selected
        String path = "";
        if (tracks != null) {
            count = tracks.size();
            for (int i = 0; i < count; i++) {
                if (position == i) {
                    tracks.get(i).checked = true;
                    path = tracks.get(i).path;
                } else tracks.get(i).checked = false;
            }

        }
        //sync to checked tracks
        if (checkedTracks != null) {
            count = checkedTracks.size();
            for (int i = 0; i < count; i++) {
                checkedTracks.get(i).checked = checkedTracks.get(i).path.equals(path);
            }
        }
    }


}
