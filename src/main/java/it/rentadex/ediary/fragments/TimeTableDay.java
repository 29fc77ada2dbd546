/*
 * Shows the timetable hours of one weekday as a list that can be reordered by dragging, and keeps
 * it in step with the database, the edit screens and sync events. onCreateView loads the day's
 * hours through the host's database and hands that same list object to the adapter, so later
 * reloads use clear and addAll to keep both views of the data identical. A finished drag writes
 * each hour whose position no longer matches its stored order, and onPause then queues a timetable
 * commit when sync is on. Activity results and sync callbacks reload or patch the list, notify the
 * adapter and let refreshLayout switch between the list and an empty-day placeholder.
 */
package it.rentadex.ediary.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.TimeScheduleManage;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.statics.CircleView;
import it.rentadex.ediary.statics.SimpleDividerItemDecoration;
import it.rentadex.ediary.statics.Utilities;

import java.util.Collections;
import java.util.List;

public class TimeTableDay extends Fragment {

    /**
     * Bundle key for the day id, written by newInstance and read back in onCreate so the id
     * survives the fragment being re-created.
     */
    private static final String ARG_ID_GIORNO = "arg_day_id";
    private List<TimeScheduleHour> mTimeSchedule;
    private int mDayId;
    private TimeScheduleAdapter mTimeScheduleAdapter;
    private int mEditingObjectPosition;
    private ItemTouchHelper mTouchHelper;
    /**
     * Set once a drag end rewrites at least one hour's order; onPause reads it to decide whether
     * the new order must be synced.
     */
    private boolean mHoursMoved = false;
    private FragmentInteractionListener mFragmentInteractionListener;

    public TimeTableDay() {
    }

