// Compile-only stand-in for media3's ForwardingEventListener holder (CallbackRunnable.java) and FormatHolder (MediaSupport.java) as those copies use it.
package unnamed;

public class PairHolder {
    public Object owner;
}
