// Compile-only stand-in for Material's UtcDates as the copy in ActionRunnable.kt (kind 4) calls it.
package unnamed;

import java.util.Calendar;

public class CalendarUtils {
    public static Calendar now() {
        throw new UnsupportedOperationException();
    }
}
