// Compile-only stand-in for appcompat's AlertController.AlertParams as the copy in DialogItemClickListener.java reads it.
package unnamed;

import android.content.DialogInterface;

public class DialogParams {
    public DialogInterface.OnClickListener onClickListener;
    public boolean isSingleChoice;
}
