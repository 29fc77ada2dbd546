/*
 * Shows one day's homework list, loaded from the host activity's database for the date given to
 * newInstance, with a random placeholder message when the day has none. The host must implement
 * FragmentInteractionListener, which supplies the database; onAttach enforces this, and
 * onCreateView, the button and the update handlers all depend on it. The public on... handlers let
 * the host push homework and subject changes in. Each one edits mHomeworks in place and reports
 * the affected positions to the adapter, and refreshLayout is called where the list may have
 * become empty or non-empty. The floating button opens the homework editor for this date only when
 * at least one subject is stored.
 */
package it.rentadex.ediary.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.HomeworkManage;
import it.rentadex.ediary.activities.Subjects;
import it.rentadex.ediary.adapters.HomeworksAdapter;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.BetterLinearLayoutManager;
import it.rentadex.ediary.statics.SimpleDividerItemDecoration;
import it.rentadex.ediary.statics.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeworksPagerPage extends Fragment {
    /**
     * Set once from the arguments in onCreate. It keys the database query, and incoming deadlines
     * are matched to it with Date.equals, so they must be the same instant to the millisecond.
     */
    private Date mDate;
    /**
     * Handlers modify this list in place with clear, addAll, remove and set rather than
     * reassigning it, and report positions in it to the adapter.
     */
    private List<Homework> mHomeworks;
    private HomeworksAdapter mHomeworksAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so any method that reaches the database may only
     * run while the fragment is attached.
     */
    private FragmentInteractionListener mFragmentInteractionListener;

    public HomeworksPagerPage() {
        // Required empty public constructor
    }

    /**
     * The date travels in the argument bundle under "date", so it survives when the system
     * recreates the fragment. A fragment built with the bare constructor leaves mDate null.
     */
    public static HomeworksPagerPage newInstance(Date date) {
        HomeworksPagerPage fragment = new HomeworksPagerPage();
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mHomeworks non-null until onCreateView reloads it from the database.
        mHomeworks = new ArrayList<>();
        if (getArguments() != null) {
            mDate = (Date) getArguments().getSerializable("date");
        }
    }

    public Date getDate() {
        return mDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View inflatedView = inflater.inflate(R.layout.fragment_homeworks_pager_page, container, false);
        ((TextView) inflatedView.findViewById(R.id.giorno_titolo)).setText(new SimpleDateFormat("EEEE").format(mDate) + " " + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mDate));
        RecyclerView recyclerView = (RecyclerView) inflatedView.findViewById(R.id.rvCompiti);
        // Copied into a new ArrayList so the handlers can clear, add and remove entries regardless
        // of the list type the helper returns.
        mHomeworks = new ArrayList<>(HomeworksDatabaseHelper.getHomeworks(mDate, mFragmentInteractionListener.getActivityDatabase()));
        mHomeworksAdapter = new HomeworksAdapter(mHomeworks, getContext(), null);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        BetterLinearLayoutManager layoutManager = new BetterLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mHomeworksAdapter);

        inflatedView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full subject list is loaded only to test emptiness. With no subjects stored,
                // the editor is not opened and a long snackbar offers a shortcut to the Subjects
                // screen instead.
                if (!SubjectsDatabaseHelper.getSubjects(mFragmentInteractionListener.getActivityDatabase()).isEmpty()) {
                    Intent i = new Intent(getContext(), HomeworkManage.class);
                    // The request is started through the host Activity with code 3, so its result
                    // is delivered to the activity's onActivityResult, not to this fragment's.
                    i.putExtra(HomeworkManage.DATE, mDate);
                    ((Activity) getContext()).startActivityForResult(i, 3);
                } else {
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ((Activity) getContext()).findViewById(R.id.rootLayout);
                    Snackbar.make(coordinatorLayout, getContext().getResources().getString(R.string.almeno_una_materia), Snackbar.LENGTH_LONG)
                            .setAction(R.string.aggiungi, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent nIntent = new Intent(getContext(), Subjects.class);
                                    // This uses the fragment's own startActivityForResult with
                                    // code 0, so the result comes back through this fragment.
                                    startActivityForResult(nIntent, 0);
                                }
                            }).show();
                }
            }
        });

        return inflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because refreshLayout calls getView(), which is
        // only set after onCreateView returns.
        refreshLayout();
    }

    /**
     * Every call made while the list is empty picks a fresh random message from the no_homeworks
     * array.
     */
    private void refreshLayout(){
        if (mHomeworks.isEmpty()){
            getView().findViewById(R.id.noHomeworkContainer).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.no_content_placeholder)).setText(Utilities.pickRandomElement(getResources().getStringArray(R.array.no_homeworks)));
        }
        else getView().findViewById(R.id.noHomeworkContainer).setVisibility(View.GONE);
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
     * Ignores homework due on other days and homework already listed, as decided by
     * Homework.equals. Instead of inserting directly, it reloads the whole day so the row order
     * matches the database query. It then reports the insert at whatever index the new homework
     * landed on.
     */
    public void onHomeworkAdded(Homework homework){
        if (homework.getDeadline().equals(mDate) && !mHomeworks.contains(homework)){
            mHomeworks.clear();
            mHomeworks.addAll(HomeworksDatabaseHelper.getHomeworks(mDate, mFragmentInteractionListener.getActivityDatabase()));
            mHomeworksAdapter.notifyItemInserted(mHomeworks.indexOf(homework));
            refreshLayout();
        }
    }

    /**
     * Matching uses Homework.equals, so the stored copy is found even when the edited object is a
     * different instance. The new deadline is compared with the stored copy's deadline. For
     * example, if a Monday homework is moved to Tuesday, the Monday page removes it, and the
     * Tuesday page does nothing because its list does not contain it.
     */
    public void onHomeworkEdited(Homework homework){
        if (mHomeworks.contains(homework)){
            int itempos = mHomeworks.indexOf(homework);
            if (!homework.getDeadline().equals(mHomeworks.get(itempos).getDeadline())){
                mHomeworks.remove(itempos);
                mHomeworksAdapter.onItemRemoved(itempos);
                refreshLayout();
            }else {
                // Same deadline: the row is replaced in place and redrawn, and the row count does
                // not change.
                mHomeworks.set(mHomeworks.indexOf(homework), homework);
                mHomeworksAdapter.notifyItemChanged(mHomeworks.indexOf(homework));
            }
        }
    }

    public void onHomeworkDeleted(Homework homework){
        if (homework.getDeadline().equals(mDate) && mHomeworks.contains(homework)){
            // The index is captured before removal so the adapter is told the row's old position.
            int itempos = mHomeworks.indexOf(homework);
            mHomeworks.remove(itempos);
            mHomeworksAdapter.notifyItemRemoved(itempos);
            refreshLayout();
        }
    }

    /**
     * Rows are updated only where Subject.equals still treats the freshly loaded subject as equal
     * to the stored one. No refreshLayout is needed because the row count is unchanged.
     */
    public void onSubjectEdited(Long ID){
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        for (Homework h : mHomeworks){
            if (h.getSubject().equals(s)){
                h.setSubject(s);
                mHomeworksAdapter.notifyItemChanged(mHomeworks.indexOf(h));
            }
        }
    }

    public void onSubjectDeleted(Long ID){
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        // Walk backwards so removals don't disturb the positions still to visit
        for (int itempos = mHomeworks.size() - 1; itempos >= 0; itempos--){
            // Example: for the list [A(s), B, C(s)], the loop removes index 2 and then index 0.
            // Each removal is reported at its own position, and B is checked before anything in
            // front of it shifts.
            if (mHomeworks.get(itempos).getSubject().equals(s)){
                mHomeworks.remove(itempos);
                mHomeworksAdapter.notifyItemRemoved(itempos);
            }
        }
        // Called once after the loop, since the list may now be empty.
        refreshLayout();
    }
}
