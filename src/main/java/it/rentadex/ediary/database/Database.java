/*
 * A SQLiteOpenHelper owns the local "ediary" database and its eight tables. onCreate builds each
 * table only if it is missing. onUpgrade reruns onCreate, and reset drops every table before
 * rebuilding. Debug helpers dump a table as text or delete all of its rows.
 */
package it.rentadex.ediary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ediary";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 13;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so a repeated call leaves existing tables and their
		// rows untouched.
		db.execSQL("CREATE TABLE IF NOT EXISTS subjects(id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER DEFAULT 0, "
				+ "name VARCHAR(32), "
				+ "color VARCHAR(7), "
				+ "notes TEXT, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "lastedit INTEGER, "
				+ "synctime INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS timeschedule(id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER DEFAULT 0, "
				+ "local_subject_id INTEGER, "
				+ "server_subject_id INTEGER DEFAULT 0, "
				+ "day INTEGER, "
				+ "day_order INTEGER, "
				+ "amount INTEGER, "
				+ "notes TEXT, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "lastedit INTEGER, "
				+ "synctime INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS homeworks(id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER DEFAULT 0, "
				+ "local_subject_id INTEGER, "
				+ "server_subject_id INTEGER DEFAULT 0, "
				+ "deadline INTEGER, "
				+ "content TEXT, "
				+ "type INTEGER DEFAULT 0, "
				+ "done INTEGER DEFAULT 0, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "lastedit INTEGER, "
				+ "synctime INTEGER DEFAULT 0, "
				+ "comments_last_sync INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS grades(id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER DEFAULT 0, "
				+ "local_term_id INTEGER DEFAULT 0, "
				+ "server_term_id INTEGER DEFAULT 0, "
				+ "local_subject_id INTEGER, "
				+ "server_subject_id INTEGER DEFAULT 0, "
				+ "date INTEGER, "
				+ "created INTEGER, "
				+ "grade DECIMAL(4,2), "
				+ "type INTEGER DEFAULT 0, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "description TEXT DEFAULT NULL, "
				+ "synctime INTEGER DEFAULT 0, "
				+ "lastedit INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS terms("
				+ "id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER DEFAULT 0, "
				+ "name VARCHAR(50), "
				+ "date INTEGER, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "lastedit INTEGER, "
				+ "synctime INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS activities("
				+ "id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER, "
				+ "action TEXT, "
				+ "timestamp INTEGER)");
		// members has no primary key or unique column, so inserting the same name twice stores two
		// rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS members("
				+ "name VARCHAR(64), "
				+ "lastactivity INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS homeworks_comments("
				+ "id INTEGER PRIMARY KEY, "
				+ "server_id INTEGER, "
				+ "homework_server_id INTEGER, "
				+ "author_username VARCHAR(64), "
				+ "content TEXT, "
				+ "creation INTEGER, "
				+ "lastedit INTEGER, "
				+ "deleted INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db,
						  int oldVersion,
						  int newVersion) {
		// Tables missing from an older install are created, but existing tables keep their old
		// columns; no ALTER is run.
		onCreate(db);
	}

	/**
	 * All local rows are lost: each table is dropped and then recreated empty with the current
	 * schema.
	 */
	public void reset() {
		SQLiteDatabase db = getWritableDatabase();
		dropTables(db);
		onCreate(db);
	}

	private void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS subjects");
		db.execSQL("DROP TABLE IF EXISTS timeschedule");
		db.execSQL("DROP TABLE IF EXISTS homeworks");
		db.execSQL("DROP TABLE IF EXISTS grades");
		db.execSQL("DROP TABLE IF EXISTS terms");
		db.execSQL("DROP TABLE IF EXISTS activities");
		db.execSQL("DROP TABLE IF EXISTS members");
		db.execSQL("DROP TABLE IF EXISTS homeworks_comments");
	}

	@Override
	public void close() {
		// The handle is fetched first and closed only if it is non-null and open.
		SQLiteDatabase db = getReadableDatabase();
		if(null != db && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Returns a string representing all rows and columns in the given table.
	 * @param tableName The table you want to dump
	 */
	public String getTableAsString(String tableName) {
		SQLiteDatabase db = getReadableDatabase();
		// The output starts with a header such as "Table grades:".
		String tableString = String.format("Table %s:\n", tableName);
		// The table name is concatenated directly into the SQL, so it must be a real table name.
		Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
		if (allRows.moveToFirst() ){
			String[] columnNames = allRows.getColumnNames();
			do {
				for (String name: columnNames) {
					// Each column becomes a "name: value" line, and a blank line separates rows;
					// an empty table yields only the header.
					tableString += String.format("%s: %s\n", name,
							allRows.getString(allRows.getColumnIndex(name)));
				}
				tableString += "\n";

			} while (allRows.moveToNext());
		}
		allRows.close();

		return tableString;
	}

	public void truncateTable(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		// DELETE without WHERE removes every row but keeps the table and its schema.
		db.execSQL("DELETE FROM " + tableName);
	}
}
