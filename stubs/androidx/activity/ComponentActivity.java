// Compile-only stand-in for androidx.activity's ComponentActivity as the copy in ActivityAttachListener.java names it.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
