package jp.co.belbefen.mx_01.dialog;

import android.content.DialogInterface;

class PositiveClickListener
        implements DialogInterface.OnClickListener {

    final MessageDialog owner;

    PositiveClickListener(final MessageDialog newOwner) {
        owner = newOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dismiss() runs first, then the listener, if set, receives 1 for the positive button.
        owner.dismiss();
        if (owner.listener != null) {
            owner.listener.onButtonClick(1);
        }
    }
}
