/*
 * Lets the user create a homework entry or edit an existing one by choosing a subject, a due date,
 * a description and whether it is a written or oral test, then saves it to the local database and
 * returns the new, edited or deleted id to the caller as a result. Choosing a subject rebuilds the
 * shared date list from that subject's next scheduled dates and enables the date spinner. The date
 * spinner's last position opens a date picker, and a confirmed day is inserted just before that
 * position. The initialization flag, together with the saved date and subject position, lets
 * onCreate and onRestoreInstanceState hand a preselected date to the subject listener, which
 * consumes the flag once. Saving and deleting both queue a homework commit sync with
 * ApiManager.addFirst when sync is enabled, then close the activity.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.adapters.SpinnerDatesAdapter;
import it.rentadex.ediary.adapters.SpinnerSubjectsAdapter;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.dialogs.DatePickerFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeworkManage extends Activity implements DatePickerFragment.DatePickerListener, CustomDialogFragment.OnFragmentDialogButtonClickListener {
    /**
     * Intent extra holding the long id of the homework to edit; its presence alone switches the
     * screen to edit mode.
     */
    public static final String HOMEWORK_ID = "extra_homework_id";
    /**
     * Intent extra holding a Serializable Date; when present, that date is kept as the first date
     * entry for every subject chosen.
     */
    public static String DATE = "extra_date";
    private Spinner mSubjectsSpinner, mDatesSpinner;
    private CheckBox mOralTest, mWrittenTest;
    private SpinnerSubjectsAdapter mSubjectsSpinnerAdapter;
    private SpinnerDatesAdapter mDatesSpinnerAdapter;
    private boolean mEditMode = false;
    private Homework mEditingHomework = null;
    private List<Subject> mSubjects;
    private List<Date> mDates;
    private boolean mDatesSpinnerInitialization = false; //Tengo traccia di quando sto inizializzando lo spinner delle date in modo da rispettare le sue selezioni su schermo
    private Date mSelectedDate; //Conterrà l'ultima data selezionata dall'utente
    private Date mForcingTodate = null; //Data "forzata" passata tramite l'intent

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_compito);
        Utilities.overrideTransitions(this, R.anim.enter_slide_from_bottom, R.anim.exit_scale_down);
        // Subjects are loaded once; the subject adapter and the edit-mode index lookup both use
        // this same list.
        mSubjects = SubjectsDatabaseHelper.getSubjects(getDatabase());
        // mDates is shared by reference with the date adapter, so it is only ever changed in place
        // and followed by notifyDataSetChanged, never replaced.
        mDates = new ArrayList<>();
        //Setup spinner materia
        mSubjectsSpinner = (Spinner) findViewById(R.id.spinner_materia);
        mSubjectsSpinner.setOnItemSelectedListener(mSubjectsSelectionListener);
        //Setup spinner data
        mDatesSpinner = (Spinner) findViewById(R.id.spinner_data);
        mDatesSpinner.setOnItemSelectedListener(mDatesSelectionListener);
        mSubjectsSpinnerAdapter = new SpinnerSubjectsAdapter(this, mSubjects);
        mSubjectsSpinner.setAdapter(mSubjectsSpinnerAdapter);
        mDatesSpinnerAdapter = new SpinnerDatesAdapter(this, mDates);
        mDatesSpinner.setAdapter(mDatesSpinnerAdapter);
        mOralTest = (CheckBox) findViewById(R.id.check_interrogazione);
        mWrittenTest = (CheckBox) findViewById(R.id.check_compito_in_classe);
        mOralTest.setOnCheckedChangeListener(mCheckBoxChangeListener);
        mWrittenTest.setOnCheckedChangeListener(mCheckBoxChangeListener);
        //Setup edit mode
        if (getIntent().hasExtra(HOMEWORK_ID)) {
            mEditMode = true;
            mEditingHomework = HomeworksDatabaseHelper.getHomework(getIntent().getLongExtra(HOMEWORK_ID, -1), getDatabase());
            setTitle(getResources().getString(R.string.title_activity_homework_manage_edit));
            //Segnalo al listener dello spinner delle date che sto inizializzando
            mDatesSpinnerInitialization = true;
            mSelectedDate = mEditingHomework.getDeadline();
            // Subject positions are offset by one because the listener treats position 0 as no
            // subject: a subject at index 2 of mSubjects sits at position 3, and a subject not
            // found gives indexOf -1 and so position 0. Because the initialization flag is set,
            // the listener rebuilds the dates even though the stored position matches.
            mSubjectsSpinner.setSelection(mSubjects.indexOf(mEditingHomework.getSubject()) + 1, false); //Questo scatenerà sicuramente un settaggio dello spinner delle date
            mSelectedSubject = (Subject) mSubjectsSpinner.getSelectedItem();
            mSelectedSubjectPosition = mSubjectsSpinner.getSelectedItemPosition();
            ((EditText) findViewById(R.id.descrizione)).setText(mEditingHomework.getContent());
            if (mEditingHomework.getType() == Homework.ORAL_TEST)
                mOralTest.setChecked(true);
            else if (mEditingHomework.getType() == Homework.WRITTEN_TEST)
                mWrittenTest.setChecked(true);
        }
        //Setup spinner data preposta
        if (getIntent().hasExtra(DATE)) {
            // This runs after the edit block, so a passed date replaces the homework's own
            // deadline as the selected date. The date list is cut to just this date and the
            // spinner is enabled even before any subject is chosen.
            mSelectedDate = (Date) getIntent().getSerializableExtra(DATE);
            mForcingTodate = mSelectedDate;
            mDates.clear();
            mDates.add(mSelectedDate);
            mDatesSpinner.setEnabled(true);
            mDatesSpinnerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date and the subject position are saved; the subject object itself is set again
        // by the subject listener if the spinner reports a real subject position after the
        // restore.
        outState.putSerializable("selected_date", mSelectedDate);
        outState.putInt("selected_subject_position", mSubjectsSpinner.getSelectedItemPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSelectedDate = (Date) savedInstanceState.getSerializable("selected_date");
        mSelectedSubjectPosition = savedInstanceState.getInt("selected_subject_position");
        // Makes the next subject selection reselect the restored date, inserting it if the rebuilt
        // list lacks it, instead of falling back to the first date.
        mDatesSpinnerInitialization = true; //Istruisco il metodo corretto al cambio della data
    }

    /**
     * Treats the last position of the date list as the entry that opens the custom date picker;
     * any other position becomes the selected date. Selections are ignored while the
     * initialization flag is set, and a disabled spinner neither opens the picker nor changes the
     * date.
     */
    private AdapterView.OnItemSelectedListener mDatesSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            if (!mDatesSpinnerInitialization) {
                if (mDatesSpinner.getSelectedItemPosition() == mDates.size() - 1 && mDatesSpinner.isEnabled())
                    showCustomDateSelector();
                else if (mDatesSpinner.isEnabled())
                    mSelectedDate = (Date) mDatesSpinner.getSelectedItem();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Null means no real subject is chosen; the subject listener compares it with the incoming
     * position to skip repeated selections of the same subject.
     */
    private Integer mSelectedSubjectPosition;
    private Subject mSelectedSubject;

    /**
     * Rebuilds the date list whenever a different real subject is picked. Position 0 clears the
     * subject and the date and disables the date spinner, unless a date was forced by the intent;
     * in that case the previous subject and date stay as they were.
     */
    private AdapterView.OnItemSelectedListener mSubjectsSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            //Prima di tutto verifico che la selezione sia effettivamente avvenuta
            if (mSelectedSubjectPosition != null && !mDatesSpinnerInitialization && position == mSelectedSubjectPosition)
                return;
            //Possibilità premesse
            //Spinner non attivato, e adesso pure non verrà attivato
            if (position == 0) {
                if (mForcingTodate == null) {
                    mDatesSpinner.setEnabled(false);
                    mSelectedDate = null;
                    mSelectedSubject = null;
                    mSelectedSubjectPosition = null;
                    // The text colour change is skipped when the listener is invoked without a
                    // view.
                    if (selectedItemView != null) {
                        ((TextView) findViewById(R.id.data_item)).setTextColor(getResources().getColor(R.color.light_grey_unavailable_spinner));
                    }
                }
            }
            //Spinner non attivato, ed adesso si
            else {
                // This stored position is what the early return at the top compares against, so
                // picking the same subject again later leaves the date list and the chosen date
                // untouched.
                mSelectedSubjectPosition = position;
                mSelectedSubject = (Subject) mSubjectsSpinner.getItemAtPosition(position);
                mDates.clear();
                if (mForcingTodate != null)
                    mDates.add(mForcingTodate);
                // A forced date, when present, is kept at index 0 ahead of the subject's next
                // dates; for example, a forced date F and scheduled dates A, B give F, A, B.
                mDates.addAll(TimeScheduleDatabaseHelper.subjectNextDates(mSelectedSubject, getDatabase()));
                // The first date is selected, or the saved one while initializing.
                int selection = 0;
                if (mDatesSpinnerInitialization) {
                    if (!mDates.contains(mSelectedDate)) {
                        // Inserted at index 0 when missing, so it is in the list to be selected
                        // a few lines below.
                        mDates.add(0, mSelectedDate);
                    }
                    // After the optional insert the saved date is always in the list, so selection
                    // is never -1 here, even when the saved date is null.
                    selection = mDates.indexOf(mSelectedDate);
                    mDatesSpinner.setSelection(selection);
                    // Cleared here so that only the first rebuild after onCreate or a restore
                    // keeps the saved date; later subject changes start from the first entry.
                    mDatesSpinnerInitialization = false;
                }
                mDatesSpinnerAdapter.notifyDataSetChanged();
                mDatesSpinner.setEnabled(true);
                // The selection is set without animation and the date is read straight from the
                // list, so mSelectedDate is correct before the spinner reports anything.
                mDatesSpinner.setSelection(selection, false);
                mSelectedDate = mDates.get(selection);
                // The date listener is called directly so the current spinner position is checked
                // at once. It reads the position from the spinner, not from these arguments: if
                // that is the last entry the picker opens, otherwise mSelectedDate is read back
                // from the spinner.
                mDatesSelectionListener.onItemSelected(null, null, 0, 0);
                if (selectedItemView != null)
                    ((TextView) findViewById(R.id.data_item)).setTextColor(getResources().getColor(R.color.nero_whatsapp));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Keeps the two test boxes mutually exclusive. Checking one unchecks the other, and that
     * unchecking re-enters this listener with isChecked false, which changes nothing.
     */
    private CheckBox.OnCheckedChangeListener mCheckBoxChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mWrittenTest && isChecked && mOralTest.isChecked())
                mOralTest.setChecked(false);
            if (buttonView == mOralTest && isChecked && mWrittenTest.isChecked())
                mWrittenTest.setChecked(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gestione_compito, menu);
        // Deletion is offered only in edit mode, so mEditingHomework is set whenever the delete
        // confirmation is handled.
        if (mEditMode)
            menu.findItem(R.id.actionbar_elimina_compito).setVisible(true);
        return true;
    }

    /**
     * Apre il DialogFragment per l'inserimento di una data personalizzata
     */
    private void showCustomDateSelector() {
        // The tag lookup stops a second picker from stacking when the date listener fires again
        // while one is showing. Making it non-cancelable means neither back nor an outside tap
        // dismisses it.
        if (!(getSupportFragmentManager().findFragmentByTag("datePicker") != null)) {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
            newFragment.setCancelable(false);
        }
    }

    /**
     * Selects a picked date, inserting it just before the last entry so the picker entry stays
     * last. With entries A, B and picker entry P, picking D gives A, B, D, P and selects index 2.
     * A date already present is only selected, so picking the same day twice adds no duplicate.
     */
    private void updateDatesSpinnerSelection(Date date) {
        if (!mDates.contains(date)) {
            mDates.add(mDates.size() - 1, date);
            mDatesSpinnerAdapter.notifyDataSetChanged();
            mSelectedDate = date;
            mDatesSpinner.setSelection(mDates.indexOf(date), false); //Questo scatenerà sicuramente un settaggio dello spinner delle date
        } else {
            mSelectedDate = date;
            mDatesSpinner.setSelection(mDates.indexOf(date), false); //Questo scatenerà sicuramente un settaggio dello spinner delle date
        }
    }

    @Override
    public void onDateDialogConfirm(Calendar cal) {
        //Azzero le ore della data selezionata in modo da non avere sorprese
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Date.equals compares exact milliseconds, so clearing the time lets a picked day match an
        // entry for the same day at midnight instead of being added a second time.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        updateDatesSpinnerSelection(new Date(cal.getTimeInMillis()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Validates the subject, then the date, then the content, and reports only the first
        // failing check. A written or oral test may have an empty description, but a plain
        // homework needs text.
        if (id == R.id.actionbar_salva_compito) {
            //Estraggo gli oggetti d'interfaccia per usarli come variabili
            EditText assignmentDescription = (EditText) findViewById(R.id.descrizione);
            //Verifico se é un compito in classe oppure un'interrogazione
            Integer homeworkType = Homework.STANDARD_HOMEWORK;
            // The written test is checked first, although the checkbox listener already prevents
            // both boxes from being checked.
            if (mWrittenTest.isChecked())
                homeworkType = Homework.WRITTEN_TEST;
            else if (mOralTest.isChecked())
                homeworkType = Homework.ORAL_TEST;
            //Inizio a verificare che siano stati inseriti tutti i dati
            //Verifico che la materia sia stata selezionata
            if (mSelectedSubject == null) {
                Toast.makeText(this, getResources().getString(R.string.seleziona_materia), Toast.LENGTH_SHORT).show();
            }
            //Verifico che la data del compito sia stata inserita
            else if (mSelectedDate == null)
                Toast.makeText(this, getResources().getString(R.string.seleziona_una_data), Toast.LENGTH_SHORT).show();
                //Verifico che sia stata compilata almeno una delle due (contenuto compito / tipo compito)
            else if (assignmentDescription.getText().toString().isEmpty() && homeworkType == Homework.STANDARD_HOMEWORK) {
                assignmentDescription.setError(getResources().getString(R.string.inserisci_compito));
                assignmentDescription.requestFocus();
            }
            //Se sono qui é andato tutto ok, posso andare al database
            else {
                Intent resultIntent = new Intent();
                if (mEditMode) {
                    //Edit mode
                    mEditingHomework.setSubject(mSelectedSubject);
                    mEditingHomework.setContent(assignmentDescription.getText().toString());
                    mEditingHomework.setDeadline(mSelectedDate);
                    mEditingHomework.setType(homeworkType);
                    // Edit mode updates the loaded homework in place and returns its id; add mode
                    // builds a new Homework and returns the id produced by the insert.
                    HomeworksDatabaseHelper.editHomework(mEditingHomework, false, getDatabase());
                    resultIntent.putExtra("extra_homework_edited", mEditingHomework.getID());
                } else {
                    //Add mode
                    Homework newHomework = new Homework(null, null, mSelectedSubject, mSelectedDate, assignmentDescription.getText().toString(), homeworkType, false, false, null, null, null);
                    Long newHomeworkId = HomeworksDatabaseHelper.insertHomework(newHomework, false, getDatabase());
                    resultIntent.putExtra("extra_homework_added", newHomeworkId);
                }
                // The commit sync task is queued only when sync is enabled; the local save has
                // already happened either way.
                if (ApiManager.isSyncEnabled(this))
                    ApiManager.addFirst(this, SyncTask.COMMIT_HOMEWORKS, new SyncTaskOptions(false, false, false, false));
                setResult(RESULT_OK, resultIntent);
                // Closes through the superclass back handling, then applies the same closing
                // transition as this class's onBackPressed.
                super.onBackPressed();
                Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
            }
            return true;
        } else if (id == R.id.actionbar_elimina_compito) {
            //Mostro un alert che chiede conferma per eliminare il compito
            DialogFragment dialog = new CustomDialogFragment();
            // The arguments make the dialog non-cancelable with delete and cancel buttons; the
            // answer comes back in onPositiveButtonPressed, matched by the elimina_compito tag.
            Bundle args = new Bundle();
            args.putBoolean("cancelable", false);
            args.putString("title", getResources().getString(R.string.conferma_eliminazione_compito));
            args.putString("message", getResources().getString(R.string.conferma_eliminazione_compito_text));
            args.putString("positive_button", getResources().getString(R.string.elimina));
            args.putString("negative_button", getResources().getString(R.string.annulla));
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "elimina_compito");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveButtonPressed(CustomDialogFragment dialog) {
        super.onPositiveButtonPressed(dialog);
        // The tag check makes this callback ignore positive presses from any other
        // CustomDialogFragment.
        if ("elimina_compito".equals(dialog.getTag())) {
            // Deletion sets the deleted flag and saves through the same editHomework call used for
            // edits; the caller receives the id under the deleted extra.
            mEditingHomework.setDeleted(true);
            HomeworksDatabaseHelper.editHomework(mEditingHomework, false, getDatabase());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("extra_homework_deleted", mEditingHomework.getID());
            setResult(RESULT_OK, resultIntent);
            if (ApiManager.isSyncEnabled(this))
                ApiManager.addFirst(this, SyncTask.COMMIT_HOMEWORKS, new SyncTaskOptions(false, false, false, false));
            super.onBackPressed();
            Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
        }
    }

    @Override
    public void onNegativeButtonPressed(CustomDialogFragment dialog) {
        super.onNegativeButtonPressed(dialog);
    }

    /**
     * Leaving with back uses the same scale-up and slide pair that saving and deleting apply when
     * they close the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
    }
}
