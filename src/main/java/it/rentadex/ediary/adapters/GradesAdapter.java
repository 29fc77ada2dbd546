/*
 * Binds a list of Grade objects to rows showing the grade, its type and a short date. Tapping a
 * row opens GradeManage for that grade's ID through the hosting Activity, with request code 4. The
 * list is stored by reference, so changes GradesCardsAdapter makes to it in place appear once this
 * adapter is notified.
 */
package it.rentadex.ediary.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.GradeManage;
import it.rentadex.ediary.objects.Grade;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter per elencare i voti nella activity dedicata
 */

public class GradesAdapter extends RecyclerView.Adapter<GradesAdapter.ViewHolder> {

    private List<Grade> mGrades;
    private Context mContext;

    public GradesAdapter(List<Grade> grades, Context context) {
        mGrades = grades;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View newView = inflater.inflate(R.layout.item_voto, parent, false);

        ViewHolder vHolder = new ViewHolder(newView);
        return vHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Grade grade = mGrades.get(position);

        // %.2f uses the default locale, so 7.5 shows as "7.50", or as "7,50" in an Italian locale.
        viewHolder.voto.setText(String.format("%.2f", grade.getGrade()));

        String tipologia;

        // Type 1 is oral and 2 is written; any other value shows the generic label.
        switch (grade.getType()) {
            case 1: //Orale
                tipologia = mContext.getResources().getString(R.string.orale);
                break;
            case 2: //Scritto
                tipologia = mContext.getResources().getString(R.string.scritto);
                break;
            default:
                tipologia = mContext.getResources().getString(R.string.altro);
                break;
        }

        viewHolder.tipologia.setText(tipologia);

        viewHolder.data.setText(DateFormat.getDateInstance(DateFormat.SHORT,
                Locale.getDefault()).format(grade.getDate()));
    }

    @Override
    public int getItemCount() {
        return mGrades.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView voto;
        public TextView tipologia;
        public TextView data;

        public ViewHolder(View itemView) {
            super(itemView);

            this.voto = (TextView) itemView.findViewById(R.id.voto);
            this.tipologia = (TextView) itemView.findViewById(R.id.tipologia_voto);
            this.data = (TextView) itemView.findViewById(R.id.data_voto);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getLayoutPosition();
            // getLayoutPosition indexes mGrades directly, so rows must follow the list order.
            // mContext must be the app's Activity class for the cast to succeed and for the result
            // to reach it.
            Grade g = mGrades.get(position);
            Intent nIntent = new Intent(mContext, GradeManage.class);
            nIntent.putExtra("extra_grade_id", g.getID());
            ((Activity) mContext).startActivityForResult(nIntent, 4);
        }
    }

}
