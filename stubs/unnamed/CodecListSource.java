// Compile-only stand-in for media3's MediaCodecUtil.MediaCodecListCompat as the copy in MediaSupport.java implements it.
package unnamed;

import android.media.MediaCodecInfo;

public interface CodecListSource {
    MediaCodecInfo getCodecInfoAt(int index);

    int getCodecCount();

    boolean isFeatureSupported(String feature, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isFeatureRequired(String feature, MediaCodecInfo.CodecCapabilities capabilities);

    boolean secureDecodersExplicit();
}
