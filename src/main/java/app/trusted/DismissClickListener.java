/*
 * Click listener that only dismisses the dialog, which in turn fires any dismiss listener set on
 * it.
 */
package app.trusted;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
