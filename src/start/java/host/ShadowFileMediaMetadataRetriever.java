// Host's side (what a device provides) for tests and the start: MediaMetadataRetriever reads the duration from the real file.
package host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Global shadow (robolectric.properties {@code shadows=}): metadata registered through
 * ShadowMediaMetadataRetriever.addMetadata still wins; otherwise METADATA_KEY_DURATION is measured
 * from the file at extract time, so files created during the run are seen too. An unreadable or
 * missing file gives no duration (null), as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFileMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String source;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        source = path;
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        source = uri == null ? null : uri.toString();
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        source = uri;
        super.setDataSource(uri, headers);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String registered = super.extractMetadata(keyCode);
        if (registered != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return registered;
        long millis = RealAudio.durationMillis(RealAudio.fileOf(source));
        return millis >= 0 ? String.valueOf(millis) : null;
    }
}
