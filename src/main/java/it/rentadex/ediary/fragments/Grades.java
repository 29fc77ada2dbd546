/*
 * Shows one card per subject with that subject's grades, either for one archived term, when a term
 * id is passed in, or for the grades that have no term. The rows come from the database helpers
 * through the host's database and are sorted by grade count. The list is then patched in place
 * from activity results and from the public sync callbacks, and the adapter is notified of each
 * change. Archiving runs from the options menu through a confirmation dialog to
 * onPositiveButtonPressed. The host must implement FragmentInteractionListener, because onCreate
 * and every later load query through it.
 */
package it.rentadex.ediary.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.ArchivedTerms;
import it.rentadex.ediary.activities.GradeManage;
import it.rentadex.ediary.activities.Subjects;
import it.rentadex.ediary.adapters.GradesCardsAdapter;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.SubjectGrades;
import it.rentadex.ediary.objects.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the button listener for the archive dialog it shows, which is matched by the
 * "archivia_periodo" tag.
 */
public class Grades extends Fragment implements CustomDialogFragment.OnFragmentDialogButtonClickListener{
    private static final String ARG_ID_TERM = "arg_term_id";
    /**
     * Null means the fragment shows grades with no term and offers adding and archiving; non-null
     * means a read-only archived term.
     */
    private Term mTerm;
    private FragmentInteractionListener mFragmentInteractionListener;
    private RecyclerView mCardsRecyclerView;
    /**
     * This is the same list instance that the adapter holds, so reloads clear and refill it rather
     * than replacing it.
     */
    private List<SubjectGrades> mSubjectsGrades;
    private GradesCardsAdapter mGradesCardsAdapter;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Grades() {
    }

