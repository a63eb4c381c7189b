/*
 * Holds an item list, a fixed limit of 5, and start and total millisecond counters.
 */
package unnamed;

import java.util.ArrayList;

public final class TimingState{
    public final ArrayList items;
    public final int limit;
    public long startMs, totalMs;
    
    public TimingState(){
        this.items = new ArrayList();
        this.limit = 5;
        startMs = 0;
        totalMs = 0;
    }
}
