package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.fragments.CalendarDiary;
import it.rentadex.ediary.fragments.Diary;
import it.rentadex.ediary.fragments.FragmentInteractionListener;
import it.rentadex.ediary.fragments.Grades;
import it.rentadex.ediary.fragments.TimeTable;

/**
 * Schermata principale della classe: diario, calendario, orario e voti, scelti dalla barra di
 * navigazione. Ogni sezione viene aggiunta la prima volta che si apre e poi solo nascosta, così i
 * risultati delle altre schermate e le sincronizzazioni raggiungono tutte le sezioni già create.
 */
public class MainActivity extends Activity implements FragmentInteractionListener
{

	private static final String DIARIO = "sezione_diario", CALENDARIO = "sezione_calendario",
			ORARIO = "sezione_orario", VOTI = "sezione_voti";
	private static final String[] SEZIONI = {DIARIO, CALENDARIO, ORARIO, VOTI};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principale);

		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigazione_sezioni);
		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item)
			{
				showSection(item.getItemId());
				return true;
			}
		});

		// After a recreation the fragment manager restores the sections, hidden ones included.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.contenitore_sezioni, Diary.newInstance(getIntent().getBooleanExtra("force_sync_on_start", false)), DIARIO)
					.commit();
		}
	}

	private void showSection(int itemId)
	{
		String tag;
		switch(itemId)
		{
			case R.id.sezione_calendario:
				tag = CALENDARIO;
				break;
			case R.id.sezione_orario:
				tag = ORARIO;
				break;
			case R.id.sezione_voti:
				tag = VOTI;
				break;
			default:
				tag = DIARIO;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for(String other : SEZIONI)
		{
			Fragment section = fragmentManager.findFragmentByTag(other);
			if(section != null && !other.equals(tag))
				transaction.hide(section);
		}
		Fragment section = fragmentManager.findFragmentByTag(tag);
		if(section != null)
			transaction.show(section);
		else if(tag.equals(CALENDARIO))
			transaction.add(R.id.contenitore_sezioni, CalendarDiary.newInstance(), tag);
		else if(tag.equals(ORARIO))
			transaction.add(R.id.contenitore_sezioni, TimeTable.newInstance(), tag);
		else if(tag.equals(VOTI))
			transaction.add(R.id.contenitore_sezioni, new Grades(), tag);
		else
			transaction.add(R.id.contenitore_sezioni, Diary.newInstance(false), tag);
		// Run now, so a second tap finds the section just added.
		transaction.commitNow();
	}

	/**
	 * @return la sezione con quel tag, o null se non è ancora stata aperta
	 */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T section(String tag)
	{
		return (T) getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_principale, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.apri_dati_classe:
				startActivity(new Intent(this, ClassInfo.class));
				return true;
			case R.id.apri_materie:
				startActivityForResult(new Intent(this, Subjects.class), 0);
				return true;
			case R.id.apri_impostazioni:
				startActivityForResult(new Intent(this, Settings.class), 2);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options)
	{
		// Started with the plain request code, so the result reaches every section below.
		startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The sections' editors are started with the activity's own request codes, so the results arrive here.
		// Each section acts only on the request codes it started (0 subjects, 1 hours, 2 settings,
		// 3 homeworks, 4 grades, 5 archived terms).
		if(requestCode >= 0 && requestCode <= 5)
		{
			for(String tag : SEZIONI)
			{
				Fragment section = section(tag);
				if(section != null)
					section.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog)
	{
		super.onPositiveButtonPressed(dialog);
		// CustomDialogFragment only calls the activity, so the archive dialog goes back to Grades.
		Grades grades = section(VOTI);
		if("archivia_periodo".equals(dialog.getTag()) && grades != null)
			grades.onPositiveButtonPressed(dialog);
	}

	@Override
	public void onBackPressed()
	{
		Fragment shown = null;
		for(String tag : SEZIONI)
		{
			Fragment section = section(tag);
			if(section != null && !section.isHidden())
				shown = section;
		}
		if(!(shown instanceof BackPressedFragmentInterceptor) || !((BackPressedFragmentInterceptor) shown).onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onSyncComplete(Bundle response)
	{
		super.onSyncComplete(response);
		Diary diary = section(DIARIO);
		if(diary != null)
			diary.onSyncComplete(response);
	}

	@Override
	protected void onSyncError()
	{
		Diary diary = section(DIARIO);
		if(diary != null)
			diary.onSyncError();
	}

	@Override
	protected void onHomeworkSync(Long ID)
	{
		Diary diary = section(DIARIO);
		CalendarDiary calendar = section(CALENDARIO);
		if(diary != null)
			diary.onHomeworkSync(ID);
		if(calendar != null)
			calendar.onHomeworkSync(ID);
	}

	@Override
	protected void onSubjectSync(Long ID)
	{
		Diary diary = section(DIARIO);
		CalendarDiary calendar = section(CALENDARIO);
		TimeTable timeTable = section(ORARIO);
		Grades grades = section(VOTI);
		if(diary != null)
			diary.onSubjectSync(ID);
		if(calendar != null)
			calendar.onSubjectSync(ID);
		if(timeTable != null)
			timeTable.onSubjectSync(ID);
		if(grades != null)
			grades.onSubjectSync(ID);
	}

	@Override
	protected void onTimeScheduleHourSync(Long ID)
	{
		TimeTable timeTable = section(ORARIO);
		if(timeTable != null)
			timeTable.onTimeScheduleHourSync(ID);
	}

	@Override
	protected void onGradeSync(Long ID)
	{
		Grades grades = section(VOTI);
		if(grades != null)
			grades.onGradeSync(ID);
	}

	@Override
	public Database getActivityDatabase()
	{
		return getDatabase();
	}

}
