/*
 * Shows one card per date in a vertical list, each card holding its own nested list of the
 * homeworks due that day. Binding a card loads that date's homeworks from the database and stores
 * both the list and a child HomeworksAdapter in maps keyed by the date. The update callbacks use
 * these maps to edit the cached list in place and notify only the affected child adapter. Only
 * cards that have been bound have entries, so changes to other dates are picked up when those
 * cards are next bound. Selections live in the child adapters, and restoreSelectedItems parks
 * homeworks by deadline until their card is bound.
 */
package it.rentadex.ediary.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.BetterLinearLayoutManager;
import it.rentadex.ediary.statics.SimpleDividerItemDecoration;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeworksCardsAdapter extends RecyclerView.Adapter<HomeworksCardsAdapter.ViewHolder>{
    private static final String LOG_TAG = "HomeworksCardsAdapter";

    /**
     * Dates shown as cards, one per position. The list is stored as given, not copied, so
     * getItemCount follows the caller's list.
     */
    private List<Date> mDays;
    /**
     * Per-date homework lists shared with the child adapters. The update methods mutate these same
     * list objects, so each child adapter sees the change it is notified about.
     */
    private Map<Date, List<Homework>> mHomeworks;
    private Map<Date, HomeworksAdapter> mHomeworksAdapters;

    private HomeworksAdapter.HomeworksMultipleSelectionListener mMultipleSelectionListener;
    /**
     * Pending selection keyed by deadline. It is filled by restoreSelectedItems and emptied card
     * by card in onBindViewHolder, and it is null when nothing is pending.
     */
    private Map<Date, Set<Homework>> mSelectedHomeworksToRestore;

    private Database mDatabase;
    private Context mContext;

    public HomeworksCardsAdapter(List<Date> days, Database database) {
        mDays = days;
        mDatabase = database;
        mHomeworks = new HashMap<>();
        mHomeworksAdapters = new HashMap<>();
    }

    /**
     * Inner class
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout mTitleBar;
        CardView mCardView;
        TextView mDay;
        TextView mHomeworksCounter;

        RecyclerView mHomeworksRecyclerView;

        public ViewHolder(View itemView){
            super(itemView);
            mTitleBar = (RelativeLayout)itemView.findViewById(R.id.barra_titolo);
            mCardView = (CardView) itemView.findViewById(R.id.cardView);
            mDay = (TextView) itemView.findViewById(R.id.giorno_titolo);
            mHomeworksCounter = (TextView) itemView.findViewById(R.id.numero_compiti_titolo);
            mHomeworksRecyclerView = (RecyclerView)itemView.findViewById(R.id.rvCompiti);
            // Added once per holder, as a holder is bound again whenever it is recycled.
            mHomeworksRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(itemView.getContext()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // The parent's context is kept here and reused for the child adapters and layout managers
        // created in onBindViewHolder.
        mContext = parent.getContext();
        View v = LayoutInflater.from(mContext).inflate(R.layout.cardview_giorno,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position){
        Date cardDate = mDays.get(position);

        // Set card's title
        holder.mDay.setText(Utilities.formatDate(cardDate, holder.mCardView.getContext(), true, false, false));

        // Copied into an ArrayList so the cached list can later be cleared, refilled and edited by
        // index.
        List<Homework> homeworks = new ArrayList<>(HomeworksDatabaseHelper.getHomeworks(cardDate, mDatabase));

        HomeworksAdapter homeworksAdapter = new HomeworksAdapter(homeworks,mContext, this);
        homeworksAdapter.setMultipleSelectionListener(mMultipleSelectionListener);

        // Rebinding the same date overwrites both entries, so the maps hold only the latest list
        // and adapter for each date.
        mHomeworks.put(cardDate, homeworks);
        mHomeworksAdapters.put(cardDate, homeworksAdapter);

        // Restore selected homeworks after loading data
        if (mSelectedHomeworksToRestore != null){
            Set<Homework> selectedHomeworksToRestoreForDate = mSelectedHomeworksToRestore.get(cardDate);

            if (selectedHomeworksToRestoreForDate != null){
                for (Homework h : selectedHomeworksToRestoreForDate)
                    homeworksAdapter.restoreSelectedItem(h);

                selectedHomeworksToRestoreForDate.clear();
            }

            // The date's entry is removed even when it held nothing, so a later rebind of this
            // card does not reselect again. Other dates keep their pending homeworks until their
            // own cards are bound.
            mSelectedHomeworksToRestore.remove(cardDate);
        }

        BetterLinearLayoutManager layoutManager = new BetterLinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Set on every bind because a recycled holder may still show the adapter of another date.
        holder.mHomeworksRecyclerView.setLayoutManager(layoutManager);
        holder.mHomeworksRecyclerView.setAdapter(homeworksAdapter);
    }

    @Override
    public int getItemCount(){
        return mDays.size();
    }

    public void onHomeworkAdded(Homework homework){
        Log.d(LOG_TAG, "onHomeworkAdded");

        List<Homework> cardHomeworks = mHomeworks.get(homework.getDeadline());
        HomeworksAdapter cardAdapter = mHomeworksAdapters.get(homework.getDeadline());

        // Only a card that has already been bound has a cached list and adapter. Otherwise nothing
        // happens here, and the homework appears when the card is next bound.
        if (cardHomeworks != null && cardAdapter != null){
            cardHomeworks.clear();
            // The list is reloaded rather than appended so the new homework takes its place in the
            // database's ordering. Its index in the reloaded list then tells the child adapter
            // where the insertion happened.
            cardHomeworks.addAll(HomeworksDatabaseHelper.getHomeworks(homework.getDeadline(), mDatabase));
            cardAdapter.notifyItemInserted(cardHomeworks.indexOf(homework));
        }
    }

    public void onHomeworkEdited(Homework homework){
        Log.d(LOG_TAG, "onHomeworkEdited");

        for (Map.Entry<Date, List<Homework>> entry : mHomeworks.entrySet()) {
            HomeworksAdapter homeworksAdapter = mHomeworksAdapters.get(entry.getKey());
            // indexOf and contains rely on Homework.equals to match the edited instance against
            // the cached one it replaces.
            int itempos = entry.getValue().indexOf(homework);

            // Every cached card is checked. The card the homework stays on updates it in place,
            // the card it left drops it, the card of its new deadline is reloaded, and any other
            // card is left alone. Example: moving a homework from Monday to Tuesday removes it
            // from Monday's list and reloads Tuesday's list.
            if(entry.getValue().contains(homework) && homework.getDeadline().equals(entry.getKey())){
                // Case: homework exist on that card & it doesn't been changes deadline

                entry.getValue().set(itempos, homework);
                homeworksAdapter.onItemChanged(itempos);

            } else if(entry.getValue().contains(homework) && !homework.getDeadline().equals(entry.getKey())){
                // Case: homework exist on that card & it's been changed deadline

                entry.getValue().remove(itempos);
                homeworksAdapter.onItemRemoved(itempos);

            } else if(!entry.getValue().contains(homework) && homework.getDeadline().equals(entry.getKey())){
                // Case: homework doesn't exist on that card & it's been changed deadline

                entry.getValue().clear();
                // Reloaded from the database because the homework's position among the new date's
                // items is not known until then.
                entry.getValue().addAll(HomeworksDatabaseHelper.getHomeworks(entry.getKey(), mDatabase));
                homeworksAdapter.notifyItemInserted(entry.getValue().indexOf(homework));
            }
        }
    }

    public void onHomeworkDeleted(Homework homework){
        Log.d(LOG_TAG, "onHomeworkDeleted");
        List<Homework> cardHomeworks = mHomeworks.get(homework.getDeadline());
        HomeworksAdapter cardAdapter = mHomeworksAdapters.get(homework.getDeadline());

        if (cardHomeworks != null && cardAdapter != null){
            // A homework that is not on the cached card gives -1 and is skipped.
            int itempos = cardHomeworks.indexOf(homework);

            if (itempos != -1){
                cardHomeworks.remove(itempos);
                cardAdapter.notifyItemRemoved(itempos);
            }
        }
    }

    public void onSubjectEdited(Subject subject){
        for (Map.Entry<Date, List<Homework>> entry : mHomeworks.entrySet()) {
            HomeworksAdapter homeworksAdapter = mHomeworksAdapters.get(entry.getKey());
            for (Homework h : entry.getValue()){
                // Homeworks whose subject equals the edited one receive the new Subject instance,
                // so their rows redraw with its updated values. Nothing changes when the subject
                // is flagged as deleted.
                if (h.getSubject().equals(subject) && !subject.isDeleted()){
                    h.setSubject(subject);
                    homeworksAdapter.onItemChanged(entry.getValue().indexOf(h));
                }
            }
        }
    }

    public void onSubjectDeleted(Subject subject){
        for (Map.Entry<Date, List<Homework>> entry : mHomeworks.entrySet()) {
            HomeworksAdapter homeworksAdapter = mHomeworksAdapters.get(entry.getKey());
            // Iterates over a snapshot copy because items are removed from the live list inside
            // the loop. The position is looked up in the live list each time, so earlier removals
            // are already accounted for.
            for (Homework h : new HashSet<>(entry.getValue())){
                if (h.getSubject().equals(subject) && subject.isDeleted()){
                    int itempos = entry.getValue().indexOf(h);

                    entry.getValue().remove(itempos);
                    homeworksAdapter.onItemRemoved(itempos);
                }
            }
        }
    }

    /**
     * Linear search over every cached card using equals. Homeworks of dates whose cards have not
     * been bound are never found.
     */
    public boolean containsHomework(Homework homeworkToSearch){
        for (List<Homework> homeworks : mHomeworks.values())
            for (Homework h : homeworks)
                if (h.equals(homeworkToSearch))
                    return true;
        return false;
    }

    /**
     * Stored for adapters created by later binds, and also pushed to every existing child adapter.
     */
    public void setHomeworksMultipleSelectionListener(HomeworksAdapter.HomeworksMultipleSelectionListener listener){
        mMultipleSelectionListener = listener;

        for (HomeworksAdapter adapter : mHomeworksAdapters.values())
            adapter.setMultipleSelectionListener(listener);
    }

    /**
     * Union of every child adapter's selection. The set keeps one copy of a homework reported by
     * more than one adapter.
     */
    public Set<Homework> getSelectedHomeworks(){
        Set<Homework> result = new HashSet<>();
        for (HomeworksAdapter ha : mHomeworksAdapters.values())
            result.addAll(ha.getSelectedHomeworks());
        return result;
    }

    public void unselectAllItems(){
        for (HomeworksAdapter ha : mHomeworksAdapters.values())
            ha.unselectAllItems();
        // Also drops any selection still waiting to be restored, so cards bound later come up
        // unselected.
        mSelectedHomeworksToRestore = null;
    }

    /**
     * Groups the given homeworks by deadline and replaces any earlier pending map. Nothing is
     * selected yet; each card is reselected when it is next bound. Example: two homeworks due
     * Monday and one due Friday give two entries, holding two homeworks and one homework.
     */
    public void restoreSelectedItems(Homework[] selectedHomeworks){
        mSelectedHomeworksToRestore = new HashMap<>();

        for (Homework h : selectedHomeworks){
            if (!mSelectedHomeworksToRestore.containsKey(h.getDeadline()))
                mSelectedHomeworksToRestore.put(h.getDeadline(), new HashSet<Homework>());
            mSelectedHomeworksToRestore.get(h.getDeadline()).add(h);
        }
    }
}
