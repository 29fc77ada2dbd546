/*
 * Shows a caldroid month calendar in which days with homework get a highlight drawable, and opens
 * a HomeworksPager in a second container when a day is picked. Highlights are cached per month in
 * mHighlitedDates and reloaded for the current, next and previous month. mCurrentMonth is 1-based
 * while the cache keys are 0-based, so refreshHighlights subtracts one. The pager is found by the
 * tag "homeworks_pager", and its open state is saved in the bundle and wired back up in onResume.
 * Results from other activities and sync callbacks reload the highlights and pass homework or
 * subject changes to the open pager.
 */
package it.rentadex.ediary.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This fragment shows the calendar.
 * Also acts as parent for HomeworksPager.
 */
public class CalendarDiary extends Fragment implements FragmentInteractionListener, Activity.BackPressedFragmentInterceptor{

    /**
     * Created anew in every onActivityCreated and put into R.id.caldroid_view, replacing the
     * previous one.
     */
    private CaldroidFragment mCaldroidFragment;

    /**
     * Highlight drawables per 0-based month; a key that is present, even with an empty map, means
     * that month is loaded.
     */
    private Map<MonthAndYear, Map<Date, Drawable>> mHighlitedDates;

    /**
     * The open pager, or null; after recreation it is found again by tag in onResume.
     */
    private HomeworksPager mHomeworksPager;

    /**
     * 1-based month, as passed to caldroid; 0 together with mCurrentYear 0 means not yet set.
     */
    private int mCurrentMonth = 0;
    private int mCurrentYear = 0;
    /**
     * True while the pager container is visible; saved in the bundle so onResume knows to look the
     * pager up.
     */
    private boolean mShowingHomeworksPager = false;

    private static final String CURRENT_MONTH = "extra_current_month";
    private static final String CURRENT_YEAR = "extra_current_year";
    private static final String SHOWING_HOMEWORKS_PAGES = "extra_showing_homeworks_pager";

    // Listener for interaction with activity
    private FragmentInteractionListener mFragmentInteractionListener;

    public static CalendarDiary newInstance(){
        CalendarDiary fragment = new CalendarDiary();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment's menu.
        setHasOptionsMenu(true);
        mHighlitedDates = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView =  inflater.inflate(R.layout.fragment_calendario, container, false);
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup caldroid fragment

        mCaldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();

        // Restored values take priority; the 0/0 check below fills in today only when nothing was
        // saved.
        if(savedInstanceState != null){
            mCurrentMonth = savedInstanceState.getInt(CURRENT_MONTH);
            mCurrentYear = savedInstanceState.getInt(CURRENT_YEAR);

        }

        if(mCurrentYear == 0 && mCurrentMonth == 0){
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so adding 1 gives the 1-based month, e.g. March
            // becomes 3.
            mCurrentMonth = cal.get(Calendar.MONTH) + 1;
            mCurrentYear = cal.get(Calendar.YEAR);
        }

        args.putInt(CaldroidFragment.MONTH, mCurrentMonth);
        args.putInt(CaldroidFragment.YEAR, mCurrentYear);
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        mCaldroidFragment.setArguments(args);
        // Set before the commit, so date taps and month changes reach this fragment.
        mCaldroidFragment.setCaldroidListener(mCaldroidListener);

        // Attach to the activity
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.caldroid_view, mCaldroidFragment);
        t.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onViewStateRestored runs before onResume and has already set the flag, so the pager that
        // the FragmentManager restored can be found and handed this fragment again.
        if(mShowingHomeworksPager){
            mHomeworksPager = (HomeworksPager)getFragmentManager().findFragmentByTag("homeworks_pager");
            mHomeworksPager.setCalendarDiary(this);
        }
        // Forces a reload of the three months around the current one on every resume.
        refreshHighlights();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(CURRENT_MONTH, mCurrentMonth);
        outState.putInt(CURRENT_YEAR, mCurrentYear);

