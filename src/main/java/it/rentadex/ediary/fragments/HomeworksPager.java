package it.rentadex.ediary.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.rentadex.ediary.R;
import it.rentadex.ediary.objects.Homework;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Fragment} subclass which encapsulates 3 {@link HomeworksPagerPage}
 * and enables a swapping object like the one used by ios and android home screens.
 */
public class HomeworksPager extends Fragment {

    private Date mStartDate;

    private ViewPager mViewPager;
    private InfiniteLoopPageAdapter mViewPagerAdapter;
    private CalendarDiary mCalendarDiary;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HomeworksPager() {
    }

    /**
     *
     * @param   startDate   a {@link Date} object representing the current visualized date
     * @return a new instance of {@link HomeworksPager}.
     */
    public static HomeworksPager newInstance(Date startDate) {
        HomeworksPager fragment = new HomeworksPager();
        Bundle args = new Bundle();
        args.putSerializable("date", startDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mStartDate = (Date) getArguments().getSerializable("date");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_homeworks_pager, container, false);

        mViewPager = (ViewPager) inflatedView.findViewById(R.id.viewpager);
        mViewPagerAdapter = new InfiniteLoopPageAdapter(getChildFragmentManager(), mViewPager, mStartDate);
        mViewPager.setAdapter(mViewPagerAdapter);
        // The pager starts on the middle page so both neighbours can be swiped to.
        mViewPager.setCurrentItem(1);

        return inflatedView;
    }

    /**
     *
     * Set the CalendarDiary this ViewPager is encapsulated to.
     *
     * @param calendarDiary
     */
    public void setCalendarDiary(CalendarDiary calendarDiary) {
        mCalendarDiary = calendarDiary;
    }