    /**
     * termID is unboxed by putLong, so it must be non-null; omit the argument entirely to show
     * grades without a term.
     */
    public static Grades newInstance(Long termID) {
        Grades fragment = new Grades();
        Bundle args = new Bundle();
        args.putLong(ARG_ID_TERM, termID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if(getArguments().containsKey(ARG_ID_TERM)){
                // The listener is already set here because onAttach runs before onCreate.
                mTerm = GradesDatabaseHelper.getTerm(getArguments().getLong(ARG_ID_TERM), mFragmentInteractionListener.getActivityDatabase());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_voti, container, false);
        mCardsRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.rvCardMaterieVoti);

        // An archived term gets no add button; onCreateOptionsMenu likewise hides the menu for it.
        if (mTerm != null) {
                inflatedView.findViewById(R.id.fab).setVisibility(View.GONE);
        }

        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading happens here rather than in onCreateView because refreshLayout needs getView(),
        // which only exists once onCreateView has returned.
        mSubjectsGrades = retrieveSubjectGrades();
        refreshLayout();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCardsRecyclerView.setLayoutManager(layoutManager);
        mGradesCardsAdapter = new GradesCardsAdapter(mSubjectsGrades, getContext());
        mCardsRecyclerView.setLayoutManager(layoutManager);

        mCardsRecyclerView.setAdapter(mGradesCardsAdapter);

        View fab = getView().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Subject> subjects = SubjectsDatabaseHelper.getSubjects(mFragmentInteractionListener.getActivityDatabase());
                // A grade needs a subject, so with no subjects the Snackbar offers to open
                // Subjects instead of the grade editor.
                if(!subjects.isEmpty()) {
                    Intent nIntent = new Intent(getContext(), GradeManage.class);
                    // Request code 4 is the one onActivityResult handles as grade changes.
                    getActivity().startActivityForResult(nIntent, 4);
                }
                else{
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout ) ((Activity) getContext()).findViewById(R.id.rootLayout);
                    Snackbar.make(coordinatorLayout, getContext().getResources().getString(R.string.almeno_una_materia), Snackbar.LENGTH_LONG)
                            .setAction(R.string.aggiungi, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent nIntent = new Intent(getContext(), Subjects.class);
                                    // Request code 0 is handled in onActivityResult as subject
                                    // changes.
                                    startActivityForResult(nIntent, 0);
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Toggles only on a transition: the empty state (white background, placeholder shown) when the
     * list empties, and the gray list when it fills again. Repeat calls in the same state change
     * nothing.
     */
    private void refreshLayout(){
        RelativeLayout noGrades = (RelativeLayout) getView().findViewById(R.id.noGradesContainer);
        CoordinatorLayout container = (CoordinatorLayout) getView().findViewById(R.id.rootLayout);

        if(mSubjectsGrades.isEmpty() && mCardsRecyclerView.getVisibility() != View.GONE){
            mCardsRecyclerView.setVisibility(View.GONE);
            noGrades.setVisibility(View.VISIBLE);
            container.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        else if(!mSubjectsGrades.isEmpty() && mCardsRecyclerView.getVisibility() == View.GONE){
            mCardsRecyclerView.setVisibility(View.VISIBLE);
            noGrades.setVisibility(View.GONE);
            container.setBackgroundColor(getResources().getColor(R.color.background_diario_gray));
        }
    }

    /**
     * Builds one row per subject, including subjects with no grades, picking the term-scoped query
     * when mTerm is set.
     */
    private List<SubjectGrades> retrieveSubjectGrades() {
        List<Subject> subjects = SubjectsDatabaseHelper.getSubjects(mFragmentInteractionListener.getActivityDatabase());

        List<SubjectGrades> subjectsGrades = new ArrayList<SubjectGrades>();
        for (Subject s : subjects) {
            if (mTerm != null) {
                subjectsGrades.add(GradesDatabaseHelper.getSubjectGrades(s, mTerm, mFragmentInteractionListener.getActivityDatabase()));
            } else {
                subjectsGrades.add(GradesDatabaseHelper.getSubjectGrades(s, mFragmentInteractionListener.getActivityDatabase()));
            }
        }

        sortSubjectsGradesCards(subjectsGrades);

        return subjectsGrades;
    }

    /**
     * Ordina le materie in base al numero di voti in ordine discendente.
     */
    private void sortSubjectsGradesCards(List<SubjectGrades> list) {
        // Subtracting lhs from rhs sorts in descending order. For counts 3 and 5, compare(3, 5)
        // returns 2, so 5 comes first. Collections.sort is stable, so equal counts keep the
        // database order.
        Comparator<SubjectGrades> comparator = new Comparator<SubjectGrades>() {
            @Override
            public int compare(SubjectGrades lhs, SubjectGrades rhs) {
                return rhs.countGrades() - lhs.countGrades();
            }
        };
        Collections.sort(list, comparator);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only the grades view without a term can show archives or archive its grades.
        if (mTerm == null) {
            inflater.inflate(R.menu.menu_voti, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.mostra_archivio:
                Intent nIntent = new Intent(getContext(), ArchivedTerms.class);
                getActivity().startActivityForResult(nIntent, 5);
                break;
            case R.id.archivia:
                // Archiving is offered only when at least one grade has not been archived;
                // otherwise a toast explains why nothing happens.
                if (GradesDatabaseHelper.countUnarchivedGrades(mFragmentInteractionListener.getActivityDatabase()) > 0) {
                    archivePeriod();
                } else {
                    Toast.makeText(getContext(), getActivity().getString(R.string.nessun_voto_da_archiviare), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Opens a non-cancelable dialog with a term-name field. The tag passed to show is the key
     * onPositiveButtonPressed checks.
     */
    private void archivePeriod() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", false);
        args.putString("title", getActivity().getString(R.string.dialog_archivia_quadrimestre_titolo));
        args.putString("positive_button", getActivity().getString(R.string.archivia));
        args.putString("negative_button", getActivity().getString(R.string.annulla));
        args.putInt("custom_view_id", CustomDialogFragment.SET_TERM_NAME_VIEW);

        dialog.setArguments(args);

        dialog.show(getActivity().getSupportFragmentManager(), "archivia_periodo");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each extra holds one grade id, and an Intent may carry several of them, so the checks
        // are independent ifs rather than else-ifs. The default of 0 is never used because
        // hasExtra guards each read.
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {

            if (data.hasExtra("extra_grade_added")) {
                onGradeAdded(data.getLongExtra("extra_grade_added", 0));
            }

            if (data.hasExtra("extra_grade_edited")) {
                onGradeEdited(data.getLongExtra("extra_grade_edited", 0));
            }

            if (data.hasExtra("extra_grade_deleted")) {
                onGradeDeleted(data.getLongExtra("extra_grade_deleted", 0));
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 0) {

            if (data.hasExtra("extra_subject_added")) {
                // Subject results carry arrays of ids, each one applied in turn.
                long[] subjectsAdded = data.getLongArrayExtra("extra_subject_added");

                for (long id : subjectsAdded) {
                    onSubjectAdded(id);
                }
            }

            if (data.hasExtra("extra_subject_edited")) {
                long[] subjectsEdited = data.getLongArrayExtra("extra_subject_edited");

                for (long id : subjectsEdited) {
                    onSubjectEdited(id);
                }
            }

            if (data.hasExtra("extra_subject_deleted")) {
                long[] subjectsDeleted = data.getLongArrayExtra("extra_subject_deleted");

                for (long id : subjectsDeleted) {
                    onSubjectDeleted(id);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 5) {

            // Returning from the archived terms screen reloads every row, since archiving or
            // restoring may have moved any grade.
            mSubjectsGrades.clear();
            mSubjectsGrades.addAll(retrieveSubjectGrades());
            mGradesCardsAdapter.notifyDataSetChanged();
        }
    }

    private void onGradeAdded(Long ID) {
        Grade g = GradesDatabaseHelper.getGrade(ID, mFragmentInteractionListener.getActivityDatabase());
        // A grade added to another term than the shown one has no card here.
        if (g.getTerm() == null ? mTerm == null : g.getTerm().equals(mTerm))
            mGradesCardsAdapter.onGradeAdded(g);
    }

    /**
     * Looks the grade up again by id and lets the adapter find and remove it.
     */
    private void onGradeDeleted(Long ID) {
        Grade g = GradesDatabaseHelper.getGrade(ID, mFragmentInteractionListener.getActivityDatabase());
        mGradesCardsAdapter.onGradeDeleted(g);
    }

    private void onGradeEdited(Long ID) {
        Grade g = GradesDatabaseHelper.getGrade(ID, mFragmentInteractionListener.getActivityDatabase());
        // A grade that now has a term different from the shown one is removed from this view
        // instead of being updated.
        if (mTerm == null && g.getTerm() != null || g.getTerm() != null && !g.getTerm().equals(mTerm)) { //Torna nulla voto quadrimestre/nullo -> quadrimestre/x ; o quadrimestre/x -> quadrimestre/nullo
            onGradeDeleted(ID);
        } else {
            mGradesCardsAdapter.onGradeEdited(g);
        }
    }

    /**
     * Reloads the whole sorted list so that the new subject lands at its sorted index, then
     * announces an insertion at that index. refreshLayout then leaves the empty state if this was
     * the first subject.
     */
    private void onSubjectAdded(Long ID) {
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        mSubjectsGrades.clear();
        mSubjectsGrades.addAll(retrieveSubjectGrades());
        mGradesCardsAdapter.notifyItemInserted(indexOfSubjectInSubjectsGrades(s));
        refreshLayout();

    }

    private void onSubjectEdited(Long ID) {
        mSubjectsGrades.clear();
        mSubjectsGrades.addAll(retrieveSubjectGrades());
        // A renamed subject may move in the sorted list, shifting the cards between its old and
        // new index, so every card is redrawn.
        mGradesCardsAdapter.notifyDataSetChanged();//L'ordine delle material potrebbe essere cambiato.
    }

    /**
     * Only a subject found in the list is removed; the adapter is told the exact position, and the
     * layout may switch to the empty state. Any exception is logged and not rethrown.
     */
    private void onSubjectDeleted(Long ID) {
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());

        int itempos = indexOfSubjectInSubjectsGrades(s);
        if (itempos != -1) {
            try {
                mSubjectsGrades.remove(itempos);
                mGradesCardsAdapter.notifyItemRemoved(itempos);
                refreshLayout();
            } catch (Exception e) {
                Log.e("Grades", "Exception raised while onSubjectDelete.", e);
            }
        }
    }

    /**
     * Decides what a synced subject means here. A deleted flag removes it, an unknown subject is
     * added, and a known one is reloaded as an edit.
     */
    public void onSubjectSync(Long ID) {
        Subject s = SubjectsDatabaseHelper.getSubject(ID, mFragmentInteractionListener.getActivityDatabase());
        if (s.isDeleted()) {
            onSubjectDeleted(ID);
        } else {
            if (indexOfSubjectInSubjectsGrades(s) == -1)
                onSubjectAdded(ID);
            else
                onSubjectEdited(ID);
        }
    }

    /**
     * Clears only the in-memory grades of each card and redraws it. The subjects stay, now with
     * empty cards, matching the database after archiveTerm.
     */
    public void onPeriodArchived() {
        for (int i = 0; i < mSubjectsGrades.size(); i++) {
            SubjectGrades sg = mSubjectsGrades.get(i);
            sg.getGrades().clear();
            mGradesCardsAdapter.notifyItemChanged(i);
        }
    }

    /**
     * A grade in the shown term is applied only when its subject has a card. It is deleted if
     * flagged, edited if the card already contains it, and added otherwise. A grade outside the
     * shown term is passed to the adapter for removal, in case it was moved out of this view.
     */
    public void onGradeSync(Long ID) {
        Grade grade = GradesDatabaseHelper.getGrade(ID, mFragmentInteractionListener.getActivityDatabase());

        if ((grade.getTerm() == null && mTerm == null) || (grade.getTerm() != null && grade.getTerm().equals(mTerm))) {
            int subjectIndex = indexOfSubjectInSubjectsGrades(grade.getSubject());
            if (subjectIndex != -1) {
                if (grade.isDeleted()) {
                    mGradesCardsAdapter.onGradeDeleted(grade);
                } else {
                    SubjectGrades sg = mSubjectsGrades.get(subjectIndex);
                    if (sg.getGrades().contains(grade))
                        mGradesCardsAdapter.onGradeEdited(grade);
                    else
                        mGradesCardsAdapter.onGradeAdded(grade);
                }
            }
        } else { // the grade does not belong to the shown term
            mGradesCardsAdapter.onGradeDeleted(grade);
        }
    }

    /**
     * Linear search using Subject.equals; returns -1 when the subject has no card.
     */
    private int indexOfSubjectInSubjectsGrades(Subject s) {
        int i = 0;
        for (SubjectGrades sg : mSubjectsGrades) {
            if (sg.getSubject().equals(s)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host supplies the database used by every load and update in this fragment.
            mFragmentInteractionListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so the database-backed methods must only run while
        // the fragment is attached.
        mFragmentInteractionListener = null;
    }

    @Override
    public void onPositiveButtonPressed(CustomDialogFragment dialog) {
        if ("archivia_periodo".equals(dialog.getTag())) {
            EditText term_name = (EditText) dialog.getDialog().findViewById(R.id.term_name);
            String periodName = term_name.getText().toString();
            // An empty name shows a toast and reopens the dialog, so the user stays in the prompt
            // until they give a name or press cancel.
            if (periodName.isEmpty()) {
                Toast.makeText(getContext(), R.string.inserisci_un_nome_periodo, Toast.LENGTH_LONG).show();
                archivePeriod();
            } else {
                // The archived grades are committed to the database first, then the cards are
                // cleared, and then a COMMIT_GRADES sync is queued at the front of the sync queue
                // when sync is enabled.
                GradesDatabaseHelper.archiveTerm(periodName, mFragmentInteractionListener.getActivityDatabase());
                onPeriodArchived();
                Toast.makeText(getContext(), R.string.periodo_archiviato, Toast.LENGTH_LONG).show();
                if (ApiManager.isSyncEnabled(getContext())) {
                    ApiManager.addFirst(getContext(), SyncTask.COMMIT_GRADES, new SyncTaskOptions());
                }
                Intent i = new Intent(getContext(), ArchivedTerms.class);
                // Uses request code 5 so that coming back triggers the full reload in
                // onActivityResult.
                startActivityForResult(i, 5);
            }
        }
    }

    @Override
    public void onNegativeButtonPressed(CustomDialogFragment dialog) {
        //NOOP
    }

}
