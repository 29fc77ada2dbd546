/*
 * Shows, in an expandable list, the next seven days that have tasks, or shows a text view instead
 * when there are none. onCreateView creates the database manager and the shared day list, loads
 * the days and inflates the layout. onResume reloads that same list and attaches a new adapter, so
 * onCreateView must run first. onDestroy closes the database.
 */
package it.rentadex.ediary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WeekView extends Fragment {
	/**
	 * Created once in onCreateView and closed in onDestroy.
	 */
	private DatabaseManager dbManager;
	/**
	 * Each WeekView has its own; onCreateView replaces the list each time.
	 */
	private DiaryWeekViewListAdapter elvAdapter;
	/**
	 * Shared list of day timestamps, refilled in place by caricaGiorniConCompiti and handed to
	 * each new adapter.
	 */
	private ArrayList<Long> giorniConCompiti;
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		ExpandableListView lView = (ExpandableListView) getView().findViewById(R.id.expandableListView1);
		TextView ntTextView = (TextView) getView().findViewById(R.id.textView1);
		
		giorniConCompiti.clear();
		caricaGiorniConCompiti();
		
		// A fresh adapter is built on every resume, so the list shows the days just reloaded.
		elvAdapter = new DiaryWeekViewListAdapter(getActivity(),giorniConCompiti);
		lView.setAdapter(elvAdapter);
	
		elvAdapter.notifyDataSetChanged();
	    
	    // An empty list hides the list and shows the text view; otherwise the reverse.
	    if(giorniConCompiti.size() != 0){
	    	ntTextView.setVisibility(RelativeLayout.GONE);
	    	lView.setVisibility(RelativeLayout.VISIBLE);
	    } else {
	    	ntTextView.setVisibility(RelativeLayout.VISIBLE);
	    	lView.setVisibility(RelativeLayout.GONE);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (dbManager == null) dbManager = new DatabaseManager(getActivity());
		giorniConCompiti = new ArrayList<Long>();
		
		caricaGiorniConCompiti();
		
		View rootView = inflater.inflate(R.layout.week_view, container, false);
		ExpandableListView lView = (ExpandableListView) rootView.findViewById(R.id.expandableListView1);
		TextView ntTextView = (TextView) rootView.findViewById(R.id.textView1);
		
		elvAdapter = new DiaryWeekViewListAdapter(getActivity(),giorniConCompiti);
		lView.setAdapter(elvAdapter);
	
	    if(giorniConCompiti.size() != 0){
	    	ntTextView.setVisibility(RelativeLayout.GONE);
	    	lView.setVisibility(RelativeLayout.VISIBLE);
	    } else {
	    	ntTextView.setVisibility(RelativeLayout.VISIBLE);
	    	lView.setVisibility(RelativeLayout.GONE);
	    }
		
		return rootView;
		
	}
	
	@Override
	public void onDestroy() {
		// The database is closed here because it stays open for the fragment's whole life.
		dbManager.closeDB();
		super.onDestroy();
	}
	
	
	// Collects the next seven days (from tomorrow) that have at least one task, as 8:00 timestamps
	public void caricaGiorniConCompiti(){
		
		giorniConCompiti.clear();
		
		for(int i = 1; i <= 7; i++ ){
			// For i = 1 this asks for tasks from 0:00 to 23:59 tomorrow; i = 7 covers the same
			// hours a week ahead.
			ArrayList<Compito> compiti = dbManager.caricaCompiti(Diary.getMillis(0, 0) + (Diary.ONE_DAY_MILLS*i), Diary.getMillis(23, 59) + (Diary.ONE_DAY_MILLS*i) );
			
			if(compiti.size() != 0) giorniConCompiti.add(Diary.getMillis(8, 0) + (Diary.ONE_DAY_MILLS*i));
		}
		
	}
}
