/*
 * Shows one card per SubjectGrades, with the subject name and average in the subject color and a
 * nested RecyclerView listing that subject's grades. The nested list uses a GradesAdapter over the
 * same grade list. mGradesAdapters maps each Subject, by its equals and hashCode, to the inner
 * adapter recorded when its card was first bound. onGradeAdded, onGradeEdited and onGradeDeleted
 * find the subject's SubjectGrades, change its grade list in place and call onGradesChanged. They
 * then refresh the card and, when an inner adapter is recorded, notify it of the affected row.
 */
package it.rentadex.ediary.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.SubjectGrades;
import it.rentadex.ediary.statics.BetterLinearLayoutManager;
import it.rentadex.ediary.statics.SimpleDividerItemDecoration;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter per elencare le materie con i relativi voti
 */

public class GradesCardsAdapter
        extends RecyclerView.Adapter<GradesCardsAdapter.ViewHolder> {

    private List<SubjectGrades> mSubjects;
    private Context mContext;
    private Map<Subject, GradesAdapter> mGradesAdapters;

    public GradesCardsAdapter(List<SubjectGrades> subjects, Context context) {
        mSubjects = subjects;
        mContext = context;
        mGradesAdapters = new HashMap<>();
    }

    @Override
    public GradesCardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View newView = inflater.inflate(R.layout.cardview_voti, parent, false);

        GradesCardsAdapter.ViewHolder vHolder = new GradesCardsAdapter.ViewHolder(newView);
        return vHolder;
    }

    @Override
    public void onBindViewHolder(GradesCardsAdapter.ViewHolder viewHolder, int position) {

        SubjectGrades subjectGrades = mSubjects.get(position);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // subject's color must be a valid color string.
        int subjectColor = Color.parseColor(subjectGrades.getSubject().getColor());

        viewHolder.materia.setText(subjectGrades.getSubject().getName());
        viewHolder.materia.setTextColor(subjectColor);
        // "#.00" gives two decimals and drops a zero integer part, using the default locale's
        // separator. For example, 6.5 shows "6.50" and 0.75 shows ".75".
        if (subjectGrades.countGrades() > 0) {
            viewHolder.media.setText((new DecimalFormat("#.00")).format(subjectGrades.getAverage()));
        } else {
            viewHolder.media.setText("N.D.");
        }
        viewHolder.media.setTextColor(subjectColor);

        viewHolder.barra_colore.setBackgroundColor(subjectColor);

        // A new layout manager and inner adapter are made on each bind, since the holder may be
        // recycled from another subject's card.
        BetterLinearLayoutManager layoutManager = new BetterLinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL); //Verticale
        layoutManager.scrollToPosition(0);
        viewHolder.rvVoti.setLayoutManager(layoutManager);

        GradesAdapter gradesAdapter = new GradesAdapter(subjectGrades.getGrades(), mContext);
        viewHolder.rvVoti.setAdapter(gradesAdapter);

        // Only the first inner adapter bound for a subject is recorded; later binds leave the
        // existing entry as it is.
        if (!mGradesAdapters.containsKey(subjectGrades.getSubject())) {
            mGradesAdapters.put(subjectGrades.getSubject(), gradesAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return mSubjects.size();
    }

    /**
     * Linear search by Subject equality; returns null when no card has that subject.
     */
    private SubjectGrades getSubjectGrades(Subject subject) {
        for (SubjectGrades s : mSubjects) {
            if (s.getSubject().equals(subject)) {
                return s;
            }
        }
        return null;
    }

    public void onGradeAdded(Grade grade) {

        SubjectGrades sg = getSubjectGrades(grade.getSubject());

        if (sg != null) {

            List<Grade> sgrades = sg.getGrades();

            // The list is refilled from the database for the grade's subject and term rather than
            // having the grade inserted. It is cleared in place, so the inner adapter, which holds
            // the same list, sees the new contents.
            sgrades.clear();
            sgrades.addAll(GradesDatabaseHelper.getGrades(grade.getSubject(),
                    grade.getTerm(), ((Activity) mContext).getDatabase()));
            sg.onGradesChanged();

            notifyItemChanged(mSubjects.indexOf(sg));
            // A card never bound has no inner adapter yet: it shows the list when it is bound.
            if (mGradesAdapters.containsKey(grade.getSubject()))
                mGradesAdapters.get(grade.getSubject()).notifyItemInserted(sg.getGrades().indexOf(grade));
        } else {
            Log.e("GradesCardsAdapter", "onGradedAdded found a null SubjectGrade associated to grade subject");
        }
    }

    public void onGradeEdited(Grade grade) {

        SubjectGrades sg = getSubjectGrades(grade.getSubject());

        if (sg != null) {
            // indexOf finds the element equal to the edited grade, and the edited object then
            // replaces it at the same position. If no element matches, nothing is updated or
            // notified.
            int itempos = sg.getGrades().indexOf(grade);
            if (itempos != -1) {
                sg.getGrades().set(itempos, grade);
                sg.onGradesChanged();

                notifyItemChanged(mSubjects.indexOf(sg));
                if (mGradesAdapters.containsKey(grade.getSubject()))
                    mGradesAdapters.get(grade.getSubject()).notifyItemChanged(itempos);
            }
        }

    }

    public void onGradeDeleted(Grade grade) {

        SubjectGrades sg = getSubjectGrades(grade.getSubject());

        if (sg != null) {
            int itempos = sg.getGrades().indexOf(grade);
            if (itempos != -1) {
                // remove(int) removes by the position found by equality just above; a grade with
                // no match leaves the list and the views unchanged.
                sg.getGrades().remove(itempos);
                sg.onGradesChanged();

                notifyItemChanged(mSubjects.indexOf(sg));
                if (mGradesAdapters.containsKey(grade.getSubject()))
                    mGradesAdapters.get(grade.getSubject()).notifyItemRemoved(itempos);
            }
        }


    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View barra_colore;
        public TextView materia;
        public TextView media;
        public RecyclerView rvVoti;

        public ViewHolder(View itemView) {
            super(itemView);

            this.barra_colore = itemView.findViewById(R.id.barra_colore);
            this.materia = (TextView) itemView.findViewById(R.id.materia);
            this.media = (TextView) itemView.findViewById(R.id.media);
            this.rvVoti = (RecyclerView) itemView.findViewById(R.id.rvVoti);
            // Added once per holder, as a holder is bound again whenever it is recycled.
            this.rvVoti.addItemDecoration(new SimpleDividerItemDecoration(itemView.getContext()));
        }

    }

}
