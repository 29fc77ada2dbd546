/*
 * Lists the saved subjects and hosts SubjectsManager, which parses the "classSettings_subjects"
 * preference string of "name:colorName|" entries for any screen that needs subjects. The activity
 * rebuilds its list on create and again on every resume, so changes made in SubjectAddManage
 * appear once the user comes back. The add action and a row tap both open SubjectAddManage; a row
 * tap also passes the subject name as an extra, which puts that screen into edit mode.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Subjects extends Activity {
	
	private SubjectsManager csManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subjects);
		
		csManager = new SubjectsManager(getApplicationContext());
		
		inizializeListView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		inizializeListView();

        ListView listView = (ListView) findViewById(R.id.listView1);	
        // The description text is cleared only when at least one subject exists; with an empty
        // list it stays as laid out.
        if(listView.getCount() != 0)
        {
			TextView descriptionTextView = (TextView) findViewById(R.id.textView1);
			descriptionTextView.setText("");
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subjects, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// No extras are attached here, so SubjectAddManage opens in add mode.
		case R.id.ab_addSubject:
				Intent newActivity = new Intent(getApplicationContext(), SubjectAddManage.class);
				newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newActivity);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Each row shows a subject name with a border colored from the color resource named by the
	 * pair's value.
	 */
	private static class listItemAdapter extends ArrayAdapter<NameValuePair>
    {
		private Context appContext;
		private ArrayList<NameValuePair> subjects;
		
		public listItemAdapter(Context context, ArrayList<NameValuePair> values)
		{
			super(context, R.layout.subjects_listitem, values);
			this.appContext = context;
			this.subjects = values;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.subjects_listitem, parent, false);
			
			TextView text1 = (TextView)rowView.findViewById(R.id.textView1);
        	text1.setText(subjects.get(position).getName());
        	
        	text1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        	text1.setSingleLine(true);
        	text1.setMarqueeRepeatLimit(5);
        	// Marquee text only scrolls while the view is selected, so long names move instead of
        	// being cut off.
        	text1.setSelected(true);  
        	
        	// Resolves the stored color field name to its resource id, reads the resource's color
        	// text, then parses it. A name that has no matching resource cannot be resolved here.
        	String colorId = (String) appContext.getResources().getText(appContext.getResources().getIdentifier(subjects.get(position).getValue(), "color", appContext.getPackageName()));
        	BorderView borderView = (BorderView) rowView.findViewById(R.id.borderView1);
        	borderView.setBackgroundColor(Color.parseColor(colorId));
			
			return rowView;
		}
    }
	
	private void inizializeListView()
    {	
        ListView listView = (ListView) findViewById(R.id.listView1);	      
        
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // Builds a fresh list from the preferences on every call, so no stale adapter data
        // survives a resume.
        list = csManager.getSubjects();
        
        listItemAdapter liAdapter = new listItemAdapter(getApplicationContext(), list);
        
        listView.setAdapter(liAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

	            Intent newActivity = new Intent(getApplicationContext(), SubjectAddManage.class);
	            newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	            TextView textView = (TextView) view.findViewById(R.id.textView1);
	            BorderView borderView = (BorderView) view.findViewById(R.id.borderView1);
	            
	            // The row's displayed name becomes "current_subject", which SubjectAddManage
	            // matches against the stored names.
	            String currSubject = textView.getText().toString();
	            String currColor = borderView.getBackground().toString();
	            
	            newActivity.putExtra("current_subject", currSubject);
	            newActivity.putExtra("current_color", currColor);
	            Subjects.this.startActivity(newActivity);
            }
        });
    }
	
	//////////////////////
	///Manager
	//////////////////////
	
	public static class SubjectsManager
	{
		private Context appContext;
		
		public SubjectsManager(Context appContext)
		{
			this.appContext = appContext;
		}
		
		/**
		 * The match is exact and case-sensitive on the name part only, and the loop returns as
		 * soon as it finds one. A missing or empty preference gives false.
		 */
		public boolean checkSubjectExistence(String subjectName)
		{
			boolean toReturn = false;
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
			String subjectsString = sharedPref.getString("classSettings_subjects", null);
			
			if(subjectsString != null && !subjectsString.isEmpty())
			{
				String[] subSplit = subjectsString.split("\\|"); 	
				for(int i=0; i<subSplit.length; i++)
				{
					if(subSplit[i] != null && !subSplit[i].isEmpty())
					{
						String[] splitNameColor = subSplit[i].split(":");
						if(splitNameColor[0].equals(subjectName))
							return true;
					}
				}
			}
			return toReturn;
		}
		
		public String getColorBySubjectName(String subjectName)
		{
			// This default color name is returned when the preference is missing or empty, or when
			// no entry matches. If names repeat, the last match wins.
			String toReturn = "coloreMateria_aBORDEAUX";
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
			String subjectsString = sharedPref.getString("classSettings_subjects", null);
			
			if(subjectsString != null && !subjectsString.isEmpty())
			{
				String[] subSplit = subjectsString.split("\\|"); 	
				for(int i=0; i<subSplit.length; i++)
				{
					if(subSplit[i] != null && !subSplit[i].isEmpty())
					{
						String[] splitNameColor = subSplit[i].split(":");
						if(splitNameColor[0].equals(subjectName))
							toReturn = splitNameColor[1];
					}
				}
			}
			return toReturn;
		}
		
		/**
		 * Returns the names in the same stored order as getSubjects.
		 */
		public ArrayList<String> getSubjectsOnlyName()
		{
			ArrayList<NameValuePair> subjects = new ArrayList<NameValuePair>();
			ArrayList<String> toReturn = new ArrayList<String>();
			
			subjects = this.getSubjects();
			
			for(int i=0; i<subjects.size(); i++)
			{
				toReturn.add(subjects.get(i).getName());
			}
			
			
			return toReturn;
		}
		
		public ArrayList<NameValuePair> getSubjects()
		{
			ArrayList<NameValuePair> subjects = new ArrayList<NameValuePair>();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
			
			String subjectsString = null;
			subjectsString = sharedPref.getString("classSettings_subjects", null);
			
			if(subjectsString != null)
			{
				// Java's split drops trailing empty strings, so "Math:c1|Art:c2|" yields two
				// entries, and an empty preference yields a single empty entry that the check
				// below skips.
				String[] subjectsSplit = subjectsString.split("\\|");
				for(int i=0; i<subjectsSplit.length; i++)
				{
					if(subjectsSplit[i] != null && !subjectsSplit[i].isEmpty())
					{
						String[] splitNameColor = subjectsSplit[i].split(":");
						subjects.add(new BasicNameValuePair(splitNameColor[0], splitNameColor[1]));
					}
				}
			}
			return subjects;
		}

	}
}
