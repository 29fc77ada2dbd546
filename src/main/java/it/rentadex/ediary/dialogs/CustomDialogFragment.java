/*
 * Builds an AlertDialog from values that newInstance stores in the fragment's arguments, so a
 * recreated fragment can rebuild the same dialog. Button clicks go to the host activity captured
 * in onAttach, and only when that activity implements OnFragmentDialogButtonClickListener.
 * Otherwise a click just closes the dialog. A custom view id picks a layout to inflate into the
 * dialog, which is filled from argument keys such as term_name or token that newInstance does not
 * set.
 */
package it.rentadex.ediary.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.rentadex.ediary.R;

public class CustomDialogFragment extends DialogFragment {

    /**
     * These ids are passed as customViewID and chosen in the switch in buildCustomView.
     */
    public static final int SET_TERM_NAME_VIEW = 0;
    public static final int CLASS_REGISTRATION_VIEW = 1;
    public static final int SUBJECT_QUICK_ADD_VIEW = 2;

    /**
     * Sentinel meaning no layout, which matches no case in buildCustomView.
     */
    public static final int NO_CUSTOM_VIEW = -999;

    private static final String LOG_TAG = "CustomDialogFragment";

    public interface OnFragmentDialogButtonClickListener {
        void onPositiveButtonPressed(CustomDialogFragment dialogFrag);
        void onNegativeButtonPressed(CustomDialogFragment dialogFrag);
    }

    /**
     * Host activity, set in onAttach and used as the target of button callbacks.
     */
    private Activity mParentActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = activity;
    }

    /**
     * Same as the full overload, with NO_CUSTOM_VIEW.
     */
    public static CustomDialogFragment newInstance(boolean cancellable, String dialogTitle, String dialogMessage, String positiveButtonLabel, String negativeButtonLabel) {
        return CustomDialogFragment.newInstance(cancellable, dialogTitle, dialogMessage, positiveButtonLabel, negativeButtonLabel, NO_CUSTOM_VIEW);
    }

    /**
     * Settings go into the arguments bundle rather than fields, because arguments survive the
     * framework recreating the fragment.
     */
    public static CustomDialogFragment newInstance(boolean cancellable, String dialogTitle, String dialogMessage, String positiveButtonLabel, String negativeButtonLabel, int customViewID) {
        CustomDialogFragment dialog = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancellable);
        args.putString("title", dialogTitle);
        args.putString("message", dialogMessage);
        args.putString("positive_button", positiveButtonLabel);
        args.putString("negative_button", negativeButtonLabel);
        args.putInt("custom_view_id", customViewID);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Each text or button is added only when its key holds a non-null value, so a null label
        // leaves that button out.
        if(args != null) {
            if(args.getString("title", null) != null) {
                dialogBuilder.setTitle(args.getString("title"));
            }
            if(args.getString("message", null) != null) {
                dialogBuilder.setMessage(args.getString("message"));
            }
            dialogBuilder.setCancelable(args.getBoolean("cancelable", true));
            // The fragment's own setting is the one DialogFragment applies to the dialog it shows.
            // Both settings default to true.
            this.setCancelable(args.getBoolean("cancelable", true));
            if(args.getString("positive_button", null) != null) {
                dialogBuilder.setPositiveButton(args.getString("positive_button"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The host is checked at click time, so an activity that does not
                        // implement the listener gets no callback.
                        if(mParentActivity instanceof OnFragmentDialogButtonClickListener) {
                            ((OnFragmentDialogButtonClickListener) mParentActivity).onPositiveButtonPressed(CustomDialogFragment.this);
                        }
                    }
                });
            }
            if(args.getString("negative_button", null) != null) {
                dialogBuilder.setNegativeButton(args.getString("negative_button"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(mParentActivity instanceof OnFragmentDialogButtonClickListener) {
                            ((OnFragmentDialogButtonClickListener) mParentActivity).onNegativeButtonPressed(CustomDialogFragment.this);
                        }
                    }
                });
            }
            // This is always true for bundles from newInstance, which passes NO_CUSTOM_VIEW when
            // no layout is wanted.
            if(args.containsKey("custom_view_id")) {
                buildCustomView(dialogBuilder, args.getInt("custom_view_id"), args);
            }
        }
        return dialogBuilder.create();
    }

    private void buildCustomView(AlertDialog.Builder dialogBuilder, @Nullable Integer viewId, @Nullable Bundle args) {
        if(viewId != null) {
            View dialogView = null;
            switch(viewId) {
                case SET_TERM_NAME_VIEW:
                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_archiviazione_quadrimestre,null);
                    dialogBuilder.setView(dialogView);
                    if(args != null && args.containsKey("term_name")) {
                        EditText edt = (EditText) dialogView.findViewById(R.id.term_name);
                        edt.setText(args.getString("term_name"));
                        // Puts the cursor at the end of the pre-filled name, so a 10-character
                        // name gives selection 10.
                        edt.setSelection(args.getString("term_name").length());
                    }
                    break;
                case CLASS_REGISTRATION_VIEW:
                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_registrazione_classe_completata, null);
                    TextView txt = (TextView) dialogView.findViewById(R.id.regDialog_token);
                    txt.setText(args.getString("token"));
                    break;
            }
            dialogBuilder.setView(dialogView);
        }
    }


}
