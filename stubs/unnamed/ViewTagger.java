// Compile-only stand-in for an unidentified view-tag helper as the copy in ActionRunnable.kt (else branch) reads it.
package unnamed;

public class ViewTagger {
    public int startTagId;
    public int clearTagId;
}