    /**
     * Should be called when an {@link Homework} is added.
     * It basically forwards the event to all {@link HomeworksPagerPage} in the {@link ViewPager}.
     * @param homework  the newly created
     */
    public void onHomeworkAdded(Homework homework) {
        // The cast holds because getItem only ever creates HomeworksPagerPage. Only live pages
        // receive the event.
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((HomeworksPagerPage) pf).onHomeworkAdded(homework);
        }
    }


    /**
     * Should be called when an {@link Homework} is edited.
     * It basically forwards the event to all {@link HomeworksPagerPage} in the {@link ViewPager}.
     * @param homework  the edited homework
     */
    public void onHomeworkEdited(Homework homework) {
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((HomeworksPagerPage) pf).onHomeworkEdited(homework);
        }
    }

    /**
     * Should be called when an {@link Homework} is deleted.
     * It basically forwards the event to all {@link HomeworksPagerPage} in the {@link ViewPager}.
     * @param homework  the deleted homework
     */
    public void onHomeworkDeleted(Homework homework) {
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((HomeworksPagerPage) pf).onHomeworkDeleted(homework);
        }
    }

    /**
     * Should be called when an {@link it.rentadex.ediary.objects.Subject} is edited.
     * It basically forwards the event to all {@link HomeworksPagerPage} in the {@link ViewPager}.
     * @param ID  the ID of the edited subject
     */
    public void onSubjectEdited(Long ID) {
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((HomeworksPagerPage) pf).onSubjectEdited(ID);
        }
    }

    /**
     * Should be called when an {@link it.rentadex.ediary.objects.Subject} is deleted.
     * It basically forwards the event to all {@link HomeworksPagerPage} in the {@link ViewPager}.
     * @param ID  the ID of the deleted subject
     */
    public void onSubjectDeleted(Long ID) {
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((HomeworksPagerPage) pf).onSubjectDeleted(ID);
        }
    }

    /**
     * A {@link it.rentadex.ediary.fragments.HomeworksPager.InfiniteLoopPageAdapter} used to display
     * {@link HomeworksPagerPage} in an infinite swappable ViewPager
     */
    public class InfiniteLoopPageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private List<Date> mDates;

        private Map<Integer, Fragment> mRegisteredFragments;
        private ViewPager mViewPager;

        /**
         * Instatiates a new {@link it.rentadex.ediary.fragments.HomeworksPager.InfiniteLoopPageAdapter}
         * setting its {@link HomeworksPagerPage}s Dates to startDate-1, startDate, startDate + 1
         * @param fragmentManager   the child {@link android.support.v4.app.FragmentManager} of this {@link HomeworksPager}, which holds the pages
         * @param viewPager     the {@link ViewPager} to which this {@link it.rentadex.ediary.fragments.HomeworksPager.InfiniteLoopPageAdapter} is associated to
         * @param startDate     the date to show on first load
         */
        public InfiniteLoopPageAdapter(FragmentManager fragmentManager, ViewPager viewPager, Date startDate) {
            super(fragmentManager);
            this.mViewPager = viewPager;
            this.mRegisteredFragments = new HashMap<>();

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);

            mDates = new ArrayList<>(3);

            // The calendar steps back one day, returns to the start, then goes one day forward. A
            // start on day 10 gives days 9, 10, 11.
            cal.add(Calendar.DATE, -1);
            mDates.add(new Date(cal.getTimeInMillis()));

            cal.add(Calendar.DATE, +1);
            mDates.add(new Date(cal.getTimeInMillis()));

            cal.add(Calendar.DATE, +1);
            // The list holds two entries here, so inserting at index 2 appends.
            mDates.add(2, new Date(cal.getTimeInMillis()));

            mViewPager.addOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int position) {
            return HomeworksPagerPage.newInstance(mDates.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            for (Map.Entry<Integer, Fragment> entry : mRegisteredFragments.entrySet()) {

                if (((HomeworksPagerPage) entry.getValue()).getDate().equals(object)) {
                    return entry.getKey();
                }
            }
            // POSITION_NONE makes the pager drop the page and rebuild it from mDates after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mDates.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

            // This keeps only the pages that are currently alive, keyed by position. destroyItem
            // removes them.
            mRegisteredFragments.put(position, createdFragment);

            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            mRegisteredFragments.remove(position);
        }

        /**
         *
         * @return a {@link Set} containing all the registered {@link Fragment}.
         */
        public Set<Fragment> getRegisteredFragments() {
            // A copy is returned, so callers iterate a snapshot while the pager adds or removes
            // pages.
            return new HashSet<>(mRegisteredFragments.values());
        }

        /**
         * The pager holds three pages, and the current one is kept at index 1. On reaching an edge
         * page the dates shift by one day and the pager jumps back to 1 without animation, so
         * scrolling never ends. The calendar is told the selected date before the shift.
         */
        @Override
        public void onPageSelected(int position) {
            // The calendar is optional until setCalendarDiary is called.
            if (mCalendarDiary != null) {
                mCalendarDiary.onHomeworksPagerDateChaged(mDates.get(position));
            }

            Calendar cal = Calendar.getInstance();
            if (position == 0) {
                cal.setTime(mDates.get(0));
                cal.add(Calendar.DATE, -1);

                // Entries are copied from the right end first so no date is overwritten before it
                // is moved. For example, 9, 10, 11 becomes 8, 9, 10.
                mDates.set(2, mDates.get(1));
                mDates.set(1, mDates.get(0));
                mDates.set(0, new Date(cal.getTimeInMillis()));

                notifyDataSetChanged();
                //keep current item selected
                mViewPager.setCurrentItem(1, false);

            } else if (position == 2) {
                cal.setTime(mDates.get(2));
                cal.add(Calendar.DATE, 1);

                // Entries are copied from the left end first. For example, 9, 10, 11 becomes 10,
                // 11, 12.
                mDates.set(0, mDates.get(1));
                mDates.set(1, mDates.get(2));
                mDates.set(2, new Date(cal.getTimeInMillis()));

                notifyDataSetChanged();
                //keep current item selected
                mViewPager.setCurrentItem(1, false);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

}
