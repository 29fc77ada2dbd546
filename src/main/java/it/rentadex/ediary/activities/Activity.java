package it.rentadex.ediary.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import it.rentadex.ediary.Manifest;
import it.rentadex.ediary.R;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.dialogs.ProgressDialogFragment;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Superclass da cui estendere tutte le Activity. Mette a disposizione le costanti per gli extra dei risultati delle singole attività,
 * gestisce l'interfaccia attiva durante la sincronizzazione dei dati dall'API ed il database.
 * @see Activity#addActivityResults(String, long[]) 
 * @see Activity#addActivityResult(String, long) 
 */
public abstract class Activity extends AppCompatActivity implements CustomDialogFragment.OnFragmentDialogButtonClickListener {

    private static final String LOG_TAG = "Activity";
    /**
     * Extra keys under which the result Intent carries long arrays of affected IDs. The same keys
     * name the arrays saved in instance state.
     */
    public static final String RESULT_SUBJECTS_ADDED = "extra_subject_added", RESULT_SUBJECTS_EDITED = "extra_subject_edited",
            RESULT_SUBJECTS_DELETED = "extra_subject_deleted", RESULT_GRADE_ADDED = "extra_grade_added",
            RESULT_GRADE_EDITED = "extra_grade_edited", RESULT_GRADE_DELETED = "extra_grade_deleted",
            RESULT_HOMEWORK_ADDED = "extra_homework_added", RESULT_HOMEWORK_DELETED = "extra_homework_deleted",
            RESULT_HOMEWORK_EDITED = "extra_homework_edited", RESULT_HOUR_ADDED = "extra_hour_added",
            RESULT_HOUR_DELETED = "extra_hour_deleted", RESULT_HOUR_EDITED = "extra_hour_edited",
            RESULT_TERM_DELETED = "extra_term_deleted";
    /**
     * Fixed IDs, so a later notify or cancel with the same ID replaces or removes the same
     * notification.
     */
    public static final int NEW_HOMEWORKS_NOTIFICATION_ID = 0x22b, WRONG_DEVICE_TIME_NOTIFICATION_ID = 0x2A4;

    /**
     * Bundle key that lists which result tags were saved, so restore knows which long arrays to
     * read back.
     */
    private static final String RESULT_TAGS = "result_tags";
    /**
     * Opened lazily by getDatabase and closed and cleared in onPause; the next getDatabase call
     * opens a new one.
     */
    private Database mDatabase;
    private BroadcastReceiver mSyncBroadcastReceiver;
    /**
     * Maps a result tag to its IDs. A set is used so that adding the same ID again counts once. It
     * stays null until the first result is added.
     */
    private Map<String, Set<Long>> mResultElements;

    /**
     * Interfaccia per l'override dell'azione da intraprendere all'evento {@link android.app.Activity#onBackPressed()} nei {@link DialogFragment}
     * @see BackPressedFragmentInterceptor#onBackPressed()
     */
    public interface BackPressedFragmentInterceptor {
        /**
         * Override dell'azione da intraprendere con l'evento {@link android.app.Activity#onBackPressed()}
         * @return true se l'azione è stata intercettata e modificata, false altrimenti
         */
        public boolean onBackPressed();
    }