        outState.putBoolean(SHOWING_HOMEWORKS_PAGES, mShowingHomeworksPager);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null){

            // Only the container visibility and the flag are restored here; the pager itself is
            // fetched in onResume.
            if(savedInstanceState.getBoolean(SHOWING_HOMEWORKS_PAGES)){
                getView().findViewById(R.id.homeworks_pager_container).setVisibility(View.VISIBLE);
                mShowingHomeworksPager = true;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calendario, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.calendario_today:

                // The pager opened here is for the current time, not noon UTC as in onSelectDate.
                Calendar cal = Calendar.getInstance();
                mCurrentMonth = cal.get(Calendar.MONTH) + 1;
                mCurrentYear = cal.get(Calendar.YEAR);
                mCaldroidFragment.moveToDate(cal.getTime());
                if(mShowingHomeworksPager){

                    // The old pager is removed in its own transaction before the new one takes its
                    // container and tag.
                    getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("homeworks_pager")).commit();
                    HomeworksPager pager = HomeworksPager.newInstance(new Date(Calendar.getInstance().getTimeInMillis()));
                    pager.setCalendarDiary(this);
                    getFragmentManager().beginTransaction().replace(R.id.homeworks_pager_container, pager, "homeworks_pager").commit();
                    mHomeworksPager = pager;

                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement FragmentInteractionListener, or attaching fails with a
            // ClassCastException.
            mFragmentInteractionListener = (FragmentInteractionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Database reads in this fragment go through this listener, so they need the fragment to
        // be attached.
        mFragmentInteractionListener = null;
    }

    /**
     * Picking a day opens a pager for it; paging the calendar stores the new month and reloads the
     * highlights.
     */
    final CaldroidListener mCaldroidListener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            getView().findViewById(R.id.homeworks_pager_container).setVisibility(View.VISIBLE);
            // utcUnixTimestampAtNoon gives seconds; multiplying by 1000L turns them into
            // milliseconds and keeps the product in long.
            HomeworksPager pager = HomeworksPager.newInstance(new Date(Utilities.utcUnixTimestampAtNoon(date) * 1000L));
            pager.setCalendarDiary(CalendarDiary.this);
            // Replacing under the fixed tag keeps one pager, which onResume, the today action and
            // onBackPressed look up by that tag.
            getFragmentManager().beginTransaction().replace(R.id.homeworks_pager_container, pager, "homeworks_pager").commit();

            mHomeworksPager = pager;
            mShowingHomeworksPager = true;
        }

        @Override
        public void onChangeMonth(int month, int year) {
            // Stored as given; refreshHighlights treats it as 1-based, like the value passed to
            // caldroid in onActivityCreated.
            mCurrentMonth = month;
            mCurrentYear = year;
            refreshHighlights();
        }
    };

    /**
     * Update the current month and the previous and next ones.
     */
    private void refreshHighlights(){
        // Moves to MonthAndYear's 0-based months: mCurrentMonth 1 gives req (0, y), next (1, y)
        // and prev (11, y - 1).
        refreshHighlights(mCurrentMonth - 1, mCurrentYear, true);

    }

    /**
     * Update the current given month and the previous and next ones. Updates only if the data is missing
     * or if forceUpdate is true.
     */
    private void refreshHighlights(int month, int year, boolean forceUpdate){

        MonthAndYear req = new MonthAndYear(month, year);
        if(forceUpdate){
            // A forced update drops every cached month, not only the three reloaded below.
            mHighlitedDates.clear();
        }

        // When forceUpdate is false, a month already in the cache is kept as it is.
        if(!mHighlitedDates.containsKey(req) || forceUpdate) {
            loadDatesToHighlight(req);
        }

        MonthAndYear next = req.getNext();
        if(!mHighlitedDates.containsKey(next) || forceUpdate){
            loadDatesToHighlight(next);
        }

        MonthAndYear prev = req.getPrev();
        if(!mHighlitedDates.containsKey(prev) || forceUpdate){
            loadDatesToHighlight(prev);
        }

        // All three keys are in the cache after the loads above, so each get returns a map.
        Map<Date, Drawable> merged  = new HashMap<>();

        merged.putAll(mHighlitedDates.get(req));
        merged.putAll(mHighlitedDates.get(next));
        merged.putAll(mHighlitedDates.get(prev));

        // Replaces caldroid's background drawables with the merged map and redraws the calendar.
        mCaldroidFragment.setBackgroundDrawableForDates(merged);
        mCaldroidFragment.refreshView();
    }

    /**
     * Loads all dates of the given month to highlight in the mHighlitedDates map.
     * @param monthAndYear the requested month.
     */
    private void loadDatesToHighlight(MonthAndYear monthAndYear){

        // The month passed here is 0-based. An empty date list still stores an empty map, which
        // marks the month as loaded. Deadlines are stored at 12:00 UTC, so the range ends at that
        // hour of the last day.
        List<Date> dates = HomeworksDatabaseHelper.getDatesWithHomeworks(
                            Utilities.firstDateOfMonth(monthAndYear.getMonth(), monthAndYear.getYear()),
                            new Date(Utilities.utcUnixTimestampAtNoon(Utilities.lastDateOfMonth(monthAndYear.getMonth(), monthAndYear.getYear())) * 1000L),
                            mFragmentInteractionListener.getActivityDatabase());

        Map<Date, Drawable> result = new HashMap<>();
        for(Date date : dates){
            // Each date gets its own drawable fetched from resources.
            result.put(date, getResources().getDrawable(R.drawable.calendar_date_highlighted));
        }

        // Overwrites any earlier entry for the same month.
        mHighlitedDates.put(monthAndYear, result);
    }

    @Override
    public boolean onBackPressed() {

        boolean result = false;
        // Returns true only when it closed the pager and hid its container; otherwise it returns
        // false and changes nothing.
        if(mShowingHomeworksPager){
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("homeworks_pager")).commit();
            getView().findViewById(R.id.homeworks_pager_container).setVisibility(View.GONE);
            mShowingHomeworksPager = false;
            mHomeworksPager = null;
            result = true;
        }



        return result;
    }

    public void onHomeworksPagerDateChaged(Date date){
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date);

        // newMonth is 1-based like mCurrentMonth. A month exactly one ahead (January after
        // December too) moves caldroid forward, and any other difference moves it back one month.
        // mCurrentMonth itself changes only through onChangeMonth.
        int newMonth = newDate.get(Calendar.MONTH) + 1;

        if(newMonth != mCurrentMonth){
            // With mCurrentMonth 3, newMonth 4 equals 3 % 12 + 1 and goes forward, while newMonth
            // 2 goes back; a jump of several months still moves only one month.
            if(newMonth == mCurrentMonth % 12 + 1){
                mCaldroidFragment.nextMonth();
            }else{
                mCaldroidFragment.prevMonth();
            }
        }
    }

    @Override
    public Database getActivityDatabase() {
        // Passes the call to the host, so code that holds this fragment as a
        // FragmentInteractionListener reaches the host's database.
        return mFragmentInteractionListener.getActivityDatabase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //bisogna distinguere
        super.onActivityResult(requestCode, resultCode, data);
        // The extras are read according to the request code the activity was started with.
        if(resultCode == Activity.RESULT_OK && requestCode == 3){

            // Each extra holds one homework ID and is checked separately, so one result can report
            // an add, an edit and a delete.
            if(data.hasExtra("extra_homework_added")){
                onHomeworkAdded(data.getLongExtra("extra_homework_added", 0));
            }

            if(data.hasExtra("extra_homework_edited")){
                onHomeworkEdited(data.getLongExtra("extra_homework_edited", 0));
            }

            if(data.hasExtra("extra_homework_deleted")){
                onHomeworkDeleted(data.getLongExtra("extra_homework_deleted", 0));
            }

        }else if(resultCode == Activity.RESULT_OK && requestCode == 0){

            // Subject edits are passed on only when a pager exists, and highlights are not
            // reloaded for them.
            if(data.hasExtra("extra_subject_edited") && mHomeworksPager != null){
                long[] editedSubjects = data.getLongArrayExtra("extra_subject_edited");

                for(long id : editedSubjects){
                    mHomeworksPager.onSubjectEdited(id);
                }
            }

            // A subject deletion always reloads the highlights, then notifies the pager if there
            // is one.
            if(data.hasExtra("extra_subject_deleted")){
                refreshHighlights();
                if(mHomeworksPager != null){
                    long[] eliminati = data.getLongArrayExtra("extra_subject_deleted");

                    for(long id : eliminati){
                        mHomeworksPager.onSubjectDeleted(id);
                    }
                }

            }
        }

    }

    /**
     * Each homework change reloads the three highlighted months, then hands the homework read from
     * the database to an open pager.
     */
    private void onHomeworkAdded(Long homeworkID){
        refreshHighlights();

        if(mShowingHomeworksPager){
            Homework addedHomework = HomeworksDatabaseHelper.getHomework(homeworkID, mFragmentInteractionListener.getActivityDatabase());
            mHomeworksPager.onHomeworkAdded(addedHomework);
        }

    }

    private void onHomeworkEdited(Long homeworkID){
        refreshHighlights();

        if(mShowingHomeworksPager) {
            Homework editedHomework = HomeworksDatabaseHelper.getHomework(homeworkID, mFragmentInteractionListener.getActivityDatabase());
            mHomeworksPager.onHomeworkEdited(editedHomework);
        }
    }

    private void onHomeworkDeleted(Long homeworkID){
        refreshHighlights();

        if(mShowingHomeworksPager){
            // The homework is still read by its ID after deletion; onHomeworkSync reads the same
            // record to check isDeleted.
            Homework deletedHomework = HomeworksDatabaseHelper.getHomework(homeworkID, mFragmentInteractionListener.getActivityDatabase());
            mHomeworksPager.onHomeworkDeleted(deletedHomework);
        }
    }

    public void onHomeworkSync(Long ID){
        Homework syncedHomework = HomeworksDatabaseHelper.getHomework(ID, mFragmentInteractionListener.getActivityDatabase());

        // A homework that is not deleted is sent to the pager as edited and then as added, and
        // each of these calls reloads the highlights again.
        if(syncedHomework.isDeleted()){
            onHomeworkDeleted(ID);
        }else{
            onHomeworkEdited(ID);
            onHomeworkAdded(ID);
        }
    }

    public void onSubjectSync(Long ID){
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        // A deleted subject reloads the calendar highlights and goes to the pager as deleted; any
        // other goes to it as edited.
        if(s.isDeleted()){
            refreshHighlights();

            if(mHomeworksPager != null){
                mHomeworksPager.onSubjectDeleted(ID);
            }

        }else{
            if(mHomeworksPager != null){
                mHomeworksPager.onSubjectEdited(ID);
            }
        }
    }

    /**
     * Represents a Month-Year couple.
     */
    private class MonthAndYear{
        /**
         * 0-based month from 0 to 11, as produced by refreshHighlights and wrapped by getNext and
         * getPrev.
         */
        private final int month;
        private final int year;

        public MonthAndYear(int month, int year) {
            this.month = month;
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;

            if(obj != null && obj instanceof MonthAndYear){
                MonthAndYear ele = (MonthAndYear)obj;
                if(ele.getMonth() == this.month && ele.getYear() == this.year){
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Equal month and year give equal hash codes, consistent with equals, so instances
            // work as HashMap keys.
            return new HashCodeBuilder(47, 83).append(month).append(year).build();
        }

        public MonthAndYear getNext(){
            int m = month + 1;
            int y = year;

            // Month 11 wraps to month 0 of the next year.
            if(m == 12){
                m = 0;
                y = year + 1;
            }

            return new MonthAndYear(m, y);
        }

        public MonthAndYear getPrev(){
            int m = month - 1;
            int y = year;

            // Month 0 wraps to month 11 of the previous year.
            if(m == -1){
                m = 11;
                y = year - 1;
            }

            return new MonthAndYear(m, y);
        }
    }


}
