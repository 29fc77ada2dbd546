/*
 * Reads and writes rows of the timeschedule table and turns each row into a TimeScheduleHour whose
 * subject is looked up through SubjectsDatabaseHelper. Local changes stamp lastedit in UTC
 * seconds, and the sync callbacks stamp synctime. A row with synctime 0 has never been confirmed
 * by the server, and a row whose lastedit is above its synctime has changed since its last sync.
 * Deletion is soft: rows get deleted = 1 and the day listing skips them. New local hours go after
 * the day's highest day_order, while synced hours keep the order sent with them.
 */
package it.rentadex.ediary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeScheduleDatabaseHelper {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private TimeScheduleDatabaseHelper() {}

    private static TimeScheduleHour hourFromCursor(Cursor c, Database database) {
        Subject hourSubject;
        // A non-zero server_subject_id means the subject is known to the server, so it is looked
        // up by that id. A value of 0 falls back to the local subject id.
        if(c.getLong(c.getColumnIndex("server_subject_id")) != 0) {
            hourSubject = SubjectsDatabaseHelper.getSubjectByServerID(c.getLong(c.getColumnIndex("server_subject_id")), database);
        } else {
            hourSubject = SubjectsDatabaseHelper.getSubject(c.getLong(c.getColumnIndex("local_subject_id")), database);
        }
        // The deleted flag is stored as an integer and read back as true only when it holds 1.
        return new TimeScheduleHour(c.getLong(c.getColumnIndex("id")), c.getLong(c.getColumnIndex("server_id")), hourSubject, c.getString(c.getColumnIndex("notes")), c.getInt(c.getColumnIndex("amount")), c.getInt(c.getColumnIndex("day_order")), c.getInt(c.getColumnIndex("day")), (c.getInt(c.getColumnIndex("deleted")) == 1), c.getInt(c.getColumnIndex("lastedit")), c.getInt(c.getColumnIndex("synctime")));
    }

    /**
     * Returns the place after the highest day_order already used on that day, counting deleted
     * rows too. For a day with no rows MAX yields NULL, which getInt reads as 0, so it returns 1.
     */
    private static int calculateInsertDayOrder(int dayID, Database database) {
        int ret = 0;
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(day_order) FROM timeschedule WHERE day = ?", new String[]{Integer.toString(dayID)});
        if(c.moveToFirst()) {
            ret = c.getInt(0) + 1;
        }
        c.close();
        return ret;
    }

    public static List<TimeScheduleHour> getTimeSchedule(int dayID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<TimeScheduleHour> result = new ArrayList<>();
        // Soft-deleted rows are left out and rows are sorted by day_order, so the list is the
        // day's visible timetable in order.
        Cursor c = db.query("timeschedule", null, "day = ? AND deleted = ?", new String[]{Integer.toString(dayID), "0"}, null, null, "day_order");
        if(c.moveToFirst()) {
            do {
                result.add(hourFromCursor(c, database));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    public static TimeScheduleHour getHour(long ID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        TimeScheduleHour hour;
        // Matches at most one row and returns null when none matches. Deleted rows are not
        // filtered here.
        Cursor c = db.query("timeschedule", null, "id = ?", new String[]{Long.toString(ID)}, null, null, null, "1");
        if(c.moveToFirst()) {
            hour = hourFromCursor(c, database);
            c.close();
            return hour;
        } else {
            c.close();
            return null;
        }
    }

    public static TimeScheduleHour getHourByServerID(long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        TimeScheduleHour hour;
        // Returns the first row with this server id, or null if there is none.
        Cursor c = db.query("timeschedule", null, "server_id = ?", new String[]{Long.toString(serverID)}, null, null, null, "1");
        if(c.moveToFirst()) {
            hour = hourFromCursor(c, database);
            c.close();
            return hour;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public static Long addHour(TimeScheduleHour hour, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("day", hour.getDayID());
        values.put("local_subject_id", hour.getSubject().getID());
        values.put("server_subject_id", hour.getSubject().getServerID());
        values.put("amount", hour.getAmount());
        values.put("notes", hour.getNotes());
        // The boolean is stored as 1 or 0, which matches the == 1 check in hourFromCursor.
        values.put("deleted", hour.isDeleted());
        values.put("lastedit", Utilities.currentTimeMillisUtc() / 1000);
        // A synced hour keeps the server's order and id and gets its synctime at once, so it never
        // shows up as unsynced. A local hour leaves synctime unset.
        if(fromSync) {
            values.put("day_order", hour.getOrder());
            values.put("server_id", hour.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc() / 1000);
        } else {
            // For example, a day whose highest day_order is 3 gives the new hour order 4.
            values.put("day_order", calculateInsertDayOrder(hour.getDayID(), database));
        }
        return db.insert("timeschedule",null,values);
    }

    /**
     * Soft-deletes every hour of the subject, matched by local subject id. It also bumps lastedit,
     * so rows that were already synced come back through getOutOfSyncHours.
     */
    public static void deleteHourBySubject(Subject subject, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("lastedit", Utilities.currentTimeMillisUtc() / 1000);
        db.update("timeschedule", values, "local_subject_id = ?", new String[]{Long.toString(subject.getID())});
    }

    /**
     * Overwrites every editable field, matched by local id. From sync, lastedit and
     * synctime get the same second, so lastedit > synctime is false and the row is not reported as
     * out of sync.
     */
    public static void editHour(TimeScheduleHour h, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("local_subject_id", h.getSubject().getID());
        values.put("server_subject_id", h.getSubject().getServerID());
        values.put("day", h.getDayID());
        values.put("notes", h.getNotes());
        values.put("amount", h.getAmount());
        values.put("day_order", h.getOrder());
        values.put("deleted", h.isDeleted());
        values.put("lastedit", Utilities.currentTimeMillisUtc() / 1000);
        if(fromSync) {
            values.put("synctime", Utilities.currentTimeMillisUtc() / 1000);
            values.put("server_id", h.getServerID());
        }
        db.update("timeschedule",values, "id = ?", new String[]{Long.toString(h.getID())});
    }

    public static List<TimeScheduleHour> getUnsyncedHours(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<TimeScheduleHour> hours = new ArrayList<>();
        // Returns rows the server has never confirmed, deleted ones included.
        Cursor c = db.query("timeschedule", null, "synctime = ?", new String[]{"0"}, null, null, null);
        if(c.moveToFirst()) {
            do {
                hours.add(hourFromCursor(c, database));
            } while(c.moveToNext());
        }
        c.close();
        return hours;
    }

    public static List<TimeScheduleHour> getOutOfSyncHours(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<TimeScheduleHour> hours = new ArrayList<>();
        // The synctime != 0 check keeps never-synced rows out, so a row is not returned both here
        // and by getUnsyncedHours.
        Cursor c = db.query("timeschedule", null, "lastedit > synctime AND synctime != 0", null, null, null, null);
        if(c.moveToFirst()) {
            do {
                hours.add(hourFromCursor(c, database));
            } while(c.moveToNext());
        }
        c.close();
        return hours;
    }

    /**
     * Called once the server has created the row. It stores the server id and stamps synctime,
     * which takes the row out of getUnsyncedHours.
     */
    public static void onHourSync(Long localID, Long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", serverID);
        values.put("synctime", Utilities.currentTimeMillisUtc() / 1000);
        db.update("timeschedule", values,"id = ?", new String[]{Long.toString(localID)});
    }

    /**
     * Stamps only synctime, so a row edited and sent within the same second ends with lastedit
     * equal to synctime and stops counting as out of sync.
     */
    public static void onHourCommited(Long localID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("synctime", Utilities.currentTimeMillisUtc() / 1000);
        db.update("timeschedule", values, "id = ?", new String[]{Long.toString(localID)});
    }

    public static List<Date> subjectNextDates(Subject subject, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Integer> subjectDays = new ArrayList<>();
        List<Date> ret = new ArrayList<>();
        // Collects the distinct days on which the subject has hours, matched by local id. Deleted
        // rows are not filtered.
        Cursor c = db.query(true,"timeschedule",new String[]{"day"},"local_subject_id = ?", new String[]{Long.toString(subject.getID())},null,null,"day",null);
        if(c.moveToFirst()) {
            do {
                subjectDays.add(c.getInt(c.getColumnIndex("day")));
            } while(c.moveToNext());
        }
        c.close();
        // Starts from noon UTC tomorrow and walks seven days, so the result lists, in date order,
        // each date from tomorrow to a week from today on which the subject is scheduled. For
        // example, if today is Friday and the subject has days 0 and 4, the dates are next Monday
        // and next Friday.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_WEEK, 1);
        for(int i = 0; i < 7; i++) {
            int day = cal.get(Calendar.DAY_OF_WEEK);
            /*
            This is needed because calendar weekdays are incompatible with our weekday system (0 = monday, 6 = sunday);
            In the calendar it's sunday = 1, monday = 2, and so on. Checking if the day is sunday and then handle it as if it was
            day 6 in our system is needed.
             */
            if(day == 1 && subjectDays.contains(6)) {
                ret.add(new Date(cal.getTimeInMillis()));
            } else if(subjectDays.contains(day - 2)){
                ret.add(new Date(cal.getTimeInMillis()));
            }
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        return ret;
    }

    /**
     * After a subject gets a server id, this copies that id into every hour pointing at the local
     * subject, so hourFromCursor then finds the subject by its server id.
     */
    public static void updateSubjectReference(Long localID, Long serverID, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_subject_id", serverID);
        db.update("timeschedule", values, "local_subject_id = ?", new String[]{Long.toString(localID)});
    }
}
