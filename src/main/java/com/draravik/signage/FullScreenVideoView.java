/*
 * Plays a video turned by the angle stored in its metadata. setAbsoluteVideoPath reads the angle
 * into the rotation field and applies it, and onMeasure reads the same field to swap the scale
 * factors for sideways angles.
 */
package com.draravik.signage;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import java.io.IOException;

public final class FullScreenVideoView extends VideoView {
    /**
     * Degrees from the file's metadata; it stays 0 when the key is missing or reading fails.
     */
    public int rotation;

    public FullScreenVideoView(Context context) {
        this(context, null, 6);
    }

    public FullScreenVideoView(Context context, AttributeSet attributeSet, int i) {
        // Bit 2 of the flag selects null attributes; the one-argument constructor passes 6, and 6
        // & 2 = 2, so it ends up with none.
        this(context, (i & 2) != 0 ? null : attributeSet);
    }

    public final void setAbsoluteVideoPath(String path) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = Integer.parseInt(extractMetadata != null ? extractMetadata : "0");
        } catch (Exception e) {
            this.rotation = 0;
            e.printStackTrace();
        } finally {
            mediaMetadataRetriever.release();
        }
        setRotation(this.rotation);
        setVideoPath(path);
    }

    @Override // android.widget.VideoView, android.view.View
    public final void onMeasure(int i, int i2) {
        int defaultSize = View.getDefaultSize(0, i);
        int defaultSize2 = View.getDefaultSize(0, i2);
        int i3 = this.rotation;
        if (i3 != 90 && i3 != 270) {
            setMeasuredDimension(defaultSize, defaultSize2);
            setScaleX(1.0f);
            setScaleY(1.0f);
            return;
        }
        // Sideways video: stretch so the rotated view still fills the frame
        setMeasuredDimension(defaultSize, defaultSize2);
        float f = defaultSize2;
        float f2 = defaultSize;
        // For a 1920x1080 view, scaleX = 1080/1920 = 0.5625 and scaleY = 1920/1080 ≈ 1.78, so
        // after a 90-degree turn the width and height trade places.
        setScaleX(f / f2);
        setScaleY(f2 / f);
    }

    public FullScreenVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }
}
