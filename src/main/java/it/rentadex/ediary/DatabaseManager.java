package it.rentadex.ediary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The old diary's tasks, in their own SQLite file (not the "ediary" database of the current
 * version), and the queue of task changes still to be sent to the server: kind 1 = upload (local
 * id), 2 = delete (server id), 3 = edit (local id). With a ServerManager set, a new task is
 * uploaded and a deleted one is deleted on the server too.
 * closeDB closes the connection; any later call opens it again.
 */
public class DatabaseManager {
	private static final String DB_NAME = "ediario_compiti";
	private static final int DB_VERSION = 1;
	private static final String[] COLONNE = { "id", "id_server", "materia", "data", "dettagli", "tipologia", "completato" };

	private DbHelper dbHelper;
	private ServerManager serverManager = null;

	public DatabaseManager(Context ctx) {
		dbHelper = new DbHelper(ctx.getApplicationContext());
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE compiti (id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER NOT NULL DEFAULT 0, "
					+ "materia TEXT NOT NULL, data INTEGER NOT NULL, dettagli TEXT NOT NULL, tipologia INTEGER NOT NULL, "
					+ "completato INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE coda_sync (tipo INTEGER NOT NULL, id_elemento INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	public void setServerManager(ServerManager serverManager) {
		this.serverManager = serverManager;
	}

	private ArrayList<Compito> leggiCompiti(Cursor c) {
		ArrayList<Compito> compiti = new ArrayList<Compito>();
		while (c.moveToNext()) {
			compiti.add(new Compito(c.getInt(0), c.getInt(1), c.getString(2), c.getLong(3), c.getString(4), c.getInt(5), c.getInt(6)));
		}
		c.close();
		return compiti;
	}

	/** The tasks dated from fromMs to toMs (both included), earliest first. */
	public ArrayList<Compito> caricaCompiti(long fromMs, long toMs) {
		return leggiCompiti(db().query("compiti", COLONNE, "data >= ? AND data <= ?",
				new String[] { Long.toString(fromMs), Long.toString(toMs) }, null, null, "data"));
	}

	/** The task with this local id, or null. */
	public Compito caricaCompito(int id) {
		ArrayList<Compito> compiti = leggiCompiti(db().query("compiti", COLONNE, "id = ?",
				new String[] { Integer.toString(id) }, null, null, null));
		return compiti.isEmpty() ? null : compiti.get(0);
	}

	/** The days (at midnight) of the given month (1-based) that have at least one task. */
	public ArrayList<Date> getDatesWithTasks(int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		long from = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		ArrayList<Date> dates = new ArrayList<Date>();
		for (Compito compito : caricaCompiti(from, cal.getTimeInMillis() - 1)) {
			Calendar giorno = Calendar.getInstance();
			giorno.setTimeInMillis(compito.getTime());
			giorno.set(Calendar.HOUR_OF_DAY, 0);
			giorno.set(Calendar.MINUTE, 0);
			giorno.set(Calendar.SECOND, 0);
			giorno.set(Calendar.MILLISECOND, 0);
			if (!dates.contains(giorno.getTime()))
				dates.add(giorno.getTime());
		}
		return dates;
	}

	private ContentValues valori(String materia, long data, String dettagli, int tipologia, int idServer) {
		ContentValues values = new ContentValues();
		values.put("materia", materia);
		values.put("data", data);
		values.put("dettagli", dettagli);
		values.put("tipologia", tipologia);
		values.put("id_server", idServer);
		return values;
	}

	/** Stores a new task; one with no server id is then uploaded through the ServerManager, if set. */
	public void inserisciCompito(String materia, long data, String dettagli, int tipologia, int completato, int idServer) {
		ContentValues values = valori(materia, data, dettagli, tipologia, idServer);
		values.put("completato", completato);
		int id = (int) db().insert("compiti", null, values);
		if (serverManager != null && idServer == 0)
			serverManager.uploadTask(id, false);
	}

	public void updateTask(int id, String materia, long data, String dettagli, int tipologia, int idServer) {
		db().update("compiti", valori(materia, data, dettagli, tipologia, idServer), "id = ?", new String[] { Integer.toString(id) });
	}

	/** Deletes the task; one the server knows is then deleted there through the ServerManager, if set. */
	public void deleteTask(int id, int idServer) {
		db().delete("compiti", "id = ?", new String[] { Integer.toString(id) });
		if (serverManager != null && idServer != 0)
			serverManager.deleteTaskFromServer(idServer, false);
	}

	public void changeCompletedtStatus(int id, boolean completed) {
		ContentValues values = new ContentValues();
		values.put("completato", completed ? 1 : 0);
		db().update("compiti", values, "id = ?", new String[] { Integer.toString(id) });
	}

	/** Stores a task downloaded from the server: updates the one with that server id, or adds it. */
	public void mergeTask(int idServer, String materia, long data, String dettagli, int tipologia) {
		ContentValues values = valori(materia, data, dettagli, tipologia, idServer);
		if (db().update("compiti", values, "id_server = ?", new String[] { Integer.toString(idServer) }) == 0)
			db().insert("compiti", null, values);
	}

	/** Deletes the tasks dated more than 30 days ago. */
	public void deleteOldTasks() {
		long limite = Diary.getMillis(0, 0) - Diary.ONE_DAY_MILLS * 30;
		db().delete("compiti", "data < ?", new String[] { Long.toString(limite) });
	}

	public void deleteTaskByServerId(int idServer) {
		db().delete("compiti", "id_server = ?", new String[] { Integer.toString(idServer) });
	}

	public void updateTaskServerId(int id, int idServer) {
		ContentValues values = new ContentValues();
		values.put("id_server", idServer);
		db().update("compiti", values, "id = ?", new String[] { Integer.toString(id) });
	}

	public boolean tasksWithSubject(String materia) {
		Cursor c = db().query("compiti", new String[] { "id" }, "materia = ?", new String[] { materia }, null, null, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	public void deleteHomework(String materia) {
		db().delete("compiti", "materia = ?", new String[] { materia });
	}

	public void updateSubjectsName(String oldName, String newName) {
		ContentValues values = new ContentValues();
		values.put("materia", newName);
		db().update("compiti", values, "materia = ?", new String[] { oldName });
	}

	/** Queues a change for the server, once: kind 1 upload, 2 delete, 3 edit. */
	public void insertInSyncQueue(int tipo, int id) {
		String[] args = { Integer.toString(tipo), Integer.toString(id) };
		Cursor c = db().query("coda_sync", new String[] { "tipo" }, "tipo = ? AND id_elemento = ?", args, null, null, null);
		boolean queued = c.getCount() > 0;
		c.close();
		if (!queued) {
			ContentValues values = new ContentValues();
			values.put("tipo", tipo);
			values.put("id_elemento", id);
			db().insert("coda_sync", null, values);
		}
	}

	public void removeFromQueue(int id) {
		db().delete("coda_sync", "id_elemento = ?", new String[] { Integer.toString(id) });
	}

	/** The queued changes, oldest first, each as {kind, id}. */
	public ArrayList<int[]> caricaCodaSync() {
		ArrayList<int[]> coda = new ArrayList<int[]>();
		Cursor c = db().query("coda_sync", new String[] { "tipo", "id_elemento" }, null, null, null, null, "rowid");
		while (c.moveToNext())
			coda.add(new int[] { c.getInt(0), c.getInt(1) });
		c.close();
		return coda;
	}

	/** Deletes every task and every queued change. */
	public void resetDB() {
		db().delete("compiti", null, null);
		db().delete("coda_sync", null, null);
	}

	public void closeDB() {
		dbHelper.close();
	}
}
