/*
 * Immutable holder grouping the inputs of a codec setup: codec info, a MediaFormat, the format
 * field, an output Surface and a MediaCrypto. All five are set once in the constructor and exposed
 * as public final fields.
 */
package unnamed;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

public final class CodecConfig {
   public final MediaFormat mediaFormat;
   public final androidx.media3.common.b format;
   public final Surface surface;
   public final MediaCrypto crypto;
   public final CodecInfo codecInfo;

   public CodecConfig(CodecInfo codecInfo, MediaFormat mediaFormat, androidx.media3.common.b format, Surface surface, MediaCrypto crypto) {
      this.codecInfo = codecInfo;
      this.mediaFormat = mediaFormat;
      this.format = format;
      this.surface = surface;
      this.crypto = crypto;
   }
}
