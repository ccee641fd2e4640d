package jp.co.belbefen.mx_01.dialog;

import android.content.DialogInterface;

class NegativeClickListener
        implements DialogInterface.OnClickListener {

    final MessageDialog owner;

    NegativeClickListener(final MessageDialog newOwner) {
        owner = newOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dismiss() runs first, then the listener, if set, receives 2 for the negative button.
        owner.dismiss();
        if (owner.listener != null) {
            owner.listener.onButtonClick(2);
        }
    }
}
