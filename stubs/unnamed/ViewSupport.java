// Compile-only stand-in for androidx.core's ViewCompat as the copy in MediaSupport.java reads it.
package unnamed;

import java.util.WeakHashMap;

public class ViewSupport {
    public static WeakHashMap<Object, Object> viewMap;
}
