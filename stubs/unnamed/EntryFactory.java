// Compile-only stand-in for the entry-factory lambda as the copy in DebugCoroutineSet.kt receives it.
package unnamed;

public interface EntryFactory {
}
