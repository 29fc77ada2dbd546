package it.rentadex.ediary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.SubjectGrades;
import it.rentadex.ediary.objects.Term;
import it.rentadex.ediary.statics.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Archivia, rimuove e recupera voti
 *
 */

public class GradesDatabaseHelper {

    private GradesDatabaseHelper(){

    }

    private static Grade gradeFromCursor(Cursor c, Database database){

        //Ricerca la materia associata a questo voto, cerca con l'ID server solo se l'ID server è diverso da 0, altrimenti, se è 0, cerca per ID locale
        Subject gradeSubject;
        // A nonzero server subject id takes precedence. A value of 0 means the server id is not
        // yet known, so the lookup falls back to the local id.
        if(c.getLong(c.getColumnIndex("server_subject_id"))!=0){
            gradeSubject = SubjectsDatabaseHelper.getSubjectByServerID(c.getLong(c.getColumnIndex("server_subject_id")), database);
        }else{
            gradeSubject = SubjectsDatabaseHelper.getSubject(c.getLong(
                    c.getColumnIndex("local_subject_id")), database);
        }

        //Ricerca la periodo associato a questo voto, per prima cosa provvederà a cercare con l'ID server, se è diverso da 0, senò con l'ID locale
        Term gradeTerm;
        // Current grades have both term ids at 0, so they are looked up by local id 0. getTerm
        // returns null when no row matches, and the Grade then carries a null term.
        if(c.getLong(c.getColumnIndex("server_term_id"))!=0) {
            gradeTerm = getTermByServerID(c.getLong(c.getColumnIndex("server_term_id")), database);
        }else{
            gradeTerm = getTerm(c.getLong(c.getColumnIndex("local_term_id")), database);
        }

        // deleted is true only when the column holds exactly 1. Every row costs one extra query
        // for its subject and one for its term.
        return new Grade(c.getLong(c.getColumnIndex("id")),
                c.getLong(c.getColumnIndex("server_id")),
                gradeTerm,
                gradeSubject,
                Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("date"))),
                Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("created"))),
                c.getFloat(c.getColumnIndex("grade")),
                c.getInt(c.getColumnIndex("type")),
                c.getInt(c.getColumnIndex("deleted"))==1,
                c.getString(c.getColumnIndex("description")),
                c.getInt(c.getColumnIndex("synctime")), //NON Riconvertito in local
                c.getInt(c.getColumnIndex("lastedit")));
    }

    /**
     * deleted is true only when the column holds exactly 1. The date is read back with
     * dateFromUtcUnix, as for grades.
     */
    private static Term termFromCursor(Cursor c){
        return new Term(c.getLong(c.getColumnIndex("id")),
                c.getLong(c.getColumnIndex("server_id")),
                c.getString(c.getColumnIndex("name")),
                Utilities.dateFromUtcUnix(c.getLong(c.getColumnIndex("date"))),
                c.getInt(c.getColumnIndex("lastedit")),//NON Riconvertito in local
                c.getInt(c.getColumnIndex("synctime")),//NON Riconvertito in local
                c.getInt(c.getColumnIndex("deleted"))==1);
    }

    /**
     * Ritorna un oggetto SubjectGrades per la materia specificata con tutti i voti in corso
     * @param subject La materia da usare
     * @param database Il database da utilizzare
     * @return L'oggetto SubjectGrades generato
     */
    public static SubjectGrades getSubjectGrades(Subject subject, Database database) {

        // Current grades are the rows whose local and server term ids are both 0. Only non-deleted
        // ones are returned, sorted by date ascending.
        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        //Ricerco tutti i voti per la materia ricevuta
        c = db.query("grades", null, "local_subject_id = ? AND local_term_id = ? AND server_term_id = ? AND deleted = ?",
                new String[] { Long.toString(subject.getID()), "0", "0", "0"}, null, null, "date");

        //Cursore preparato, creo la lista dei voti contenenti i voti corretti
        if(c.moveToFirst()){

            do{
                //Aggiungo direttamente i voti nella lista
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return new SubjectGrades(subject, grades);
    }

    /**
     * Ritorna un oggetto SubjectGrades per la materia specificata con tutti i voti del periodo specificato
     * @param subject La materia da usare
     * @param term Il periodo di cui usare i voti
     * @param database Il database da utilizzare
     * @return L'oggetto SubjectGrades generato
     */
    public static SubjectGrades getSubjectGrades(Subject subject, Term term, Database database) {

        // Only the local term id is matched, so the term's server id plays no part. Results are
        // sorted by date ascending.
        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        //Ricerco tutti i voti per la materia ricevuta
        c = db.query("grades", null, "local_subject_id = ? AND local_term_id = ? AND deleted = ?",
                new String[] { Long.toString(subject.getID()), Long.toString(term.getID()), "0"}, null, null, "date");

        //Cursore preparato, creo la lista dei voti contenenti i voti corretti
        if(c.moveToFirst()){

            do{
                //Aggiungo direttamente i voti nella lista
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return new SubjectGrades(subject, grades);
    }

    /**
     * Ritorna la lista dei voti per la materia al periodo specificato
     * @param subject La materia da usare
     * @param term Il periodo di cui usare i voti, passare null per usare i voti in corso
     * @param database Il database da utilizzare
     * @return La lista con i voti
     */
    public static List<Grade> getGrades(Subject subject, Term term, Database database) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        // A null term becomes 0 and selects the current grades. Unlike getSubjectGrades(subject,
        // database), server_term_id is not checked and the rows are unsorted.
        long termid = 0;//voti correnti

        if (term!=null)
            termid = term.getID();
        c = db.query("grades", null, "local_subject_id = ? AND local_term_id = ? AND deleted = ?",
                new String[] { Long.toString(subject.getID()), Long.toString(termid), "0"}, null, null, null);


        if(c.moveToFirst()){

            do{
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return grades;
    }

    /**
     * Ritorna la lista dei voti eleminimando la materia
     * @param term Il periodo di cui recuperare i voti
     * @param database Il database da utilizzare
     * @return La lista dei voti
     */
    public static List<Grade> getGrades(Term term, Database database){

        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        // term must not be null. Grades of every subject are returned, deleted ones excluded.
        long termid = term.getID();
        c = db.query("grades", null, "local_term_id = ? AND deleted = ?",
                new String[] { Long.toString(termid), "0"}, null, null, null);


        if(c.moveToFirst()){

            do{
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return grades;
    }

    /**
     * Ritorna il voto con l'ID locale specificato
     * @param ID L'ID desiderato del voto da ottenere
     * @param database Il database da usare
     * @return Il voto trovato, altrimenti null
     */
    public static Grade getGrade(long ID, Database database){

        SQLiteDatabase db = database.getReadableDatabase();
        // No deleted filter is applied, so a deleted grade is returned too. With limit "1", at
        // most one row is read, and null is returned on a miss.
        Cursor c = db.query("grades", null, "id = ?",
                new String[] { Long.toString(ID)}, null, null, "date", "1");

        if(c.moveToFirst()){
            Grade grade = gradeFromCursor(c, database);
            c.close();
            return grade;
        }

        c.close();

        return null;
    }

    /**
     * Ritorna il voto con l'ID server specificato
     * @param serverID L'ID desiderato del server
     * @param database Il database da usare
     * @return Il voto trovato, altrimenti null
     */
    public static Grade getGradeByServerID(long serverID, Database database){

        SQLiteDatabase db = database.getReadableDatabase();
        // No deleted filter is applied. With limit "1", only the first matching row is returned.
        Cursor c = db.query("grades", null, "server_id = ?",
                new String[] { Long.toString(serverID)}, null, null, null, "1");

        if(c.moveToFirst()){
            Grade grade = gradeFromCursor(c, database);
            c.close();
            return grade;
        }

        c.close();

        return null;
    }

    /**
     * Ritorna la lista dei periodi non eliminati per l'intero database dei voti
     * @param database Il database da usare
     * @return La lista dei periodi
     */
    public static List<Term> getTerms(Database database){

        SQLiteDatabase db = database.getReadableDatabase();
        List<Term> terms = new ArrayList<>();
        Cursor c;

        //Ricerco i periodi disponibili per questo database dei voti
        c = db.query("terms", null, "deleted = ?",
                new String[] { "0" }, null, null, null);


        if(c.moveToFirst()){

            do{

                terms.add(termFromCursor(c));

            }while(c.moveToNext());
        }

        c.close();

        return terms;
    }

    /**
     * Ricerca il periodo con l'ID specificato
     * @param ID l'ID del periodo da cercare
     * @param database Il database contenente i voti
     * @return Il periodo se lo trova, altrimenti null
     */
    public static Term getTerm(Long ID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        // ID is a boxed Long. A null value is unboxed for Long.toString(long) and throws
        // NullPointerException. Deleted terms are returned as well.
        Cursor c = db.query("terms", null, "id = ?",
                new String[] { Long.toString(ID)}, null, null, null, "1");

        if(c.moveToFirst()){
            Term term = termFromCursor(c);
            c.close();
            return term;
        }else{
            c.close();
            return null;
        }
    }

    /**
     * Ricerca il periodo
     * @param serverID L'ID in remoto del periodo da cercare
     * @param database Il database contenente i voti
     * @return Il periodo se lo trova, altrimenti null
     */
    public static Term getTermByServerID(Long serverID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        // serverID is unboxed the same way, so it must not be null. 0 names no server term: an
        // unsynced local term holds 0 too, so it is not looked up.
        if(serverID == 0)
            return null;
        Cursor c = db.query("terms", null, "server_id = ?",
                new String[] { Long.toString(serverID)}, null, null, null, "1");

        if(c.moveToFirst()){
            Term term = termFromCursor(c);
            c.close();
            return term;
        }else{
            c.close();
            return null;
        }
    }

    /**
     * Inserisce il voto nella tabella dei voti
     * @param grade L'oggetto voto da inserire
     * @param database Il database da utilizzare
     * @return L'ID del voto appena inserito
     */
    public static Long insertGrade(Grade grade, boolean fromSync, Database database) {
        //ContentValues contiene i campi da inserire nel database
        ContentValues values = new ContentValues();

        SQLiteDatabase db = database.getWritableDatabase();

        //Inserisco i valori per una nuova registrazione del voto, tali valori vengono dall'oggetto grade
        values.put("local_subject_id", grade.getSubject().getID());
        values.put("server_subject_id", grade.getSubject().getServerID());
        // The date is stored via utcUnixTimestampAtNoon and created via utcUnixFromLocalDate. Both
        // are read back with dateFromUtcUnix in gradeFromCursor.
        values.put("date", Utilities.utcUnixTimestampAtNoon(grade.getDate()));

        values.put("created", Utilities.utcUnixFromLocalDate(grade.getCreated()));

        values.put("grade", grade.getGrade());
        values.put("type", grade.getType());
        values.put("deleted", grade.isDeleted() ? 1 : 0);

        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        // Outside a sync, server_id and synctime are left out and take the column defaults.
        // getUnsyncedGrades finds a new row only while its synctime reads 0.
        if(fromSync){//Se stiamo eseguenadosi una sync inserisci i due dati aggiuntivi
            values.put("server_id", grade.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix
        }

        // With a null term, both term columns are left out and take their defaults. Current-grade
        // queries match only rows where they read 0.
        if(grade.getTerm()!=null){//Se possediamo un oggetto periodo specificato utilizziamolo
            values.put("local_term_id", grade.getTerm().getID());
            values.put("server_term_id", grade.getTerm().getServerID());
        }

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert("grades", null, values);
    }

    /**
     * Aggiunge un nuovo periodo
     * @param term Il periodo da inserire
     * @param database Il database utilizzato
     * @return L'ID del periodo appena inserito
     */
    public static long insertTerm(Term term, boolean fromSync, Database database){
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("name", term.getName());
        // The creation time is converted straight from milliseconds, with no Utilities helper. The
        // fraction of a second is dropped: 1,700,000,000,999 becomes 1,700,000,000.
        values.put("date", term.getCreation().getTime()/1000);//UTC Unix

        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        if(fromSync){//Se stiamo eseguenadosi una sync inserisci i due dati aggiuntivi
            values.put("server_id", term.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix
        }

        return db.insert("terms", null, values);
    }

    /**
     * Modifica il voto specificato
     * @param grade Il voto da modificare
     * @param database Il database da utilizzare
     * @param fromSync Se la modifica deriva dalla sycnro impostare true, altrimenti false
     */
    public static void editGrade(Grade grade, boolean fromSync, Database database) {
        //ContentValues contiene i campi da modificare
        ContentValues values = new ContentValues();

        SQLiteDatabase db = database.getReadableDatabase();

        //Imposta i nuovi valori, tranne l'id che rimane invariato
        values.put("local_subject_id", grade.getSubject().getID());
        values.put("server_subject_id", grade.getSubject().getServerID());
        values.put("date", Utilities.utcUnixTimestampAtNoon(grade.getDate()));
        values.put("type", grade.getType());
        values.put("deleted", grade.isDeleted() ? 1 : 0);

        values.put("grade", grade.getGrade());

        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        // A null term writes 0 to both ids, which moves the grade back among the current grades.
        // insertGrade instead leaves these columns out.
        if(grade.getTerm()!=null){
            values.put("local_term_id", grade.getTerm().getID());
            values.put("server_term_id", grade.getTerm().getServerID());
        }else{
            values.put("local_term_id", 0);
            values.put("server_term_id", 0);
        }

        // In a sync edit, synctime is written in the same step as lastedit, so both hold the same
        // second. The check lastedit > synctime then fails, and the row does not come back from
        // getOutOfSyncGrades. A local edit leaves synctime alone, so a later lastedit flags the
        // row.
        if(fromSync)
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        db.update("grades", values, "id = ?",
                new String[] { Long.toString(grade.getID()) });
    }

    /**
     * Ritorna il moro di voti in corso d'anno
     * @param database Il database da utilizzare
     * @return Il numero di voti disponibili
     */
    public static int countUnarchivedGrades(Database database){
        SQLiteDatabase db = database.getReadableDatabase();

        //Effettuo una query di conteggio sul database con un COUNT
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM grades WHERE local_term_id = ? AND server_term_id = ? AND deleted = ?",
                new String[]{"0", "0", "0"});

        // COUNT(*) always yields one row, so -1 is reached only if the cursor holds no row.
        if(c.moveToFirst()){
            //Se il cursore è valido, avrà il risultato e lo ritorno
            int count = c.getInt(0);

            c.close();

            return count;
        }else
            return -1;
    }

    /**
     * Crea un nuovo periodo con il nome specificato e vi sposta tutti i voti in corso
     * @param periodName Il nome del periodo da creare
     * @param database Il database da modificare
     * @return L'ID del nuovo periodo
     */
    public static long archiveTerm(String periodName, Database database){
        SQLiteDatabase db = database.getWritableDatabase();
        long termId;

        ContentValues termValues = new ContentValues();
        termValues.put("name", periodName);
        // Both timestamps come from the current time in seconds, e.g. 1,700,000,000,123 ms / 1000
        // = 1,700,000,000.
        termValues.put("date", Utilities.currentTimeMillisUtc()/1000);
        termValues.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

        //Inserisco il nuovo periodo, quindi a tal fine ottengo l'ID del nuovo parametro inserito
        termId = db.insert("terms", null, termValues);

        ContentValues gradesValues = new ContentValues();
        // The term is inserted first so its id can be assigned here. Every grade with
        // local_term_id 0 moves to it, deleted ones included. server_term_id stays 0 until
        // onTermSync copies the server id. Bumping lastedit marks already-synced grades as out of
        // sync.
        gradesValues.put("local_term_id", termId);
        gradesValues.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

        db.update("grades", gradesValues, "local_term_id = ?",
                new String[] { "0" });

        return termId;
    }

    /**
     * Modifica un periodo
     * @param t Il periodo da modificare
     * @param database Il database da aggiornare
     * @param fromSync Se la modifica deriva dalla sincronizzazione impostare true, altrimenti false
     * @param sendToCurrent Se il periodo è eliminato, quindi deleted = 1: se true i voti contenuti nel periodo eliminato
     *                      verranno messi in corso, se false i voti verranno eliminati
     */
    public static void editTerm(Term t, boolean fromSync, Database database, boolean sendToCurrent){
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", t.getName());
        values.put("deleted", t.isDeleted() ? 1 : 0);

        values.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

        if(fromSync){
            values.put("server_id", t.getServerID());
            values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//Valore UTC Unix
        }

        //Modifico tutti i voti col valore di eliminazione,
        // a meno che non sia specificato di inviare i voti in corso
        ContentValues gradesValues = new ContentValues();

        // The grades are updated before the term row. sendToCurrent is ignored when the term is
        // not deleted, and then only the term row changes.
        if(t.isDeleted() && sendToCurrent){

            //Rendo i tutti i voti con il periodo in questione come in corso così da renderli visibile ancora dopo l'eliminazione
            gradesValues.put("local_term_id", 0);
            gradesValues.put("server_term_id", 0);

            gradesValues.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

            db.update("grades", gradesValues, "local_term_id = ?",
                    new String[] { Long.toString(t.getID())});
        } else if(t.isDeleted() && !sendToCurrent) {//Se invece non si è specificato di inviare i voti in corso allora segna i voti come come
            // eliminati, in questo modo l'elenco effettivo non ne contiene nessuna traccia
            gradesValues.put("deleted", 1);
            gradesValues.put("lastedit", Utilities.currentTimeMillisUtc()/1000);

            db.update("grades", gradesValues, "local_term_id = ?",
                    new String[] { Long.toString(t.getID())});
        }

        db.update("terms", values, "id = ?",
                new String[] { Long.toString(t.getID())});
        //id, server_id, name, date, lastedit, synctime, deleted
    }

    /**
     * Elimina tutti i voti di una materia specificata
     * @param subject La materia di cui eliminare i voti
     * @param database Il database da modificare
     */
    public static void deleteGradesBySubject(Subject subject, Database database){
        List<Term> terms = GradesDatabaseHelper.getTerms(database);
        terms.add(null); // for getGrades, a null term is the current grades

        // The non-deleted terms from getTerms and the current grades are visited. Each grade goes
        // through editGrade with fromSync false, which bumps lastedit so an already-synced grade
        // shows up in getOutOfSyncGrades.
        for (Term term : terms) {
            List<Grade> grades = GradesDatabaseHelper.getGrades(subject, term, database);

                for (Grade grade : grades) {
                    grade.setDeleted(true);
                    GradesDatabaseHelper.editGrade(grade, false, database);
                }
        }
    }

    /**
     * Elimina tutte le pagelle che hanno 0 voti associati
     * @param database Il database da modificare
     */
    public static void deleteEmptyTerms(Database database){
        //Ottengo tutti i periodi e per ogni periodo controllo se possiede voti, se non li possiede allora eliminare la pagella di quel
        // periodo
        List<Term> terms = getTerms(database);

        for(Term term : terms){
            // getGrades(term) skips deleted grades, so a term whose grades are all deleted counts
            // as empty. sendToCurrent is false, so deleting the term would also mark any grades
            // left in it as deleted.
            if(getGrades(term, database).isEmpty()){
                term.setDeleted(true);
                GradesDatabaseHelper.editTerm(term, false, database, false);
            }
        }
    }

    /**
     * Ritorna la lista dei periodi da sincronizzare ex novo col server
     * @param database Il database di cui recuperare i periodi
     * @return La lista dei periodi
     */
    public static List<Term> getUnsyncedTerms(Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        List<Term> terms = new ArrayList<>();
        Cursor c;

        // Deleted terms are included, so a term deleted before its first sync is still returned.
        c = db.query("terms", null, "synctime = ?",
                new String[] { "0"}, null, null, null);

        if(c.moveToFirst()){

            do{
                terms.add(termFromCursor(c));

            }while(c.moveToNext());
        }

        c.close();

        return terms;
    }

    /**
     * Ritorna la lista dei periodi da aggiornare col server
     * @param database Il database da recuperare i periodi
     * @return La lista dei periodi
     */
    public static List<Term> getOutOfSyncTerms(Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        List<Term> terms = new ArrayList<>();
        Cursor c;

        // This follows the same rule as getOutOfSyncGrades: synctime 0 is left to
        // getUnsyncedTerms, and lastedit must be strictly later than synctime.
        c = db.query("terms", null, "lastedit > synctime AND synctime != ?",
                new String[] { "0"}, null, null, null);

        if(c.moveToFirst()){

            do{
                terms.add(termFromCursor(c));

            }while(c.moveToNext());
        }

        c.close();

        return terms;
    }

    /**
     * Permette di aggiornare i valori di sincronia di un periodo specifico
     * @param localID L'ID del periodo da modificare
     * @param serverID L'ID del server per l'aggiornamento
     * @param database Il database su cui effettuare la modifica
     */
    public static void onTermSync(Long localID, Long serverID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_id", serverID);
        // Once synctime is no longer 0, the term leaves getUnsyncedTerms. Because lastedit is
        // older or equal, it does not appear in getOutOfSyncTerms either.
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        db.update("terms", values, "id = ?",
                new String[] { Long.toString(localID)});

        //Aggiorno anche tutti i voti di questo periodo con il nuovo ID server
        ContentValues gradesValues = new ContentValues();
        // The grades follow the term's new server id, so gradeFromCursor finds their term by
        // server id. lastedit is not touched, so this alone does not mark the grades out of sync.
        gradesValues.put("server_term_id", serverID);

        db.update("grades", gradesValues, "local_term_id = ?",
                new String[] { Long.toString(localID) });
    }

    /**
     * Permette di aggiornare solo la data di sincronizzazione di un periodo specificato in quanto è già stato caricato sul server
     * @param localID L'ID locale del periodo da modificare
     * @param database Il database su cui eseguire l'aggiornamento
     */
    public static void onTermCommit(Long localID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        // Only synctime changes. With lastedit left as it was, lastedit > synctime becomes false
        // and the term drops out of getOutOfSyncTerms.
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        db.update("terms", values, "id = ?",
                new String[] { Long.toString(localID) });
    }

    /**
     * Ritorna la lista dei voti da sincronizzare ex novo col server
     * @param database Il database da usare
     * @return La lista dei voti
     */
    public static List<Grade> getUnsyncedGrades(Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        // Deleted grades are included, so a grade created and deleted before its first sync is
        // still returned.
        c = db.query("grades", null, "synctime = ?",
                new String[] { "0"}, null, null, null);

        if(c.moveToFirst()){

            do{
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return grades;
    }

    /**
     * Ritorna la lista dei voti che devono essere aggiornati col server
     * @param database Il database sul cuale eseguire la ricerca
     * @return La lista dei voti
     */
    public static List<Grade> getOutOfSyncGrades(Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        List<Grade> grades = new ArrayList<>();
        Cursor c;

        // Rows with synctime 0 are excluded here because getUnsyncedGrades returns them. The
        // comparison is strict, so a lastedit equal to synctime (an edit in the same second)
        // counts as in sync. Both values are Unix seconds.
        c = db.query("grades", null, "lastedit > synctime AND synctime != ?",
                new String[] { "0"}, null, null, null);

        if(c.moveToFirst()){

            do{
                grades.add(gradeFromCursor(c, database));

            }while(c.moveToNext());
        }

        c.close();

        return grades;
    }

    /**
     * Permette di aggiornare i valori di sincronia di un voto specifico
     * @param localID L'ID del voto da modificare
     * @param serverID L'ID del server per l'aggiornamento
     * @param database Il database su cui effettuare la modifica
     */
    public static void onGradeSync(Long localID, Long serverID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_id", serverID);
        // Once synctime is no longer 0, the grade leaves getUnsyncedGrades. lastedit is not
        // raised, so it does not appear in getOutOfSyncGrades either.
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        db.update("grades", values, "id = ?",
                new String[] { Long.toString(localID)});
    }

    /**
     * Permette di aggiornare solo la data di sincronizzazione di un voto specificato in quanto è già stato caricato sul server
     * @param localID L'ID locale del voto da modificare
     * @param database Il database su cui eseguire l'aggiornamento
     */
    public static void onGradeCommit(Long localID, Database database){
        SQLiteDatabase db = database.getReadableDatabase();
        ContentValues values = new ContentValues();

        // Only synctime changes. With lastedit left as it was, the grade drops out of
        // getOutOfSyncGrades.
        values.put("synctime", Utilities.currentTimeMillisUtc()/1000);//In UTC Unix

        db.update("grades", values, "id = ?",
                new String[] { Long.toString(localID) });
    }
}
