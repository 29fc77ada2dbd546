/*
 * Builds a date-picker dialog that opens on a date passed as a millisecond timestamp in the
 * arguments, or on today when there are none. The chosen date is sent to the hosting activity as a
 * Calendar, so the host must implement DatePickerListener or the cast in onDateSet fails.
 */
package it.rentadex.ediary.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog. The chosen date goes to the host activity, which implements DatePickerListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The argument key for the starting date's milliseconds since the epoch.
     */
    private static final String ARG_DATE = "date";

    public interface DatePickerListener {
        void onDateDialogConfirm(Calendar cal);
    }

    /**
     * @param date the date shown when the dialog opens, or null for today
     */
    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        // With a null date no arguments are set at all, which is what makes onCreateDialog fall
        // back to the current time.
        if(date != null) {
            Bundle args = new Bundle();
            args.putLong(ARG_DATE, date.getTime());
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        if(getArguments() != null) {
            // Replaces the current time with the stored one; without arguments the calendar stays
            // at now.
            cal.setTimeInMillis(getArguments().getLong(ARG_DATE));
        }
        // Calendar months are 0-based and DatePickerDialog takes them the same way, so no offset
        // is needed.
        return new DatePickerDialog(getActivity(), this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set; hour, minute and second stay those of the moment the
        // date was picked.
        cal.set(year, month, dayOfMonth);
        ((DatePickerListener) getActivity()).onDateDialogConfirm(cal);
    }
}
