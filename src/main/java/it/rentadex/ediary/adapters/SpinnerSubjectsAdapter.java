/*
 * Feeds a subject spinner from a copy of the given subjects with a null placeholder placed at
 * position 0. The first row shows a gray circle and the "select subject" prompt, and each later
 * row shows the subject's colored circle, name and leading characters. Spinner positions therefore
 * sit one above the index in the caller's list, and getItemPosition looks subjects up in the
 * shifted copy.
 */
package it.rentadex.ediary.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.CircleView;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter per lo spinner delle materie
 */
public class SpinnerSubjectsAdapter extends BaseAdapter {
    List<Subject> mSubjects;
    Context mContext;

    public SpinnerSubjectsAdapter(Context context, List<Subject> subjects){
        mContext = context;
        // Copied so that inserting the placeholder leaves the caller's list unchanged.
        mSubjects = new ArrayList<>(subjects);
        mSubjects.add(0, null);
    }

    @Override
    public int getCount() {
        return mSubjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.item_spinner_materia, parent, false);
        }

        TextView subjectName = (TextView)convertView.findViewById(R.id.nome_materia);
        CircleView circleView = (CircleView)convertView.findViewById(R.id.circleview);
        TextView subjectFirstChars = (TextView) convertView.findViewById(R.id.subjectFirstChars);

        if (mSubjects.get(position) == null){ // If no selection
            circleView.setmColor(Color.parseColor("#767676"));
            // The initials' visibility is set in both branches because a reused view may still
            // carry the state of the other branch.
            subjectFirstChars.setVisibility(View.GONE);
            subjectName.setText(R.string.seleziona_materia);
        } else{
            circleView.setJustBorder(false);
            subjectFirstChars.setVisibility(View.VISIBLE);
            circleView.setmColor(Color.parseColor(mSubjects.get(position).getColor()));
            subjectName.setText(mSubjects.get(position).getName());
            subjectFirstChars.setText(Utilities.getFirstChars(mSubjects.get(position).getName()));
        }
        return convertView;
    }

    /**
     * Returns the spinner position of the subject matched by equals, which already includes the
     * placeholder offset, or -1 if the subject is absent. Example: the caller's first subject is
     * at position 1.
     */
    public int getItemPosition(Subject s){
        return mSubjects.indexOf(s);
    }
}
