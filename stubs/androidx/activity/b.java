// Compile-only stand-in for androidx.activity's OnBackPressedDispatcher as the copy in ActionRunnable.kt (kind 3) passes it.
package androidx.activity;

public class b {
}
