package it.rentadex.ediary;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import it.rentadex.ediary.networking.ApiManager;

/**
 * Configuration menu for the registration of new class to the database.
 * After the registration, the user is redirected to an informative dialog and
 * finally the Diary activity. In addition, there are informative dialogs in case of no connectivity or 
 * server error
 * 
 */
public class Registration extends PreferenceActivity {
	
	/**
	 * Forces the simplified, single-pane settings UI.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	
	private ProgressDialog loadingDialog;
	private Dialog registrationConfirmationDialog;
	/**
	 * This method elaborates the server response after a POST request.
	 * If the response code is correct, the _classId_ is shown to the user and
	 * he can click a button to continue in the Diary activity.
	 * Otherwise, an error dialog appears.
	 * @param result String: response string
	 */
	private void processPostResponse(String result) {
        // A null result means the request threw. BasicResponseHandler also throws for any status
        // of 300 or above, so HTTP errors end up here as error #0 too.
        if (result == null)
        	responseError(0);
        else if (result.isEmpty()) 
        	responseError(0);
        else if (result.contains("ERROR")){
    		//parsing the error code
    		int errorCode;
    		try {
    			errorCode = Integer.parseInt(result.split("ERROR")[1].trim());
    		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
    			errorCode = 1;
    		}
        	// The error code is the text between the first and second "ERROR", trimmed and read as
        	// an integer. For example, "ERROR3" gives 3; a marker with no number after it gives 1.
        	responseError(errorCode); 
        } else {
        	// Only a body of exactly five characters is taken as the new classId. For example,
        	// "AB12C" is stored and shown, while a four-character body leads to error dialog #1.
        	if (result.length() == 5) {
            	//registration completed
        		//put the received classID in application settings
        		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        		sharedPrefEditor.putString("config_classId", result);
        		// The commit is synchronous, so the classId is stored before the dialog appears.
        		// The Share button reads it back from preferences, and onResume checks it.
        		sharedPrefEditor.commit();
        		//dialog with a text field with the classId
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        		LayoutInflater li = LayoutInflater.from(this);
        		View promptsView = li.inflate(R.layout.registration_successdialog, null);
        		TextView codePlaceHolder = (TextView) promptsView.findViewById(R.id.codePlaceHolder);
        		codePlaceHolder.setText(result);
        		alertDialogBuilder.setView(promptsView);
        		alertDialogBuilder.setTitle(getResources().getString(R.string.RegistrationOK));
        		ClickListener cl = new ClickListener();
        		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Share),cl);
        		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Continue),cl);
        		// With cancelling disabled, the user has to pick Share or Continue to leave the
        		// dialog.
        		alertDialogBuilder.setCancelable(false);
        		// The dialog is kept in a field so onResume can show it again when the user comes
        		// back from the share chooser.
        		registrationConfirmationDialog = alertDialogBuilder.create();
        		registrationConfirmationDialog.show(); 
        	}else { //strange response
            	responseError(1);    		
        	}	
        }
	}
	
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void onResume() {
		//if the dialog was already show, but then the user pressed "Share", show the Registration
		super.onResume();
		String classId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("config_classId",null);
		// The dialog is shown again only if this instance completed a registration. A classId
		// stored earlier, with a null field, shows nothing.
		if (classId != null && registrationConfirmationDialog != null)
			registrationConfirmationDialog.show();
	}
	
	/**
	 * Inflates the registration menu into the ActionBar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Listener for catching the button click in the ActionBar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	        case R.id.action_save:
	        	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		//retrieving settings
	        		String className = sharedPref.getString("config_classname", null);
	        		String schoolLocation = sharedPref.getString("config_location", null);
	        		String schoolType = sharedPref.getString("config_schoolType", null);
	        		String schoolName = sharedPref.getString("config_schoolName", null);
	        		String username = sharedPref.getString("personal_username", null);
	        	
	        		// Only keys that were never saved block submission. A value saved as an empty
	        		// string is sent as is.
	        		if (className == null || schoolLocation == null || schoolType == null || schoolName == null || username == null) {
	        			//check for validity of data
	        			Toast noValidToast = Toast.makeText(this, R.string.CompileAllForms, Toast.LENGTH_LONG);
	        			noValidToast.show();
	        		} else {
	        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
	        			nameValuePairs.add(new BasicNameValuePair("className", className));
	        			nameValuePairs.add(new BasicNameValuePair("schoolLocation", schoolLocation));
	        			nameValuePairs.add(new BasicNameValuePair("schoolType", schoolType));
	        			nameValuePairs.add(new BasicNameValuePair("schoolName", schoolName));
	        			nameValuePairs.add(new BasicNameValuePair("username", username));	
	        			//adding parameter giving the localization of the user
	        			Locale currentLocale = Locale.getDefault();
	        			// Locale.toString gives language and country joined by an underscore, for
	        			// example "it_IT".
	        			nameValuePairs.add(new BasicNameValuePair("locale", currentLocale.toString()));
	        			//submits to server
	        			submitClassRegistration(nameValuePairs);
	        		}
	        		break;
	        case R.id.action_cancel:
	        	// Cancel behaves like Back and leaves without submitting.
	        	super.onBackPressed();
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
		}
		// Returning true marks Save and Cancel as handled.
		return true;
	}
	
	/**
	 * This method shows an ProgressDialog (laodingDialog()), then fetch the Form data
	 * and send a POST request to the server.
	 * Finally, dismiss the loading AlertDialog and process the response (processPostResponse())
	 * @param pairs List of name/value data pairs
	 */
	private void submitClassRegistration(List<NameValuePair> pairs) {
		
		//checking internet connection
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	// A network that is still connecting passes this check, so the request can still fail and
    	// end as error #0.
    	boolean networkOK = networkInfo != null && networkInfo.isConnectedOrConnecting();
    	if (networkOK) {
			// The network call runs on a background thread. onPreExecute and onPostExecute run on
			// the UI thread, which is why they can touch dialogs.
			new AsyncTask<Void,Void,String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					//submit registration data to server and returns the response
			    	HttpClient httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(ApiManager.serverUrl("https://registration.example/eDiario/classRegistration.php"));
		            String response = null;
		            try {
		            	// The UrlEncodedFormEntity constructor can throw
		            	// UnsupportedEncodingException, which is an IOException, so the catch
		            	// below handles it.
		            	httppost.setEntity(new UrlEncodedFormEntity(pairs));
		                BasicResponseHandler handler = new BasicResponseHandler();
		                // BasicResponseHandler returns the body only for 2xx responses. Any other
		                // status throws HttpResponseException, which is a ClientProtocolException,
		                // so response becomes null.
		                response = httpclient.execute(httppost, handler);
		            } catch (ClientProtocolException e) {
		            	response = null;
		            } catch (IOException e) {
		            	response = null;
		            }
					return response;
				}
				
			    //shows an AlertDialog notifying with a spinning progress indicator
				//that the registration is ongoing
				protected void onPreExecute() {
					loadingDialog();
			    }
				
				//after the reponse received, dismiss the loading dialog and elaborate the response
				@Override
			    protected void onPostExecute(String result) {
					// The loading dialog cannot be cancelled, so it must be dismissed here before
					// any result dialog is shown.
					loadingDialog.dismiss();
				    processPostResponse(result);
			    }
			}.execute();
    	} else {
    		//errore di connessione
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		alertDialogBuilder.setTitle(getString(R.string.NetworkErrorTitle)).setMessage(getString(R.string.NetworkErrorMessage));
    		alertDialogBuilder.setIcon(R.drawable.ic_action_error);
    		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
    		Dialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();
    	}
	}
	
	/**
	 * Progress dialog showed when the connection attempt is ongoing.
	 */
	private void loadingDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle("");
		loadingDialog.setMessage(getString(R.string.RegistrationLoading));
		// The back key cannot close the dialog. Only onPostExecute dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	
    /**
     * Notifies the user about the error occured during the online registration.
     * @param errorCode Integer: specific error which happened
     */
    private void responseError(int errorCode) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The code is appended to the title. For example, "(#0)" means no usable response and
		// "(#1)" means a body of unexpected length.
		alertDialogBuilder.setTitle(getString(R.string.errore) + " (#" + errorCode + ")").setMessage(getString(R.string.ServerResponseErrorMessage));
		alertDialogBuilder.setIcon(R.drawable.ic_action_error);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		Dialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The preference screen is built here, after onCreate has completed.
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration if the
	 * device configuration dictates that a simplified, single-pane UI should be
	 * shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// ALWAYS_SIMPLE_PREFS is true, so isSimplePreferences always returns true. This return is
		// never taken, onBuildHeaders never loads headers, and onIsMultiPane always returns false.
		if (!isSimplePreferences(this)) {
			return;
		}
			
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.
		
		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);

		// Add class preferences, and a corresponding header.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(getResources().getString(R.string.ClassSection));
		getPreferenceScreen().addPreference(fakeHeader);
		// The order of these calls sets the screen order: general, the class header and class
		// fields, then the personal header and personal fields.
		addPreferencesFromResource(R.xml.pref_registration);
		
		PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
		fakeHeader2.setTitle(getResources().getString(R.string.PersonalSection));
		getPreferenceScreen().addPreference(fakeHeader2);
		addPreferencesFromResource(R.xml.pref_registration_personal);
		

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are updated
		// to reflect the new value, per the Android Design guidelines.
		bindPreferenceSummaryToValue(findPreference("config_classname"));
		bindPreferenceSummaryToValue(findPreference("config_schoolType"));
		bindPreferenceSummaryToValue(findPreference("config_schoolName"));
		bindPreferenceSummaryToValue(findPreference("config_location"));
		
		bindPreferenceSummaryToValue(findPreference("personal_username"));
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// The mask isolates the screen-size bits, so any size class of XLARGE or above counts.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if the device doesn't have newer APIs like {@link PreferenceFragment},
	 * or if forced via {@link #ALWAYS_SIMPLE_PREFS}, or the device doesn't have
	 * newer APIs like {@link PreferenceFragment}, or the device doesn't have an
	 * extra-large screen. In these cases, a single-pane "simplified" settings UI
	 * should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/** {@inheritDoc} */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	private class ClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The negative button is Share. Any other button, including the positive Continue,
			// goes to the Diary.
			if (which == DialogInterface.BUTTON_NEGATIVE) { //"Share"
				//retrieving classId
				Intent share = new Intent();
				// The activity is started from the application context, not from an activity, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				share.setAction (Intent.ACTION_SEND);
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String classId = sharedPref.getString("config_classId", null);
				// The shared text is the share message, a space, the classId, a newline, then the
				// link string.
				share.putExtra (Intent.EXTRA_TEXT,getApplicationContext().getResources().getString(R.string.RegistrationOkTextShare) + " " + classId + "\n" + getApplicationContext().getResources().getString(R.string.LinkApp));
				share.setType ("text/plain");
				//start activity
				getApplicationContext().startActivity(share);
			} else { //"Continue"
				Intent diary = new Intent (getApplicationContext(), Diary.class);
				// The two flags are distinct bits, so adding them equals OR-ing them. CLEAR_TOP
				// removes any activities above an existing Diary.
				diary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
				// Finishing first keeps the registration screen out of the back stack, so Back
				// from Diary does not return here.
				finish();
				//start activity
				getApplicationContext().startActivity(diary);
			}
		}
		
	}
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for an unknown value, which clears the summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference
						.getEntries()[index] : null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also immediately updated upon calling this method.
	 * The exact display format is dependent on the type of preference.
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		String result = PreferenceManager.getDefaultSharedPreferences(
				preference.getContext()).getString(preference.getKey(), "");
		// The default is "", so a missing or empty value leaves the summary untouched and the
		// listener is never passed null.
		if (result != null && result.length() > 0)
				sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,result);
	}

}
