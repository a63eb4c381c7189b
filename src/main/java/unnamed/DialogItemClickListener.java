/*
 * Passes a list item tap, with its position, to the dialog's click listener, then dismisses the
 * dialog unless the params mark it single-choice.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener{
    public final DialogParams parent;
    public final DialogController dialogHolder;

    public DialogItemClickListener(DialogParams parent, DialogController dialogHolder){
        this.parent = parent;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void onItemClick(AdapterView parentView, View view, int position, long id){
        // The listener runs before dismissal, so it still sees the dialog open.
        this.parent.onClickListener.onClick(this.dialogHolder.dialog, position);
        if(!this.parent.isSingleChoice){
            this.dialogHolder.dialog.dismiss();
        }
    }
}
