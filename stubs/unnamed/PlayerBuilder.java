// Stand-in for media3's ExoPlayer.Builder: builds the MediaPlayer-backed BackgroundPlayer.
package unnamed;

import android.content.Context;

public final class PlayerBuilder {
    private final Context context;
    private final PlayerConfig config;

    public PlayerBuilder(Context context, PlayerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Each call makes a new player, unlike media3's ExoPlayer.Builder, which throws on a second
     * build.
     */
    public BackgroundPlayer build() {
        return new BackgroundPlayer(context, config);
    }
}
