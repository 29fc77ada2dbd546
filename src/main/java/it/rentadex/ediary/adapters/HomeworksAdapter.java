/*
 * Lists Homework items as rows showing the description, a circle with the subject's color and
 * initials, a test label and arrow, and a faded overlay when done. It also supports multiple
 * selection. mSelectedHomeworks holds the selected items. A long click toggles an item and reports
 * it to the HomeworksMultipleSelectionListener. While that listener counts any selected item a
 * plain tap toggles as well; otherwise a tap opens HomeworkView with request code 3. onItemRemoved
 * and onItemChanged notify a row and keep the selection set in step with the list.
 */
package it.rentadex.ediary.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.Activity;
import it.rentadex.ediary.activities.HomeworkView;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.statics.CircleView;
import it.rentadex.ediary.statics.Utilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.grantland.widget.AutofitTextView;

/**
 * Adapter per l'elenco dei compiti
 */
public class HomeworksAdapter extends RecyclerView.Adapter<HomeworksAdapter.ViewHolder> {

    /**
     * Selected items, matched by Homework equals and hashCode; each bind reads this set to draw
     * the selected state.
     */
    private Set<Homework> mSelectedHomeworks;
    private HomeworksMultipleSelectionListener mMultipleSelectionListener;
    private List<Homework> mHomeworks;
    private Context mContext;
    private HomeworksCardsAdapter mCardsAdapter;

    public HomeworksAdapter(List<Homework> homeworks, Context context, HomeworksCardsAdapter cardsAdapter) {
        mHomeworks = homeworks;
        mContext = context;
        mCardsAdapter = cardsAdapter;
        mSelectedHomeworks = new HashSet<>();
    }

    /**
     * The set is copied before clearing so the former selections can still be located and their
     * rows redrawn. Clearing first means those rebinds draw them unselected. Unlike onLongClick,
     * the listener is not told.
     */
    public void clearSelectedHomeworks() {
        Set<Homework> selectedHomeworks = new HashSet<>(mSelectedHomeworks);
        mSelectedHomeworks.clear();
        for (Homework h : selectedHomeworks) {
            notifyItemChanged(mHomeworks.indexOf(h));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Create a new View

        View vistaCompiti = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_compito, parent, false);

        ViewHolder vHolder = new ViewHolder(vistaCompiti);
        return vHolder;
    }

