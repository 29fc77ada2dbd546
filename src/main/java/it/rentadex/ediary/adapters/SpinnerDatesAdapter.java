package it.rentadex.ediary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.statics.Utilities;

import java.util.Date;
import java.util.List;

/**
 * Custom Adapter per lo spinner delle date
 */
public class SpinnerDatesAdapter extends BaseAdapter {
    /**
     * This is the caller's own list, not a copy. A null entry renders as a placeholder row.
     */
    List<Date> arrayDate;
    Context mContext;

    public SpinnerDatesAdapter(Context context, List<Date> date){
        mContext = context;
        arrayDate = date;
        // The trailing null becomes the custom-date row. The caller's list gains this entry too.
        arrayDate.add(null);
    }

    @Override
    public int getCount() {
        return arrayDate.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayDate.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.item_spinner_data, parent, false);
        }

        TextView campo_data = (TextView)convertView.findViewById(R.id.data_item);
        Date data = arrayDate.get(position);

        if (data == null){
            // A null in first place is the "select date" row. For example, an empty list leaves
            // only the added null, which then shows this label.
            if (position == 0)
                campo_data.setText(mContext.getString(R.string.seleziona_data));
            else
                campo_data.setText(mContext.getString(R.string.data_personalizzata));
        } else
            campo_data.setText(Utilities.formatDate(data, convertView.getContext(), true, false, false));
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The old trailing null, left mid-list when the caller appended dates after it, is dropped
        // (a null in first place stays, as the "select date" row). Then the trailing null is
        // appended only if it is missing, for example after the caller cleared the list or added
        // dates. Repeated calls never stack extra nulls.
        int oldNull = arrayDate.lastIndexOf(null);
        if (oldNull > 0 && oldNull < arrayDate.size() - 1)
            arrayDate.remove(oldNull);
        if (arrayDate.isEmpty() || arrayDate.get(arrayDate.size() - 1) != null)
            arrayDate.add(null);

        super.notifyDataSetChanged();
    }
}
