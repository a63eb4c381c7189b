/*
 * Collects several stateless implementations behind one type, plus two static helpers: a bitrate
 * lookup, and a span-aware delete around the caret in an Editable. Of the instance methods, only
 * construct reads kind. The rest act as a track output that hands out a new sink per track, a
 * sample source that is always ready and writes the same result on every read, a codec list backed
 * by the platform MediaCodecList, an insets listener that adds system bar insets to padding, and a
 * metadata decoder factory keyed on MIME type.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.Editable;
import android.text.Selection;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import kotlin.coroutines.CoroutineContext;

public final class MediaSupport implements CoroutineContext.Key, MenuCallback, InsetsPaddingListener, TrackOutputSink, CodecListSource, SampleSource, ObjectConstructor, MetadataDecoderSource {

    // Maximum encoded rate for the given encoding
    public static int getBitrateLimit(int track) {
        // Encodings 6 and 18 share one limit. Any value not listed, such as 13 or 19, throws
        // IllegalArgumentException instead of falling back to a default.
        switch (track) {
            case 5: return 80000;
            case 6:
            case 18: return 768000;
            case 7: return 192000;
            case 8: return 2250000;
            case 9: return 40000;
            case 10: return 100000;
            case 11: return 16000;
            case 12: return 7000;
            case 14: return 3062500;
            case 15: return 8000;
            case 16: return 256000;
            case 17: return 336000;
            case 20: return 63750;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Accepts the same five MIME types that createDecoder handles, so a true result means
     * createDecoder will not throw for that format. A null MIME type gives false.
     */
    public boolean isMetadataMimeType(androidx.media3.common.b mediaFormat) {
        String mimeType = mediaFormat.m;
        return "application/id3".equals(mimeType)
                || "application/x-emsg".equals(mimeType)
                || "application/x-scte35".equals(mimeType)
                || "application/x-icy".equals(mimeType)
                || "application/vnd.dvb.ait".equals(mimeType);
    }

    // Deletes marker spans touching the range around a collapsed selection; with updateRange the offsets count code points
    public static boolean deleteSpansAroundSelection(BatchEditConnection editableInputConnection, Editable editable, int offsetBefore, int offsetAfter, boolean updateRange) {
        // A null editable or a negative offset returns false without touching the text.
        if (editable != null && offsetBefore >= 0 && offsetAfter >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Only a caret, where start equals end, qualifies. A ranged selection or no selection
            // returns false.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                // With updateRange, offsetBefore 1 on the text "a" followed by one two-char emoji,
                // with the caret at 3, steps back over both surrogate chars, so the range starts
                // at 1, not 2.
                if (updateRange) {
                    int remainingBefore = Math.max(offsetBefore, 0);
                    int textLength = editable.length();
                    // Ends at -1 when a surrogate pair is broken
                    backward: {
                        if (selectionStart >= 0 && textLength >= selectionStart && remainingBefore >= 0) {
                            // The inner loop counts one code point per step. After a low surrogate
                            // it sets pendingPair, and the next char back must be a high
                            // surrogate. That pair counts as one, and the outer loop restarts the
                            // inner loop with pendingPair cleared.
                            brokenBefore: while (true) {
                                boolean pendingPair = false;
                                while (true) {
                                    if (remainingBefore == 0) {
                                        break backward;
                                    }
                                    // Running past the start clamps to 0 unless half a pair is
                                    // pending. A lone low surrogate at index 0 gives -1.
                                    if (--selectionStart < 0) {
                                        if (pendingPair) {
                                            break brokenBefore;
                                        }
                                        selectionStart = 0;
                                        break backward;
                                    }
                                    char charAt = editable.charAt(selectionStart);
                                    if (pendingPair) {
                                        if (!Character.isHighSurrogate(charAt)) {
                                            break brokenBefore;
                                        }
                                        remainingBefore--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        remainingBefore--;
                                        continue;
                                    }
                                    // A high surrogate reached with no pending low one counts as a
                                    // broken pair.
                                    if (Character.isHighSurrogate(charAt)) {
                                        break brokenBefore;
                                    }
                                    pendingPair = true;
                                }
                            }
                        }
                        // Reached only when a pair is broken or the starting bounds are invalid.
                        selectionStart = -1;
                    }
                    int remainingAfter = Math.max(offsetAfter, 0);
                    end = editable.length();
                    forward: {
                        // The forward walk mirrors the backward one: a high surrogate must be
                        // followed by a low one, and end becomes the index just past the last
                        // counted code point, or the text length if the text ends first.
                        if (selectionEnd >= 0 && end >= selectionEnd && remainingAfter >= 0) {
                            brokenAfter: while (true) {
                                boolean pendingPair = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        end = selectionEnd;
                                        break forward;
                                    }
                                    if (selectionEnd >= end) {
                                        if (pendingPair) {
                                            break brokenAfter;
                                        }
                                        break forward;
                                    }
                                    char charAt = editable.charAt(selectionEnd);
                                    if (pendingPair) {
                                        if (!Character.isLowSurrogate(charAt)) {
                                            break brokenAfter;
                                        }
                                        remainingAfter--;
                                        selectionEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        remainingAfter--;
                                        selectionEnd++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(charAt)) {
                                        break brokenAfter;
                                    }
                                    selectionEnd++;
                                    pendingPair = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    // A broken pair on either side aborts the call, and nothing is deleted.
                    if (selectionStart == -1 || end == -1) {
                        return false;
                    }
                } else {
                    // Without updateRange the offsets are plain char counts clamped to the text.
                    // With the caret at 3, offsetBefore 5 and offsetAfter 2 on text of length 4,
                    // the range is 0 to 4.
                    selectionStart = Math.max(selectionStart - offsetBefore, 0);
                    end = Math.min(selectionEnd + offsetAfter, editable.length());
                }

                // Only EmojiMarkerSpan spans overlapping the range count. If there are none, false
                // is returned even though the range was valid, and no text is removed.
                EmojiMarkerSpan[] spans = editable.getSpans(selectionStart, end, EmojiMarkerSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiMarkerSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // The range widens to cover each overlapping span whole. The deletion
                        // takes the counted neighbouring text plus every touched span in full.
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }

                    // Clamping keeps the delete inside the current text even if a span bound lies
                    // outside it.
                    int start = Math.max(selectionStart, 0);
                    int deleteEnd = Math.min(end, editable.length());
                    // The delete is wrapped in a batch edit so the input connection sees it as a
                    // single change.
                    editableInputConnection.beginBatchEdit();
                    editable.delete(start, deleteEnd);
                    editableInputConnection.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared instances that differ only by kind. Kinds 1 to 5 all fall into construct's default
     * branch.
     */
    public static final MediaSupport variant1 = new MediaSupport(1);

    public static MediaSupport instance;

    public final int kind;

    public MediaSupport(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 27 also falls into construct's default branch.
     */
    public MediaSupport() {
        kind = 27;
        ImmutableList.of();
    }

    public static final MediaSupport variant2 = new MediaSupport(2);

    public static final MediaSupport variant3 = new MediaSupport(3);

    public static final MediaSupport variant4 = new MediaSupport(4);

    public static final MediaSupport variant5 = new MediaSupport(5);

    @Override
    public Object construct() {
        // Kinds 10 to 13 give a TreeSet, ArrayDeque, ConcurrentSkipListMap and TreeMap. Every
        // other kind, including 27, gives a LinkedTreeMap built with true.
        switch (this.kind) {
            default:
                return new LinkedTreeMap<>(true);
            case 10:
                return new TreeSet<>();
            case 11:
                return new ArrayDeque<>();
            case 12:
                return new ConcurrentSkipListMap<>();
            case 13:
                return new TreeMap<>();
        }
    }

    @Override
    public TrackSink track(int id, int type) {
        // Each call returns a new DiscardingTrackSink and ignores id and type.
        return new DiscardingTrackSink();
    }

    @Override
    public void seekMap(SeekInfo seekInfo) {
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
    }

    @Override
    public MediaCodecInfo getCodecInfoAt(int index) {
        // Index range and failure behaviour are those of the platform MediaCodecList, whose count
        // getCodecCount returns.
        return MediaCodecList.getCodecInfoAt(index);
    }

    @Override
    public boolean isReady() {
        // Reports ready on every call, so callers may read at once.
        return true;
    }

    @Override
    public boolean isFeatureRequired(String str, MediaCodecInfo.CodecCapabilities codecCapabilities) {
        return false;
    }

    @Override
    public int getCodecCount() {
        return MediaCodecList.getCodecCount();
    }

    @Override
    public int readData(PairHolder formatHolder, InputBuffer buffer, int readFlags) {
        // Ignores formatHolder and readFlags; every call writes the same buffer flags and returns
        // the same result.
        buffer.flags = 4;
        return -4;
    }

    @Override
    public boolean isFeatureSupported(String str, String str2, MediaCodecInfo.CodecCapabilities codecCapabilities) {
        // Only the one feature and MIME type pair shown here reports supported; every other
        // combination gives false.
        return "secure-playback".equals(str) && "video/avc".equals(str2);
    }

    @Override
    public void maybeThrowError() {
    }

    @Override
    public int skipData(long positionUs) {
        // Skips nothing and reports zero skipped.
        return 0;
    }

    @Override
    public void endTracks() {
    }

    @Override
    public boolean secureDecodersExplicit() {
        return false;
    }

    @Override
    public InsetsSnapshot onApplyInsetsWithPadding(View view, InsetsSnapshot insets, PaddingState padding) {
        // The bottom inset is added to the shared PaddingState, so applying insets twice with the
        // same object adds it twice.
        padding.bottom = insets.getBottomInset() + padding.bottom;
        WeakHashMap viewMap = ViewSupport.viewMap;
        int layoutDirection = view.getLayoutDirection();
        // Direction 1 is right-to-left, where start takes the right inset and end takes the left
        // one. With left 10 and right 20, start grows by 20 and end by 10.
        boolean z = layoutDirection == 1;
        int b = insets.getLeftInset();
        int c = insets.getRightInset();
        int i = padding.start + (z ? c : b);
        padding.start = i;
        int i2 = padding.end + (z ? b : c);
        padding.end = i2;
        // Top padding is left as stored, and the insets are returned unchanged for further
        // listeners.
        view.setPaddingRelative(i, padding.top, i2, padding.bottom);
        return insets;
    }

    public int getMinimumLoadableRetryCount(int dataType) {
        // Data type 7 gets 6 retries; every other type gets 3.
        if (dataType == 7) {
            return 6;
        }
        return 3;
    }

    @Override
    public boolean onOpenSubMenu(MenuModel menu) {
        return false;
    }

    /**
     * Chooses a decoder from the same five MIME types that isMetadataMimeType accepts. Any other
     * type, including null, throws IllegalArgumentException naming the type.
     */
    public FontProviderRegistry createDecoder(androidx.media3.common.b format) {
        String mimeType = format.m;
        if ("application/id3".equals(mimeType)) {
            return new Id3MetadataDecoder(null);
        } else if ("application/x-emsg".equals(mimeType)) {
            return new EmsgMetadataDecoder();
        } else if ("application/x-scte35".equals(mimeType)) {
            return new Scte35MetadataDecoder();
        } else if ("application/x-icy".equals(mimeType)) {
            return new IcyMetadataDecoder();
        } else if ("application/vnd.dvb.ait".equals(mimeType)) {
            return new AitMetadataDecoder();
        } else {
            throw new IllegalArgumentException(ErrorLog.concat("Attempted to create decoder for unsupported MIME type: ", mimeType));
        }
    }
}
