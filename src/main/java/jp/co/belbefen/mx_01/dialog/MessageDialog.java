/*
 * Non-cancelable alert dialog fragment built from a title, a message and up to two button labels
 * stored in its arguments. Each button first dismisses the dialog and then reports 1 for positive
 * or 2 for negative to an optional ButtonListener. The listener is a plain field, not part of the
 * arguments, so it is not restored when the system recreates the fragment.
 */
package jp.co.belbefen.mx_01.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import jp.co.belbefen.mx_01.R;

public class MessageDialog extends DialogFragment {

    public interface ButtonListener {
        void onButtonClick(final int button);
    }

    public static final String TAG = "MessageDialog";

    private String title = "";
    private String message = "";
    private String positiveText = "";
    private String negativeText = "";

    /**
     * Package-private so PositiveClickListener and NegativeClickListener can read it; while it is
     * null, a click only dismisses.
     */
    MessageDialog.ButtonListener listener = null;

    public static MessageDialog newInstance(final String title, final String message) {
        // The button labels are null here, so onCreateDialog shows only the default OK button.
        return newInstance(title, message, null, null);
    }

    public static MessageDialog newInstance(final String title, final String message, final String positiveArg, final String negativeArg) {
        MessageDialog fragment = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positive", positiveArg);
        bundle.putString("negative", negativeArg);
        // A newly constructed fragment has no arguments, so setArguments is the path taken here.
        if (fragment.getArguments() == null) {
            fragment.setArguments(bundle);
        } else {
            fragment.getArguments().clear();
            fragment.getArguments().putAll(bundle);
        }
        return fragment;
    }

    public void setListener(final ButtonListener newListener) {
        listener = newListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (this.getArguments() != null) {
            Bundle bundle = this.getArguments();
            title = bundle.getString("title", null);
            message = bundle.getString("message", null);
            // Bundle.getString returns the default for a missing or null value, so a null positive
            // label still gives the localized OK button.
            positiveText = bundle.getString("positive", this.getString(R.string.ALERT_BT_OK));
            negativeText = bundle.getString("negative", null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // A null or empty label leaves that button out.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new PositiveClickListener(this));
        }

        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new NegativeClickListener(this));
        }

        // The back key and outside touches cannot close the dialog, so a button click is the only
        // way to dismiss it.
        this.setCancelable(false);
        return builder.create();
    }
}
