// Stand-in for media3's AudioAttributes: the audio attributes a BackgroundPlayer plays with.
package unnamed;

import android.media.AudioAttributes;

/**
 * media3's AudioAttributes.DEFAULT has content type unknown, not movie.
 */
public final class AudioConfig {
    /** Media usage, movie content: what a signage video plays as. */
    public static final AudioConfig DEFAULT = new AudioConfig(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MOVIE);

    public final int usage;
    public final int contentType;

    public AudioConfig(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public AudioAttributes toPlatform() {
        return new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
    }
}
