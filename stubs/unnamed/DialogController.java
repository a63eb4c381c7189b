// Compile-only stand-in for appcompat's AlertController as the copy in DialogItemClickListener.java reads it.
package unnamed;

import android.content.DialogInterface;

public class DialogController {
    public DialogInterface dialog;
}
