// Compile-only stand-in for media3's MetadataDecoder (MediaSupport.java) and appcompat's AppCompatResources (DialogContentLayout.java) and emoji2's DefaultEmojiCompatConfig (DispatchRunnable.kt task 0) as those copies use it.
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class FontProviderRegistry {
    public static Drawable getDrawable(Context context, int resId) {
        throw new UnsupportedOperationException();
    }

    public static FontProviderConfig lookup(Object context) {
        throw new UnsupportedOperationException();
    }
}