    /**
     * The id also indexes the day_names string array in refreshLayout, so it must lie within that
     * array's range.
     */
    public static TimeTableDay newInstance(int id_giorno) {
        TimeTableDay fragment = new TimeTableDay();
        Bundle args = new Bundle();
        args.putInt(ARG_ID_GIORNO, id_giorno);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mDayId keeps its default of 0.
        if (getArguments() != null)
            mDayId = getArguments().getInt(ARG_ID_GIORNO);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reordering is already saved locally when the drag ends; this only queues a sync task
        // that commits the timetable, and only if some order changed and sync is enabled.
        if (mHoursMoved && ApiManager.isSyncEnabled(getContext()))
            ApiManager.addFirst(getContext(), SyncTask.COMMIT_TIMESCHEDULE, new SyncTaskOptions(false, false, false, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_giorno_orario, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // Needs the listener set in onAttach, which the fragment lifecycle runs before this
        // method.
        mTimeSchedule = TimeScheduleDatabaseHelper.getTimeSchedule(mDayId, mFragmentInteractionListener.getActivityDatabase());
        mTimeScheduleAdapter = new TimeScheduleAdapter(mTimeSchedule);
        RecyclerView rvMaterieOrario = (RecyclerView) inflatedView.findViewById(R.id.rvMaterieOrario);
        rvMaterieOrario.setHasFixedSize(true);
        rvMaterieOrario.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        rvMaterieOrario.setAdapter(mTimeScheduleAdapter);
        rvMaterieOrario.setLayoutManager(layoutManager);
        // Only vertical drags are enabled; swipe flags are 0, so onSwiped has nothing to handle.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP|ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Called for every step a dragged row passes over another, so the backing list is
                // reordered live during the drag; the adapter's return value is not used.
                mTimeScheduleAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // A non-idle state means a row was just picked up, so that row is highlighted;
                // clearView removes the highlight later.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
                    viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.white_pressed));
                else
                    // Drag finished: persist the new order of every moved hour
                    for (int i = 1; i <= mTimeScheduleAdapter.getItemCount(); i++) {
                        // Orders are 1-based, so the hour at list index i - 1 must have order i.
                        // Example: dragging the third of A(1), B(2), C(3) to the top gives C, A,
                        // B; C becomes 1, A 2 and B 3, and all three are written.
                        TimeScheduleHour so = mTimeSchedule.get(i - 1);
                        if (i != so.getOrder()) {
                            so.setOrder(i);
                            TimeScheduleDatabaseHelper.editHour(so, false, mFragmentInteractionListener.getActivityDatabase());
                            mHoursMoved = true;
                        }
                    }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                super.clearView(recyclerView, viewHolder);
            }
        };
        mTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mTouchHelper.attachToRecyclerView(rvMaterieOrario);
        // The freshly inflated view is passed in because getView() is not available until this
        // method has returned it.
        refreshLayout(inflatedView);
        return inflatedView;
    }

    private void refreshLayout(View fragmentView) {
        RecyclerView rvMaterie = (RecyclerView) fragmentView.findViewById(R.id.rvMaterieOrario);
        RelativeLayout ntsLayout = (RelativeLayout) fragmentView.findViewById(R.id.noTimeScheduleContainer);
        // The visibility checks make the switch happen only on a change between empty and
        // non-empty, so the random message is not picked again while the day stays empty.
        if (mTimeSchedule.isEmpty() && rvMaterie.getVisibility() != View.GONE) {
            rvMaterie.setVisibility(View.GONE);
            ntsLayout.setVisibility(View.VISIBLE);
            String[] daysOfWeek = getResources().getStringArray(R.array.day_names);
            // A random phrase from no_timeschedule_for_day is used as a format string and filled
            // with the name of this day.
            String noContentString = String.format(Utilities.pickRandomElement(getResources().getStringArray(R.array.no_timeschedule_for_day)), daysOfWeek[mDayId]);
            ((TextView) fragmentView.findViewById(R.id.no_content_placeholder)).setText(noContentString);
        } else if (!mTimeSchedule.isEmpty() && rvMaterie.getVisibility() == View.GONE) {
            rvMaterie.setVisibility(View.VISIBLE);
            ntsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mFragmentInteractionListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onSubjectSync(Subject subject) {
        // Sync events reuse the local edit path, keyed by subject id and deletion flag.
        onSubjectEdited(subject.getID(), subject.isDeleted());
    }

    private void onSubjectEdited(long id, boolean deleted) {
        if (deleted) {
            // Every hour of the subject goes. Walking backwards keeps the indexes still to visit
            // valid while hours are removed.
            for (int itempos = mTimeSchedule.size() - 1; itempos >= 0; itempos--)
                if (mTimeSchedule.get(itempos).getSubject().getID().equals(id)) {
                    // Each removal is announced at its own index, and refreshLayout swaps in the
                    // placeholder as soon as the last hour is gone.
                    mTimeSchedule.remove(itempos);
                    mTimeScheduleAdapter.notifyItemRemoved(itempos);
                    refreshLayout(getView());
                }
        } else {
            // Every hour using this subject is refreshed.
            for (TimeScheduleHour h : mTimeSchedule)
                if (h.getSubject().getID().equals(id)) {
                    // The subject is read again from the database; indexOf returns the first
                    // element equal to h, which gives the row to redraw.
                    h.setSubject(SubjectsDatabaseHelper.getSubject(h.getSubject().getID(), mFragmentInteractionListener.getActivityDatabase()));
                    mTimeScheduleAdapter.notifyItemChanged(mTimeSchedule.indexOf(h));
                }
        }
    }

    private void onHourAdded(long id) {
        // The whole day is reloaded because the new hour's position depends on the stored orders.
        mTimeSchedule.clear();
        mTimeSchedule.addAll(TimeScheduleDatabaseHelper.getTimeSchedule(mDayId, mFragmentInteractionListener.getActivityDatabase()));
        refreshLayout(getView());
        // When the list now holds exactly one hour, refreshLayout has just shown the list in place
        // of the placeholder and no insert is announced.
        if (mTimeSchedule.size() != 1) {
            // indexOfIdObject returns -1 when no hour has that id, for example the -1 default from
            // onActivityResult.
            int newelmpos = Utilities.indexOfIdObject(id, mTimeSchedule);
            if (newelmpos != -1)
                mTimeScheduleAdapter.notifyItemInserted(newelmpos);
        }
    }

    private void onHourEdited(long id) {
        mTimeSchedule.clear();
        mTimeSchedule.addAll(TimeScheduleDatabaseHelper.getTimeSchedule(mDayId, mFragmentInteractionListener.getActivityDatabase()));
        // The position is looked up after the reload so it reflects the hour's current place in
        // the order.
        int elmpos = Utilities.indexOfIdObject(id, mTimeSchedule);
        if (elmpos != -1)
            mTimeScheduleAdapter.notifyItemChanged(elmpos);
    }

    public void onHourDeleted(long id) {
        // The position is taken before reloading, since the deleted hour is absent from the
        // reloaded list.
        int elmpos = Utilities.indexOfIdObject(id, mTimeSchedule);
        mTimeSchedule.clear();
        mTimeSchedule.addAll(TimeScheduleDatabaseHelper.getTimeSchedule(mDayId, mFragmentInteractionListener.getActivityDatabase()));
        refreshLayout(getView());
        // When the list is now empty, refreshLayout has hidden it, so no removal is announced.
        if (!mTimeSchedule.isEmpty() && elmpos != -1)
            mTimeScheduleAdapter.notifyItemRemoved(elmpos);
    }

    public void onTimeScheduleHourSync(TimeScheduleHour hour) {
        // Events for other days are ignored. contains relies on TimeScheduleHour equality. A
        // deleted hour that is not in the list falls through to onHourEdited, where its lookup
        // returns -1 and nothing is redrawn.
        if (hour.getDayID() == mDayId)
            if (hour.isDeleted() && mTimeSchedule.contains(hour)) {
                onHourDeleted(hour.getID());
            } else if (!hour.isDeleted() && !mTimeSchedule.contains(hour))
                onHourAdded(hour.getID());
            else
                onHourEdited(hour.getID());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 carries arrays of edited or deleted subject ids; request code 1 is the
        // one used by ViewHolder.onClick for the hour edit screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            if (data.hasExtra("extra_subject_edited"))
                for (long l : data.getLongArrayExtra("extra_subject_edited"))
                    onSubjectEdited(l, false);
            if (data.hasExtra("extra_subject_deleted"))
                for (long l : data.getLongArrayExtra("extra_subject_deleted"))
                    onSubjectEdited(l, true);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Only the first matching extra is handled, so a result reports one hour change at a
            // time.
            if (data.hasExtra("extra_hour_added"))
                onHourAdded(data.getLongExtra("extra_hour_added", -1));
            else if (data.hasExtra("extra_hour_edited"))
                onHourEdited(data.getLongExtra("extra_hour_edited", -1));
            else if (data.hasExtra("extra_hour_deleted"))
                onHourDeleted(data.getLongExtra("extra_hour_deleted", -1));
        }
    }

    /**
     * Binds hours to rows and applies drag moves to the list it shares with the fragment.
     */
    private class TimeScheduleAdapter extends RecyclerView.Adapter<TimeScheduleAdapter.ViewHolder> {

        /**
         * Same list instance as the fragment's field, so reloads there and swaps here change the
         * same data.
         */
        private List<TimeScheduleHour> mTimeSchedule;

        public TimeScheduleAdapter(List<TimeScheduleHour> timeSchedule) {
            mTimeSchedule = timeSchedule;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.item_materia_orario, parent, false);
            ViewHolder viewHolder = new ViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            TimeScheduleHour singolaOra = mTimeSchedule.get(position);
            viewHolder.nameTextView.setText(singolaOra.getSubject().getName());
            TextView note_materia = viewHolder.noteTextView;
            if (!singolaOra.getNotes().isEmpty()) {
                note_materia.setVisibility(View.VISIBLE);
                note_materia.setText(singolaOra.getNotes());
            } else note_materia.setVisibility(View.GONE);
            // Color.parseColor throws IllegalArgumentException if the stored subject colour is not
            // a parsable colour string.
            viewHolder.circleView.setmColor(Color.parseColor(singolaOra.getSubject().getColor()));
            // The amount chooses the plural form and fills its placeholder, and the result is
            // upper-cased.
            viewHolder.amountTextView.setText(getResources().getQuantityString(R.plurals.ore, singolaOra.getAmount(), singolaOra.getAmount()).toUpperCase());
            viewHolder.firstCharsTextView.setText(Utilities.getFirstChars(singolaOra.getSubject().getName()));
            // Pressing the handle starts a drag at once, without the long press; returning false
            // leaves the event for other handlers. A new listener bound to this holder is set on
            // each bind.
            viewHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN)
                        mTouchHelper.startDrag(viewHolder);
                    return false;
                }
            });
        }

        /**
         * Moves one item by swapping neighbours so the items in between shift by one. Example:
         * from 1 to 3 in A, B, C, D gives A, C, B, D and then A, C, D, B.
         */
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mTimeSchedule, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mTimeSchedule, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public int getItemCount() {
            return mTimeSchedule.size();
        }


        /**
         * Holds the row views and opens the edit screen for the tapped hour.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public CircleView circleView;
            public TextView nameTextView;
            public TextView noteTextView;
            public final ImageView handleView;
            public TextView amountTextView;
            public TextView firstCharsTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.circleView = (CircleView) itemView.findViewById(R.id.circleview);
                this.nameTextView = (TextView) itemView.findViewById(R.id.nome_materia);
                this.noteTextView = (TextView) itemView.findViewById(R.id.note_materia);
                this.handleView = (ImageView) itemView.findViewById(R.id.handle_image);
                this.amountTextView = (TextView) itemView.findViewById(R.id.numero_ore);
                this.firstCharsTextView = (TextView) itemView.findViewById(R.id.subjectFirstChars);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The tapped position indexes the shared list, and the hour id and day id are sent
                // to the edit screen with request code 1, which onActivityResult handles.
                int position = getLayoutPosition();
                TimeScheduleHour so = mTimeSchedule.get(position);
                mEditingObjectPosition = position;
                Intent nIntent = new Intent(getContext(), TimeScheduleManage.class);
                nIntent.putExtra("extra_timehour_id", so.getID());
                nIntent.putExtra("extra_day_id", mDayId);
                getActivity().startActivityForResult(nIntent, 1);
            }

        }
    }

}
