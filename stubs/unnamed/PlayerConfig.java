// Stand-in for media3's DefaultRenderersFactory: the settings a PlayerBuilder builds a BackgroundPlayer with.
package unnamed;

import android.content.Context;

public final class PlayerConfig {
    public final Context context;
    /**
     * media3's extension renderer mode (0 off, 1 on, 2 prefer). MediaPlayer picks its own decoders,
     * so the value is only kept.
     */
    public int decoderMode;

    public PlayerConfig(Context context) {
        this.context = context;
    }
}
