/*
 * Static helpers read and write the activities and members tables through a Database's readable or
 * writable handle. Timestamps are stored as Unix seconds and turned back into dates with
 * Utilities.dateFromUtcUnix. Activities are matched to server records by server_id, for both
 * lookup and edit.
 */
package it.rentadex.ediary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.rentadex.ediary.objects.ClassActivity;
import it.rentadex.ediary.objects.Member;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ClassInfoDatabaseHelper {
	private ClassInfoDatabaseHelper() {}

	/**
	 * The cursor must hold id, server_id, action and timestamp columns, such as a query with a
	 * null column list returns.
	 */
	public static ClassActivity classActivityFromCuror(Cursor c) {
		return new ClassActivity(
			c.getLong(c.getColumnIndex("id")),
			c.getLong(c.getColumnIndex("server_id")),
			c.getString(c.getColumnIndex("action")),
			Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("timestamp")))
		);
	}

	public static List<Member> getMembers(Database database) {
		SQLiteDatabase db = database.getReadableDatabase();

		List<Member> res = new ArrayList<Member>();

		// A null column list selects every column, and rows come back in descending name order.
		Cursor c = db.query("members", null, null, null, null, null, "name DESC");
		// An empty table skips the loop and returns an empty list.
		if (c.moveToFirst()) {
			do {
				res.add(new Member(
					c.getString(c.getColumnIndex("name")),
					Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("lastactivity")))
				));
			} while (c.moveToNext());
		}
		c.close();
		return res;
	}

	public static List<ClassActivity> getClassActivities(int limit, int offset, Database database) {
		SQLiteDatabase db = database.getReadableDatabase();
		List<ClassActivity> res = new ArrayList<ClassActivity>();

		// Only action and timestamp are selected, which is why the two-argument ClassActivity
		// constructor is used. For example, limit 20 and offset 40 returns the third page of 20,
		// newest first.
		Cursor c = db.rawQuery(
				"SELECT action, timestamp FROM activities ORDER BY timestamp DESC LIMIT ? OFFSET ?",
				new String[]{
					Integer.toString(limit),
					Integer.toString(offset)
				}
		);

		if (c.moveToFirst()) {
			do {
				res.add(new ClassActivity(
					c.getString(c.getColumnIndex("action")),
					Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("timestamp")))
				));
			} while (c.moveToNext());
		}
		c.close();
		return res;
	}

	public static int getClassActivitiesCount(Database database) {
		SQLiteDatabase db = database.getReadableDatabase();

		int res = 0;
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM activities", null);
        // COUNT(*) gives a single row; if it is missing, the result stays 0.
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
		c.close();

		return res;
	}

	public static Long insertClassActivity(ClassActivity activity, Database database) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("server_id", activity.getServerID());
		values.put("action", activity.getAction());
		// Milliseconds are divided by 1000 to get seconds, so 1500000000123 is stored as
		// 1500000000.
		values.put("timestamp", activity.getTimestamp().getTime() / 1000);

		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		return db.insert("activities", null, values);
	}

	public static ClassActivity getClassActivityByServerID(Long serverID, Database database) {
		ClassActivity res;
		SQLiteDatabase db = database.getReadableDatabase();

		// The limit "1" returns at most one row even when several share a server_id; if none
		// match, the method returns null.
		Cursor c = db.query("activities", null, "server_id = ?",
				new String[] { Long.toString(serverID) }, null, null, null, "1");

		if (c.moveToFirst()) {
			res = classActivityFromCuror(c);
            c.close();
		} else {
            c.close();
			res = null;
		}

		return res;
	}

	public static void editClasActivity(ClassActivity activity, Database database) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("action", activity.getAction());

		// Only the action column changes, and it changes on every row with the given server_id.
		db.update("activities", values, "server_id = ?",
				new String[] { Long.toString(activity.getServerID()) });
	}

	public static void insertMember(Member m, Database database) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("name", m.getUsername());
		values.put("lastactivity", m.getLastActivity().getTime() / 1000L);

		db.insert("members", null, values);
	}
}
