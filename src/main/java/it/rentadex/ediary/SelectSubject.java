package it.rentadex.ediary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Chooses the subject of one timetable slot (extras "day_id" and "slot_id"), from the stored
 * subjects; the first row leaves the slot free.
 */
public class SelectSubject extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_subject);
		final int dayId = getIntent().getIntExtra("day_id", 0);
		final int slotId = getIntent().getIntExtra("slot_id", 0);
		final TimeSchedule.ScheduleManager scheduleManager = new TimeSchedule.ScheduleManager(getApplicationContext());

		setTitle(getResources().getStringArray(R.array.Hours)[slotId] + " " + getString(R.string.Hour) + " "
				+ leadingZeros(scheduleManager.getTime(0, dayId, slotId)) + "-" + leadingZeros(scheduleManager.getTime(1, dayId, slotId)));

		final ArrayList<String> subjects = new ArrayList<String>();
		subjects.add(getString(R.string.FreeHour));
		subjects.addAll(new Subjects.SubjectsManager(getApplicationContext()).getSubjectsOnlyName());
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, subjects));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// "Empty" is how the timetable stores a free slot.
				scheduleManager.updateDaySubjects(dayId, slotId, position == 0 ? "Empty" : subjects.get(position));
				finish();
			}
		});
	}

	/**
	 * Pads hours and minutes of an "H:M" time to two digits: "8:5" gives "08:05".
	 */
	public static String leadingZeros(String time) {
		String[] parts = time.split(":");
		String toReturn = "";
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				toReturn += ":";
			toReturn += parts[i].length() < 2 ? "0" + parts[i] : parts[i];
		}
		return toReturn;
	}
}
