/*
 * Adds, renames, recolors or deletes one school subject, keeping all subjects in the default
 * shared preferences under "classSettings_subjects" as "name:colorName|" entries. onCreate picks
 * add or edit mode from whether the launching intent carries extras. It then fills the color
 * spinner from the app's color resources and, in edit mode, preselects the subject's stored color.
 * The action bar drives the work: save checks the name and rewrites the preference string, while
 * delete goes ahead only when the database reports no tasks for the subject. A rename is also
 * pushed to the timetable, the database and a "subjects_toSync" queue.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubjectAddManage extends Activity {
	
	ServerManager serverManager;
	DatabaseManager dbManager;
	TimeSchedule.ScheduleManager scheduleManager;
	/**
	 * Name of the subject being edited, taken from the "current_subject" extra; it stays null in
	 * add mode and is the key used to find the subject's entry in the preference string.
	 */
	String editCurrSubject = null;
	/**
	 * Decides titles, visible menu items, spinner preselection and which save branch runs; it is
	 * set once in onCreate and never changes afterwards.
	 */
	private boolean editingMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject_add_manage);
		
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("5E36503F0986CB9B3261F0E6C177D95D")
			.addTestDevice("933E4CF9BDE29B2EF0A5530CA8671C5A")
			.build();
		adView.loadAd(adRequest);
		
		// Any extras at all switch to edit mode, even without "current_subject". This must run
		// before adaptSpinner and setTitle, because both read editingMode.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			editingMode = true;
			editCurrSubject = getIntent().getStringExtra("current_subject");
		}
		
		adaptSpinner();
		
		if(!editingMode) //Add mode
		{
			setTitle(getString(R.string.AddSubject));
		}
		else //Edit mode
		{
			setTitle(getString(R.string.EditSubject));
			EditText editText = (EditText) findViewById(R.id.editText1);
			editText.setText(editCurrSubject);
			// Puts the cursor after the existing name so the user can keep typing at the end.
			editText.setSelection(editText.getText().length());
		}
		
		// The managers are created after adaptSpinner, which is safe because adaptSpinner builds
		// its own SubjectsManager and uses none of these fields.
		scheduleManager = new TimeSchedule.ScheduleManager(getApplicationContext());
		dbManager = new DatabaseManager(getApplicationContext());
		serverManager = new ServerManager(getApplicationContext()); 
	}
	
	@Override
	public void onDestroy()
	{
		dbManager.closeDB();
		super.onDestroy();
	}
	
	public void adaptSpinner()
	{
		ArrayList<NameValuePair> colors = new ArrayList<NameValuePair>();

		/* Carica tutti i colori di questa app in un array */
		try {
			// Reads every static field of the app's generated R$color class; each field value is a
			// color resource id, and getString returns that color as text, which SpinnerAdapter
			// later parses.
			final Field[] fields = Class.forName(this.getPackageName() + ".R$color").getDeclaredFields();
			for (final Field field : fields) {
				String colorName = field.getName();
				int colorId = field.getInt(null);
				String color = getResources().getString(colorId).toString();
				// Only the subject palette is kept: the pair's name is the resource field name,
				// which is what the preferences store, and its value is the color text used for
				// drawing. If one of the catches below fires, the list keeps whatever was gathered
				// up to that point.
				if (colorName.contains("coloreMateria"))
					colors.add(new BasicNameValuePair(colorName, color));
			}
		} 
		catch (final ClassNotFoundException e) {
		} 
		catch (final IllegalArgumentException e) {
		} 
		catch (final IllegalAccessException e) {
		}

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		SpinnerAdapter spAdapter = new SpinnerAdapter(getApplicationContext(), R.layout.subjectmanage_spinneritem, colors);

		spinner.setAdapter(spAdapter);
		if (editingMode) {
			Subjects.SubjectsManager sManager = new Subjects.SubjectsManager(getApplicationContext());
			// Rebuilds the same name/value pair the loop above built for this color, so
			// getPosition can find it through BasicNameValuePair equality, which compares both
			// name and value.
			String relativeColor = sManager.getColorBySubjectName(editCurrSubject);
			String colorId = (String) getApplicationContext().getResources().getText(
					getApplicationContext().getResources().getIdentifier(relativeColor, "color",
					getApplicationContext().getPackageName()));
			int spinnerPosition = spAdapter.getPosition(new BasicNameValuePair(relativeColor, colorId));
			spinner.setSelection(spinnerPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subject_add_manage, menu);
		
		// In edit mode the cancel action is swapped for a delete action; add mode keeps the menu
		// as inflated.
		if(editingMode)
		{
			MenuItem item1 = menu.findItem(R.id.action_discard);
			item1.setEnabled(true);
			item1.setVisible(true);
			
			MenuItem item2 = menu.findItem(R.id.action_cancel);
			item2.setEnabled(false);
			item2.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_discard:
			{
				final SubjectAddManage manage = this;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				
				String subjectsString = sharedPref.getString("classSettings_subjects", null);
				// Deletion is refused whenever the database still has tasks for this subject; the
				// alert branch below handles that case.
				boolean isUsed = dbManager.tasksWithSubject(editCurrSubject);
				
				if(!isUsed)
				{
					//Elimino la materia
					String newString = "";
					if(subjectsString != null)
					{
						// Rebuilds the list without the deleted subject. For example, deleting Art
						// from "Math:c1|Art:c2|" gives "Math:c1|". Each non-empty entry must
						// contain a ":".
						String[] subjectsSplit = subjectsString.split("\\|");
						for(int i=0; i<subjectsSplit.length; i++)
						{
							if(subjectsSplit[i] != null && !subjectsSplit[i].isEmpty())
							{
								String[] splitNameColor = subjectsSplit[i].split(":");
								if(!splitNameColor[0].equals(editCurrSubject))
									newString += splitNameColor[0] + ":" + splitNameColor[1] + "|";
							}
						}
					}
					// Timetable slots that held the subject become "Empty" and its homework rows
					// are removed before the shorter list is committed and the screen closes.
					scheduleManager.replaceSubject(editCurrSubject, "Empty");
					dbManager.deleteHomework(editCurrSubject);
					SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					sharedPrefEditor.putString("classSettings_subjects", newString);
					sharedPrefEditor.commit();
					finish();
				}
				else
				{
					//Non posso eliminare la materia perche' e' usata in compiti
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.DeleteDenied))
					   .setMessage(getResources().getString(R.string.DeleteDeniedDescription));
					builder.setIcon(R.drawable.ic_action_error);
	
					// Pressing OK closes the editor as well. The listener uses the captured outer
					// activity because this inside the anonymous class is the listener itself.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							manage.finish();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				return true;
			}
				
		case R.id.action_cancel:
				super.onBackPressed();
				return true;
				
		case R.id.action_save:
			{
				EditText textView = (EditText) this.findViewById(R.id.editText1);
				String newName = textView.getText().toString();
				Subjects.SubjectsManager sManager = new Subjects.SubjectsManager(getApplicationContext());
				
				if(newName == null) //Se non e' stato inserito nulla torno indietro
				{
					super.onBackPressed();
				}
				else
				{
					// Both characters are the separators of the stored string, so allowing them
					// would split one subject into broken entries.
					if(newName.contains("|") || newName.contains(":")) //Caratteri non ammessi
					{
						Toast mustCompleteToast = Toast.makeText(this, getString(R.string.NameError), Toast.LENGTH_LONG);		
						mustCompleteToast.show();
					}
					else
					{
						if(newName.isEmpty())
						{
							//Not all fields are compiled
							Toast mustCompleteToast = Toast.makeText(this, R.string.CompileAllForms, Toast.LENGTH_LONG);		
							mustCompleteToast.show();
						}
						else
						{
							// Duplicate names are refused, except the edited subject keeping its own name.
							if(sManager.checkSubjectExistence(newName) && !(editingMode && newName.equals(editCurrSubject)))
							{
								//Subject already existent 
								Toast mustCompleteToast = Toast.makeText(this, R.string.SubjectAlreadyPresent, Toast.LENGTH_LONG);		
								mustCompleteToast.show();
							}
							else
							{
								if(!editingMode)
								{
									if ( !(newName == null || newName.isEmpty()) )
									{
										String newSubjectsString ="";
										SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
										String subjectsString = sharedPref.getString("classSettings_subjects", null);
										
										Spinner spinner = (Spinner) findViewById(R.id.spinner1);
										// The selected pair's text form is "name=value", so the
										// first part is the color field name; for instance
										// "coloreMateria_x=#ff112233" gives "coloreMateria_x".
										String[] spinnerValueSplit = spinner.getSelectedItem().toString().split("=");
										
										if(subjectsString != null)
										{
											// Every stored entry ends with "|", so appending keeps
											// the format, and the new subject goes to the end of
											// the list.
											newSubjectsString += subjectsString + newName + ":" + spinnerValueSplit[0] + "|";
										}
										else
											newSubjectsString += newName + ":" + spinnerValueSplit[0] + "|";
										
										SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
										sharedPrefEditor.putString("classSettings_subjects", newSubjectsString);
										sharedPrefEditor.commit();
										super.onBackPressed();
									}
								}
								else //Editing mode
								{
									SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									String subjectsString = sharedPref.getString("classSettings_subjects", null);
									String newString = "";
									Spinner spinner = (Spinner) findViewById(R.id.spinner1);
									// Reads the color field name straight from the selected pair,
									// which gives the same value the add branch gets by splitting
									// its text form.
									NameValuePair spinnerValue = (NameValuePair) spinner.getSelectedItem();
									if(subjectsString != null)
									{
										String[] subjectsSplit = subjectsString.split("\\|");
										for(int i=0; i<subjectsSplit.length; i++)
										{
											if(subjectsSplit[i] != null && !subjectsSplit[i].isEmpty())
											{
												String[] splitNameColor = subjectsSplit[i].split(":");
												// The edited entry is replaced where it stands, so
												// the subject keeps its place in the list; every
												// other entry is copied unchanged.
												if(splitNameColor[0].equals(editCurrSubject))
													newString += newName + ":" + spinnerValue.getName() + "|";
												else
													newString += splitNameColor[0] + ":" + splitNameColor[1] + "|";
											}
										}
									}
									
									scheduleManager.replaceSubject(editCurrSubject, newName);
									dbManager.updateSubjectsName(editCurrSubject, newName);
									
									//Salvo la riga da aggiornare sul server
									String subjects_toUpdate = sharedPref.getString("subjects_toSync", null);
									// Each rename adds an "old:new|" pair to the sync queue, so
									// several renames build up in order until the queue is
									// consumed.
									if(subjects_toUpdate != null)
										subjects_toUpdate += editCurrSubject + ":" + newName + "|";
									else
										subjects_toUpdate = editCurrSubject + ":" + newName + "|";
										
									
									SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
									sharedPrefEditor.putString("classSettings_subjects", newString);	
									sharedPrefEditor.putString("subjects_toSync", subjects_toUpdate);
									// A single commit writes both the new subject list and the
									// sync queue together.
									sharedPrefEditor.commit();

									// Returns to the subject list, whose onResume reloads from the
									// preferences and so shows the change.
									super.onBackPressed();
								}
							}
						}
					}
				}
				return true;
			}
				
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws each color pair as a colored border, using the same layout for the closed spinner and
	 * its dropdown. A new row is inflated on every call.
	 */
	public class SpinnerAdapter extends ArrayAdapter<NameValuePair> {
        private ArrayList<NameValuePair> objects;
        public SpinnerAdapter(Context ctx, int txtViewResourceId, ArrayList<NameValuePair> objects) {
            super(ctx, txtViewResourceId, objects);
            
            this.objects = objects;
        }
        
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {          
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.subjectmanage_spinneritem, parent, false);         
            
            // Uppercasing with Locale.US keeps the hex text the same on every device locale before
            // Color.parseColor reads it.
            int colorCode = Color.parseColor(objects.get(position).getValue().toUpperCase(Locale.US));
                          
            BorderView borderView = (BorderView) mySpinner.findViewById(R.id.borderView1);
            borderView.setBackgroundColor(colorCode);

            return mySpinner;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

}
