package it.rentadex.ediary;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The old diary: the next days' tasks (WeekView) and the month calendar (MonthView) in two action
 * bar tabs, and a menu to add a task, the timetable and the class data. On start it sends the
 * queued task changes and downloads the class's tasks, subjects and timetable; the tabs are
 * redrawn when new tasks arrive.
 * It also holds the time helpers the old screens share.
 */
public class Diary extends FragmentActivity implements ActionBar.TabListener {

	public static final long ONE_MINUTE_MILLS = 60 * 1000L;
	public static final long ONE_HOUR_MILLS = 60 * ONE_MINUTE_MILLS;
	public static final long ONE_DAY_MILLS = 24 * ONE_HOUR_MILLS;

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary);
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new WeekView();
				return new MonthView();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		actionBar.addTab(actionBar.newTab().setText(R.string.WeekTab).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.MonthTab).setTabListener(this));
		sincronizza();
	}

	/**
	 * Sends the queued changes, then downloads tasks, deleted tasks, subjects and timetable.
	 */
	private void sincronizza() {
		ServerManager serverManager = new ServerManager(this);
		for (int[] elemento : serverManager.getDBManager().caricaCodaSync()) {
			if (elemento[0] == 1)
				serverManager.uploadTask(elemento[1], true);
			else if (elemento[0] == 2)
				serverManager.deleteTaskFromServer(elemento[1], true);
			else if (elemento[0] == 3)
				serverManager.editTask(elemento[1], true);
		}
		serverManager.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				aggiornaViste();
			}
		});
		serverManager.syncTasks(false);
		serverManager.syncDeletedTasks();
		serverManager.downloadSubjects(false);
		serverManager.getTimeSchedule(false);
	}

	/** Rebuilds the views of the two tabs, so they load the tasks again. */
	private void aggiornaViste() {
		if (isFinishing())
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof WeekView || f instanceof MonthView)
				ft.detach(f).attach(f);
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.diary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> schermata;
		switch (item.getItemId()) {
		case R.id.ab_addTask:
			schermata = TaskAdd.class;
			break;
		case R.id.ab_timeSchedule:
			schermata = TimeSchedule.class;
			break;
		case R.id.ab_classData:
			schermata = DatiClasse.class;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, schermata));
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
	}

	/** Today at the given hour and minute, in epoch milliseconds. */
	public static long getMillis(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The time (epoch milliseconds) written with a SimpleDateFormat pattern. */
	public static String unixToString(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
	}

	public static int dpsToPixels(Context context, int dps) {
		return (int) (dps * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
