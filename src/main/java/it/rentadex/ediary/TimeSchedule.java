/*
 * Shows and edits a class's weekly timetable as six swipeable day tabs, Monday to Saturday, with
 * each tab listing the day's slots. The slot times, subjects and notes are kept in default
 * SharedPreferences as strings with one pipe-separated entry per slot. Three static managers are
 * created in onCreate and shared by the fragments and row adapter, so onCreate must run before any
 * of them is used. Tapping a slot opens SelectSubject. On leaving, subject lists that differ from
 * the snapshot taken at start can be uploaded through syncSchedule before the activity finishes.
 */
package it.rentadex.ediary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TimeSchedule extends Activity implements ActionBar.TabListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Static so the static fragment and adapter classes can read slot data without holding the
	 * activity.
	 */
	static ScheduleManager scheduleManager;
	static Subjects.SubjectsManager subjectsManager;
	static ServerManager serverManager;
	/**
	 * Snapshot of the subject list taken in onCreate and refreshed by syncSchedule;
	 * exitConfirmation compares against it to detect unsynced edits.
	 */
	private static String prevSubs;
	/**
	 * One entry per day index 0 to 5 holding that day's stored subject string (or null), captured
	 * at the same moments as prevSubs.
	 */
	private static ArrayList<String> prevSchedule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_schedule);
		subjectsManager = new Subjects.SubjectsManager(
				getApplicationContext());
		scheduleManager = new ScheduleManager(getApplicationContext());
		serverManager = new ServerManager(getApplicationContext());
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Swiping the pager moves the tab highlight; onTabSelected handles the other direction, so
		// tabs and pages stay in step.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});
		// One tab per pager page, six in all, titled by getPageTitle in the same order as the
		// pages.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The stored class name is appended to the title; if none is stored, String concatenation
		// prints "null".
		setTitle(getResources().getString(R.string.title_activity_time_schedule)
				+ " " + sharedPref.getString("config_classname", null));
		// Takes the baseline for exitConfirmation, so edits made later in SelectSubject or
		// Subjects show up as differences.
		prevSubs = sharedPref.getString("classSettings_subjects", null);
		prevSchedule = new ArrayList<String>();
		for(int i = 0; i < 6; i++) {
			prevSchedule.add(sharedPref.getString("classSettings_dailySubs_"+Integer.toString(i), null));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the user can be offered a sync before the activity closes;
		// exitConfirmation calls finish itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitConfirmation();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.time_schedule, menu);
		return true;
	}
	
	/**
	 * Requires onCreate to have run first, because prevSchedule and serverManager are only created
	 * there. It resets the snapshot first, so after a sync exitConfirmation sees no pending
	 * changes. It then pushes subjects and the timetable and replays pending subject renames.
	 */
	public static void syncSchedule(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		prevSubs = sharedPref.getString("classSettings_subjects", null);
		prevSchedule.clear();
		for(int i = 0; i < 6; i++) {
			prevSchedule.add(sharedPref.getString("classSettings_dailySubs_"+Integer.toString(i), null));
		}
		serverManager.uploadSubjects();
		serverManager.uploadTimeSchedule();
		// Pending renames are stored as "old:new" pairs joined by pipes, e.g.
		// "Math:Maths|Art:Drawing" gives two updateSubjectNameInTasks calls; empty pieces from a
		// trailing pipe are skipped.
		String subjects_toSync = sharedPref.getString("subjects_toSync", null);
		if (subjects_toSync != null) {
			String[] toSyncSplit = subjects_toSync.split("\\|");
			for (int h = 0; h < toSyncSplit.length; h++) {
				if (toSyncSplit[h] != null && !toSyncSplit[h].isEmpty()) {
					String[] splitOldNew = toSyncSplit[h].split(":");
					serverManager.updateSubjectNameInTasks(splitOldNew[0], splitOldNew[1]);
				}
			}
		}
		SharedPreferences.Editor sharedPrefEditor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		// Records the sync time and clears the rename queue in a single commit, so the same
		// renames are not replayed on the next sync.
		sharedPrefEditor.putLong("config_lastsync", System.currentTimeMillis());
		sharedPrefEditor.putString("subjects_toSync", null);
		sharedPrefEditor.commit();
		Toast syncingToast = Toast.makeText(ctx, ctx.getString(R.string.TimeScheduleUpdating),Toast.LENGTH_LONG);
		syncingToast.show();
	}

	/**
	 * Only the subject list and the six per-day subject strings are compared; changed slot times
	 * or notes never trigger the dialog. A current value of null counts as unchanged.
	 */
	public void exitConfirmation() {
		boolean notSync = false;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String currSubs = sharedPref.getString("classSettings_subjects", null);
		if (currSubs != null && !currSubs.equals(prevSubs))
			notSync = true;
		// The loop stops at the first differing day, since one difference is enough to ask.
		for(int i = 0; i < 6 && !notSync; i++) {
			String currSchedule = sharedPref.getString("classSettings_dailySubs_"+Integer.toString(i), null);
			if(currSchedule != null && !currSchedule.equals(prevSchedule.get(i)))
				notSync = true;
		}
		if(notSync){
			// Kept because inside the listener "this" is the listener, and syncSchedule needs a
			// Context.
			final TimeSchedule schedule = this;
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_action_error)
			.setTitle(getResources().getString(R.string.TimeScheduleQuitSync))
			.setMessage(getResources().getString(R.string.TimeScheduleQuitSyncAlert))
			.setPositiveButton(getResources().getString(R.string.TimeScheduleQuitSyncYes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// Sync runs before finish, and both buttons close the activity, so the
			        	// dialog only decides whether to upload.
			        	syncSchedule(schedule);
			        	TimeSchedule.this.finish();
			        }})
			    .setNegativeButton(getResources().getString(R.string.TimeScheduleQuitSyncNo), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            TimeSchedule.this.finish();}}).show();
		}
		else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exitConfirmation();
			break;
		case R.id.ab_uploadSchedule:
			syncSchedule(this);
			break;
		case R.id.ab_subjectsList:
			Intent newActivity = new Intent(getApplicationContext(),
					Subjects.class);
			// NEW_TASK is set because the Intent is built with the application context rather than
			// the activity.
			newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newActivity);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are zero-based but fragments get a one-based section number, which the
			// fragment subtracts 1 from to get its dayId.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Fixed at six days; the tab loop, the fragment arrays and the prevSchedule loops all
			// assume this count.
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String toReturn = null;
			// Positions outside 0 to 5 fall through and return null.
			switch (position) {
			case 0:
				toReturn = getResources().getString(R.string.MondayTab);
				break;
			case 1:
				toReturn = getResources().getString(R.string.TuesdayTab);
				break;
			case 2:
				toReturn = getResources().getString(R.string.WednesdayTab);
				break;
			case 3:
				toReturn = getResources().getString(R.string.ThursdayTab);
				break;
			case 4:
				toReturn = getResources().getString(R.string.FridayTab);
				break;
			case 5:
				toReturn = getResources().getString(R.string.SaturdayTab);
				break;
			}
			return toReturn;
		}

	}

	/**
	 * Reads and writes per-day strings in default SharedPreferences. Keys use a day index 0 to 5:
	 * classSettings_schedule_N holds slot times, classSettings_dailySubs_N holds subjects and
	 * classSettings_dailyNotes_N holds notes. Each write rereads the whole day, rebuilds the pipe
	 * string and commits it synchronously.
	 */
	public static class ScheduleManager {

		private Context appContext;

		public ScheduleManager(Context appContext) {
			this.appContext = appContext;
		}

		/**
		 * An empty slot is written as the literal "Empty" because getDaySubjects drops zero-length
		 * tokens; without the placeholder later slots would shift up. Example: ["Math","","Art"]
		 * with slotId 1 and "Bio" stores "Math|Bio|Art|". A slotId at or past the list size
		 * changes nothing.
		 */
		public void updateDaySubjects(int dayId, int slotId, String newSubject) {
			String newString = "";
			ArrayList<String> currSubjects = getDaySubjects(dayId);
			for (int i = 0; i < currSubjects.size(); i++) {
				if (!currSubjects.get(i).isEmpty()) {
					if (i != slotId) {
						newString = newString + currSubjects.get(i) + "|";
					} else
						newString = newString + newSubject + "|";
				} else {
					if (i != slotId) {
						newString = newString + "Empty" + "|";
					} else
						newString = newString + newSubject + "|";
				}
			}
			SharedPreferences.Editor sharedPrefEditor = PreferenceManager
					.getDefaultSharedPreferences(appContext).edit();
			sharedPrefEditor.putString(
					"classSettings_dailySubs_" + Integer.toString(dayId),
					newString);
			sharedPrefEditor.commit();
		}
		/**
		 * The stored slot has the form "8:15-9:15"; position 0 returns the start "8:15" and 1
		 * returns the end "9:15", with other values clamped to that range.
		 */
		public String getTime(int position, int dayId, int slotId) {
		ArrayList<String> getSchedule = loadSchedule(dayId);
		String[] splitStartEnd = getSchedule.get(slotId).split("-");
		if(position < 0)
			position = 0;
		else if(position > 1)
			position = 1;
		return splitStartEnd[position];
		}
		
		/**
		 * Same rebuild and "Empty" placeholder scheme as updateDaySubjects, applied to the notes
		 * key.
		 */
		public void updateDailyNotes(int dayId, int slotId, String note) {
			String newString = "";
			ArrayList<String> currNotes = getDailyNotes(dayId);
			for (int i = 0; i < currNotes.size(); i++) {
				if (!currNotes.get(i).isEmpty()) {
					if (i != slotId) {
						newString = newString + currNotes.get(i) + "|";
					} else
						newString = newString + note + "|";
				} else {
					if (i != slotId) {
						newString = newString + "Empty" + "|";
					} else
						newString = newString + note + "|";
				}
			}
			SharedPreferences.Editor sharedPrefEditor = PreferenceManager
					.getDefaultSharedPreferences(appContext).edit();
			sharedPrefEditor.putString(
					"classSettings_dailyNotes_" + Integer.toString(dayId),
					newString);
			sharedPrefEditor.commit();
		}
		/**
		 * Times are stored without zero padding, e.g. 8,5,9,0 becomes "8:5-9:0"; the list row pads
		 * them through SelectSubject.leadingZeros. Only slots that already exist can be changed.
		 */
		public void updateSchedule(int dayId, int slotId, int startHour, int startMinutes, int endHour, int endMinutes) {
			ArrayList<String> currentSchedule = loadSchedule(dayId);
			String newString = "";
			for(int i = 0; i < currentSchedule.size(); i++) {
				if(i == slotId) {
					newString+=Integer.toString(startHour)+":"+Integer.toString(startMinutes)+"-"+Integer.toString(endHour)+":"+Integer.toString(endMinutes)+"|";
				}
				else
					newString+=currentSchedule.get(i)+"|";
			} SharedPreferences.Editor sharedPrefEditor = PreferenceManager
					.getDefaultSharedPreferences(appContext).edit();
			sharedPrefEditor.putString(
					"classSettings_schedule_" + Integer.toString(dayId),
					newString);
			sharedPrefEditor.commit();
		}
		
		/**
		 * On first read for a day the default is both returned and persisted, so later
		 * updateSchedule calls have slots to replace.
		 */
		public ArrayList<String> loadSchedule(int dayId) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			String schedule = prefs.getString("classSettings_schedule_" + Integer.toString(dayId), null);
			ArrayList<String> toReturn = new ArrayList<String>();
			if(schedule==null){
				// Default schedule: eight one-hour slots starting at 8:15
				String newString = "";         
				// i runs from 1 to 8, giving "8:15-9:15" up to "15:15-16:15".
				for(int i = 1; i <=8; i++) {
					newString += Integer.toString(i+7)+":15-"+Integer.toString(i+8)+":15|";
					toReturn.add(Integer.toString(i+7)+":15-"+Integer.toString(i+8)+":15");
				} SharedPreferences.Editor sharedPrefEditor = PreferenceManager
						.getDefaultSharedPreferences(appContext).edit();
				sharedPrefEditor.putString(
						"classSettings_schedule_" + Integer.toString(dayId),
						newString);
				sharedPrefEditor.commit();
				return toReturn;
			}
			// Empty tokens, such as the one after the trailing pipe, are skipped, so the list size
			// equals the number of stored slots.
			String[] splitSchedule = schedule.split("\\|");
			for(int i = 0; i < splitSchedule.length; i++) {
				if (splitSchedule[i] != null && !splitSchedule[i].isEmpty())
				toReturn.add(splitSchedule[i]);
			}
			return toReturn;
		}
		/**
		 * Walks all six days and rewrites every slot whose subject equals currName. Each match
		 * calls updateDaySubjects, which rereads and commits the whole day.
		 */
		public void replaceSubject(String currName, String newName) {
		for(int i = 0; i < 6; i++) {
			ArrayList<String> dailySubjects = getDaySubjects(i);
			for(int h = 0; h < dailySubjects.size(); h++) {
				if(dailySubjects.get(h).equals(currName))
					updateDaySubjects(i, h, newName);
			}
		}
		}

		public ArrayList<String> getDailyNotes(int dayId) {
			ArrayList<String> notes = new ArrayList<String>();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			String notesString = prefs.getString("classSettings_dailyNotes_"
					+ Integer.toString(dayId), null);
			if (notesString == null) {
				// The default holds nine empty notes, because i runs from 0 through 8.
				for (int i = 0; i <= 8; i++)
					notes.add("");
				return notes;
			}
			String[] subjectsSplit = notesString.split("\\|");
			for (int i = 0; i < subjectsSplit.length; i++) {
				// Unlike getDaySubjects, an empty token here is kept as an empty note, so
				// positions stay aligned even without the "Empty" placeholder.
				if (subjectsSplit[i] != null && !subjectsSplit[i].isEmpty()) {
					if (subjectsSplit[i].equals("Empty"))
						notes.add("");
					else
						notes.add(subjectsSplit[i]);
				} else
					notes.add("");
			}
			return notes;
		}

		public ArrayList<String> getDaySubjects(int dayId) {
			ArrayList<String> subjects = new ArrayList<String>();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			String subjectsString = prefs.getString(
					"classSettings_dailySubs_" + Integer.toString(dayId), null);
			if (subjectsString == null) {
				// With nothing stored, the day gets eight blank subjects, one per default slot
				// from loadSchedule.
				for (int i = 0; i < 8; i++)
					subjects.add("");
				return subjects;
			}
			String[] subjectsSplit = subjectsString.split("\\|");
			for (int i = 0; i < subjectsSplit.length; i++) {
				if (subjectsSplit[i] != null && !subjectsSplit[i].isEmpty()) {
					if (subjectsSplit[i].equals("Empty"))
						subjects.add("");
					else
						subjects.add(subjectsSplit[i]);
				}
			}
			return subjects;
		}

	}

	/**
	 * Each instance shows one day. Its rows come from static per-day lists and adapters that
	 * outlive the fragment, so a recreated view reuses the same data and adapter instead of
	 * reloading.
	 */
	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Indexed by dayId 0 to 5; each entry is built once in onCreateView and then reused.
		 */
		private static listItemAdapter[] listAdapter = new listItemAdapter[6];
		private static ArrayList<ArrayList<String>> listContent = new ArrayList<ArrayList<String>>();
		private static ArrayList<ArrayList<String>> notesContent = new ArrayList<ArrayList<String>>();
		/**
		 * Set when a day's fragment pauses or a slot is tapped, so the next onResume reloads that
		 * day from preferences after SelectSubject may have changed it.
		 */
		static boolean[] refreshListView = new boolean[6];

		public static PlaceholderFragment newInstance(int sectionNumber) {
			// Each call appends eight empty lists, so get(dayId) is valid for every dayId from 0
			// to 5 even on the first call.
			for (int i = 0; i <= 7; i++) {
				listContent.add(new ArrayList<String>());
				notesContent.add(new ArrayList<String>());
			}
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onResume() {
			super.onResume();
			int dayId = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			// Returns early until onCreateView has built this day's adapter; there is then nothing
			// to refresh.
			if (listAdapter[dayId] == null
					|| (listContent.get(dayId) == null && notesContent
							.get(dayId) == null))
				return;
			if (refreshListView[dayId]) {
				if (listContent.get(dayId) != null) {
					// The lists are cleared and refilled in place rather than replaced, because
					// the adapter holds these same list objects.
					listContent.get(dayId).clear();
					listContent.get(dayId).addAll(
							scheduleManager.getDaySubjects(dayId));
				}
				if (notesContent.get(dayId) != null) {
					notesContent.get(dayId).clear();
					notesContent.get(dayId).addAll(
							scheduleManager.getDailyNotes(dayId));
				}
				listAdapter[dayId].notifyDataSetChanged();
				// The flag is cleared so that later resumes skip the reload until another pause or
				// tap sets it again.
				refreshListView[dayId] = false;
			}

		}

		@Override
		public void onPause() {
			int dayId = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			refreshListView[dayId] = true;
			super.onPause();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_time_schedule,
					container, false);
			ListView listview = (ListView) rootView.findViewById(R.id.listView1);
			final int dayId = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			// Loads from preferences only when the cached list is empty; otherwise the cached data
			// stays until onResume refreshes it.
			if (listContent.get(dayId).size() == 0) {
				listContent.get(dayId).addAll(
						scheduleManager.getDaySubjects(dayId));
			}
			if (notesContent.get(dayId).size() == 0) {
				notesContent.get(dayId).addAll(
						scheduleManager.getDailyNotes(dayId));
			}
			if (listAdapter[dayId] == null) {
				listAdapter[dayId] = new listItemAdapter(getActivity(),
						listContent.get(dayId), notesContent.get(dayId), dayId);
			}
			listview.setAdapter(listAdapter[dayId]);
			// The activity is captured for the click listener, since startActivity there needs a
			// Context.
			final Context appContext = this.getActivity();
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, int position, long id) {
							// Marks the day stale before leaving, so the edit made in
							// SelectSubject appears when this fragment resumes.
							PlaceholderFragment.refreshListView[dayId] = true;
							Intent newActivity = new Intent(appContext, SelectSubject.class);
							newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// SelectSubject receives the zero-based day and the list position as
							// the slot to edit.
							newActivity.putExtra("day_id", dayId);
							newActivity.putExtra("slot_id", position);
							startActivity(newActivity);
						}
					});
			return rootView;
		}
	}

	/**
	 * Binds one day's slots to rows, with the subject and note lists shared with
	 * PlaceholderFragment. The list's length sets how many rows appear.
	 */
	private static class listItemAdapter extends ArrayAdapter<String> {

		private Context appContext;
		private ArrayList<String> daySubjects;
		private ArrayList<String> dayNotes;
		private int dayId;

		public listItemAdapter(Context context, ArrayList<String> values,
				ArrayList<String> notes, int dayId) {
			super(context, R.layout.time_schedule_listitem, values);
			appContext = context;
			daySubjects = values;
			dayNotes = notes;
			this.dayId = dayId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused.
			LayoutInflater inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.time_schedule_listitem,
					parent, false);
			TextView text1 = (TextView) rowView.findViewById(R.id.text1);
			TextView text2 = (TextView) rowView.findViewById(R.id.text2);
			TextView text3 = (TextView) rowView.findViewById(R.id.text3);
			TextView note = (TextView) rowView.findViewById(R.id.note);
			// Rows with an empty subject or note hide that view with GONE, so the row collapses
			// instead of leaving a blank line.
			if (daySubjects.get(position) != null
					&& !daySubjects.get(position).isEmpty()) {
				text1.setText(daySubjects.get(position));
				text1.setVisibility(View.VISIBLE);
			} else {
				text1.setText(daySubjects.get(position));
				text1.setVisibility(View.GONE);
			}
			if (dayNotes.get(position) != null
					&& !dayNotes.get(position).isEmpty()) {
				note.setText(dayNotes.get(position));
				note.setVisibility(View.VISIBLE);
			} else {
				note.setText(dayNotes.get(position));
				note.setVisibility(View.GONE);
			}
			BorderView borderView = (BorderView) rowView
					.findViewById(R.id.borderView1);
			// A single space also counts as no subject here, so such a row gets no border or
			// colour.
			if (daySubjects.get(position) != null
					&& !daySubjects.get(position).isEmpty()
					&& !daySubjects.get(position).equals(" ")) {
				borderView.setDrawBorders(true);
				Subjects.SubjectsManager csManager = new Subjects.SubjectsManager(getContext());
				// The subject's stored colour name is treated as a color resource name in this
				// package, and its text value is parsed as a colour string.
				String colorName = csManager.getColorBySubjectName(daySubjects
						.get(position));
				String colorId = (String) appContext.getResources().getText(
						appContext.getResources().getIdentifier(colorName,
								"color", appContext.getPackageName()));
				// If parseColor rejects the value, the row falls back to a transparent background
				// instead of failing.
				try {
					borderView.setBackgroundColor(Color.parseColor(colorId));
				} catch (Exception e) {
					borderView.setBackgroundColor(appContext.getResources().getColor(
							android.R.color.transparent));
				}
			} else {
				borderView.setDrawBorders(false);
				borderView.setBackgroundColor(appContext.getResources().getColor(
						android.R.color.transparent));
			}
			String[] hoursArray = appContext.getResources().getStringArray(
					R.array.Hours);
			// The displayed range is the padded start and end time of this slot, e.g.
			// "08:15-09:15".
			text2.setText(SelectSubject.leadingZeros(scheduleManager.getTime(0,dayId,position))+ "-"+SelectSubject.leadingZeros(scheduleManager.getTime(1,dayId,position)));
			// The slot label comes from the Hours string array by row position, so that array
			// needs at least as many entries as the day has rows.
			text3.setText(hoursArray[position] + " "
					+ appContext.getResources().getString(R.string.Hour));
			return rowView;
		}
	}

}
