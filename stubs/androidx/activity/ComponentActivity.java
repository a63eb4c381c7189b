// Compile-only stand-in for androidx.activity's ComponentActivity as the copies in ActivityAttachListener.java and ActionRunnable.kt (kind 3) use it.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public void addObserverForBackInvoker(b dispatcher) {
        throw new UnsupportedOperationException();
    }
}