    @Override
    public void onBindViewHolder(HomeworksAdapter.ViewHolder viewHolder, int position) {

        Homework homework = mHomeworks.get(position);

        //Recupero la textview dell'item e gli cambio la descrizione
        TextView descrizione_compito = viewHolder.descrizioneAssignment;
        String descrizione = homework.getContent();
        if (!descrizione.isEmpty()) {
            //Se la descrizione non è vuota allora la metto e mostro la textview
            descrizione_compito.setText(descrizione);
            descrizione_compito.setVisibility(View.VISIBLE);
        } else {
            //Se la descrizione è vuota allora la textview viene nascosta
            descrizione_compito.setVisibility(View.GONE);
        }

        // Each state sets visibility both ways because a recycled holder keeps whatever the
        // previous item left.
        if (homework.isDone()) {
            viewHolder.homework_done_opacizer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.homework_done_opacizer.setVisibility(View.GONE);
        }

        //Se è stata trovata una materia allora utilizzo il colore della materia e il suo primo carattere
        if (homework.getSubject() != null) {
            viewHolder.cerchio_colorato.setmColor(Color.parseColor(homework.getSubject().getColor()));
            viewHolder.materiaAssignment.setText(Utilities.getFirstChars(homework.getSubject().getName()));
        } else {
            // Without a subject, the circle uses CircleView's default color and shows no initials.
            viewHolder.cerchio_colorato.setmColor(Color.parseColor(CircleView.defaultColor));
            viewHolder.materiaAssignment.setText("");
        }

        ImageView freccetta = viewHolder.espandi;
        TextView tipologia = viewHolder.tipologia;

        //se si tratta di un'interrogazione o di un compito in classe metto una specifica scritta nell'item.
        if (homework.getType() == Homework.ORAL_TEST) { //Interrogazione
            tipologia.setVisibility(View.VISIBLE);
            tipologia.setText(viewHolder.context.getResources().getString(R.string.interrogazione));
            descrizione_compito.setMaxLines(2);
            freccetta.setImageResource(R.drawable.ic_arrow_right_red);
        } else if (homework.getType() == Homework.WRITTEN_TEST) { //Compito in classe
            tipologia.setVisibility(View.VISIBLE);
            tipologia.setText(viewHolder.context.getResources().getString(R.string.compito_in_classe));
            descrizione_compito.setMaxLines(2);
            freccetta.setImageResource(R.drawable.ic_arrow_right_red);
        } else {
            // Tests keep two lines for the description and use the red arrow; other homework gets
            // three lines and the plain arrow.
            tipologia.setVisibility(View.GONE);
            descrizione_compito.setMaxLines(3);
            freccetta.setImageResource(R.drawable.ic_arrow_right);
        }
        // Selection overrides the subject look with a grey circle, a check image in place of the
        // initials and a highlighted background. An unselected row restores these, but a homework
        // without a subject keeps the default color set above.
        if (mSelectedHomeworks.contains(homework)) {
            viewHolder.selected_image.setVisibility(View.VISIBLE);
            viewHolder.materiaAssignment.setVisibility(View.GONE);
            viewHolder.cerchio_colorato.setmColor(Color.parseColor("#767676"));
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.diary_selected_item));
        } else {
            viewHolder.selected_image.setVisibility(View.GONE);
            viewHolder.materiaAssignment.setVisibility(View.VISIBLE);
            if (homework.getSubject() != null) {
                viewHolder.cerchio_colorato.setmColor(Color.parseColor(homework.getSubject().getColor()));
            }
            viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return mHomeworks.size();
    }

    public void setMultipleSelectionListener(HomeworksMultipleSelectionListener listener) {
        mMultipleSelectionListener = listener;
    }


    /**
     * Notifies the removal, then drops the first selected homework the list no longer contains and
     * stops. The loop walks a copy of the set, so removing from the set is allowed.
     */
    public void onItemRemoved(int itempos) {
        notifyItemRemoved(itempos);
        for (Homework h : new HashSet<>(mSelectedHomeworks)) {
            if (!mHomeworks.contains(h)) {
                mSelectedHomeworks.remove(h);
                break;
            }
        }
    }

    /**
     * HashSet.add keeps an existing equal element, so removing it first makes the set hold the
     * list's current instance at that position.
     */
    public void onItemChanged(int itempos) {
        notifyItemChanged(itempos);
        Homework item = mHomeworks.get(itempos);
        if (mSelectedHomeworks.contains(item)) {
            mSelectedHomeworks.remove(item);
            mSelectedHomeworks.add(item);
        }
    }

    /**
     * Returns a copy, so callers cannot change the selection set through it.
     */
    public Set<Homework> getSelectedHomeworks() {
        return new HashSet<>(mSelectedHomeworks);
    }

    /**
     * Iterates a copy so entries can be removed from the set during the loop; each row is then
     * redrawn unselected.
     */
    public void unselectAllItems() {
        for (Homework h : new HashSet<>(mSelectedHomeworks)) {
            mSelectedHomeworks.remove(h);
            notifyItemChanged(mHomeworks.indexOf(h));
        }
    }

    /**
     * Selects the homework only if the list contains an equal item, then redraws its row; the
     * listener is not told.
     */
    public void restoreSelectedItem(Homework homework) {
        if (mHomeworks.contains(homework)) {
            mSelectedHomeworks.add(homework);
            notifyItemChanged(mHomeworks.indexOf(homework));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        //Oggetti presenti nell'item
        private TextView descrizioneAssignment; //Descrizione del compito
        private CircleView cerchio_colorato; //Cerchio con le lettere della materia
        private AutofitTextView materiaAssignment; //Prime lettere della materia del compito
        private RelativeLayout boxAssignment; //Riquadro del compito
        private RelativeLayout tap_layout;
        private TextView tipologia; //Campo per specificare se si tratta di un compito in classe o un'interrogazione
        private ImageView espandi; //Freccetta a destra dell'item
        private Context context;
        private ImageView selected_image;
        private LinearLayout homework_done_opacizer;

        public ViewHolder(View itemView) {
            super(itemView);
            this.descrizioneAssignment = (TextView) itemView.findViewById(R.id.descrizione_compito);
            this.materiaAssignment = (AutofitTextView) itemView.findViewById(R.id.subjectFirstChars);
            this.cerchio_colorato = (CircleView) itemView.findViewById(R.id.circleview);
            this.boxAssignment = (RelativeLayout) itemView.findViewById(R.id.box_compito);
            this.tipologia = (TextView) itemView.findViewById(R.id.interrogazione);
            this.espandi = (ImageView) itemView.findViewById(R.id.imageView);
            this.context = itemView.getContext();
            this.selected_image = (ImageView) itemView.findViewById(R.id.item_selected_image);
            this.homework_done_opacizer = (LinearLayout) itemView.findViewById(R.id.homework_done_opacizer);
            this.tap_layout = (RelativeLayout) itemView.findViewById(R.id.tap_layout);

            // Clicks and long clicks are attached to the item_compito_row view inside the row, not
            // to the whole item view.
            itemView.findViewById(R.id.item_compito_row).setOnClickListener(this);
            itemView.findViewById(R.id.item_compito_row).setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While the listener reports any selected item, a tap toggles selection like a long
            // click. With no listener set, a tap always opens the homework.
            if (mMultipleSelectionListener != null && mMultipleSelectionListener.countSelectedItems() > 0) {
                onLongClick(view);
            } else {
                int position = getLayoutPosition();
                Homework clickedHomework = mHomeworks.get(position);
                Intent i = new Intent(mContext, HomeworkView.class);
                // HomeworkView receives the homework ID and is started for result with request
                // code 3, so mContext must be the app's Activity class.
                i.putExtra(HomeworkView.HOMEWORK_ID, clickedHomework.getID());
                ((Activity) mContext).startActivityForResult(i, 3);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Toggles the item at the holder's layout position and tells the listener after the
            // set changes. Returning true consumes the long click.
            int itempos = getLayoutPosition();
            Homework longClickedHomework = mHomeworks.get(itempos);
            if (mSelectedHomeworks.contains(longClickedHomework)) {
                mSelectedHomeworks.remove(longClickedHomework);
                if (mMultipleSelectionListener != null) {
                    mMultipleSelectionListener.onHomeworkUnselected(longClickedHomework);
                }
            } else {
                mSelectedHomeworks.add(longClickedHomework);
                if (mMultipleSelectionListener != null) {
                    mMultipleSelectionListener.onHomeworkSelected(longClickedHomework);
                }
            }
            notifyItemChanged(itempos);
            return true;
        }
    }

    /**
     * countSelectedItems decides in onClick whether a tap selects or opens; the other two methods
     * are called after mSelectedHomeworks changes.
     */
    public interface HomeworksMultipleSelectionListener {

        void onHomeworkSelected(Homework h);

        void onHomeworkUnselected(Homework h);

        int countSelectedItems();

    }

}
