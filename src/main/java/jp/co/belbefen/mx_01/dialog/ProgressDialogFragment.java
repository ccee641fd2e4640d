package jp.co.belbefen.mx_01.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.WindowManager;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = "ProgressDialogFragment";

    /**
     * Static, so one spinner is shared by every instance. Once it exists, onCreateDialog returns it
     * and ignores the message of any later newInstance until onDestroyView clears it.
     */
    private static ProgressDialog progressDialog = null;

    public static ProgressDialogFragment newInstance(final String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        // The title is always empty, so onCreateDialog never sets one.
        bundle.putString("title", "");
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the shared dialog lets the next onCreateDialog build a fresh one.
        progressDialog = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }


    @Override
    public Dialog getDialog() {
        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (progressDialog != null) {
            return progressDialog;
        }

        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String message = bundle.getString("message");


        progressDialog = new ProgressDialog(this.getActivity());
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            progressDialog.setMessage(message);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }
}
