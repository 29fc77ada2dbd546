/*
 * Loads subjects from the local database into a list shown by an inner adapter, and opens one
 * editor dialog both for adding (null subject) and for editing. Saving writes through
 * SubjectsDatabaseHelper, records the local id in the activity result, queues a sync task at the
 * front of the queue when sync is on, and then reloads the list. Deleting goes through a
 * confirmation fragment tagged "elimina_materia" whose arguments carry the subject id.
 * onPositiveButtonPressed handles it as a soft delete followed by a full commit. mSubjects is
 * shared by the adapter, the row click listener and refreshSubjects, which refills it in place.
 */
package it.rentadex.ediary.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.CircleView;
import it.rentadex.ediary.statics.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the subjects and adds, edits and deletes them. Every change is returned to the caller
 * through the RESULT_SUBJECTS_* arrays and, with sync enabled, committed with task 7.
 */
public class Subjects extends Activity implements CustomDialogFragment.OnFragmentDialogButtonClickListener {

	/**
	 * The one list the adapter reads; it is cleared and refilled, never replaced, so the adapter
	 * keeps seeing the current rows.
	 */
	private List<Subject> mSubjects;
	private SubjectsAdapter mSubjectsAdapter;
	/**
	 * The coloreMateria_* palette as "#RRGGBB" strings, in resource name order.
	 */
	private List<String> mColors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_materie);
		setTitle(R.string.materie);
		// Must run before any dialog opens, because a new subject's default colour is
		// mColors.get(0), so at least one coloreMateria colour must exist.
		mColors = loadPalette();
		// Copied into an ArrayList so refreshSubjects can clear and refill it whatever list type
		// the helper returns.
		mSubjects = new ArrayList<>(SubjectsDatabaseHelper.getSubjects(getDatabase()));
		ListView subjectsList = (ListView) findViewById(R.id.lista_materie);
		// The empty view is shown instead of the list while the adapter's count is 0.
		subjectsList.setEmptyView(findViewById(R.id.nessuna_materia));
		mSubjectsAdapter = new SubjectsAdapter();
		subjectsList.setAdapter(mSubjectsAdapter);
		subjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mSubjects directly, since the adapter serves rows from that
				// same list in that order.
				showSubjectDialog(mSubjects.get(position));
			}
		});
		findViewById(R.id.fab_materie).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null subject makes the dialog create a new subject instead of editing one.
				showSubjectDialog(null);
			}
		});
	}

	/**
	 * Reads every colour resource whose name contains "coloreMateria", as the old SubjectAddManage
	 * did.
	 */
	private List<String> loadPalette() {
		// getFields gives no fixed order, so the fields are sorted by name to keep the palette
		// order stable; names compare as strings, so "coloreMateria10" sorts before
		// "coloreMateria2".
		Field[] fields = R.color.class.getFields();
		Arrays.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return a.getName().compareTo(b.getName());
			}
		});
		List<String> colors = new ArrayList<>();
		for (Field field : fields) {
			if (field.getName().contains("coloreMateria")) {
				try {
					// The mask drops the alpha byte and %06X pads to six upper-case hex digits, so
					// 0xFF3F51B5 becomes "#3F51B5".
					colors.add(String.format("#%06X", 0xFFFFFF & getResources().getColor(field.getInt(null))));
				} catch (IllegalAccessException e) {
					// R fields are public: not reached.
				}
			}
		}
		return colors;
	}

	/**
	 * Opens the editor for a subject, or for a new one when subject is null.
	 */
	private void showSubjectDialog(final Subject subject) {
		// Inflated with no parent because the AlertDialog attaches the view itself through
		// setView.
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_gestione_materia, null);
		final EditText name = (EditText) dialogView.findViewById(R.id.edit_nome_materia);
		final EditText notes = (EditText) dialogView.findViewById(R.id.edit_note_materia);
		GridLayout colorsGrid = (GridLayout) dialogView.findViewById(R.id.griglia_colori);
		// A one-element array so the circles' listeners can change the chosen colour.
		final String[] selectedColor = {subject != null ? subject.getColor() : mColors.get(0)};
		// Only an edit pre-fills the fields; a new subject starts with empty name and notes.
		if (subject != null) {
			name.setText(subject.getName());
			notes.setText(subject.getNote());
		}

		final List<CircleView> circles = new ArrayList<>();
		// 40 dp and 4 dp turned into pixels: at density 2.0 each circle is 80 px wide with 8 px
		// margins.
		int size = Math.round(40 * getResources().getDisplayMetrics().density);
		int margin = Math.round(4 * getResources().getDisplayMetrics().density);
		for (final String color : mColors) {
			// The (Context, AttributeSet) constructor is the one that sets up the paint.
			final CircleView circle = new CircleView(this, null);
			circle.setmColor(Color.parseColor(color));
			// Compared ignoring case against the upper-case palette strings; a stored colour
			// outside the palette selects no circle but stays the saved colour until another
			// circle is tapped.
			circle.setmIsSelected(color.equalsIgnoreCase(selectedColor[0]));
			circle.setContentDescription(color);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			params.setMargins(margin, margin, margin, margin);
			circle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Updates the shared holder and then deselects every other circle, so exactly
					// one stays marked.
					selectedColor[0] = color;
					for (CircleView c : circles)
						c.setmIsSelected(c == circle);
				}
			});
			circles.add(circle);
			colorsGrid.addView(circle, params);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(subject == null ? R.string.AddSubject : R.string.EditSubject)
				.setView(dialogView)
				// Replaced below, so that an empty name keeps the dialog open.
				.setPositiveButton(R.string.salva, null)
				.setNegativeButton(R.string.annulla, null);
		// Only an existing subject gets the Delete button; a new one has nothing to delete.
		if (subject != null) {
			builder.setNeutralButton(R.string.elimina, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CustomDialogFragment confirm = CustomDialogFragment.newInstance(true,
							getResources().getString(R.string.conferma),
							getResources().getString(R.string.conferma_eliminazione_materia, subject.getName()),
							getResources().getString(R.string.elimina),
							getResources().getString(R.string.annulla));
					// Kept in the arguments, so the confirmation still knows its subject after a
					// recreation.
					confirm.getArguments().putLong("subject_id", subject.getID());
					// This tag is how onPositiveButtonPressed recognises the deletion
					// confirmation.
					confirm.show(getSupportFragmentManager(), "elimina_materia");
				}
			});
		}
		// getButton returns the button only after the dialog has been created and shown, so the
		// listener is attached after show().
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that a name made only of spaces is rejected like an empty one.
				String subjectName = name.getText().toString().trim();
				if (subjectName.isEmpty()) {
					name.setError(getResources().getString(R.string.NameError));
					return;
				}
				if (subject == null) {
					// The two leading nulls leave the ids unset; insertSubject returns the new
					// local id, which is what goes into the result.
					Subject newSubject = new Subject(null, null, subjectName, selectedColor[0],
							notes.getText().toString(), false, null, null);
					addActivityResult(RESULT_SUBJECTS_ADDED, SubjectsDatabaseHelper.insertSubject(newSubject, false, getDatabase()));
				} else {
					subject.setName(subjectName);
					subject.setColor(selectedColor[0]);
					subject.setNote(notes.getText().toString());
					// The same Subject object is edited and written back, so its local id is the
					// one reported as edited.
					SubjectsDatabaseHelper.editSubject(subject, false, getDatabase());
					addActivityResult(RESULT_SUBJECTS_EDITED, subject.getID());
				}
				if (ApiManager.isSyncEnabled(Subjects.this)) {
					// addFirst puts the commit ahead of other queued tasks.
					ApiManager.addFirst(Subjects.this, SyncTask.COMMIT_SUBJECTS, new SyncTaskOptions(false, false, false, false));
				}
				// The list is reloaded from the database rather than patched, so it shows exactly
				// what was stored.
				refreshSubjects();
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog) {
		// The base activity handles the dialog first; only the deletion tag is handled here.
		super.onPositiveButtonPressed(dialog);
		if ("elimina_materia".equals(dialog.getTag())) {
			// Read back from the database by the id kept in the arguments, since after a
			// recreation the Subject captured by the dialog no longer exists.
			Subject subject = SubjectsDatabaseHelper.getSubject(dialog.getArguments().getLong("subject_id"), getDatabase());
			// The soft delete also deletes the subject's hours, homeworks and grades.
			subject.setDeleted(true);
			SubjectsDatabaseHelper.editSubject(subject, false, getDatabase());
			// The local id is recorded as deleted even though the row is only marked deleted.
			addActivityResult(RESULT_SUBJECTS_DELETED, subject.getID());
			// Besides task 7, the hours, homeworks and grades deleted with the subject are
			// committed too.
			if (ApiManager.isSyncEnabled(this)) {
				ApiManager.commitAll(this);
			}
			refreshSubjects();
		}
	}

	/**
	 * Cancelling the confirmation changes nothing.
	 */
	@Override
	public void onNegativeButtonPressed(CustomDialogFragment dialog) {
	}

	/**
	 * A subject downloaded while the list is open shows up at once.
	 */
	@Override
	protected void onSubjectSync(Long ID) {
		// The id is not used: the whole list is reloaded.
		refreshSubjects();
	}

	/**
	 * Clearing and refilling the shared list and then notifying keeps the adapter and the click
	 * positions in step.
	 */
	private void refreshSubjects() {
		mSubjects.clear();
		mSubjects.addAll(SubjectsDatabaseHelper.getSubjects(getDatabase()));
		mSubjectsAdapter.notifyDataSetChanged();
	}

	/**
	 * Rows reuse the subject spinner's item: colour circle, initials and name.
	 */
	private class SubjectsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSubjects.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the subjects' local database ids.
			return mSubjects.get(position).getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; every field below is set again, so no value is left
			// over from another subject.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_spinner_materia, parent, false);
			}
			// Color.parseColor throws if the stored colour is not a valid colour string.
			Subject subject = mSubjects.get(position);
			((CircleView) convertView.findViewById(R.id.circleview)).setmColor(Color.parseColor(subject.getColor()));
			((TextView) convertView.findViewById(R.id.subjectFirstChars)).setText(Utilities.getFirstChars(subject.getName()));
			((TextView) convertView.findViewById(R.id.nome_materia)).setText(subject.getName());
			// Returns the recycled or newly inflated row, filled with this subject's colour,
			// initials and name.
			return convertView;
		}
	}
}
