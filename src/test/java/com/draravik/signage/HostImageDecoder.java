/*
 * Shadows ImageDecoder under Robolectric's legacy graphics so that decoding from a file descriptor
 * works. The descriptor call is redirected to the stream-based decoder inherited from
 * ShadowImageDecoder, and the nested Picker applies this shadow only in legacy mode.
 */
package com.draravik.signage;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

/**
 * The host's part: Robolectric's legacy graphics lacks SDK 35's file-descriptor decoder, the path
 * ImageView.setImageURI takes for a file, so it reads the file as a stream (native graphics has it).
 */
@Implements(value = ImageDecoder.class, shadowPicker = HostImageDecoder.Picker.class)
public class HostImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // The descriptor is wrapped in a FileInputStream and passed, with a 16 KiB scratch buffer,
        // to the stream overload. The length argument goes unused because the stream is read to
        // its end.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }

    /** Legacy graphics get this shadow, native graphics keep Robolectric's. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            // The first class serves legacy graphics, the second native graphics.
            super(HostImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }
}
