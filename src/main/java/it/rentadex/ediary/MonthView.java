/*
 * Shows a month calendar in which days with stored tasks get a colored background, with a card
 * below listing the tasks of the last tapped day. Tapping a day loads that day's tasks from
 * DatabaseManager, and long-pressing a day or a task opens TaskAdd with either the date or the
 * task id. The shown month and year live in static fields updated by the calendar listener.
 * onResume reuses them to redraw highlights and also reloads the last tapped day, so the screen
 * reflects edits made in TaskAdd. The database handle is static and is closed and reopened on each
 * onCreateView.
 */
package it.rentadex.ediary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthView extends Fragment {

    private CaldroidFragment caldroidFragment = null;
    /**
     * Shared by all instances; onCreateView closes the previous handle before replacing it, and
     * onDestroy closes it.
     */
    private static DatabaseManager dbManager = null;
    private static Subjects.SubjectsManager subsManager = null;
    /**
     * Holds a 1-based month, the same convention used for the calendar arguments; it is 0 only
     * until onCreateView first runs.
     */
    private static int currentShowingMonth = 0;
    private static int currentShowingYear = 0;
    /**
     * Stays null until a day that has tasks is tapped, and loadCard does nothing while it is null.
     */
    private LinearLayout taskContainer;
    /**
     * Remembered so that onResume can reload the card for the same day.
     */
    private Date lastClickedDate = null;
    
    /**
     * Builds a calendar for the current month with weeks starting on Monday, puts it into the
     * calendar1 container, and attaches the listener that drives the task card. Calendar.MONTH is
     * 0-based, so for March it returns 2 and the +1 passes 3.
     */
    @Override
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	if (dbManager != null) dbManager.closeDB();
    	dbManager = new DatabaseManager(getActivity());
    	subsManager = new Subjects.SubjectsManager(getActivity());
    	final View rootView = inflater.inflate(R.layout.month_view, container, false);
    	
    	final Context appContext = getActivity();
    	caldroidFragment = new CaldroidFragment();
    	Bundle args = new Bundle();
    	Calendar cal = Calendar.getInstance();
    	args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
    	args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
    	args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
    	caldroidFragment.setArguments(args);
    	FragmentTransaction t = getFragmentManager().beginTransaction();
    	t.replace(R.id.calendar1, caldroidFragment);
    	t.commit();
    
    	
    	Calendar c = Calendar.getInstance();
        // Reset to today on every view creation, so a recreated view starts again on the current
        // month.
        currentShowingMonth = c.get(Calendar.MONTH) + 1;
        currentShowingYear = c.get(Calendar.YEAR);
    	CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
            	final TextView clickTo = (TextView) rootView.findViewById(R.id.clickTo);
            	final LinearLayout cardContainer = (LinearLayout) rootView.findViewById(R.id.cardContainer);
            		// Tasks from the start of the selected day up to 23:59
            		ArrayList<Compito> compiti = dbManager.caricaCompiti(date.getTime(), date.getTime() + (Diary.ONE_HOUR_MILLS*23) + (Diary.ONE_MINUTE_MILLS*59));
            		// Saved before the empty check, so onResume and loadCard can still refer to
            		// the day even when it had no tasks.
            		lastClickedDate = date;
            		if (compiti.size() != 0){
            			clickTo.setVisibility(View.GONE);
                		cardContainer.setVisibility(View.VISIBLE);
                    	TextView giorno = (TextView) rootView.findViewById(R.id.text1);
                    	giorno.setText(Diary.unixToString(date.getTime(), "EEEE, dd MMMM"));
            			
            			taskContainer = (LinearLayout) rootView.findViewById(R.id.tasksContainer);
                    	// loadCard removes earlier cards first, so tapping another day replaces
                    	// the list instead of appending to it.
                    	loadCard(compiti, taskContainer);
            		}
            		else{
            			clickTo.setVisibility(View.VISIBLE);
                		cardContainer.setVisibility(View.GONE);
            			DateFormat dF = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
                		String data = dF.format(date.getTime());
                		clickTo.setText(getResources().getString(R.string.NessunCompitoMonth) + " " +data);
            		}
            		
            	
            }   
            @Override
            public void onLongClickDate(Date date, View view) {
            	// Long-pressing a day opens the task editor with that day's time passed as
            	// forceDate.
            	Intent newActivity = new Intent(appContext, TaskAdd.class);
				newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newActivity.putExtra("forceDate", date.getTime());
				appContext.startActivity(newActivity);
            }
            
            @Override
            public void onChangeMonth(int month, int year) {
            	// Highlights are redrawn for the month the calendar just moved to, and the fields
            	// are then updated so onResume redraws the same month.
            	refreshHighlights(month, year);
            	currentShowingMonth = month;
            	currentShowingYear = year;
            }

            @Override
            public void onCaldroidViewCreated() {
            	super.onCaldroidViewCreated();
            	// Applies highlights once the calendar grid exists, using the month and year set
            	// earlier in onCreateView.
            	refreshHighlights(currentShowingMonth, currentShowingYear);
            }

        };
        caldroidFragment.setCaldroidListener(listener);
        return rootView;
		}
    @Override
    public void onDestroy(){
    	dbManager.closeDB();
    	super.onDestroy();
    }
    /**
     * Fetches the days of the given 1-based month that have tasks, paints each with the lightSky
     * color, then calls refreshView to redraw the grid.
     */
    public void refreshHighlights(int month, int year){
    	ArrayList<Date> toHighlight = dbManager.getDatesWithTasks(month, year);
    	// Days that no longer have tasks lose their background.
    	caldroidFragment.getBackgroundForDateTimeMap().clear();
    	for (int i=0;i<toHighlight.size();i++){
    		caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.lightSky), toHighlight.get(i));
    	}
    	caldroidFragment.refreshView();
    }
    @Override
    public void onResume(){
    	super.onResume();
    	if(caldroidFragment != null){
    		refreshHighlights(currentShowingMonth, currentShowingYear);
    		// Reloads the last tapped day's tasks so changes made while away show up; if that day
    		// never had tasks, taskContainer can still be null and loadCard skips it.
    		if (lastClickedDate != null && dbManager != null){
    			ArrayList<Compito> compiti = dbManager.caricaCompiti(lastClickedDate.getTime(), lastClickedDate.getTime() + (Diary.ONE_HOUR_MILLS*23) + (Diary.ONE_MINUTE_MILLS*59));
    			loadCard(compiti, taskContainer);
    		}
    	}
    }
    
    /**
     * Fills taskContainer with one inflated card per task. Each card colors the subject name,
     * marks type 1 tasks with an icon, and attaches press feedback and a long-press link to the
     * editor.
     */
    public void loadCard(ArrayList<Compito> compiti, LinearLayout taskContainer){
    
    	if (taskContainer != null){
    		taskContainer.removeAllViews();
    		// If the reloaded day now has no tasks, the card is hidden and the hint says so.
    		if (compiti.size() == 0){
    			((LinearLayout)taskContainer.getParent()).setVisibility(View.GONE);
    			TextView clickTo = (TextView) getView().findViewById(R.id.clickTo);
    			clickTo.setVisibility(View.VISIBLE);
    			clickTo.setText(getResources().getString(R.string.NessunCompitoMonth) + " " + new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(lastClickedDate));
    		}
    		for(int i=0;i<compiti.size();i++){	
            	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	final View rootView = inflater.inflate(R.layout.monthview_detailed_task, taskContainer, false);
            	
            	TextView nomeMateria = (TextView) rootView.findViewById(R.id.materia);
            	nomeMateria.setText(compiti.get(i).getNomeMateria());
            	// The subject's color name is looked up as a color resource in this package, its
            	// text is read, and that text is parsed by Color.parseColor.
            	String colorName = subsManager.getColorBySubjectName(compiti.get(i).getNomeMateria());              	
            	String colorId = (String) getActivity().getResources().getText(getActivity().getResources().getIdentifier(colorName , "color", getActivity().getPackageName()));
            	nomeMateria.setTextColor(Color.parseColor(colorId));
            	TextView descrizione = (TextView) rootView.findViewById(R.id.descrizione);
            	descrizione.setText(compiti.get(i).getContenuto());
	
            	// Type 1 tasks show the extra icon, and a task with empty content shows the
            	// ClassTest label in place of a description.
            	if (compiti.get(i).getTipo() == 1){
            		rootView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
            	}
            	if (compiti.get(i).getContenuto().isEmpty())
            		descrizione.setText(getActivity().getResources().getString(R.string.ClassTest));
        	
            	// The index and list are captured in final locals, so the long-press listener
            	// opens the task shown on this card.
            	final int h=i;
            	final LinearLayout detContainer = (LinearLayout) rootView.findViewById(R.id.mw_detailed_conainer);
            	// Highlight while pressed; clear on release or when the finger moves away
            	detContainer.setOnTouchListener(new View.OnTouchListener() {
            		// Position of the last ACTION_DOWN, used to tell a press from a drag.
            		float lastTouchX, lastTouchY;
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction()==MotionEvent.ACTION_DOWN){
								detContainer.setBackgroundColor(getResources().getColor(R.color.lightSky));
								lastTouchX=event.getX(); lastTouchY=event.getY();
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
								detContainer.setBackgroundResource(android.R.color.white);
							else if (event.getAction() == MotionEvent.ACTION_MOVE){
								float cx = event.getX(); float cy = event.getY();
								// Moving more than 20 pixels along either axis clears the
								// highlight: a move from (100,100) to (125,100) differs by 25 in x
								// and clears it, while a move to (110,110) keeps it.
								if (cy-lastTouchY > 20 || lastTouchY-cy > 20 || cx-lastTouchX > 20 || lastTouchX-cx > 20)
									detContainer.setBackgroundResource(android.R.color.white);
							}
							// Returning false leaves the event unconsumed, so the view's own
							// handling, including the long click below, still runs.
							return false;
						}
            		
        		});
            	final Context ctx = getActivity();
            	final ArrayList<Compito> cmpt = compiti;
            	detContainer.setOnLongClickListener(new View.OnLongClickListener() {
 					@Override
 					public boolean onLongClick(View v) {
 						Intent newActivity = new Intent(ctx, TaskAdd.class);
		 				newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 				// TaskAdd receives the id of the task to edit, whereas a long press on a
		 				// day sends forceDate instead.
		 				newActivity.putExtra("task_id", cmpt.get(h).getId());
		 				ctx.startActivity(newActivity);
 						return true;
 					}
 				});
            	
            	taskContainer.addView(rootView);
    		}
    		
    }
    }
}
