// Stand-in for media3's MediaItem + DefaultMediaSourceFactory: the source a BackgroundPlayer plays.
package unnamed;

import android.net.Uri;

public final class MediaSourceFactory {
    private MediaSourceFactory() {
    }

    public static Source create(Uri uri) {
        return new Source(uri);
    }

    /** A media source: here only the address of the media. */
    public static final class Source {
        public final Uri uri;

        public Source(Uri uri) {
            this.uri = uri;
        }
    }
}
