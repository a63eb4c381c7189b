// Compile-only stand-in for media3's AudioCapabilities as the copy in SettingsObserver.java calls it.
package unnamed;

import android.content.Context;

public class AudioCaps {
    public static AudioCaps resolve(Context context, Object attributes, Object device) {
        throw new UnsupportedOperationException();
    }
}
