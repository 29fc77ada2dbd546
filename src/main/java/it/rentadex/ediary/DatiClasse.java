/*
 * Shows the stored class's name and code, lets the user share the code or open the class settings,
 * lists activity messages fetched from the server, and offers an exit that wipes local data. The
 * activity only hosts PlaceholderFragment, whose onCreateView builds the views, stores the
 * progress bar, list, message list and adapter in static fields, and then starts loadActivites.
 * That task posts the class id from the default shared preferences in the background and, back on
 * the UI thread, fills the static message list and refreshes the adapter, so those static fields
 * must be set before loadActivites runs.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import it.rentadex.ediary.networking.ApiManager;

public class DatiClasse extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dati_classe);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier one, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything; every other item goes to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_dati_classe, container, false);
            // Both values are null when the preferences are unset, and string concatenation then
            // shows the word "null" in the two labels below.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            String className = sharedPref.getString("config_classname", null);
            String classCode = sharedPref.getString("config_classId", null);

            //set nomeclasse and code
            TextView nomeclasse = (TextView) rootView.findViewById(R.id.nomeclasse);
            nomeclasse.setText(getResources().getString(R.string.Class) + " " + className);
            TextView codice = (TextView) rootView.findViewById(R.id.textView2);
            codice.setText(getResources().getString(R.string.Code) + ": " + classCode);

            //action listener for share button
            ImageView share = (ImageView) rootView.findViewById(R.id.condividi);
            final Context ctx = this.getActivity();
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent codeShare = new Intent();
                    codeShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    codeShare.setAction(Intent.ACTION_SEND);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
                    // The class id is read again at click time, so a later change to the
                    // preference is picked up.
                    String classId = sharedPref.getString("config_classId", null);
                    // The shared text is the share prompt, a space, the class id, a newline and
                    // the app link; a missing id appears as "null".
                    codeShare.putExtra(Intent.EXTRA_TEXT, ctx.getResources().getString(R.string.RegistrationOkTextShare)+" "+classId+"\n"+ctx.getResources().getString(R.string.LinkApp));
                    codeShare.setType("text/plain");
                    ctx.startActivity(Intent.createChooser(codeShare, getResources().getString(R.string.ShareCode)));
                }

            });

            //modify class settings button
            ImageView editClass = (ImageView) rootView.findViewById(R.id.modifica);
            editClass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    Intent newActivity = new Intent(ctx, ClassSettings.class);
                    newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(newActivity);


                }

            });
            //ListView
            loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            // Together with loadingBar above, these assignments fill the static fields that
            // loadActivites' result handler reads, so they must come before that call; each new
            // fragment view replaces them, so a result always lands in the most recently created
            // views.
            messages = new ArrayList<String>();
            // The adapter wraps this same list object, so clearing and refilling messages and then
            // calling notifyDataSetChanged is enough to redraw the rows.
            lAdapter = new listAdapter(getActivity().getApplicationContext(), messages);
            listView = (ListView) rootView.findViewById(R.id.listView1);
            listView.setAdapter(lAdapter);
            loadActivites(getActivity().getApplicationContext());

            //Esci
            Button esci = (Button) rootView.findViewById(R.id.esci);
            final Activity cActivity = this.getActivity();
            esci.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Nothing is deleted unless the user picks Yes; the No button has no listener
                    // and just closes the dialog.
                    new AlertDialog.Builder(cActivity)
                            .setIcon(R.drawable.ic_action_error)
                            .setTitle(getResources().getString(R.string.Exit))
                            .setMessage(getResources().getString(R.string.ExitConfirmation))
                            .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit order: the local database is reset, every shared
                                    // preference is removed and written synchronously with commit,
                                    // then MainActivity starts and this activity finishes, so the
                                    // preferences are already empty when MainActivity starts.
                                    DatabaseManager dbManager = new DatabaseManager(cActivity.getApplicationContext());
                                    dbManager.resetDB();
                                    SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(cActivity.getApplicationContext()).edit();
                                    sharedPrefEditor.clear();
                                    sharedPrefEditor.commit();
                                    Intent newActivity = new Intent(cActivity.getApplicationContext(), MainActivity.class);
                                    // NEW_TASK is needed because the start goes through the
                                    // application context, which is not an activity; CLEAR_TOP
                                    // drops activities above an existing MainActivity in its task.
                                    newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    cActivity.finish();
                                    cActivity.getApplicationContext().startActivity(newActivity);
                                }

                            })
                            .setNegativeButton(getResources().getString(android.R.string.no), null)
                            .show();
                }
            });


            return rootView;
        }
    }

    /**
     * Row adapter for the activity messages; it keeps the list it was given and reads each row
     * from it by position.
     */
    private static class listAdapter extends ArrayAdapter<String> {
        private Context appContext;
        private ArrayList<String> mess;

        public listAdapter(Context context, ArrayList<String> values) {
            super(context, R.layout.subjects_listitem, values);
            appContext = context;
            mess = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Create a new view for each item referenced by the Adapter
            View rowView = inflater.inflate(R.layout.activities_listitem, parent, false);

            TextView tx = (TextView) rowView.findViewById(R.id.textView1);
            tx.setText(mess.get(position));
            return rowView;
        }
    }

    /**
     * Static state shared by the fragment that creates the views and the task that fills them; it
     * lives as long as the process, not as long as one fragment.
     */
    private static ArrayList<String> messages;
    private static ListView listView = null;
    private static ProgressBar loadingBar = null;
    private static listAdapter lAdapter = null;

    /**
     * Needs the static fields above to be set first, because onPostExecute dereferences
     * loadingBar, listView, messages and lAdapter without null checks.
     */
    public static void loadActivites(final Context ctx) {

        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... arg0) {
                HttpClient httpclient = new DefaultHttpClient();
                // The request is a form-encoded POST with a single field, class_token, carrying
                // the class id read from preferences.
                HttpPost httppost = new HttpPost(ApiManager.serverUrl("https://school-diary.example/eDiario/getAct.php"));
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
                    String classId = sharedPref.getString("config_classId", null);

                    ArrayList<BasicNameValuePair> post = new ArrayList<BasicNameValuePair>();
                    post.add(new BasicNameValuePair("class_token", classId));
                    httppost.setEntity(new UrlEncodedFormEntity(post));
                    // BasicResponseHandler returns the body as a string for a successful status
                    // and throws HttpResponseException, an IOException, otherwise, so an error
                    // status also ends in a catch below and the method returns null.
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    return httpclient.execute(httppost, responseHandler);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // On a null or empty reply the progress bar stops and the list stays hidden; a
                // failed request says so.
                loadingBar.setVisibility(ProgressBar.GONE);
                if (result == null)
                    Toast.makeText(ctx, R.string.NetworkErrorMessage, Toast.LENGTH_LONG).show();
                if (result == null || result.length() <= 0)
                    return;
                listView.setVisibility(ListView.VISIBLE);
                messages.clear();
                // Pipes separate the messages; the pipe is escaped because split takes a regex,
                // and empty pieces are skipped, so "Math test||Essay|" gives two rows, "Math test"
                // and "Essay".
                String[] resSplit = result.split("\\|");
                for (int i = 0; i < resSplit.length; i++) {
                    if (!resSplit[i].isEmpty())
                        messages.add(resSplit[i]);
                }
                lAdapter.notifyDataSetChanged();
            }

        }.execute();
    }
}