    /**
     * Receiver per l'aggiornamento della schermata durante la sincronizzazione
     * @see Activity#onResume()
     * @see Activity#onPause()
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("apiservice_broadcast_show_progress_dialog"))
                showProgressDialog();
            if (intent.hasExtra("apiservice_broadcast_show_progress_snackbar"))
                showProgressSnackbar();
            if (intent.hasExtra("apiservice_hide_progress"))
                hideProgress();
            if (intent.hasExtra("apiservice_sync_error_dialog"))
                showErrorDialog();
            if (intent.hasExtra("apiservice_sync_error_snackbar"))
                showErrorSnackbar();
            if (intent.hasExtra("apiservice_sync_complete"))
                onSyncComplete(intent.getBundleExtra("apiservice_sync_complete"));
            if (intent.hasExtra("apiservice_update_needed")) {
                showUpdateNeededDialog();
            }
            if (intent.hasExtra("apiservice_subject_synced"))
                onSubjectSync(intent.getLongExtra("apiservice_subject_synced", 0));
            if (intent.hasExtra("apiservice_timeschedule_synced"))
                onTimeScheduleHourSync(intent.getLongExtra("apiservice_timeschedule_synced", 0));
            if (intent.hasExtra("apiservice_homework_synced"))
                onHomeworkSync(intent.getLongExtra("apiservice_homework_synced", 0));
            if (intent.hasExtra("apiservice_session_expired"))
                onSessionExpired();
            if (intent.hasExtra("apiservice_grade_synced"))
                onGradeSync(intent.getLongExtra("apiservice_grade_synced", 0));
            if (intent.hasExtra("apiservice_term_synced"))
                onTermSync(intent.getLongExtra("apiservice_term_synced", 0));
            if (intent.hasExtra("apiservice_comment_added"))
                onCommentAdded(intent.getLongExtra("apiservice_comment_added", 0));
            if (intent.hasExtra("apiservice_comment_edited"))
                onCommentEdited(intent.getLongExtra("apiservice_comment_edited", 0));
        }
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered on every pause, so sync
        // broadcasts only reach the activity in the foreground.
        mSyncBroadcastReceiver = new SyncBroadcastReceiver();
        // Only senders holding C2D_MESSAGE can deliver. With no handler given, onReceive runs on
        // the main thread.
        registerReceiver(mSyncBroadcastReceiver, new IntentFilter("apiservice_broadcast"),
                Manifest.permission.C2D_MESSAGE, null);
        // A deferred sync starts only when a class exists, the flag is set and the device is
        // online. Otherwise the flag stays for a later resume.
        if (ClientStatus.hasClass(this)) {
            if (PreferencesManager.getBoolean(PreferenceKey.STATUS_SYNC_ASAP.getKey(), this, false)
                    && Utilities.isInternetConnected(this)) {
                // The flag is cleared before the sync starts, so the next resume does not start
                // another one.
                PreferencesManager.deletePreference(PreferenceKey.STATUS_SYNC_ASAP.getKey(), this);
                ApiManager.fullSync(this, new SyncTaskOptions());
            }
        }
    }

    @Override
    @CallSuper
    protected void onPause() {
        super.onPause();
        // Closing here means no database handle is held while the activity is in the background.
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        // This pairs with the registration in onResume, which runs before every onPause.
        unregisterReceiver(mSyncBroadcastReceiver);
    }

    @Override
    @CallSuper
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar up button acts like back, so any back handling in subclasses applies to it
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-adding each saved tag also rebuilds the result Intent through setResultOk.
        if (savedInstanceState.getStringArray(RESULT_TAGS) != null)
            for (String resultTag : savedInstanceState.getStringArray(RESULT_TAGS))
                addActivityResults(resultTag, savedInstanceState.getLongArray(resultTag));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no result was recorded, which leaves RESULT_TAGS absent on
        // restore.
        if (mResultElements != null && !mResultElements.isEmpty()) {
            outState.putStringArray(RESULT_TAGS, mResultElements.keySet().toArray(new String[mResultElements.keySet().size()]));
            for (String resultTag : mResultElements.keySet()) {
                Set<Long> elements = mResultElements.get(resultTag);
                if (elements != null && !elements.isEmpty())
                    outState.putLongArray(resultTag, Utilities.longSetToArrayUnboxing(elements));
            }
        }
    }

    /**
     * Fornisce l'interfaccia per la lettura o la scrittura sul database. Assicurarsi di chiudere l'istanza del database dopo l'utilizzo utilizzando il metodo {@link Database#close()}.
     * @return un'istanza modificabile del database
     * @see Database#close()
     */
    public Database getDatabase() {
        // The same instance is returned until onPause clears it.
        if (mDatabase == null)
            mDatabase = new Database(this);
        return mDatabase;
    }

