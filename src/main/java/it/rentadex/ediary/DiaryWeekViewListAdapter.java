/*
 * Backs an expandable list where each group is a day and its children are that day's stored tasks.
 * The constructor reads one task list per day from DatabaseManager, keeping compiti in step with
 * giorni by index, and every view method then looks tasks up by group and child position. Group
 * rows show the date, the expanded state and a coloured initial for each task's subject; child
 * rows show the subject, the text and either a completed checkbox or a class-test icon. Toggling
 * the checkbox writes the new state to the database and reloads that day's list in place, and a
 * long press opens TaskAdd with the task id.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class DiaryWeekViewListAdapter extends BaseExpandableListAdapter {
    private Activity context;
    /**
     * Day timestamps, one per group; getGroupCount counts this list while compiti is built from it
     * only once, so it must not change size after construction or group positions run past
     * compiti.
     */
    private ArrayList<Long> giorni;
    private DatabaseManager dbManager;
    private Subjects.SubjectsManager subsManager;
    /**
     * Tasks per day at the same index as giorni; the checkbox handler refills an inner list in
     * place instead of replacing it.
     */
    private ArrayList<ArrayList<Compito>> compiti;

    public DiaryWeekViewListAdapter(Activity context, ArrayList<Long> giorni) {
        this.context = context;
        this.giorni = giorni;
        dbManager = new DatabaseManager(context);
        subsManager = new Subjects.SubjectsManager(context);
        compiti = new ArrayList<ArrayList<Compito>>();
        //load the tasks of each day, from 8 hours before to 15:59 after the day's timestamp
        for (int i = 0; i < giorni.size(); i++) {
            // The window is 23 hours 59 minutes wide; the checkbox handler repeats the same
            // bounds, and both must change together or a reload would show a different set of
            // tasks than the first load.
            compiti.add(dbManager.caricaCompiti(giorni.get(i) - Diary.ONE_HOUR_MILLS * 8L,
                    giorni.get(i) + Diary.ONE_HOUR_MILLS * 15L + Diary.ONE_MINUTE_MILLS * 59L));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return compiti.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // Child rows are recycled, so every property below is set in both branches; a value set in
        // only one branch would carry over to the next task shown in this row.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.detailed_tasks, null);
        }
        // The last child has its own background drawable, and the touch handlers later restore it
        // through the isLast flag captured here.
        if (isLastChild) {
            convertView.findViewById(R.id.singleItemContainer).setBackgroundResource(R.drawable.sublist_item_last);
        } else {
            convertView.findViewById(R.id.singleItemContainer).setBackgroundResource(R.drawable.sublist_item);
        }

        //subject name, coloured with the subject's colour
        final TextView nomeMateria = (TextView) convertView.findViewById(R.id.materia);
        // The colour comes from subject name to colour resource name via SubjectsManager, then to
        // a resource id with getIdentifier, then to the resource's text, which Color.parseColor
        // must accept (such as "#RRGGBB"); a name with no colour resource gives id 0 and getText
        // throws.
        String colorName = subsManager.getColorBySubjectName(compiti.get(groupPosition).get(childPosition).getNomeMateria());
        String colorId = (String) context.getResources().getText(context.getResources().getIdentifier(colorName, "color", context.getPackageName()));
        nomeMateria.setText(compiti.get(groupPosition).get(childPosition).getNomeMateria());
        nomeMateria.setTextColor(Color.parseColor(colorId));

        final TextView descrizione = (TextView) convertView.findViewById(R.id.descrizione);
        CheckBox completedCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
        ImageView compitoInClasse = (ImageView) convertView.findViewById(R.id.imageView1);
        // An empty content string shows the generic class-test label instead of a blank line.
        if (!compiti.get(groupPosition).get(childPosition).getContenuto().isEmpty()) {
            descrizione.setText(compiti.get(groupPosition).get(childPosition).getContenuto());
        } else {
            descrizione.setText(context.getResources().getString(R.string.ClassTest));
        }

        //class tests show an icon instead of the completed checkbox
        if (compiti.get(groupPosition).get(childPosition).getTipo() == 1) {
            completedCheckBox.setVisibility(View.GONE);
            compitoInClasse.setVisibility(View.VISIBLE);
        } else {
            completedCheckBox.setVisibility(View.VISIBLE);
            compitoInClasse.setVisibility(View.GONE);
        }

        // Strike-through is OR-ed in or masked out rather than assigned, so the TextViews' other
        // paint flags are kept.
        if (compiti.get(groupPosition).get(childPosition).isCompleted() == 1) {
            completedCheckBox.setChecked(true);
            nomeMateria.setPaintFlags(nomeMateria.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            descrizione.setPaintFlags(descrizione.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            completedCheckBox.setChecked(false);
            nomeMateria.setPaintFlags(nomeMateria.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            descrizione.setPaintFlags(descrizione.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        //toggle the completed state and reload the day's tasks
        completedCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // State is taken from the model, not from the checkbox, which has already toggled
                // when onClick runs.
                int currentState = compiti.get(groupPosition).get(childPosition).isCompleted();
                if (currentState == 0) {
                    nomeMateria.setPaintFlags(nomeMateria.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    descrizione.setPaintFlags(descrizione.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dbManager.changeCompletedtStatus(compiti.get(groupPosition).get(childPosition).getId(), true);
                } else {
                    nomeMateria.setPaintFlags(nomeMateria.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    descrizione.setPaintFlags(descrizione.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    dbManager.changeCompletedtStatus(compiti.get(groupPosition).get(childPosition).getId(), false);
                }
                // Reloading into the same list object gives this row's Compito the new completed
                // value the next time the row is bound.
                compiti.get(groupPosition).clear();
                compiti.get(groupPosition).addAll(dbManager.caricaCompiti(giorni.get(groupPosition) - Diary.ONE_HOUR_MILLS * 8L,
                        giorni.get(groupPosition) + Diary.ONE_HOUR_MILLS * 15L + Diary.ONE_MINUTE_MILLS * 59L));
            }

        });

        final View currentView = convertView;
        final boolean isLast = isLastChild;
        // This row-level listener returns true, consuming its events, and only swaps the pressed
        // and normal backgrounds on down and up.
        convertView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout line = (LinearLayout) currentView.findViewById(R.id.singleItemContainer);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isLast) {
                        line.setBackgroundResource(R.drawable.sublist_item_last_pressed);
                    } else {
                        line.setBackgroundResource(R.drawable.sublist_item_pressed);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    line.setBackgroundResource(R.drawable.sublist_item);
                    if (isLast) {
                        line.setBackgroundResource(R.drawable.sublist_item_last);
                    } else {
                        line.setBackgroundResource(R.drawable.sublist_item);
                    }
                }
                return true;
            }

        });

        final LinearLayout container = (LinearLayout) convertView.findViewById(R.id.singleItemContainer);
        // Returning false keeps the container's default touch handling, so it can still detect the
        // long press set below; this listener only drives the pressed look.
        container.setOnTouchListener(new View.OnTouchListener() {
            // Down position, kept per row so each move event is measured against it.
            float lastTouchX;
            float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isLast) {
                        container.setBackgroundResource(R.drawable.sublist_item_last_pressed);
                    } else {
                        container.setBackgroundResource(R.drawable.sublist_item_pressed);
                    }
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isLast) {
                        container.setBackgroundResource(R.drawable.sublist_item_last);
                    } else {
                        container.setBackgroundResource(R.drawable.sublist_item);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    //drop the pressed look once the finger moves more than 20px
                    float newX = event.getX();
                    float newY = event.getY();
                    // The test is per axis: moving from (100, 100) to (110, 125) is 25 px in Y,
                    // over 20, so the normal background returns although X moved only 10.
                    if (newY - lastTouchY > 20.0F || lastTouchY - newY > 20.0F || newX - lastTouchX > 20.0F
                            || lastTouchX - newX > 20.0F) {
                        if (isLast) {
                            container.setBackgroundResource(R.drawable.sublist_item_last);
                        } else {
                            container.setBackgroundResource(R.drawable.sublist_item);
                        }
                    }
                }
                return false;
            }

        });

        //long click opens the task for editing
        container.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent newActivity = new Intent(context, TaskAdd.class);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newActivity.putExtra("task_id", compiti.get(groupPosition).get(childPosition).getId());
                context.startActivity(newActivity);
                return true;
            }

        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // compiti must hold a list for every group position below getGroupCount.
        return compiti.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return compiti.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return giorni.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.card_style, null);
        }

        //day title, "Tomorrow" when the day is tomorrow
        TextView nomeGiorno = (TextView) convertView.findViewById(R.id.text1);
        // "Tomorrow" is used when the timestamp lies between Diary.getMillis(0, 0) and
        // Diary.getMillis(23, 59), each moved forward by one day; any other day shows the weekday
        // and date.
        if (Diary.getMillis(0, 0) + Diary.ONE_DAY_MILLS <= giorni.get(groupPosition)
                && giorni.get(groupPosition) <= Diary.getMillis(23, 59) + Diary.ONE_DAY_MILLS) {
            nomeGiorno.setText(context.getResources().getString(R.string.Tomorrow) + ", " + Diary.unixToString(giorni.get(groupPosition), "dd MMMM"));
        } else {
            nomeGiorno.setText(Diary.unixToString(giorni.get(groupPosition), "EEEE, dd MMMM"));
        }

        // This container is emptied before the loop below fills it, because a recycled group view
        // still holds the squares of the day it showed before.
        LinearLayout cardTitlesContainer = (LinearLayout) convertView.findViewById(R.id.subTitles);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageView1);
        // Expanded cards hide the row of initials, since the tasks are listed as children, and
        // turn the icon by 180 degrees; collapsed cards undo both.
        if (isExpanded) {
            convertView.findViewById(R.id.cardContainer).setBackgroundResource(R.drawable.card_espansa);
            convertView.findViewById(R.id.subTitles).setVisibility(View.GONE);
            icon.setRotation(180.0F);
        } else {
            convertView.findViewById(R.id.cardContainer).setBackgroundResource(R.drawable.card);
            convertView.findViewById(R.id.subTitles).setVisibility(View.VISIBLE);
            icon.setRotation(0.0F);
        }

        //one coloured square with the initial of each task's subject
        cardTitlesContainer.removeAllViews();
        for (int i = 0; i < compiti.get(groupPosition).size(); i++) {
            TextView tv = new TextView(context);
            String nomeMateria = compiti.get(groupPosition).get(i).getNomeMateria();
            String colorName = subsManager.getColorBySubjectName(nomeMateria);
            String colorId = (String) context.getResources().getText(context.getResources().getIdentifier(colorName, "color", context.getPackageName()));
            // Each square is 40 dp by 40 dp with a 2 dp gap on its right, converted to pixels by
            // Diary.dpsToPixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Diary.dpsToPixels(context, 40),
                    Diary.dpsToPixels(context, 40));
            lp.setMargins(0, 0, Diary.dpsToPixels(context, 2), 0);
            tv.setBackgroundColor(Color.parseColor(colorId));
            tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
            tv.setGravity(Gravity.CENTER);
            // The initial is the first character upper-cased in the default locale; an empty
            // subject name would make substring throw.
            tv.setText(nomeMateria.substring(0, 1).toUpperCase(Locale.getDefault()));
            tv.setTextColor(context.getResources().getInteger(android.R.color.white));
            tv.setLayoutParams(lp);
            cardTitlesContainer.addView(tv);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so the list delivers taps on them.
        return true;
    }
}
