/*
 * Wraps a SourceTimeline and reports the holder's offsetUs, read again on every call rather than
 * copied at construction.
 */
package unnamed;

public final class OffsetTimeline extends WrappingTimeline {
   public final MediaSourceHolder source;

   public OffsetTimeline(MediaSourceHolder source, SourceTimeline timeline) {
      super(timeline);
      this.source = source;
   }

   @Override
   public final long getOffsetUs() {
      return this.source.offsetUs;
   }
}
