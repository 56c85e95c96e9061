// Host's side (what a device provides) for tests and the start: what the OS's media framework reads from a real audio file.
package host;

import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Length of MP3 and WAV files as the device's extractor finds it, and the file behind a data source. */
public final class RealAudio {

    /** The MIME types the device's MimeTypeMap gives for the audio extensions the app meets. */
    public static final Map<String, String> MIME_TYPES = Map.of(
            "mp3", "audio/mpeg",
            "wav", "audio/x-wav",
            "ogg", "audio/ogg",
            "flac", "audio/flac",
            "m4a", "audio/mp4");

    private RealAudio() {
    }

    /** MIME type for a file name by its extension, or null when the extension is not an audio one known here. */
    public static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Length in milliseconds read from the file's content (WAV header, or the sum of the MP3 frames),
     * or -1 when the file is missing, unreadable or of another format (the device gives no duration then).
     */
    public static long durationMillis(File file) {
        if (file == null || !file.isFile()) return -1;
        try {
            byte[] head = new byte[12];
            try (InputStream in = new FileInputStream(file)) {
                if (in.readNBytes(head, 0, 12) == 12 && ascii(head, 0).equals("RIFF") && ascii(head, 8).equals("WAVE")) {
                    return wavMillis(file);
                }
            }
            return mp3Millis(file);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static long wavMillis(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long byteRate = 0;
            long pos = 12;
            byte[] chunk = new byte[8];
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(chunk);
                String id = ascii(chunk, 0);
                long size = le32(chunk, 4);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    byteRate = le32(fmt, 8);
                } else if (id.equals("data")) {
                    long available = raf.length() - pos - 8;
                    long dataSize = (size == 0 || size > available) ? available : size;
                    return byteRate > 0 ? dataSize * 1000 / byteRate : -1;
                }
                pos += 8 + size + (size & 1);
            }
            return -1;
        }
    }

    private static long mp3Millis(File file) throws IOException {
        Bitstream bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(file)));
        double millis = 0;
        int frames = 0;
        try {
            Header header;
            boolean first = true;
            while ((header = bitstream.readFrame()) != null) {
                // A leading Xing/Info frame carries no audio; the device's extractor doesn't count it.
                if (!(first && header.vbr())) {
                    int samples = header.layer() == 1 ? 384
                            : header.layer() == 2 || header.version() == Header.MPEG1 ? 1152 : 576;
                    millis += samples * 1000.0 / header.frequency();
                    frames++;
                }
                first = false;
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            // A broken tail ends the stream; the frames read so far count.
        } finally {
            try {
                bitstream.close();
            } catch (Exception ignored) {
            }
        }
        return frames > 0 ? Math.round(millis) : -1;
    }

    /** The local file a MediaPlayer / MediaMetadataRetriever data source names, or null. */
    public static File fileOf(DataSource source) {
        return source == null ? null : fileOf((String) ReflectionHelpers.getField(source, "dataSource"));
    }

    /** The local file for a path, a file:// URI or a content://media/... URI of the host's media store; else null. */
    public static File fileOf(String source) {
        if (source == null || source.isEmpty()) return null;
        if (source.startsWith("/")) return new File(source);
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) return uri.getPath() == null ? null : new File(uri.getPath());
        if ("content".equals(uri.getScheme()) && MediaStoreProvider.AUTHORITY.equals(uri.getAuthority())) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, new String[]{"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) return new File(c.getString(0));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String ascii(byte[] b, int off) {
        return new String(b, off, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
