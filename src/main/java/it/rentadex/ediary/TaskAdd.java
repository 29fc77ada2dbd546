/*
 * Adds a new diary task or edits an existing one, and can also delete the task being edited.
 * onCreate reads the intent extras and loads the task to edit. The placeholder fragment builds a
 * subject spinner and a date spinner, and the date spinner offers the subject's upcoming lessons
 * or a hand-picked date. The save menu item checks the form and then inserts or updates the row
 * through DatabaseManager; an edit also calls ServerManager.editTask. The activity, the fragment,
 * the listeners and the date callback share every piece of state through static fields, so those
 * fields are the channel between them.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class TaskAdd extends Activity {
	/**
	 * Every field here is static and is read by the fragment and the listeners as well as the
	 * activity, so values stay set until something overwrites them.
	 */
	private static Subjects.SubjectsManager subjectsManager;
	private static TimeSchedule.ScheduleManager scheduleManager;
	/**
	 * Created in onCreate. genSpinnerValues uses it to build the date list when a subject is
	 * selected.
	 */
	static TaskManager taskManager;
	private static DatabaseManager dbManager;
	/**
	 * Local id of the task being edited. The value 0 means no task id was passed.
	 */
	private static int taskId;
	private static Compito editTask;
	/**
	 * Manually chosen date. The sentinels 0, -1 and 0 mean no date has been chosen, and save
	 * refuses the manual branch while any field still holds its sentinel.
	 */
	static int manualYear = 0, manualMonth = -1, manualDay = 0;
	private static long manualTimestamp = 0;
	/**
	 * Timestamp passed in the forceDate extra. The first opening of the date picker is moved to
	 * this date.
	 */
	static long forceDate = 0;
	/**
	 * Set by the fragment's onCreateView. The date callback needs it to find the selectDate label,
	 * so the fragment must exist before a date is picked.
	 */
	private static View mainView = null;
	private static boolean editingMode = false;
	/**
	 * When emUpdateDate is true, the next selection of the last date entry shows the stored date
	 * without opening the picker. forcingDate makes the subject listener select that entry, and it
	 * is cleared once the picker has shown the forced date.
	 */
	static boolean emUpdateDate = false, forcingDate = false;

	/**
	 * Writes the picked date into the selectDate label and the manual fields. Save then uses
	 * manualTimestamp whenever the hidden date layout is visible.
	 */
	static DatePickerDialog.OnDateSetListener datePickerCallBack = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			TextView selectDate = (TextView) mainView
					.findViewById(R.id.selectDate);
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.YEAR, year);
			// A manually picked date is stored at 08:00 local time, with minutes, seconds and
			// milliseconds zeroed.
			c.set(Calendar.HOUR_OF_DAY, 8);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// The default-locale weekday name can start in lower case, so the first character is
			// upper-cased for display.
			String sdf = new SimpleDateFormat("EEEE d/MMM/y")
					.format(c.getTime().getTime());
			selectDate.setText(sdf.substring(0, 1).toUpperCase()
					+ sdf.substring(1));
			manualDay = dayOfMonth;
			manualMonth = monthOfYear;
			manualYear = year;
			// The timestamp stored here is the picked day at 08:00, which differs from the lesson
			// time the date spinner proposes.
			manualTimestamp = c.getTime().getTime();
		}
	};

	/**
	 * The managers are rebuilt on every creation. The extras then decide between add mode and edit
	 * mode, and whether a date is forced.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_add);
		// On recreation the fragment manager restores the fragment itself, so the fragment is
		// added only the first time.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

		subjectsManager = new Subjects.SubjectsManager(getApplicationContext());
		scheduleManager = new TimeSchedule.ScheduleManager(
				getApplicationContext());
		taskManager = new TaskManager();
		dbManager = new DatabaseManager(getApplicationContext());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			taskId = getIntent().getIntExtra("task_id", 0);
			// Edit mode starts with emUpdateDate set, so the stored date is shown without popping
			// up the date picker.
			if (taskId != 0) {
				editingMode = true;
				emUpdateDate = true;
				editTask = dbManager.caricaCompito(taskId);
				// If no task can be loaded for the id, the activity falls back to add mode.
				if (editTask == null) {
					editingMode = false;
					emUpdateDate = false;
				}
			} else {
				editingMode = false;
				emUpdateDate = false;
			}

			// A forced date seeds manualTimestamp only. manualDay, manualMonth and manualYear stay
			// untouched, so the date must still be confirmed in the picker or save will complain.
			forceDate = getIntent().getLongExtra("forceDate", 0);
			if (forceDate != 0) {
				forcingDate = true;
				manualTimestamp = forceDate;
			} else
				forcingDate = false;
		} else {
			editingMode = false;
			emUpdateDate = false;
			forcingDate = false;
		}
	}

	@Override
	public void onDestroy() {
		dbManager.closeDB();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_add, menu);
		// In edit mode, the delete action replaces the cancel action.
		if (editingMode) {
			MenuItem item = menu.findItem(R.id.action_discard);
			item.setEnabled(true);
			item.setVisible(true);
			item = menu.findItem(R.id.action_cancel);
			item.setEnabled(false);
			item.setVisible(false);
		}
		return true;
	}

	/**
	 * The home and cancel actions return true. Discard and save fall through to the superclass
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else if (id == R.id.action_cancel) {
			super.onBackPressed();
			return true;
		} else if (id == R.id.action_discard) {
			// Asks for confirmation first. The task is deleted only on the positive button.
			AlertDialog.Builder deleteWarn = new AlertDialog.Builder(this);
			deleteWarn
					.setIcon(R.drawable.ic_action_error)
					.setTitle(getResources().getString(R.string.PayAttention))
					.setMessage(
							getResources().getString(R.string.TaskDeleteWarning))
					.setNegativeButton(
							getResources().getString(
									R.string.TaskDeleteWarningNo),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(
							getResources().getString(
									R.string.TaskDeleteWarningYes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dbManager.setServerManager(new ServerManager(
											getApplicationContext()));
									// Deletion is given both the local id and the server id of the
									// loaded task.
									dbManager.deleteTask(editTask.getId(), editTask.getIdOnServer());
									TaskAdd.super.onBackPressed();
								}
							}).show();
		} else if (id == R.id.action_save) {
			Spinner spDate = (Spinner) findViewById(R.id.data);
			Spinner subjects = (Spinner) findViewById(R.id.materia);
			EditText details_EditText = (EditText) findViewById(R.id.editText1);
			String details = details_EditText.getText().toString();
			// The date spinner is clickable only after a real subject has been chosen. Index 0 is
			// the noSubject placeholder.
			if (!spDate.isClickable()
					|| details == null
					|| subjects.getSelectedItem().toString()
							.equals(getResources().getString(R.string.noSubject))) { // Se non sono stati compilati tutti i campi
				Toast mustCompleteToast = Toast.makeText(
						getApplicationContext(), R.string.CompileAllForms,
						Toast.LENGTH_LONG);
				mustCompleteToast.show();
			} else { // Altrimenti
				final LinearLayout hiddenDateLayout = (LinearLayout) findViewById(R.id.hiddenDateLayout);
				final String subject = subjects.getSelectedItem().toString();
				// Type 1 means an in-class test and 0 means an ordinary task.
				int type = 0;
				CheckBox compitoInClasse = (CheckBox) findViewById(R.id.checkBox1);
				if (compitoInClasse.isChecked())
					type = 1;

				// Empty details are accepted only for tests.
				if (details.isEmpty() && type != 1) {
					Toast mustCompleteToast = Toast.makeText(
							getApplicationContext(), R.string.CompileAllForms,
							Toast.LENGTH_LONG);
					mustCompleteToast.show();
				} else {
					dbManager.setServerManager(new ServerManager(
							getApplicationContext()));

					// A GONE layout means one of the generated lesson entries is selected, so that
					// entry's timestamp is used. A visible layout means the last entry was chosen
					// and the manual date applies.
					if (hiddenDateLayout.getVisibility() == View.GONE) {
						TextAndTime date = (TextAndTime) spDate
								.getSelectedItem();
						if (!editingMode) {
							dbManager.inserisciCompito(subject, date.getTime(),
									details, type, 0, 0);
						} else {
							dbManager.updateTask(editTask.getId(), subject,
									date.getTime(), details, type, editTask.getIdOnServer());
							// After the local update, the edit is also sent through a
							// ServerManager. That ServerManager is given this dbManager if it has
							// none of its own.
							ServerManager sManager = new ServerManager(this);
							if (sManager.getDBManager() == null)
								sManager.setDBManager(dbManager);
							sManager.editTask(editTask.getId(), false);
						}
						super.onBackPressed();
					} else {
						// Any field still at its sentinel means no date was picked yet, so nothing
						// is saved.
						if (manualDay == 0 || manualMonth == -1
								|| manualYear == 0)
							Toast.makeText(getApplicationContext(),
									R.string.CompileAllForms, Toast.LENGTH_LONG)
									.show();
						else {
							if (!editingMode) {
								dbManager.inserisciCompito(subject,
										manualTimestamp, details, type, 0, 0);
							} else {
								dbManager.updateTask(editTask.getId(), subject,
										manualTimestamp, details, type, editTask.getIdOnServer());
								ServerManager sManager = new ServerManager(this);
								if (sManager.getDBManager() == null)
									sManager.setDBManager(dbManager);
								sManager.editTask(editTask.getId(), false);
							}
							super.onBackPressed();
						}
					}
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		/**
		 * Fills the form and wires the listeners. Selecting a subject refills the date spinner.
		 * Selecting the last date entry reveals the manual date row, and clicking that row opens
		 * the picker.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_task_add,
					container, false);

			// Published for datePickerCallBack, which has no other reference to the fragment's
			// views.
			mainView = rootView;

			final Spinner spinnerMaterie = (Spinner) rootView
					.findViewById(R.id.materia);
			final Spinner spinnerData = (Spinner) rootView
					.findViewById(R.id.data);

			final Context appContext = getActivity();

			final TextView selectDate = (TextView) rootView
					.findViewById(R.id.selectDate);

			final LinearLayout ll = (LinearLayout) rootView
					.findViewById(R.id.hiddenDateLayout);

			// Index 0 is always the noSubject placeholder. The saved subject names follow, sorted
			// case-insensitively.
			final ArrayList<String> spinnerValues = new ArrayList<String>();
			ArrayList<String> loadValues = subjectsManager
					.getSubjectsOnlyName();
			Collections.sort(loadValues, String.CASE_INSENSITIVE_ORDER);

			spinnerValues.add(getActivity().getResources().getString(
					R.string.noSubject));
			spinnerValues.addAll(loadValues);

			final Calendar c = Calendar.getInstance();
			final EditText contenuto = (EditText) rootView
					.findViewById(R.id.editText1);

			final ArrayAdapter<String> smAdapter = new ArrayAdapter<String>(
					appContext, android.R.layout.simple_spinner_dropdown_item,
					spinnerValues);
			spinnerMaterie.setAdapter(smAdapter);

			final ArrayList<TextAndTime> sdValues = new ArrayList<TextAndTime>();
			final SpinnerDataAdapter sdAdapter = new SpinnerDataAdapter(
					appContext, android.R.layout.simple_spinner_dropdown_item,
					sdValues);

			final CheckBox isTest = (CheckBox) rootView
					.findViewById(R.id.checkBox1);
			// In edit mode the stored values are copied into the form. The manual fields are
			// filled too, so saving the stored date passes the sentinel check.
			if (editingMode) {
				spinnerMaterie.setSelection(smAdapter.getPosition(editTask
						.getNomeMateria()));

				contenuto.setText(editTask.getContenuto());
				contenuto.setSelection(contenuto.getText().length());

				final String sdf = new SimpleDateFormat("EEEE d/MMM/y")
						.format(editTask.getTime());
				selectDate.setText(sdf.substring(0, 1).toUpperCase()
						+ sdf.substring(1));

				manualTimestamp = editTask.getTime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(manualTimestamp);
				manualDay = cal.get(Calendar.DAY_OF_MONTH);
				manualMonth = cal.get(Calendar.MONTH);
				manualYear = cal.get(Calendar.YEAR);

				if (editTask.getTipo() == 1)
					isTest.setChecked(true);
			}

			// Imposto il listener per la selezione della materia
			spinnerMaterie
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView,
								View view, int i, long l) { // E' stata selezionata una nuova materia
							if (i == 0) { // E' stata selezionata la voce "Seleziona Materia"
								sdValues.clear();
								sdAdapter.notifyDataSetChanged();
								spinnerData.setClickable(false);
							} else { // E' stata selezionata una materia
								sdValues.clear();
								sdAdapter.notifyDataSetChanged();

								// The list is rebuilt from today's weekday. The trailing
								// ChooseDate entry has time 0 and only acts as the trigger for a
								// manual date.
								sdValues.addAll(taskManager.genSpinnerValues(
										taskManager.currDayId(),
										adapterView.getItemAtPosition(i)
												.toString()));
								sdValues.add(new TextAndTime(
										0,
										getResources().getString(
												R.string.ChooseDate)));
								spinnerData.setAdapter(sdAdapter);
								spinnerData.setClickable(true);
								// The last entry is preselected when editing or forcing, so the
								// stored or forced date is the one offered.
								if (emUpdateDate || forcingDate)
									spinnerData.setSelection(sdValues.size() - 1);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});

			// Imposto il listener per la data remota
			spinnerData
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView,
								View view, int i, long l) {
							// getCount() == i + 1 identifies the last entry, ChooseDate.
							if (adapterView.getCount() == i + 1) {
								ll.setVisibility(View.VISIBLE);
								// The picker opens automatically unless this selection comes from
								// edit mode's preselection, which consumes the flag instead.
								if (!emUpdateDate)
									selectDate.performClick();
								else
									emUpdateDate = false;
							} else {
								// Picking a generated lesson resets the manual date to its
								// sentinels, so a hidden manual date is never saved.
								manualYear = 0;
								manualMonth = -1;
								manualDay = 0;
								ll.setVisibility(View.GONE);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});

			// Imposto il listener per la selezione data remota
			selectDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The picker defaults to today's day plus one. A previously chosen manual date
					// takes precedence over that, and a forced date takes precedence over both but
					// only once.
					DatePickerDialog dpDialog = new DatePickerDialog(appContext,
							datePickerCallBack, c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1);
					if (manualMonth != -1 && manualDay != 0 && manualYear != 0)
						dpDialog.updateDate(manualYear, manualMonth, manualDay);
					if (forcingDate) {
						Calendar c1 = Calendar.getInstance();
						c1.setTimeInMillis(forceDate);
						dpDialog.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
						forcingDate = false;
					}
					dpDialog.show();
				}
			});

			/**
			 * Mostro il dialog per aggiungere materie se non ci sono materie salvate
			 */
			if (spinnerMaterie.getCount() == 1) {
				// A count of 1 means only the placeholder exists, so no subjects are saved. The
				// dialog cannot be cancelled, and OK closes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(
						getResources().getString(R.string.AddSubject))
						.setMessage(
								getResources().getString(
										R.string.MateriaNonSelezionata));
				builder.setIcon(R.drawable.ic_action_edit);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
							}
						});

				final AlertDialog dialog = builder.create();
				dialog.show();
			}

			// The hint tells the user whether a description or test details are expected.
			isTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked)
						contenuto.setHint(getResources().getString(
								R.string.DescriptionTest));
					else
						contenuto.setHint(getResources().getString(
								R.string.DescriptionTask));

				}
			});

			return rootView;
		}
	}

	/**
	 * Shows each TextAndTime by its text, using the same row layout for the closed spinner and the
	 * dropdown. getCount and getCustomView read the list passed in directly, so changes made to
	 * sdValues show after notifyDataSetChanged.
	 */
	static class SpinnerDataAdapter extends ArrayAdapter<TextAndTime> {
		private Context ctx;
		private ArrayList<TextAndTime> objects;

		public SpinnerDataAdapter(Context ctx, int view,
				ArrayList<TextAndTime> objects) {
			super(ctx, view, objects);
			this.ctx = ctx;
			this.objects = objects;
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// convertView is not reused, so a new row is inflated for every position.
			View mySpinner = LayoutInflater.from(ctx).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
			CheckedTextView ctv = (CheckedTextView) mySpinner
					.findViewById(android.R.id.text1);
			ctv.setText(objects.get(position).getText());

			return mySpinner;
		}
	}

	/**
	 * An inner, non-static class, because it uses the activity's getResources.
	 */
	class TaskManager {

		private TaskManager() {
		}

		final int currDayId() { // Ritorna l'id del giorno corrente (0=lunedì,
								// 6=domenica)
			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. For example,
			// Wednesday is 4 and maps to 2.
			switch (day) {
			case 1:
				day = 6;
				break;
			case 2:
				day = 0;
				break;
			case 3:
				day = 1;
				break;
			case 4:
				day = 2;
				break;
			case 5:
				day = 3;
				break;
			case 6:
				day = 4;
				break;
			case 7:
				day = 5;
				break;
			default:
				day = -1;
			}

			return day;
		}

		/**
		 * Lists the next occurrence of each weekday lesson of subjectName, scanning days 0 to 5
		 * starting the day after today and wrapping to today's weekday a week later. Day 6 is
		 * never scanned, so Sunday lessons never appear. Each schedule time must have the form
		 * hours:minutes, or parseInt throws.
		 */
		final ArrayList<TextAndTime> genSpinnerValues(int from,
				String subjectName) {
			ArrayList<TextAndTime> sValues = new ArrayList<TextAndTime>();

			// Only the first, nearest lesson gets the ProssimaLezione label.
			boolean first = true;
			int daysFromNow = 1;

			// The date part of c stays today. Each lesson's day is added afterwards as whole days.
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// On Sunday the first loop scans Monday to Saturday at offsets 1 to 6, and the wrap
			// loop does nothing.
			if (from == 6) { // E' domenica (ultimo giorno della settimana),
								// aggiungo per prima cosa le lezioni del lunedì
				daysFromNow = 1;
				from = -1;
			}

			// Example for Wednesday (from = 2): Thursday, Friday and Saturday get offsets 1, 2 and
			// 3, and daysFromNow ends at 4.
			for (int daysFromToday = from + 1; daysFromToday <= 5; daysFromToday++) {
				ArrayList<String> daySubjectsIds = scheduleManager
						.getDaySubjects(daysFromToday);
				for (int i = 0; i < daySubjectsIds.size(); i++) {
					if (daySubjectsIds.get(i).equals(subjectName)) {
						// Only the first slot of the subject on each day is used, because of the
						// break below.
						String time = scheduleManager.getTime(0,
								daysFromToday, i);
						c.set(Calendar.HOUR_OF_DAY,
								Integer.parseInt(time.split(":")[0]));
						c.set(Calendar.MINUTE,
								Integer.parseInt(time.split(":")[1]));
						// The lesson's hour and minute on today's date are moved forward by
						// daysFromNow multiples of Diary.ONE_DAY_MILLS.
						long timeStamp = c.getTime().getTime() + daysFromNow
								* Diary.ONE_DAY_MILLS;
						if (first) {
							String sdf = new SimpleDateFormat("d MMMM")
									.format(timeStamp);
							sValues.add(new TextAndTime(timeStamp,
									getResources().getString(
											R.string.ProssimaLezione)
											+ ", " + sdf));
							first = false;
						} else {
							String sdf = new SimpleDateFormat(
									"EEEE, d MMMM").format(timeStamp);
							sValues.add(new TextAndTime(timeStamp,
									sdf.substring(0, 1).toUpperCase()
											+ sdf.substring(1)));
						}
						break;
					}
				}
				daysFromNow++;
			}
			// This loop wraps into next week, covering Monday up to today's weekday.
			for (int daysFromToday = 0; daysFromToday <= from; daysFromToday++) {
				// This extra increment skips over Sunday. Continuing the Wednesday example, Monday
				// gets offset 5, Tuesday 6 and Wednesday 7.
				if (daysFromToday == 0)
					daysFromNow++;
				ArrayList<String> daySubjectsIds = scheduleManager
						.getDaySubjects(daysFromToday);
				for (int i = 0; i < daySubjectsIds.size(); i++) {
					if (daySubjectsIds.get(i).equals(subjectName)) {
						String time = scheduleManager.getTime(0,
								daysFromToday, i);
						c.set(Calendar.HOUR_OF_DAY,
								Integer.parseInt(time.split(":")[0]));
						c.set(Calendar.MINUTE,
								Integer.parseInt(time.split(":")[1]));
						long timeStamp = c.getTime().getTime() + daysFromNow
								* Diary.ONE_DAY_MILLS;
						if (first) {
							String sdf = new SimpleDateFormat("d MMMM")
									.format(timeStamp);
							sValues.add(new TextAndTime(timeStamp,
									getResources().getString(
											R.string.ProssimaLezione)
											+ ", " + sdf));
							first = false;
						} else {
							String sdf = new SimpleDateFormat(
									"EEEE, d MMMM").format(timeStamp);
							sValues.add(new TextAndTime(timeStamp,
									sdf.substring(0, 1).toUpperCase()
											+ sdf.substring(1)));
						}
						break;
					}
				}
				daysFromNow++;
			}

			return sValues;
		}

	}

}
