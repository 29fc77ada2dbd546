/*
 * Shows a ProgressDialog configured from optional argument keys and keeps the fragment across
 * configuration changes. Title and message are set only when present, and progress_style only when
 * it is not -1. Indeterminate and cancelable both default to true.
 */
package it.rentadex.ediary.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        Bundle args = getArguments();
        if(args != null) {
            if(args.getString("title", null) != null) {
                progressDialog.setTitle(args.getString("title"));
            }
            if(args.getString("message", null) != null) {
                progressDialog.setMessage(args.getString("message"));
            }
            if(args.getInt("progress_style", -1) != -1) {
                progressDialog.setProgressStyle(args.getInt("progress_style"));
            }
            progressDialog.setIndeterminate(args.getBoolean("indeterminate", true));
            progressDialog.setCancelable(args.getBoolean("cancelable", true));
            this.setCancelable(args.getBoolean("cancelable", true));

        }
        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment instance through rotation, so the progress dialog keeps its
        // state.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed while its
        // view is torn down, so the dialog stays shown after rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
