/*
 * Pairs a Timeline with an associated value, exposed through two getters.
 */
package unnamed;

public interface TimelineSource {
   Timeline getTimeline();

   Object getValue();
}
