/*
 * Reads and writes the "subjects" SQLite table using the same soft-delete flag and
 * lastedit/synctime sync columns as the homework helpers. editSubject, when saving a subject
 * flagged deleted, cascades the deletion through the time-schedule, homework and grade helpers.
 * onSubjectSync saves a subject's server id and then rewrites the time-schedule and homework rows
 * that still refer to it by local id.
 */
package it.rentadex.ediary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.List;

/** This class manages the operations about class subjects **/
public class SubjectsDatabaseHelper {
    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private SubjectsDatabaseHelper() {

    }

    /**
     * Expects a row fetched with every column; only a deleted value of 1 becomes true, and
     * lastedit and synctime are Unix seconds read as int.
     */
    private static Subject subjectFromCursor(Cursor c) {
        return new Subject (
                c.getLong(c.getColumnIndex("id")),
                c.getLong(c.getColumnIndex("server_id")),
                c.getString(c.getColumnIndex("name")),
                c.getString(c.getColumnIndex("color")),
                c.getString(c.getColumnIndex("notes")),
                c.getInt(c.getColumnIndex("deleted")) == 1,
                c.getInt(c.getColumnIndex("lastedit")),
                c.getInt(c.getColumnIndex("synctime"))
        );
    }

    /**
     * Returns the non-deleted subjects sorted by name, or an empty list.
     */
    public static List<Subject> getSubjects(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Subject> subjects = new ArrayList<>();

        Cursor c = db.query("subjects", null, "deleted = ?", new String[] {"0"}, null, null, "name");

        if(c.moveToFirst()) {
            do {
                subjects.add(subjectFromCursor(c));
            } while(c.moveToNext());
        }

        c.close();
        return subjects;
    }

    /**
     * Looks up by local row id and returns null when absent; homeworkFromCursor relies on this as
     * its fallback when a homework has no server subject id.
     */
    public static Subject getSubject(Long id, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        Subject subject;

        Cursor c = db.query("subjects",
                null,
                "id = ?",
                new String[] {
                        Long.toString(id)
                },
                null,
                null,
                null,
                "1"
        );

        if(c.moveToFirst()) {
            subject = subjectFromCursor(c);
            c.close();
        } else {
            c.close();
            return null;
        }

        return subject;
    }

    /**
     * Looks up by server id and returns null when absent.
     */
    public static Subject getSubjectByServerID(Long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        Subject subject;

        Cursor c = db.query("subjects",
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
            subject = subjectFromCursor(c);
            c.close();
        } else {
            c.close();
            return null;
        }

        return subject;
    }

    /**
     * Updates by local id without touching server_id and always stamps lastedit with the current
     * time; a sync edit also stamps synctime after it.
     */
    public static void editSubject(Subject subject, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", subject.getName());
        values.put("color", subject.getColor());
        values.put("notes", subject.getNote());
        values.put("deleted", subject.isDeleted());
        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000L);

        if(fromSync) {
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000L);
        }

        db.update("subjects", values, "id = ?", new String[]{Long.toString(subject.getID())});

        // The cascade runs after the subject row is written, and it runs on every save of a
        // subject flagged deleted, including a subject that was already deleted. Homeworks are
        // matched by the subject's local id.
        if(subject.isDeleted()) {
            TimeScheduleDatabaseHelper.deleteHourBySubject(subject, database);
            HomeworksDatabaseHelper.deleteHomeworkBySubject(subject, database);
            GradesDatabaseHelper.deleteGradesBySubject(subject, database);
            GradesDatabaseHelper.deleteEmptyTerms(database);
        }
    }

    /**
     * Returns the new row id, or -1 on failure. Local inserts leave server_id and synctime to the
     * table defaults; sync inserts set synctime after lastedit so the row is not out of sync.
     */
    public static long insertSubject(Subject subject, boolean fromSync, Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", subject.getName());
        values.put("color", subject.getColor());
        values.put("notes", subject.getNote());
        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000L);
        values.put("deleted", subject.isDeleted());

        if(fromSync) {
            values.put("server_id", subject.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000L);
        }

        return db.insert("subjects", null, values);
    }

    /**
     * There is no deleted filter, so subjects deleted before their first sync are returned too.
     */
    public static List<Subject> getUnsyncedSubjects(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Subject> subjects = new ArrayList<>();

        Cursor c = db.query("subjects",
                null,
                "synctime = ?",
                new String[] {"0"},
                null,
                null,
                null
        );

        if(c.moveToFirst()) {
            do {
                subjects.add(subjectFromCursor(c));
            } while(c.moveToNext());
        }

        c.close();
        return subjects;
    }

    /**
     * Lists subjects synced before but edited since; rows with synctime 0 belong to
     * getUnsyncedSubjects instead.
     */
    public static List<Subject> getOutOfSyncSubjects(Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Subject> subjects = new ArrayList<>();

        Cursor c = db.query("subjects",
                null,
                "lastedit > synctime AND synctime != 0",
                null,
                null,
                null,
                null
        );

        if(c.moveToFirst()) {
            do {
                subjects.add(subjectFromCursor(c));
            } while(c.moveToNext());
        }

        c.close();
        return subjects;
    }

    /**
     * The server id is written to the subject first and then pushed into time-schedule and
     * homework rows keyed by the local id. The homework update leaves lastedit alone, so those
     * homeworks are not marked changed.
     */
    public static void onSubjectSync(Long ID, Long serverID, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_id", serverID);
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);

        db.update("subjects", values, "id = ?", new String[] {Long.toString(ID)});

        TimeScheduleDatabaseHelper.updateSubjectReference(ID, serverID, database);
        HomeworksDatabaseHelper.updateSubjectReference(ID, serverID, database);
    }

    /**
     * Stamps only synctime, which makes it at least lastedit and drops the subject from
     * getOutOfSyncSubjects.
     */
    public static void onSubjectCommit(Long ID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);

        db.update("subjects", values, "id = ?", new String[] {Long.toString(ID)});
    }
}