    private void onSessionExpired() {
        Intent intent = new Intent(this, Welcome.class);
        // Clearing the task leaves Welcome as the only activity, so back cannot return to screens
        // of the expired session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Transitions are disabled so the switch looks instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Mostra la {@link ProgressDialogFragment} per l'attesa durante la sincronizzazione con l'API
     */
    protected void showProgressDialog() {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        Bundle b = new Bundle();
        b.putString("message", getString(R.string.solo_un_attimo));
        b.putBoolean("indeterminate", true);
        // The dialog is not cancelable, so the user cannot dismiss it during the sync;
        // hideProgress removes it.
        b.putBoolean("cancelable", false);
        b.putInt("progress_style", ProgressDialog.STYLE_SPINNER);
        progressDialog.setArguments(b);
        // This tag is what hideProgress looks up, so both must use the same string.
        progressDialog.show(getSupportFragmentManager(), "wait_a_second_as");
    }

    /**
     * Mostra la snackbar della sincronizzazione in corso.
     */
    protected void showProgressSnackbar() {
        // A NullPointerException while showing, such as from a layout without rootLayout, is only
        // logged.
        try {
            Snackbar.make(findViewById(R.id.rootLayout), getResources().getString(R.string.ongoing_sync), Snackbar.LENGTH_LONG)
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .show();
        } catch (NullPointerException e) {
            Log.w(LOG_TAG, "Unable to show progress snackbar", e);
        }
    }

    /**
     * Nasconde la {@link ProgressDialogFragment}
     * @see Activity#showErrorSnackbar()
     * @see Activity#showErrorDialog() 
     */
    protected void hideProgress() {
        // It is found by the tag set in showProgressDialog. Nothing happens when no progress
        // dialog is showing.
        DialogFragment pdf = (DialogFragment) getSupportFragmentManager().findFragmentByTag("wait_a_second_as");
        if (pdf != null)
            pdf.dismiss();
    }

    /**
     * Mostra il messaggio d'errore relativo ad errori durante la sincronizzazione ma in forma di dialogo
     */
    protected void showErrorDialog() {
        // The subclass hook runs before the message on both the dialog and the snackbar error
        // paths.
        onSyncError();

        CustomDialogFragment dialog;
        dialog = new CustomDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.errore_sincronizzazione));
        args.putString("message", getResources().getString(R.string.errore_sincronizzazione_text));
        args.putString("positive_button", getResources().getString(android.R.string.ok));

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "errore_generico");
    }

    /**
     * Mostra il messaggio d'errore relativo ad errori durante la sincronizzazione ma in forma di {@link Snackbar}
     */
    protected void showErrorSnackbar() {
        onSyncError();

        try {
            Snackbar.make(findViewById(R.id.rootLayout), getResources().getString(R.string.errore_sincronizzazione_snackbar), Snackbar.LENGTH_LONG)
                    .setAction(R.string.riprova, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ApiManager.fullSync(Activity.this, new SyncTaskOptions(true, true, false, false));
                        }
                    })
                    .show();
        } catch (NullPointerException e) {
            Log.w(LOG_TAG, "Unable to show error snackbar", e);
        }
    }

    /**
     * The update_needed tag is matched in onPositiveButtonPressed to open the store page.
     */
    protected void showUpdateNeededDialog() {
        CustomDialogFragment dialog = new CustomDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.aggiornamento_necessario));
        args.putString("message", getResources().getString(R.string.aggiornamento_necessario_text));
        args.putString("positive_button", getResources().getString(R.string.vai_al_google_play));

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "update_needed");
    }

    /**
     * Empty hook called before either error message is shown. Subclasses override it to react to a
     * failed sync.
     */
    protected void onSyncError() {
    }

    /**
     * Messaggio callback da eseguire all'avvenuta sincronizzazione.
     * @param response Bundle contenente le opzioni di sincronizzazione ({@link SyncTaskOptions}) sotto la chiave "task_options"
     */
    protected void onSyncComplete(Bundle response) {
        // Precondition: response holds a task_options bundle.
        SyncTaskOptions taskOptions = SyncTaskOptions.fromBundle(response.getBundle("task_options"));
        // Success feedback is a snackbar only when the options ask for success and not for
        // dialogs.
        if (taskOptions.showSuccess() && !taskOptions.useDialogs()) {
            try {
                Snackbar.make(findViewById(R.id.rootLayout), getResources().getString(R.string.sincronizzazione_terminata), Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            } catch (NullPointerException e) {
                Log.w(LOG_TAG, "Unable to show sync complete snackbar", e);
            }
        }
    }

    /**
     * Implementazione standard per l'aggiornamento da Google Play da {@link Activity#showUpdateNeededDialog()}
     * @param dialog il {@link CustomDialogFragment} il cui pulsante positivo è stato premuto
     */
    @Override
    @CallSuper
    public void onPositiveButtonPressed(CustomDialogFragment dialog) {
        // Only the update dialog has a positive action here. Subclasses with other dialogs
        // override this and call super.
        if ("update_needed".equals(dialog.getTag())) {
            final String appPackageName = getPackageName();
            try {
                // The market scheme opens the Play Store app. When no app handles it,
                // ActivityNotFoundException falls back to the web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onNegativeButtonPressed(CustomDialogFragment dialog) {
    }

    /**
     * Operazioni da effettuare quando viene sincronizzato un nuovo corso
     * @param ID L'ID del corso sincronizzato localmente sul database
     */
    protected void onSubjectSync(Long ID) {}

    /**
     * Operazioni da effettuare quando viene sincronizzata un'ora dell'orario scolastico
     * @param ID L'ID dell'ora dell'orario sincronizzato localmente sul database
     */
    protected void onTimeScheduleHourSync(Long ID) {}

    /**
     * Operazioni da effettuare quando viene sincronizzato un nuovo compito
     * @param ID L'ID del compito sincronizzato localmente sul database
     */
    protected void onHomeworkSync(Long ID) {}

    /**
     * Operazioni da effettuare quando viene sincronizzato un nuovo periodo
     * @param ID L'ID del periodo sincronizzato localmente sul database
     */
    protected void onTermSync(Long ID) {}

    /**
     * Operazioni da effettuare quando viene sincronizzato un nuovo voto
     * @param ID L'ID della sincronizzazione del voto sincronizzato localmente sul database
     */
    protected void onGradeSync(Long ID) {}

    /**
     * Operazioni da effettuare quando viene aggiunto un nuovo commento
     * @param ID L'ID del commento sincronizzato localmente sul database
     */
    protected void onCommentAdded(Long ID) {}

    /**
     * Operazioni da effettuare quando viene modificato un commento
     * @param ID L'ID del commento sincronizzato localmente sul database
     */
    protected void onCommentEdited(Long ID) {}

    /**
     * Inserisce un nuovo risultato nell'{@link android.content.Intent} da restituire all'attività chiamante quando vengono effettuate operazioni sulle varie sezioni.
     * @param resultExtra costante identificativa preesistente indicante l'extra a cui aggiungere una nuova issue
     * @param resultId ID della issue (corso, voto, compito o ora dell'orario) a cui applicare le modifiche.
     * @see Activity#addActivityResults(String, long[])
     */
    protected void addActivityResult(String resultExtra, long resultId) {
        // The map and each per-tag set are created on first use. Adding a duplicate ID leaves the
        // set unchanged.
        if (mResultElements == null)
            mResultElements = new HashMap<>();
        if (!mResultElements.containsKey(resultExtra))
            mResultElements.put(resultExtra, new HashSet<Long>());
        if (!mResultElements.get(resultExtra).contains(resultId))
            mResultElements.get(resultExtra).add(resultId);
        // The result Intent is rebuilt after every addition, so the caller gets all IDs collected
        // so far. For example, adding 5 and then 7 under RESULT_GRADE_ADDED returns both 5 and 7,
        // in HashSet order.
        setResultOk();
    }

    /**
     * Inserisce più nuovi risultati nell'{@link android.content.Intent} da restituire all'attività chiamante quando vengono effettuate operazioni sulle varie sezioni.
     * @param resultExtra costante identificativa preesistente indicante il tipo di issues (corso, voto, compito o ora dell'orario) a cui applicare le modifiche.
     * @param resultIds ID delle issues a cui applicare le modifiche.
     * @see Activity#addActivityResult(String, long) 
     */
    protected void addActivityResults(String resultExtra, long[] resultIds) {
        // resultIds must not be null. Each ID is added on its own, so the result Intent is rebuilt
        // once per ID.
        for (Long resultId : resultIds)
            addActivityResult(resultExtra, resultId);
    }

    /**
     * Precondition: mResultElements is not null. It is called only from addActivityResult after
     * the map has been created.
     */
    private void setResultOk() {
        Intent localIntent = new Intent();
        for (String resultTag : mResultElements.keySet()) {
            Set<Long> ids = mResultElements.get(resultTag);
            // Empty sets are left out of the Intent.
            if (ids != null && !ids.isEmpty())
                localIntent.putExtra(resultTag, Utilities.longSetToArrayUnboxing(ids));
        }
        // RESULT_OK is set once any result exists; without additions the default result stays.
        setResult(RESULT_OK, localIntent);
    }

    /**
     * Imposta il background della support action bar dell'attività
     * @param activity l'attività in cui sostituire il background della action bar corrente
     * @param draw il nuovo {@link Drawable} da impostare come background
     */
    public static void setActionBarDrawable(AppCompatActivity activity, Drawable draw) {
        // Requires the activity to have a support action bar set.
        activity.getSupportActionBar().setBackgroundDrawable(draw);
    }
}
