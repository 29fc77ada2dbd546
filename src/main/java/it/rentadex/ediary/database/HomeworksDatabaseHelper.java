/*
 * Reads and writes the "homeworks" and "homeworks_comments" SQLite tables through a Database
 * object, turning cursor rows into Homework and HomeworkComment objects. Times are stored as Unix
 * seconds, and homework deadlines go through Utilities.utcUnixTimestampAtNoon on insert, edit and
 * day lookup, so one stored value stands for a whole day. Sync state lives in two columns: a row
 * with synctime 0 is returned as unsynced, and a row whose lastedit is greater than its synctime
 * is returned as changed since its last sync. Rows are never removed, only flagged deleted, and
 * comments point at their homework by the homework's server id rather than its local id.
 */
package it.rentadex.ediary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.HomeworkComment;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeworksDatabaseHelper {
    /**
     * Every member is static, and the private constructor stops the class from being instantiated.
     */
    private HomeworksDatabaseHelper() {

    }

    /**
     * Expects a cursor on a row fetched with every column. The subject is looked up again through
     * SubjectsDatabaseHelper, so the Homework holds null as its subject when neither id matches a
     * stored subject.
     */
    private static Homework homeworkFromCursor(Cursor c, Database database) {
        Subject homeworkSubject;

        // A zero server subject id falls back to the local subject id; a non-zero one is
        // preferred, and updateSubjectReference is what fills it in once the subject gets a server
        // id.
        if(c.getLong(c.getColumnIndex("server_subject_id")) != 0) {
            homeworkSubject = SubjectsDatabaseHelper.getSubjectByServerID(c.getLong(c.getColumnIndex("server_subject_id")), database);
        } else {
            homeworkSubject = SubjectsDatabaseHelper.getSubject(c.getLong(c.getColumnIndex("local_subject_id")), database);
        }

        // The "done" and "deleted" flags are stored as 0/1, so only the value 1 becomes true; the
        // timestamps lastedit, synctime and comments_last_sync are Unix seconds read as int.
        return new Homework(c.getLong(c.getColumnIndex("id")),
                c.getLong(c.getColumnIndex("server_id")),
                homeworkSubject,
                Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("deadline"))),
                c.getString(c.getColumnIndex("content")),
                c.getInt(c.getColumnIndex("type")),
                c.getInt(c.getColumnIndex("done")) == 1,
                c.getInt(c.getColumnIndex("deleted")) == 1,
                c.getInt(c.getColumnIndex("lastedit")),
                c.getInt(c.getColumnIndex("synctime")),
                c.getInt(c.getColumnIndex("comments_last_sync")));
    }

    /**
     * Creation and lastedit are Unix seconds converted back to Date, and only a deleted value of 1
     * becomes true.
     */
    private static HomeworkComment homeworkCommentFromCursor(Cursor c) {
       return new HomeworkComment(
               c.getLong(c.getColumnIndex("id")),
               c.getLong(c.getColumnIndex("server_id")),
               c.getLong(c.getColumnIndex("homework_server_id")),
               c.getString(c.getColumnIndex("content")),
               c.getString(c.getColumnIndex("author_username")),
               Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("creation"))),
               Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("lastedit"))),
               c.getInt(c.getColumnIndex("deleted")) == 1
       );
    }

    /**
     * Builds a window from local midnight of the first day to local midnight numberOfDays later
     * and hands it to the Date overload. For example, with includeToday false, numberOfDays 7 and
     * a call on a Tuesday at 15:00, the window runs from Wednesday 00:00 to the next Wednesday
     * 00:00. With numberOfDays 0, start and end are the same instant.
     */
    public static List<Date> getDatesWithHomeworks(boolean includeToday, int numberOfDays, Database database) {

        /** Start from today, or from tomorrow if today is excluded **/
        Calendar cal = Calendar.getInstance();

        if(!includeToday) {
            // The day is moved forward before the time is reset, so the result is midnight of
            // tomorrow rather than 24 hours from now.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        /** Reset the time to midnight **/
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long start = cal.getTimeInMillis();
        // Adding to DAY_OF_MONTH rolls over into the next month or year, so a window starting on
        // the 28th still ends the right number of days later.
        cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
        long end = cal.getTimeInMillis();

        return getDatesWithHomeworks(new Date(start), new Date(end), database);
    }

    /**
     * Both bounds are inclusive, and soft-deleted homeworks are skipped. DISTINCT makes each
     * deadline value appear once even when several homeworks share it, and the list comes back in
     * ascending order.
     */
    public static List<Date> getDatesWithHomeworks(Date fromDate, Date toDate, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Date> result = new ArrayList<Date>();

        Cursor c = db.rawQuery("SELECT DISTINCT deadline FROM homeworks WHERE deadline >= ? AND deadline <= ? AND deleted = ? ORDER BY deadline ASC",
                new String[] {
                        Long.toString(Utilities.utcUnixFromLocalDate(fromDate)),
                        Long.toString(Utilities.utcUnixFromLocalDate(toDate)),
                        "0"
                }
        );

        if(c.moveToFirst()) {
            do {
                // Deadlines are stored in seconds, while Date takes milliseconds. The Date is the
                // stored deadline instant itself, not midnight of that day.
                result.add(new Date(c.getLong(0)*1000L));
            } while (c.moveToNext());
        }

        // The cursor is closed even when no row matched, so an empty result still releases it.
        c.close();
        return result;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails. The
     * homework's own local id, lastedit and synctime are ignored, and lastedit is set to the
     * current time.
     */
    public static Long insertHomework(Homework homework, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("local_subject_id", homework.getSubject().getID());
        values.put("server_subject_id", homework.getSubject().getServerID());
        // The deadline is normalized the same way getHomeworks normalizes its argument, which is
        // what lets the equality match there find this row.
        values.put("deadline", Utilities.utcUnixTimestampAtNoon(homework.getDeadline()));
        values.put("content", homework.getContent());
        values.put("done", homework.isDone());
        values.put("deleted", homework.isDeleted());
        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);
        values.put("type", homework.getType());

        // Rows coming from the server get their server id and a synctime taken after lastedit, so
        // synctime is never smaller and the row does not show up in getOutOfSyncHomeworks. Local
        // inserts leave both columns to the table defaults, and getUnsyncedHomeworks picks rows
        // whose synctime is 0.
        if(fromSync) {
            values.put("server_id", homework.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);
        }

        return db.insert("homeworks", null, values);
    }

    /**
     * Returns the non-deleted homeworks due on the given day, or an empty list.
     */
    public static List<Homework> getHomeworks(Date deadline, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Homework> homeworks = new ArrayList<>();

        // Deadlines are stored at 12:00 UTC of their local day, so any time of that day finds them.
        Cursor c = db.query("homeworks",
                null,
                "deleted = ? AND deadline = ?",
                new String[] {
                        "0",
                        Long.toString(Utilities.utcUnixTimestampAtNoon(deadline))
                },
                null,
                null,
                "deadline"
        );

        if(c.moveToFirst()) {
            do {
                homeworks.add(homeworkFromCursor(c, database));
            } while(c.moveToNext());
        }

        c.close();
        return homeworks;
    }

    /**
     * Looks up one homework by local row id and returns null when there is none; the cursor is
     * closed on both paths.
     */
    public static Homework getHomework(Long ID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        Homework homework;

        Cursor c = db.query("homeworks",
                null,
                "id = ?",
                new String[] {
                        Long.toString(ID)
                },
                null,
                null,
                null,
                "1"
        );

        if(c.moveToFirst()) {
            homework = homeworkFromCursor(c, database);
            c.close();
        } else {
            c.close();
            return null;
        }

        return homework;
    }

    /**
     * Same as getHomework but keyed on the server id; it returns null when no row carries that id.
     */
    public static Homework getHomeworkByServerID(Long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        Homework homework;

        Cursor c = db.query("homeworks",
                null,
                "server_id = ?",
                new String[] {
                        Long.toString(serverID)
                },
                null,
                null,
                null,
                "1"
        );

        if(c.moveToFirst()) {
            homework = homeworkFromCursor(c, database);
            c.close();
        } else {
            c.close();
            return null;
        }

        return homework;
    }

    /**
     * Updates the row by local id and always stamps lastedit with the current time. After a local
     * edit, a row that was synced earlier therefore has lastedit above synctime and is listed by
     * getOutOfSyncHomeworks. server_id is not written here, and comments_last_sync is overwritten
     * with whatever value the object holds.
     */
    public static void editHomework(Homework homework, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("local_subject_id", homework.getSubject().getID());
        values.put("server_subject_id", homework.getSubject().getServerID());
        values.put("content", homework.getContent());
        values.put("deadline", Utilities.utcUnixTimestampAtNoon(homework.getDeadline()));
        values.put("deleted", homework.isDeleted());
        values.put("type", homework.getType());
        values.put("done", homework.isDone());
        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);
        values.put("comments_last_sync", homework.getCommentsLastSync());

        // A sync edit also stamps synctime after lastedit, so the row does not count as changed
        // since sync.
        if(fromSync) {
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);
        }

        db.update("homeworks",
                values,
                "id = ?",
                new String[] {
                        Long.toString(homework.getID())
                }
        );
    }

    /** Get all the unsynced homeworks (so all that has on the column "synctime" a value of 0) **/
    public static List<Homework> getUnsyncedHomeworks(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Homework> homeworks = new ArrayList<>();

        // There is no deleted filter, so soft-deleted homeworks that were never synced are
        // returned too.
        Cursor c = db.query("homeworks",
                null,
                "synctime = ?",
                new String[] {
                        "0"
                },
                null,
                null,
                null
        );

        if(c.moveToFirst()) {
            do {
                homeworks.add(homeworkFromCursor(c, database));
            } while(c.moveToNext());
        }

        c.close();
        return homeworks;
    }

    /**
     * Lists homeworks synced at least once but edited since. Excluding synctime 0 keeps this list
     * apart from getUnsyncedHomeworks. For example, synctime 1000 with an edit setting lastedit to
     * 1050 is listed, until onHomeworkCommited stamps a synctime of at least 1050. Soft-deleted
     * rows are included, so a deletion also counts as a change.
     */
    public static List<Homework> getOutOfSyncHomeworks(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Homework> homeworks = new ArrayList<>();

        Cursor c = db.query("homeworks",
                null,
                "lastedit > synctime AND synctime != 0",
                null,
                null,
                null,
                null
        );

        if(c.moveToFirst()) {
            do {
                homeworks.add(homeworkFromCursor(c, database));
            } while(c.moveToNext());
        }

        c.close();
        return homeworks;
    }

    /**
     * Saves the server id for a local row and stamps synctime with the current time, which takes
     * the row out of getUnsyncedHomeworks.
     */
    public static void onHomeworkSync(Long localID, Long serverID, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_id", serverID);
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);

        db.update("homeworks", values, "id = ?", new String[] {Long.toString(localID)});
    }

    /**
     * Stamps only synctime. Since the new value is at least the last lastedit, the row drops out
     * of getOutOfSyncHomeworks.
     */
    public static void onHomeworkCommited(Long localID, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);

        db.update("homeworks", values, "id = ?", new String[] {Long.toString(localID)});
    }

    /**
     * Soft-deletes every homework whose local subject id matches and bumps lastedit, so rows that
     * were already synced become out of sync. It matches on local_subject_id only.
     */
    public static void deleteHomeworkBySubject(Subject subject, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("deleted", 1);
        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

        db.update("homeworks",
                values,
                "local_subject_id = ?",
                new String[] {
                        Long.toString(subject.getID())
                }
        );
    }

    /**
     * Copies a subject's new server id onto every homework that references its local id, so
     * homeworkFromCursor can then resolve the subject by server id. lastedit is left untouched, so
     * this alone does not mark the homeworks as changed.
     */
    public static void updateSubjectReference(Long localID, Long serverID, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_subject_id", serverID);

        db.update("homeworks",
                values,
                "local_subject_id = ?",
                new String[] {
                        Long.toString(localID)
                }
        );
    }

    /**
     * Returns the stored comments_last_sync value, or -1 when no homework has that local id.
     */
    public static long getCommentsLastSync(Long homeworkID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor c = db.query("homeworks",
                new String[] {
                        "comments_last_sync"
                },
                "id = ?",
                new String[] {
                        Long.toString(homeworkID)
                },
                null,
                null,
                null
        );

        if(c.moveToFirst()) {
            Long lastSync = c.getLong(0);
            c.close();
            return lastSync;
        } else {
            c.close();
            return -1L;
        }
    }

    /**
     * Looks up one comment by local row id and returns null when it is absent.
     */
    public static HomeworkComment getComment(Long ID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        HomeworkComment comment;

        Cursor c = db.query("homeworks_comments",
                null,
                "id = ?",
                new String[] {
                        Long.toString(ID)
                },
                null,
                null,
                null,
                "1"
        );

        if(c.moveToFirst()) {
            comment = homeworkCommentFromCursor(c);
            c.close();
        } else {
            c.close();
            return null;
        }

        return comment;
    }

    /**
     * Looks up one comment by server id and returns null when it is absent.
     */
    public static HomeworkComment getCommentByServerID(Long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        HomeworkComment comment;

        Cursor c = db.query("homeworks_comments",
                null,
                "server_id = ?",
                new String[] {
                        Long.toString(serverID)
                },
                null,
                null,
                null,
                "1"
        );

        if(c.moveToFirst()) {
            comment = homeworkCommentFromCursor(c);
            c.close();
        } else {
            c.close();
            return null;
        }

        return comment;
    }

    /**
     * Matches comments on the homework's server id and skips deleted ones, returning at most 150,
     * newest creation first.
     */
    public static List<HomeworkComment> getComments(Homework homework, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<HomeworkComment> result = new ArrayList<>();

        Cursor c = db.query("homeworks_comments",
                null,
                "homework_server_id = ? AND deleted = ?",
                new String[] {
                        Long.toString(homework.getServerID()),
                        "0"
                },
                null,
                null,
                "creation DESC",
                "150"
        );

        if(c.moveToFirst()) {
            do {
                result.add(homeworkCommentFromCursor(c));
            } while (c.moveToNext());
        }

        c.close();
        return result;
    }

    /**
     * Writes only content, lastedit and deleted, keyed by local id. Unlike editHomework, lastedit
     * comes from the comment object rather than the clock.
     */
    public static void editComment(HomeworkComment comment, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("content", comment.getContent());
        values.put("lastedit", Utilities.utcUnixFromLocalDate(comment.getLastEdit()));
        values.put("deleted", comment.isDeleted());

        db.update("homeworks_comments", values, "id = ?", new String[]{Long.toString(comment.getID())});
    }

    /**
     * Stores every field of the comment, converting creation and lastedit to Unix seconds. It
     * returns the new row id, or -1 if the insert fails.
     */
    public static long insertComment(HomeworkComment comment, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_id", comment.getServerID());
        values.put("homework_server_id", comment.getHomeworkServerID());
        values.put("author_username", comment.getmAuthor());
        values.put("content", comment.getContent());
        values.put("creation", Utilities.utcUnixFromLocalDate(comment.getCreation()));
        values.put("lastedit", Utilities.utcUnixFromLocalDate(comment.getLastEdit()));
        values.put("deleted", comment.isDeleted());

        return db.insert("homeworks_comments", null, values);
    }

    /**
     * Moves comments_last_sync only when the homework's lastedit is strictly below unixDate,
     * otherwise the row is left unchanged. For example, with lastedit 2000, a unixDate of 1990
     * updates nothing, while 2001 updates the row. Nothing is updated when the id does not exist.
     */
    public static void updateHomeworksLastCommentSync(Long homeworkID, int unixDate, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("comments_last_sync", unixDate);

        db.update("homeworks",
                values,
                "id = ? AND lastedit < ?",
                new String[] {
                        Long.toString(homeworkID),
                        Integer.toString(unixDate)
                }
        );
    }
}
