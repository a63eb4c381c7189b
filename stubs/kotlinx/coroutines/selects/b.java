// Compile-only stand-in for kotlinx's SelectImplementation (obfuscated name) as the copy in SelectClause2.kt reads it.
package kotlinx.coroutines.selects;

import kotlin.coroutines.CoroutineContext;

public class b {
    public CoroutineContext c;
}
