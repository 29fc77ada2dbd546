/*
 * Runs a screen for adding or editing one grade: the user picks a subject, an optional term, a
 * date, a numeric value and an oral or written type. onCreate wires the views and, when the intent
 * carries GRADE_ID, loads that grade and fills the fields in. Saving first checks every field,
 * then updates or inserts through GradesDatabaseHelper, queues a grade sync if sync is on, and
 * returns the grade id to the caller as a result extra. In edit mode a confirmation dialog handles
 * deletion by flagging the grade as deleted.
 */
package it.rentadex.ediary.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.adapters.SpinnerSubjectsAdapter;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.dialogs.DatePickerFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.Term;
import it.rentadex.ediary.statics.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements both dialog listener interfaces so the date picker and the delete confirmation dialog
 * report back to this screen.
 */
public class GradeManage extends Activity
		implements DatePickerFragment.DatePickerListener, CustomDialogFragment.OnFragmentDialogButtonClickListener {

	/**
	 * Bounds enforced by the grade field's text watcher; they are doubles built from float
	 * literals, so Double.toString shows them as "10.0" and "0.0".
	 */
	private static final double MAX_GRADE = 10.0f;
	private static final double MIN_GRADE = 0f;
	private CheckBox mWrittenTest;
	private CheckBox mOralTest;
	private EditText mGrade;
	private TextView mDate;
	private Spinner mSubjectsSpinner;
	private SpinnerSubjectsAdapter mSubjectsSpinnerAdapter;
	private Spinner mTermsSpinner;
	private TermsSpinnerAdapter mTermsSpinnerAdapter;
	private List<Subject> mSubjects;
	private List<Term> mTerms;
	/**
	 * Stays null until a date is confirmed or an edited grade is loaded; saving is refused while
	 * it is null.
	 */
	private Date mSelectedDate = null;
	/**
	 * Set only when the intent has GRADE_ID; mEditingGrade is loaded in the same branch, and save
	 * and delete rely on it being non-null then.
	 */
	private boolean mEditMode;
	private Grade mEditingGrade;
	/**
	 * Intent extra key whose value is read as a long grade id.
	 */
	public static final String GRADE_ID = "extra_grade_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gestione_voto);
		Utilities.overrideTransitions(this, R.anim.enter_slide_from_bottom, R.anim.exit_scale_down);
		mSubjectsSpinner = (Spinner) findViewById(R.id.spinner_materia);
		mOralTest = (CheckBox) findViewById(R.id.check_orale);
		mWrittenTest = (CheckBox) findViewById(R.id.check_scritto);
		ImageButton nbArrowUp = (ImageButton) findViewById(R.id.nb_arrowUp);
		ImageButton nbArrowDown = (ImageButton) findViewById(R.id.nb_arrowDown);
		mGrade = (EditText) findViewById(R.id.nb_voto);
		mSubjects = SubjectsDatabaseHelper.getSubjects(getDatabase());
		mTerms = new ArrayList<>();
		// The first entry stands for the current term
		mTerms.add(new Term(null, null, getString(R.string.periodo_corrente), null, null, null, false));
		// Stored terms follow the placeholder, so term position i in the spinner is index i in
		// mTerms.
		mTerms.addAll(GradesDatabaseHelper.getTerms(getDatabase()));
		// A size of one means only the placeholder exists; the term spinner then stays hidden and
		// mTermsSpinner stays null, which the save code checks.
		if (mTerms.size() != 1) {
			mTermsSpinner = (Spinner) findViewById(R.id.spinner_quadrimestre);
			mTermsSpinner.setVisibility(View.VISIBLE);
			findViewById(R.id.linea_quadrimestre).setVisibility(View.VISIBLE);
			mTermsSpinnerAdapter = new TermsSpinnerAdapter(this, mTerms);
			mTermsSpinner.setAdapter(mTermsSpinnerAdapter);
		}
		mSubjectsSpinnerAdapter = new SpinnerSubjectsAdapter(this, mSubjects);
		mSubjectsSpinner.setAdapter(mSubjectsSpinnerAdapter);
		mOralTest.setOnCheckedChangeListener(new CheckBoxChangeListener());
		mWrittenTest.setOnCheckedChangeListener(new CheckBoxChangeListener());

		nbArrowUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nsValue = mGrade.getText().toString();
				double nbValue;
				if (hasNoValue(nsValue)) {
					// An empty field, or a lone ".", starts from 5.75, so the first press shows
					// "6.0" (5.75 + 0.25).
					nbValue = 5.75f;
				} else {
					nbValue = Double.parseDouble(nsValue);
				}
				// Example: "7" becomes 7.25 and is shown as "7.25"; the value is not clamped here,
				// but setText triggers the watcher below, which clamps it.
				mGrade.setText(Double.toString(nbValue + 0.25f));
				// Puts the cursor after the new text so typing continues at the end.
				mGrade.setSelection(mGrade.getText().length());
			}
		});
		nbArrowDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nsValue = mGrade.getText().toString();
				double nbValue;
				if (hasNoValue(nsValue)) {
					// An empty field, or a lone ".", starts from 6.25, so the first press shows
					// "6.0" (6.25 - 0.25).
					nbValue = 6.25f;
				} else {
					nbValue = Double.parseDouble(nsValue);
				}
				mGrade.setText(Double.toString(nbValue - 0.25f));
				mGrade.setSelection(mGrade.getText().length());
			}
		});

		// Clamps any typed value to the range, e.g. "12" becomes "10.0"; the setText call fires
		// this watcher again, but the clamped value is in range, so that second pass changes
		// nothing.
		mGrade.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if (!hasNoValue(text)) {
					if (Double.parseDouble(mGrade.getText().toString()) > MAX_GRADE) {
						mGrade.setText(Double.toString(MAX_GRADE));
						mGrade.setSelection(Double.toString(MAX_GRADE).length());
					} else if (Double.parseDouble(mGrade.getText().toString()) < MIN_GRADE) {
						mGrade.setText(Double.toString(MIN_GRADE));
						mGrade.setSelection(Double.toString(MIN_GRADE).length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		mDate = (TextView) findViewById(R.id.select_date);
		mDate.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		mDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current selection, which is null when no date has been chosen yet.
				DialogFragment newFragment = DatePickerFragment.newInstance(mSelectedDate);
				newFragment.show(getSupportFragmentManager(), "datePicker");
				// Not cancelable, so the picker closes only through its own buttons.
				newFragment.setCancelable(false);
			}
		});
		Intent intent = getIntent();
		if (intent.hasExtra(GRADE_ID)) {
			mEditMode = true;
			mEditingGrade = GradesDatabaseHelper.getGrade(intent.getExtras().getLong(GRADE_ID), getDatabase());
			// The spinner position is taken as the index in mSubjects plus one; a subject not
			// found (index -1) therefore selects position 0.
			mSubjectsSpinner.setSelection(mSubjects.indexOf(mEditingGrade.getSubject()) + 1);
			mSelectedDate = mEditingGrade.getDate();
			refreshDateTextView();
			mGrade.setText(Float.toString(mEditingGrade.getGrade()));
			// Type codes 1 for oral and 2 for written, the same codes the save branch writes.
			if (mEditingGrade.getType() == 1) {
				mOralTest.setChecked(true);
			} else if (mEditingGrade.getType() == 2) {
				mWrittenTest.setChecked(true);
			}
			if (mEditingGrade.getTerm() != null) {
				// Compares each term with equals; if several match, the last match stays selected.
				for (int i = 0; i < mTerms.size(); i++) {
					Term termItem = mTerms.get(i);
					if (termItem != null && mEditingGrade.getTerm().equals(termItem)) {
						mTermsSpinner.setSelection(i, true);
					}
				}
			}
		}
	}

	/**
	 * Keeps the two type checkboxes mutually exclusive: checking one unchecks the other, and the
	 * resulting unchecked event does nothing here.
	 */
	private class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mWrittenTest && isChecked) {
				if (mOralTest.isChecked()) {
					mOralTest.setChecked(false);
				}
			}
			if (buttonView == mOralTest && isChecked) {
				if (mWrittenTest.isChecked()) {
					mWrittenTest.setChecked(false);
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_gestione_voto, menu);
		if (mEditMode) {
			// The delete action is made visible only for an existing grade, so no new grade can
			// reach the delete path.
			menu.findItem(R.id.actionbar_elimina_voto).setVisible(true);
		}
		return true;
	}

	/** An empty field, or a lone "." (the start of ".5"), holds no number yet. */
	private static boolean hasNoValue(String text) {
		return text.isEmpty() || text.equals(".");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.actionbar_salva_voto:
			boolean saveToDb = true;
			Float grade = 0f;
			Subject selectedSubject = (Subject) mSubjectsSpinner.getSelectedItem();
			// Every check runs before deciding, so the user sees all problems at once; the date
			// message appears only when a subject is selected, because it sits in the else branch.
			if (hasNoValue(mGrade.getText().toString())) {
				saveToDb = false;
				mGrade.setError(getResources().getString(R.string.seleziona_voto));
			} else {
				grade = Float.parseFloat((mGrade.getText().toString()));
			}
			Integer gradeType = 0;
			if (mOralTest.isChecked()) {
				gradeType = 1;
			} else if (mWrittenTest.isChecked()) {
				gradeType = 2;
			} else {
				saveToDb = false;
				Toast.makeText(this, getResources().getString(R.string.seleziona_tipologia), Toast.LENGTH_SHORT)
						.show();
			}
			if (selectedSubject == null) {
				saveToDb = false;
				Toast.makeText(this, getResources().getString(R.string.seleziona_materia), Toast.LENGTH_SHORT).show();
			} else if (mSelectedDate == null) {
				saveToDb = false;
				Toast.makeText(this, getResources().getString(R.string.seleziona_una_data), Toast.LENGTH_SHORT).show();
			}
			Term selectedTerm = null;
			// Position 0 is the current-term placeholder and maps to a null term, as does a hidden
			// spinner.
			if (mTermsSpinner != null && mTermsSpinner.getSelectedItemPosition() != 0) {
				selectedTerm = (Term) mTermsSpinner.getSelectedItem();
			}
			if (saveToDb) {
				Intent intent = new Intent();
				// Edit mode overwrites the loaded grade in place, while a new grade gets the
				// current time as its second date; each branch reports the grade id under its own
				// extra key.
				if (mEditMode) {
					mEditingGrade.setSubject(selectedSubject);
					mEditingGrade.setDate(mSelectedDate);
					mEditingGrade.setGrade(grade);
					mEditingGrade.setType(gradeType);
					mEditingGrade.setTerm(selectedTerm);
					GradesDatabaseHelper.editGrade(mEditingGrade, false, getDatabase());
					intent.putExtra("extra_grade_edited", mEditingGrade.getID());
				} else {
					Grade newGrade = new Grade(null, null, selectedTerm, selectedSubject, mSelectedDate, new Date(),
							grade, gradeType, false, null, null, null);
					long newGradeId = GradesDatabaseHelper.insertGrade(newGrade, false, getDatabase());
					intent.putExtra("extra_grade_added", newGradeId);
				}
				if (ApiManager.isSyncEnabled(this)) {
					// Queues a commit of grades ahead of other tasks through addFirst, only when
					// sync is enabled for this context.
					ApiManager.addFirst(this, SyncTask.COMMIT_GRADES, new SyncTaskOptions());
				}
				setResult(RESULT_OK, intent);
				// Calls the parent's back handling directly to close the screen with the result
				// set above, then applies the closing animation.
				super.onBackPressed();
				Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
			}
			return true;
		case R.id.actionbar_elimina_voto:
			DialogFragment dialog = new CustomDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean("cancelable", false);
			args.putString("title", getResources().getString(R.string.conferma_eliminazione_voto));
			args.putString("positive_button", getResources().getString(R.string.elimina));
			args.putString("negative_button", getResources().getString(R.string.annulla));
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "elimina_voto");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
	}

	@Override
	public void onDateDialogConfirm(Calendar cal) {
		// Keeps only the calendar's instant; the text shown is rebuilt from it.
		mSelectedDate = new Date(cal.getTimeInMillis());
		refreshDateTextView();
	}

	private void refreshDateTextView() {
		// Shows the weekday name from a default-locale "EEEE" pattern, then a space, then the
		// medium-style date in the default locale.
		mDate.setText(new SimpleDateFormat("EEEE").format(mSelectedDate) + " "
				+ DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mSelectedDate));
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog) {
		super.onPositiveButtonPressed(dialog);
		// Acts only for the dialog shown with the "elimina_voto" tag, so other dialogs using this
		// listener pass through.
		if ("elimina_voto".equals(dialog.getTag())) {
			// Deletion sets the deleted flag and saves the grade through editGrade rather than
			// removing the row, and the caller receives the id under "extra_grade_deleted".
			mEditingGrade.setDeleted(true);
			GradesDatabaseHelper.editGrade(mEditingGrade, false, getDatabase());
			Intent intent = new Intent();
			intent.putExtra("extra_grade_deleted", mEditingGrade.getID());
			setResult(RESULT_OK, intent);
			super.onBackPressed();
			Utilities.overrideTransitions(this, R.anim.enter_scale_up, R.anim.exit_slide_from_top);
		}
	}

	/**
	 * Lists terms by name from the same list object the activity builds, so index 0 shows the
	 * current-term label; getView reuses convertView when one is given and inflates a row only
	 * otherwise.
	 */
	private class TermsSpinnerAdapter extends BaseAdapter {

		Context mContext;
		List<Term> mTerms;

		public TermsSpinnerAdapter(Context context, List<Term> terms) {
			mContext = context;
			mTerms = terms;
		}

		@Override
		public int getCount() {
			return mTerms.size();
		}

		@Override
		public Object getItem(int position) {
			return mTerms.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, since the placeholder term has no stored id to use.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.item_spinner_quadrimestre, parent, false);
			}
			TextView quadrimestreView = (TextView) convertView.findViewById(R.id.quadrimestre_item);
			Term term = mTerms.get(position);
			quadrimestreView.setText(term.getName());
			return convertView;
		}

	}
}
