/*
 * Reacts to a change at the observed content URI by recomputing capabilities through
 * AudioCaps.resolve from the owner's context, attributes and device, and passing the result to the
 * owner. resolver and uri are stored, but onChange does not read them.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver{
    public final CapabilitiesReceiver owner;
    public final ContentResolver resolver;
    public final Uri uri;

    public SettingsObserver(final CapabilitiesReceiver owner, final Handler handler, final ContentResolver resolver,
                            final Uri uri){
        super(handler);
        this.owner = owner;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final void onChange(final boolean selfChange){
        final CapabilitiesReceiver receiver = this.owner;
        // selfChange is ignored. The owner's fields are read at change time, so the latest device
        // and attributes are used.
        receiver.onCapabilitiesChanged(AudioCaps.resolve(receiver.context, receiver.attributes, receiver.device));
    }
}
