/*
 * Shows the weekly timetable as tabs over a ViewPager, one tab per day taken from day_names, with
 * five or six tabs depending on the hide-Saturday preference. The inner PagerAdapter builds a
 * TimeTableDay page for each position and keeps a map of the pages that currently exist.
 * onActivityResult and the sync methods use that map to forward results and refreshed hours or
 * subjects to those pages. Tab selection moves the pager and records mCurrentTab, which the
 * floating button passes to TimeScheduleManage. A result with request code 2 instead re-reads the
 * preference and removes or re-adds the last tab without rebuilding the fragment. The host must
 * implement FragmentInteractionListener for database access.
 */
package it.rentadex.ediary.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.Subjects;
import it.rentadex.ediary.activities.TimeScheduleManage;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class TimeTable extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. It supplies the database used by the button and the
     * sync methods.
     */
    private FragmentInteractionListener mFragmentInteractionListener;
    /**
     * Index of the selected tab, set only in onTabSelected and starting at 0, the first tab. It is
     * sent as the day for new schedule entries and checked when Saturday is hidden.
     */
    private int mCurrentTab = 0;
    private ViewPager mViewPager = null;
    private TabLayout tabLayout;
    private PagerAdapter mViewPagerAdapter;
    private FloatingActionButton mFloatingActionButton;

    public TimeTable() {
    }

    public static TimeTable newInstance() {
        TimeTable fragment = new TimeTable();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_orario, container, false);
        tabLayout = (TabLayout) inflatedView.findViewById(R.id.tabLayout);
        String[] weekdays = getResources().getStringArray(R.array.day_names);
        // 6 when Saturday is shown, 5 when hidden. The loop takes the first lastDay names, so
        // day_names needs at least six entries.
        int lastDay = !PreferencesManager.getBoolean(PreferenceKey.PREF_HIDE_SATURDAY.getKey(), getContext(), false)
                ? 6
                : 5;
        for (int i = 0; i < lastDay; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(weekdays[i]));
        }
        mViewPager = (ViewPager) inflatedView.findViewById(R.id.viewpager);
        // The views are only looked up here; the adapter and listeners are wired in
        // onActivityCreated.
        mFloatingActionButton = (FloatingActionButton) inflatedView.findViewById(R.id.fab_orario);
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page count starts equal to the tab count just built. The child fragment manager
        // keeps the day pages nested inside this fragment.
        mViewPagerAdapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        mViewPager.setAdapter(mViewPagerAdapter);
        // Swipes move the tab indicator here, while the listener below moves the pager when a tab
        // is tapped.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCurrentTab = tab.getPosition();
                mViewPager.setCurrentItem(mCurrentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselecting a tab needs no action.
                return;
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab needs no action either.
                return;
            }
        });

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SubjectsDatabaseHelper.getSubjects(mFragmentInteractionListener.getActivityDatabase()).isEmpty()){
                    Intent nIntent = new Intent(getContext(), TimeScheduleManage.class);
                    // The selected tab index goes out as "extra_day_id". The request is started
                    // through getActivity() with code 1, so the host activity receives the result.
                    nIntent.putExtra("extra_day_id", mCurrentTab);
                    getActivity().startActivityForResult(nIntent, 1);
                }
                else {
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ((Activity) getContext()).findViewById(R.id.rootLayout);
                    Snackbar.make(coordinatorLayout, getContext().getResources().getString(R.string.almeno_una_materia),  Snackbar.LENGTH_LONG)
                            .setAction(R.string.aggiungi, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent nIntent = new Intent(getContext(), Subjects.class);
                                    // Code 0 comes back to this fragment's onActivityResult, which
                                    // forwards it to every day page.
                                    startActivityForResult(nIntent, 0);
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2){
            // Example: with 6 tabs and Saturday now hidden, if tab 5 is showing the pager first
            // moves to 4. The last tab is then removed, the adapter count is decremented and the
            // adapter is notified.
            if (tabLayout.getTabCount() == 6 && PreferencesManager.getBoolean(PreferenceKey.PREF_HIDE_SATURDAY.getKey(), getContext(), false)) {//Nasconde il sabato
                if (mCurrentTab == 5)
                    mViewPager.setCurrentItem(4);
                tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
                mViewPagerAdapter.onTabRemoved();
                mViewPagerAdapter.notifyDataSetChanged();
            } else if (tabLayout.getTabCount() == 5 && !PreferencesManager.getBoolean(PreferenceKey.PREF_HIDE_SATURDAY.getKey(), getContext(), false)) {//Mostra il sabato
                tabLayout.addTab(tabLayout.newTab().setText("Sabato"));
                mViewPagerAdapter.onTabAdded();
                mViewPagerAdapter.notifyDataSetChanged();
            }
        } else {
            // Any other request code is passed to every day page that currently exists, and pages
            // that do not exist are not told.
            List<Fragment> pagerFragments = mViewPagerAdapter.getRegisteredFragments();
            for (Fragment pf : pagerFragments) {
                pf.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onTimeScheduleHourSync(Long ID) {
        // The hour is loaded once and handed to each live page. The cast holds because getItem
        // only ever creates TimeTableDay pages.
        TimeScheduleHour hour = TimeScheduleDatabaseHelper.getHour(ID, mFragmentInteractionListener.getActivityDatabase());
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((TimeTableDay) pf).onTimeScheduleHourSync(hour);
        }
    }

    public void onSubjectSync(Long ID) {
        // The same fan-out as the hour sync, for a subject loaded by ID.
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        for (Fragment pf : mViewPagerAdapter.getRegisteredFragments()) {
            ((TimeTableDay) pf).onSubjectSync(s);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mFragmentInteractionListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentInteractionListener = null;
    }

    /**
     * mNumOfTabs must be kept equal to the tab count. It is changed through onTabAdded and
     * onTabRemoved, each followed by notifyDataSetChanged.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private int mNumOfTabs;
        private Map<Integer, Fragment> mRegisteredFragments;

        public PagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            mRegisteredFragments = new HashMap<>();
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // The base class calls this only when it has no fragment for the position, so each
            // page is built just from its day index.
            return TimeTableDay.newInstance(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged discard and recreate all
            // pages, which is how a changed tab count takes effect.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns either an existing or a newly created fragment. Recording
            // both keeps the map in step with restored pages too.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            mRegisteredFragments.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped before the base class destroys the page, so the map holds only live pages.
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }


        public List<Fragment> getRegisteredFragments() {
            // Returns a copy, so callers can iterate it even if pages are created or destroyed
            // meanwhile.
            return new ArrayList<>(mRegisteredFragments.values());
        }

        public void onTabRemoved() {
            // Only adjusts the count; the caller must call notifyDataSetChanged afterwards.
            mNumOfTabs--;
        }

        public void onTabAdded() {
            mNumOfTabs++;
        }
    }
}
