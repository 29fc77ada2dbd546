/*
 * Shows homework as one card per date that has homework, within a window of days read from
 * preferences, and keeps those cards in step with database changes. The date list mBusyDates is
 * given to HomeworksCardsAdapter when it is created. Each refresh clears and refills that same
 * list in place, then reports inserted or removed positions to the adapter. Updates come from
 * editor results, from sync callbacks and from the day-range spinner. Selecting a homework opens a
 * contextual action mode that can mark the selection done or share it as text, and the selection
 * is kept across recreation through the saved state.
 */
package it.rentadex.ediary.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.HomeworkManage;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Settings;
import it.rentadex.ediary.activities.Subjects;
import it.rentadex.ediary.adapters.HomeworksAdapter;
import it.rentadex.ediary.adapters.HomeworksCardsAdapter;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.BetterLinearLayoutManager;
import it.rentadex.ediary.statics.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the {@link FragmentInteractionListener}
 * interface to handle interaction events.
 * Use the {@link Diary#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Diary extends Fragment implements HomeworksAdapter.HomeworksMultipleSelectionListener, Activity.BackPressedFragmentInterceptor {

	/**
	 * Set in onAttach and cleared in onDetach. Every database query here goes through it, so those
	 * methods expect the fragment to be attached.
	 */
	private FragmentInteractionListener mFragmentInteraction;

	private RecyclerView mDaysRecyclerView;
	private HomeworksCardsAdapter mCardsAdapter;
	/**
	 * Dates that currently have a card, in adapter order. It is the list object passed to the
	 * adapter, so it is refilled in place and never reassigned.
	 */
	private List<Date> mBusyDates;
	/**
	 * Read from the arguments in onCreate, then reset after its first use in onActivityCreated.
	 */
	private boolean mForceSyncstart = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set in startActionMode before the mode exists and cleared in onDestroyActionMode.
	 * mActionMode is only non-null between onCreateActionMode and onDestroyActionMode.
	 */
	private boolean mIsActionMode = false;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			// Tints the action bar while the mode is open; onDestroyActionMode restores
			// colorPrimary.
			MainActivity.setActionBarDrawable(((AppCompatActivity) getActivity()), new ColorDrawable(getResources().getColor(R.color.action_mode_statusbar_color)));
			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(R.menu.menu_homeworks_multiple_selections, menu);
			// The checkbox is the action view of the set_homework_done menu item.
			mActionBarCheckBox = (CheckBox) menu.findItem(R.id.set_homework_done).getActionView().findViewById(R.id.checkBox);
			// Only the user's click writes the done flags, so syncing the checkbox here and on
			// later selections does not write every selected homework to the database.
			updateMultipleSelectionCheckboxSelection();
			mActionBarCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each selected homework is given the checkbox state and saved.
					// onHomeworkEdited then reloads it and reconciles the cards.
					for (Homework h : mCardsAdapter.getSelectedHomeworks()) {
						h.setDone(mActionBarCheckBox.isChecked());
						HomeworksDatabaseHelper.editHomework(h, false, mFragmentInteraction.getActivityDatabase());
						onHomeworkEdited(h.getID());
					}
				}
			});
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is never changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.share_selected_homeworks:
					// Sends the plain-text summary from createShareHomeworksString through a
					// system chooser.
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, createShareHomeworksString());
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.condividi_compiti)));
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mIsActionMode = false;
			mActionMode = null;
			// Runs however the mode ends: back press, last item unselected or the close button.
			mCardsAdapter.unselectAllItems();
			MainActivity.setActionBarDrawable(((AppCompatActivity) getActivity()), new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
			// When sync is enabled, ending a selection session adds a COMMIT_HOMEWORKS task
			// through ApiManager.addFirst, with default options.
			if (ApiManager.isSyncEnabled(getContext())) {
				ApiManager.addFirst(getContext(), SyncTask.COMMIT_HOMEWORKS, new SyncTaskOptions());
			}
		}
	};
	private ActionMode mActionMode;
	private CheckBox mActionBarCheckBox;

	public Diary() {
		// Required empty public constructor
	}

	/**
	 * The flag goes into the arguments so it is still there when the fragment is recreated.
	 * onCreate reads it back.
	 */
	public static Diary newInstance(boolean forceSyncOnStart) {
		Diary fragment = new Diary();
		Bundle args = new Bundle();
		args.putBoolean("force_sync_on_start", forceSyncOnStart);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mForceSyncstart = getArguments().getBoolean("force_sync_on_start", false);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the refresh indicator so it is not left spinning while the fragment is paused.
		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.destroyDrawingCache();
		mSwipeRefreshLayout.clearAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View inflatedView = inflater.inflate(R.layout.fragment_diario, container, false);
		mDaysRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.rvGiorni);
		mSwipeRefreshLayout = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeRefresh);
		return inflatedView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeRefreshLayout.setRefreshing(true);
				onRefreshCalled();
			}
		});
		BetterLinearLayoutManager layoutManager = new BetterLinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);
		mDaysRecyclerView.setLayoutManager(layoutManager);
		// Needs mFragmentInteraction, which onAttach has set by this point. mBusyDates must be
		// filled before refreshLayout, which reads it.
		mBusyDates = retrieveBusyDates();
		mCardsAdapter = new HomeworksCardsAdapter(mBusyDates, mFragmentInteraction.getActivityDatabase());
		mCardsAdapter.setHomeworksMultipleSelectionListener(this);
		mDaysRecyclerView.setAdapter(mCardsAdapter);
		refreshLayout();

		mDaysRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Offset of the first laid-out child's top below the padding. Pull-to-refresh is
				// allowed only at 0 or more, so a list scrolled 40px down (top −40) scrolls back
				// up when dragged instead of starting a sync.
				int topRowVerticalPosition =
						(recyclerView == null || recyclerView.getChildCount() == 0) ?
								0 : recyclerView.getChildAt(0).getTop() - recyclerView.getPaddingTop();
				mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});


		getView().findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New homework needs at least one subject. Otherwise a snackbar offers to open
				// Subjects with request code 0.
				if (!SubjectsDatabaseHelper.getSubjects(mFragmentInteraction.getActivityDatabase()).isEmpty()) {
					Intent nIntent = new Intent(getContext(), HomeworkManage.class);
					// Launched through the host activity with request code 3, the code
					// onActivityResult checks for homework results.
					getActivity().startActivityForResult(nIntent, 3);
				} else {
					CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ((Activity) getContext()).findViewById(R.id.rootLayout);
					Snackbar snackbar = Snackbar.make(coordinatorLayout, getContext().getResources().getString(R.string.almeno_una_materia), Snackbar.LENGTH_LONG).setAction(R.string.aggiungi, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent nIntent = new Intent(getContext(), Subjects.class);
							startActivityForResult(nIntent, 0);
						}
					});
					snackbar.show();
				}
			}
		});

		// Shows the indicator and syncs as if the user had pulled to refresh.
		if (mForceSyncstart) {
			mForceSyncstart = false;
			mSwipeRefreshLayout.setRefreshing(true);
			onRefreshCalled();
		}

		// The key exists only when onSaveInstanceState ran during action mode.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_items")) {
			startActionMode();
			Parcelable[] s = savedInstanceState.getParcelableArray("selected_items");
			// getParcelableArray returns a Parcelable[], which cannot be cast to Homework[]. The
			// elements are copied into a new Homework[] instead.
			Homework[] hs = Arrays.copyOf(s, s.length, Homework[].class);
			// The mode is started before the selection is restored, so it is already open when the
			// selection comes back.
			mCardsAdapter.restoreSelectedItems(hs);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called from outside when a sync fails; it only stops the indicator.
	 */
	public void onSyncError() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIsActionMode) {
			Set<Homework> selectedHomeworks = mCardsAdapter.getSelectedHomeworks();
			// Written only while action mode is active, which tells onActivityCreated to reopen
			// the mode on recreation.
			outState.putParcelableArray("selected_items", selectedHomeworks.toArray(new Homework[selectedHomeworks.size()]));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_diario, menu);
		MenuItem spinnerMenuItem = menu.findItem(R.id.spinner_giorni);
		Spinner actionbarSpinner = (Spinner) spinnerMenuItem.getActionView().findViewById(R.id.actionbar_spinner);
		// The resource argument is 0 because ActionBarSpinnerAdapter.getView inflates its own row
		// layout.
		ArrayAdapter actionBarSpinnerAdapter = new ActionBarSpinnerAdapter(getContext().getApplicationContext(), 0, getResources().getStringArray(R.array.DiaryShowedDays));
		actionBarSpinnerAdapter.setDropDownViewResource(R.layout.item_spinner_arco_di_giorni);
		actionbarSpinner.setAdapter(actionBarSpinnerAdapter);
		actionbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				int preferencesValue;
				// Spinner positions map to days as 0→7, 1→14, 2→30. The switch after this listener
				// is the reverse mapping, and both must match the order of R.array.DiaryShowedDays.
				switch (position) {
					case 1:
						preferencesValue = 14;
						break;
					case 2:
						preferencesValue = 30;
						break;
					default:
						preferencesValue = 7;
				}

				// The new window is saved before refreshShownCards, because retrieveBusyDates
				// reads the day count from preferences.
				PreferencesManager.putInt(PreferenceKey.PREF_DIARY_DAYS_TO_SHOW.getKey(), preferencesValue, getContext());
				refreshShownCards();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});
		int adapterPosition;
		// Any stored value other than 14 or 30, or a missing one (default 7), selects position 0.
		switch (PreferencesManager.getInt(PreferenceKey.PREF_DIARY_DAYS_TO_SHOW.getKey(), getContext(), 7)) {
			case 14:
				adapterPosition = 1;
				break;
			case 30:
				adapterPosition = 2;
				break;
			case 7:
			default:
				adapterPosition = 0;
		}
		// Passing false means the selection change is not animated.
		actionbarSpinner.setSelection(adapterPosition, false);
	}


	/**
	 * Switches between the card list and the empty placeholder only on a real transition, checked
	 * against the list's current visibility. A random no-homework message is picked once per
	 * switch to empty, not on every call.
	 */
	private void refreshLayout() {
		RelativeLayout nessun_compito = (RelativeLayout) getView().findViewById(R.id.noHomeworkContainer);
		CoordinatorLayout container = (CoordinatorLayout) getView().findViewById(R.id.rootLayout);
		if (mBusyDates.isEmpty() && mDaysRecyclerView.getVisibility() != View.GONE) {
			mDaysRecyclerView.setVisibility(View.GONE);
			nessun_compito.setVisibility(View.VISIBLE);
			container.setBackgroundColor(getResources().getColor(android.R.color.white));
			TextView noContentTextView = (TextView) getView().findViewById(R.id.no_content_placeholder);
			noContentTextView.setText(Utilities.pickRandomElement(getResources().getStringArray(R.array.no_homeworks)));
		} else if (!mBusyDates.isEmpty() && mDaysRecyclerView.getVisibility() == View.GONE) {
			mDaysRecyclerView.setVisibility(View.VISIBLE);
			nessun_compito.setVisibility(View.GONE);
			container.setBackgroundColor(getResources().getColor(R.color.background_diario_gray));
		}
	}

	private void onRefreshCalled() {
		// With sync enabled, the indicator stays on until onSyncComplete or onSyncError. Otherwise
		// it is turned off and a snackbar links to Settings.
		if (ApiManager.isSyncEnabled(getContext())) {
			ApiManager.fullSync(getContext(), new SyncTaskOptions(true, true, false, false));
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
			Snackbar.make(getView().findViewById(R.id.rootLayout), getResources().getString(R.string.sincronizzazione_disabilitata), Snackbar.LENGTH_LONG).setAction(R.string.attiva, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), Settings.class);
					startActivity(intent);
				}
			}).show();
		}

	}

	/**
	 * The response bundle is not read; this only stops the indicator.
	 */
	public void onSyncComplete(Bundle response) {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	private List<Date> retrieveBusyDates() {
		// The first argument is true when the current hour is before 14 and false from 14:00 on.
		// The day window is 7, 14 or 30, with 7 as the default.
		return HomeworksDatabaseHelper.getDatesWithHomeworks(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 14, PreferencesManager.getInt(PreferenceKey.PREF_DIARY_DAYS_TO_SHOW.getKey(), getContext(), 7), mFragmentInteraction.getActivityDatabase());
	}

	/**
	 * Reconciles the adapter against a fresh query. Dates are matched with Date.equals, so they
	 * must be identical to the millisecond.
	 */
	private void refreshShownCards() {
		List<Date> oldBusyDates = new ArrayList<>(mBusyDates);
		mBusyDates.clear();
		mBusyDates.addAll(retrieveBusyDates());
		// Removals go from the last index back, so each one is reported where the card still is.
		for (int i = oldBusyDates.size() - 1; i >= 0; i--) {
			if (!mBusyDates.contains(oldBusyDates.get(i))) {
				mCardsAdapter.notifyItemRemoved(i);
			}
		}
		// Insertions are reported at their new index in ascending order after all removals.
		// Example: old [Mon, Wed], new [Mon, Tue]. Wed is removed at 1, leaving [Mon], then Tue is
		// inserted at 1.
		for (Date d : mBusyDates) {
			if (!oldBusyDates.contains(d)) {
				mCardsAdapter.notifyItemInserted(mBusyDates.indexOf(d));
			}
		}
		refreshLayout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the homework editor launched by the FAB, and 0 is the Subjects screen
		// launched from the snackbar.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			if (data.hasExtra("extra_homework_added")) {
				// The default 0L is never used, because hasExtra is checked first.
				onHomeworkAdded(data.getLongExtra("extra_homework_added", 0L));
			}
			if (data.hasExtra("extra_homework_edited")) {
				onHomeworkEdited(data.getLongExtra("extra_homework_edited", 0L));
			}
			if (data.hasExtra("extra_homework_deleted")) {
				onHomeworkDeleted(data.getLongExtra("extra_homework_deleted", 0L));
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			if (data.hasExtra("extra_subject_edited")) {
				// Edited subjects go through onSubjectSync, which calls onSubjectEdited.
				for (long subjectId : data.getLongArrayExtra("extra_subject_edited")) {
					onSubjectSync(subjectId);
				}
			}
			if (data.hasExtra("extra_subject_deleted")) {
				// onSubjectEdited already refreshes when a subject is flagged deleted; the cards
				// are reconciled once more after the loop.
				for (long subjectId : data.getLongArrayExtra("extra_subject_deleted")) {
					onSubjectEdited(subjectId);
				}
				refreshShownCards();
			}
		}
	}

	/**
	 * If the deadline already has a card, the adapter adds the homework to it. Otherwise the dates
	 * are re-queried, and a card is inserted only when the deadline falls inside the shown window.
	 */
	private void onHomeworkAdded(Long ID) {
		Homework newHomework = HomeworksDatabaseHelper.getHomework(ID, mFragmentInteraction.getActivityDatabase());
		if (mBusyDates.contains(newHomework.getDeadline())) {
			mCardsAdapter.onHomeworkAdded(newHomework);
		} else {
			mBusyDates.clear();
			mBusyDates.addAll(retrieveBusyDates());
			if (mBusyDates.contains(newHomework.getDeadline())) {
				mCardsAdapter.notifyItemInserted(mBusyDates.indexOf(newHomework.getDeadline()));
			}
		}
		// Brings back the list if this was the first card.
		refreshLayout();
	}

	private void onHomeworkEdited(Long ID) {
		Homework editedHomework = HomeworksDatabaseHelper.getHomework(ID, mFragmentInteraction.getActivityDatabase());
		// Refreshes first because an edit may move the deadline to another date, then updates the
		// homework inside its card.
		refreshShownCards();
		mCardsAdapter.onHomeworkEdited(editedHomework);
	}

	/**
	 * Reads the homework from the database by its ID. Nothing happens when its deadline has no
	 * card.
	 */
	private void onHomeworkDeleted(Long ID) {
		Homework deletedHomework = HomeworksDatabaseHelper.getHomework(ID, mFragmentInteraction.getActivityDatabase());
		if (mBusyDates.contains(deletedHomework.getDeadline())) {
			// The card position is taken before the refill, because the date may be gone
			// afterwards.
			int cardpos = mBusyDates.indexOf(deletedHomework.getDeadline());
			mBusyDates.clear();
			mBusyDates.addAll(retrieveBusyDates());
			if (!mBusyDates.contains(deletedHomework.getDeadline())) {
				mCardsAdapter.notifyItemRemoved(cardpos);
				refreshLayout();
			} else {
				// Other homework still falls on that date, so only this homework is removed from
				// the card.
				mCardsAdapter.onHomeworkDeleted(deletedHomework);
			}
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails early with a clearer message when the host does not provide the database.
			mFragmentInteraction = (FragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, any method that reaches the database would fail on this null.
		mFragmentInteraction = null;
	}

	/**
	 * Public entry for sync callbacks on a subject; it handles the subject the same way as an
	 * edit.
	 */
	public void onSubjectSync(Long ID) {
		onSubjectEdited(ID);
	}

	private void onSubjectEdited(Long ID) {
		Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteraction.getActivityDatabase());
		// A subject flagged as deleted has its homework removed from the cards, then the date list
		// is reconciled. Any other change just updates the cards.
		if (s.isDeleted()) {
			mCardsAdapter.onSubjectDeleted(s);
			refreshShownCards();
		} else {
			mCardsAdapter.onSubjectEdited(s);
		}
	}

	/**
	 * Routes a synced homework by state. If it is flagged deleted, it is removed. If the adapter
	 * already holds it, it is edited. Otherwise it is added.
	 */
	public void onHomeworkSync(Long ID) {
		Homework syncedHomework = HomeworksDatabaseHelper.getHomework(ID, mFragmentInteraction.getActivityDatabase());
		if (syncedHomework.isDeleted()) {
			onHomeworkDeleted(syncedHomework.getID());
		} else if (mCardsAdapter.containsHomework(syncedHomework)) {
			onHomeworkEdited(ID);
		} else {
			onHomeworkAdded(ID);
		}
	}

	@Override
	public void onHomeworkSelected(Homework h) {
		// The first selection opens the mode, and onCreateActionMode sets the checkbox. Later
		// selections only update the checkbox.
		if (!mIsActionMode) {
			startActionMode();
		} else {
			updateMultipleSelectionCheckboxSelection();
		}
	}

	@Override
	public void onHomeworkUnselected(Homework h) {
		// Unselecting the last item ends the mode, which runs onDestroyActionMode.
		if (mCardsAdapter.getSelectedHomeworks().isEmpty() && mIsActionMode) {
			mActionMode.finish();
		}
	}

	@Override
	public int countSelectedItems() {
		return mCardsAdapter.getSelectedHomeworks().size();
	}

	private void startActionMode() {
		// startSupportActionMode needs the host cast to the app's Activity class.
		mIsActionMode = true;
		((Activity) getContext()).startSupportActionMode(mActionModeCallback);
	}

	private void updateMultipleSelectionCheckboxSelection() {
		// The checkbox is null until the first action mode has been created.
		if (mActionBarCheckBox != null) {
			Set<Homework> selectedHomeworks = mCardsAdapter.getSelectedHomeworks();
			// The box is checked only when every selected homework is done. With 3 selected and 2
			// done it is unchecked. An empty selection gives 0 == 0, so it is checked.
			if (Utilities.countDoneHomeworks(selectedHomeworks) == selectedHomeworks.size()) {
				mActionBarCheckBox.setChecked(true);
			} else {
				mActionBarCheckBox.setChecked(false);
			}
		}
	}

	private String createShareHomeworksString() {
		// The header is the class title with the class name from preferences. Homework follows,
		// grouped under a date line each time the deadline changes.
		String megaString = getResources().getString(R.string.compiti_della_classe, PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), getContext()));
		List<Homework> selectedHomeworks = new ArrayList<>(mCardsAdapter.getSelectedHomeworks());

		//Needed for proper date versus list indexing
		Date prevDate = null;

		//Sorting the homeworks by giving priority to their deadline
		Collections.sort(selectedHomeworks, new Comparator<Homework>() {
			@Override
			public int compare(Homework lhs, Homework rhs) {
				return lhs.getDeadline().compareTo(rhs.getDeadline());
			}
		});

		for (Homework h : selectedHomeworks) {

			//If we are dealing with a different date, we need to show it
			if (!h.getDeadline().equals(prevDate)) {
				megaString = megaString.concat("\n\n" + getResources().getString(R.string.per) + " ");
				// The weekday name comes from the "EEEE" pattern in the default locale, followed
				// by the medium date in the default locale.
				megaString = megaString.concat(new SimpleDateFormat("EEEE").format(h.getDeadline()) + " " + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(h.getDeadline()));
			}
			// Each homework starts on a new line with a bullet (U+2022).
			megaString = megaString.concat("\n\u2022 ");

			// Oral and written tests get a labelled phrase with the subject name. Other types show
			// just the subject name.
			if (h.getType() == Homework.ORAL_TEST) {
				megaString = megaString.concat(getResources().getString(R.string.interrogazione_di, h.getSubject().getName()));
			} else if (h.getType() == Homework.WRITTEN_TEST) {
				megaString = megaString.concat(getResources().getString(R.string.compito_classe_di, h.getSubject().getName()));
			} else {
				megaString = megaString.concat(h.getSubject().getName());
			}
			// The content is added after a colon only when it is non-empty.
			if (!h.getContent().isEmpty()) {
				megaString = megaString.concat(": " + h.getContent());
			}
			prevDate = h.getDeadline();
		}
		return megaString;
	}

	@Override
	public boolean onBackPressed() {
		// While the mode is open, back closes it and consumes the press. Otherwise the host
		// handles it.
		if (mIsActionMode) {
			mActionMode.finish();
			return true;
		}
		return false;
	}

	/**
	 * Closed-spinner rows are inflated here, so the resource id passed to the constructor is not
	 * used for them. Dropdown rows use the resource set in onCreateOptionsMenu.
	 */
	private class ActionBarSpinnerAdapter extends ArrayAdapter<String> {
		/**
		 * The same array passed to the superclass; getView reads the closed-spinner label from it.
		 */
		private String[] mElems;

		public ActionBarSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			mElems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when there is one, otherwise inflates the spinner row layout.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_arco_di_giorni, parent, false);
			}
			TextView data = (TextView) convertView.findViewById(R.id.text1);
			data.setText(mElems[position]);
			return convertView;
		}
	}


}
