// Compile-only stand-in for media3's AudioCapabilitiesReceiver as the copy in SettingsObserver.java uses it.
package unnamed;

import android.content.Context;

public class CapabilitiesReceiver {
    public Context context;
    public Object attributes;
    public Object device;

    public void onCapabilitiesChanged(AudioCaps capabilities) {
        throw new UnsupportedOperationException();
    }
}
