/*
 * Adds a timetable hour to one day, or edits or deletes an existing one, and reports the outcome
 * to the calling activity. onCreate reads the day index and an optional hour ID, fills a subject
 * spinner from the database and wires a number picker whose arrows and text watcher keep the
 * amount between 1 and 7. Saving inserts or updates the hour, while deleting asks for confirmation
 * and then flags the hour as deleted. Both queue a timetable commit when sync is enabled. Every
 * change sets a result holding the hour's ID, then closes with the same animation pair.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.adapters.SpinnerSubjectsAdapter;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.statics.Utilities;

import java.util.List;

/**
 * Activity for adding/editing time schedule entries.
 * */
public class TimeScheduleManage extends Activity
        implements CustomDialogFragment.OnFragmentDialogButtonClickListener
{

    /**
     * Index into R.array.day_names. If absent, mDayId keeps its default 0 and the first day name
     * is used in the titles.
     */
    public final static String DAY_ID = "extra_day_id";
    /**
     * Optional extra whose presence alone switches the screen into edit mode.
     */
    public final static String TIMEHOUR_ID = "extra_timehour_id";

    /**
     * Inclusive bounds that both the arrow buttons and the text watcher apply to the amount field.
     */
    private final static int MIN_SUBJECT_AMOUNT = 1;
    private final static int MAX_SUBJECT_AMOUNT = 7;

    private int mDayId;

    /**
     * Set only in onCreate. It decides between insert and update on save and whether the delete
     * action is shown.
     */
    private boolean mEditMode = false;
    /**
     * Loaded from TIMEHOUR_ID in edit mode; the save, delete-dialog and confirmation paths all
     * read it.
     */
    private TimeScheduleHour mEditingHour;
    private Spinner mSubjectsSpinner;
    private SpinnerSubjectsAdapter mSpinnerAdapter;
    private List<Subject> mSubjects;
    private EditText edtSubjectHours;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gestione_singola_ora);

        Utilities.overrideTransitions(this, R.anim.enter_slide_from_bottom, R.anim.exit_scale_down);

        if(getIntent().hasExtra(DAY_ID))
            mDayId = getIntent().getIntExtra(DAY_ID, -1);

        // The add title reads "<aggiungi_a> <day name>"; in edit mode it is replaced further down
        // by R.string.modifica.
        setTitle(getResources().getString(R.string.aggiungi_a) + " " + getResources().getStringArray(R.array.day_names)[mDayId]);

        /* Edit mode management: if this activity has been called with a
         * timehour's ID instead of only a day one, it means that user wants
         * to edit that existing timehour.
         * That's why at this point we start
         * editing the provided timehour. */
        if(getIntent().hasExtra(TIMEHOUR_ID))
        {
            mEditMode = true;

            /* Get the editing hour from its ID. */
            mEditingHour = TimeScheduleDatabaseHelper.getHour(
                    getIntent().getLongExtra(TIMEHOUR_ID, -1), getDatabase());
        }

        mSubjectsSpinner = (Spinner) findViewById(R.id.subjectChooseSpinner);
        // The spinner shows every stored subject, and on save its selected item is cast back to
        // Subject.
        mSubjects = SubjectsDatabaseHelper.getSubjects(getDatabase());
        mSpinnerAdapter = new SpinnerSubjectsAdapter(this, mSubjects);

        mSubjectsSpinner.setAdapter(mSpinnerAdapter);

        /* Get both buttons (UP and DOWN) inside the number picker layout. */
        final ImageButton nbArrowUp = (ImageButton) findViewById(R.id.nb_arrowUp);
        final ImageButton nbArrowDown = (ImageButton) findViewById(R.id.nb_arrowDown);
        edtSubjectHours = (EditText) findViewById(R.id.nb_subjectAmount);

        nbArrowUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empty text is ignored, so the arrows do nothing until a number is present. Up
                // stops at the maximum: 6 becomes 7 and 7 stays 7.
                String nsValue = edtSubjectHours.getText().toString();
                if(!nsValue.isEmpty())
                {
                    int nbValue = Integer.parseInt(nsValue);
                    if(nbValue+1 <= MAX_SUBJECT_AMOUNT)
                        edtSubjectHours.setText(Integer.toString(nbValue+1));
                }
            }
        });
        nbArrowDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String nsValue = edtSubjectHours.getText().toString();
                if(!nsValue.isEmpty())
                {
                    int nbValue = Integer.parseInt(nsValue);
                    // Down stops at the minimum: 4 becomes 3 and 1 stays 1.
                    if(nbValue-1 >= MIN_SUBJECT_AMOUNT)
                        edtSubjectHours.setText(Integer.toString(nbValue-1));
                }
            }
        });

        /* Keep the typed amount within the allowed range. */
        edtSubjectHours.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Calling setText inside this callback runs the watcher again on the new text, so
                // each correction is itself checked.
                String nv = s.toString();
                if(!nv.isEmpty())
                {
                    // Above the maximum, the watcher keeps only the last typed digit if it fits
                    // and clamps otherwise. Typing 4 after 3 gives 34, reduced to 4; typing 9
                    // after 5 gives 59, clamped to 7.
                    if(Integer.parseInt(s.toString()) > MAX_SUBJECT_AMOUNT)
                    {
                        if(Integer.parseInt(Character.toString(s.charAt(nv.length()-1))) <= MAX_SUBJECT_AMOUNT)
                        {
                            edtSubjectHours.setText(Character.toString(s.charAt(nv.length()-1)));
                            // The replacement is a single character, so the cursor is placed at
                            // its end.
                            edtSubjectHours.setSelection(1);
                        }
                        else
                        {
                            edtSubjectHours.setText(Integer.toString(MAX_SUBJECT_AMOUNT));
                            edtSubjectHours.setSelection(Integer.toString(MAX_SUBJECT_AMOUNT).length());
                        }
                    }
                    else if(Integer.parseInt(s.toString()) < MIN_SUBJECT_AMOUNT)
                    {
                        if(Integer.parseInt(Character.toString(s.charAt(nv.length()-1))) >= MIN_SUBJECT_AMOUNT)
                        {
                            edtSubjectHours.setText(Character.toString(s.charAt(nv.length()-1)));
                            edtSubjectHours.setSelection(1);
                        }
                        else
                        {
                            edtSubjectHours.setText(Integer.toString(MIN_SUBJECT_AMOUNT));
                            edtSubjectHours.setSelection(Integer.toString(MIN_SUBJECT_AMOUNT).length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        /* In edit mode, fill the fields with the editing hour's values. */
        if(mEditMode && mEditingHour != null)
        {
            /* Select the current subject for the editing hour. */
            mSubjectsSpinner.setSelection(mSpinnerAdapter.getItemPosition(mEditingHour.getSubject()));
            // The restored amount is set as text, so it passes through the watcher above.
            edtSubjectHours.setText(Integer.toString(mEditingHour.getAmount()));
            ((EditText) findViewById(R.id.activityNotes)).setText(mEditingHour.getNotes());
            // Switches to the edit label, replacing the add-to-day title set earlier.
            setTitle(R.string.modifica);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_gestione_singola_ora, menu);

        // The delete item is made visible only in edit mode, the one state in which mEditingHour
        // is loaded.
        if(mEditMode) menu.findItem(R.id.actionbar_elimina_singolaora).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        if(id == R.id.actionbar_salva_singolaora)
        {
            /* Create a reference for the selected Subject from the spinner. */
            Subject selectedSubject = (Subject) mSubjectsSpinner.getSelectedItem();
            /* Create a reference for the filled EditTexts. */
            String subjectAmount = edtSubjectHours.getText().toString();
            String subjectNotes = ((EditText) findViewById(R.id.activityNotes)).getText().toString();

            // Validation stops at the first failure: a missing subject shows a toast and an empty
            // amount puts an error on the field. In both cases the screen stays open.
            if(selectedSubject == null)
                Toast.makeText(this, R.string.seleziona_materia, Toast.LENGTH_LONG).show();
            else if(subjectAmount.isEmpty())
                edtSubjectHours.setError(getResources().getString(R.string.inserisci_durata));
            else
            {

                Intent resultIntent = new Intent();

                // In add mode a new hour for mDayId is stored and its new ID goes back to the
                // caller. In edit mode the loaded hour is updated in place and keeps its ID.
                if(!mEditMode)
                {
                    /* Create the new TimeSchedule entry instance. */
                    TimeScheduleHour ti = new TimeScheduleHour(null, null, selectedSubject, subjectNotes,
                            Integer.parseInt(subjectAmount), null, mDayId, false, null, null);

                    /* Add the new hour to the database. */
                    Long newHourId = TimeScheduleDatabaseHelper.addHour(ti, false, getDatabase());

                    /* Tell the parent activity to refresh its UI with the new "added" timehour. */
                    resultIntent.putExtra("extra_hour_added", newHourId);
                }
                else
                {
                    // parseInt needs the field to hold digits; the watcher keeps its value within
                    // 1 to 7.
                    mEditingHour.setAmount(Integer.parseInt(subjectAmount));
                    mEditingHour.setSubject(selectedSubject);
                    mEditingHour.setNotes(subjectNotes);

                    TimeScheduleDatabaseHelper.editHour(mEditingHour, false, getDatabase());

                    resultIntent.putExtra("extra_hour_edited", mEditingHour.getID());
                }

                // After the local change, whether added or edited, a timetable commit task is
                // queued through ApiManager when sync is enabled.
                if(ApiManager.isSyncEnabled(this))
                    ApiManager.addFirst(this, SyncTask.COMMIT_TIMESCHEDULE,
                            new SyncTaskOptions(false, false, false, false));

                // The result is set before leaving so the parent receives the added or edited ID.
                setResult(Activity.RESULT_OK, resultIntent);
                // Calling super.onBackPressed and then the transition does the same as this
                // class's onBackPressed, giving the same closing animation.
                super.onBackPressed();
                Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
            }
        }
        else if(id == R.id.actionbar_elimina_singolaora)
        {
            /* At first, show a confirmation dialog to the user. */
            CustomDialogFragment dialog = new CustomDialogFragment();

                /* Pass dialog's info along with the arguments. */
            Bundle args = new Bundle();
            // The dialog is configured only through these argument keys. The message names the
            // hour's subject and its day, so mEditingHour must be loaded here.
            args.putString("title", getResources().getString(R.string.conferma));
            args.putString("message", getResources().getString(R.string.conferma_eliminazione_orario_1)
                    + " " + mEditingHour.getSubject().getName() + " " + getResources()
                    .getString(R.string.conferma_eliminazione_orario_2) + " " + getResources()
                    .getStringArray(R.array.day_names)[mDayId] + "?");
            args.putString("positive_button", getResources().getString(R.string.elimina));
            args.putString("negative_button", getResources().getString(R.string.annulla));
            // The dialog is then shown with the tag "elimina_singola_ora", which
            // onPositiveButtonPressed matches to recognise it.
            dialog.setArguments(args);
                /* Now show the dialog. */
            dialog.show(getSupportFragmentManager(), "elimina_singola_ora");
        }
        else
            return super.onOptionsItemSelected(item);

        // Returns true for both handled actions, even when save validation fails and the screen
        // stays open.
        return true;
    }

    @Override
    public void onBackPressed()
    {

        // Every way out of this screen uses this same animation pair.
        super.onBackPressed();

        Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
    }

    @Override
    public void onPositiveButtonPressed(CustomDialogFragment dialog)
    {

        // The base handler runs first. The tag check makes sure only the delete confirmation acts
        // below.
        super.onPositiveButtonPressed(dialog);

        if("elimina_singola_ora".equals(dialog.getTag()))
        {
            // The hour is deleted by setting a flag saved through editHour, not by removing its
            // row.
            mEditingHour.setDeleted(true);

            TimeScheduleDatabaseHelper.editHour(mEditingHour, false, getDatabase());

            Intent nIntent = new Intent();
            /* Inform parent activity that an hour was deleted. */
            nIntent.putExtra("extra_hour_deleted", mEditingHour.getID());
            setResult(Activity.RESULT_OK, nIntent);

            // As with save, a commit task is queued when sync is enabled, and the result is set
            // before the screen closes.
            if(ApiManager.isSyncEnabled(this))
                ApiManager.addFirst(this, SyncTask.COMMIT_TIMESCHEDULE,
                        new SyncTaskOptions(false, false, false, false));

            super.onBackPressed();
            Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
        }
    }

    /**
     * Cancelling needs no handling here.
     */
    @Override
    public void onNegativeButtonPressed(CustomDialogFragment dialog) {}

}
