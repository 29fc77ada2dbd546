/*
 * Decides on every create and resume whether this device has already joined a class. If a class id
 * is stored in the default shared preferences, it jumps straight to Diary and finishes. Otherwise
 * it wires two buttons: one opens Registration and the other shows a join dialog. The join dialog
 * checks the entered code and username and stores the username. When a network is active or
 * connecting, it hands the code to ServerManager.registerToClass along with a text view for error
 * messages; with no network it shows an error dialog instead.
 */
package it.rentadex.ediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity{
	private Dialog loginDialog; 
    private ServerManager serverManager;
    /**
     * Static handle that holds the most recently created instance, set in onCreate.
     */
    public static Activity mainActivity = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainActivity = this;
		serverManager = new ServerManager(this);
		setTitle(getResources().getString(R.string.Welcome));
		inizializzazione();
	}
	@Override
	protected void onResume() {
		super.onResume();
		inizializzazione();
	}
	/**
	 * Runs from both onCreate and onResume, so on a first start it executes twice and the button
	 * listeners are attached again each time the activity returns to the foreground; a class id
	 * stored while the activity was in the background is acted on at the next resume.
	 */
	private void inizializzazione(){
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String classId = sharedPref.getString("config_classId", null);
		
		// No stored class id means the device has not joined a class yet, so the setup buttons
		// stay in use.
		if (classId == null){
		Button b1 = (Button) findViewById(R.id.button1);
		Button b2 = (Button) findViewById(R.id.button2);
		
       final Activity act = this;
       final Context appContext = getApplicationContext();
        
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(act, Registration.class);
				newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.startActivity(newActivity);
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);

				LayoutInflater inflater = LayoutInflater.from(act);
				final View textEntryView = inflater.inflate(R.layout.registration_login, null);
				final TextView errorsPlaceHolder = (TextView) textEntryView.findViewById(R.id.errorsPlaceHolder);
				builder.setView(textEntryView);
				builder.setTitle(getResources().getString(R.string.JoinClass));
				Button cButton = (Button) textEntryView.findViewById(R.id.cancel);
				cButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// loginDialog is assigned from builder.create before show is called, so it
						// is already set by the time this button can be pressed.
						loginDialog.dismiss();
					}
				});
				Button okButton = (Button) textEntryView.findViewById(R.id.ok);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Boolean netAv = false;
						EditText et1 = (EditText) textEntryView.findViewById(R.id.code);
						String certificationCode = et1.getText().toString();
						
						EditText et2 = (EditText) textEntryView.findViewById(R.id.EditText01);
						String username = et2.getText().toString();
						
						// Codes shorter than five characters are rejected here, so a
						// four-character code stops at this toast and neither the username is
						// saved nor anything sent.
						if (certificationCode.length() < 5){
							Toast text = Toast.makeText(act, getResources().getString(R.string.CodeTooLong), Toast.LENGTH_LONG);
					    	text.show();
						}
						else if (username == null || username.length() == 0){
							Toast text = Toast.makeText(act, "Inserisci un Username", Toast.LENGTH_LONG);
					    	text.show();
						}
						else{
							ConnectivityManager conMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
						    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
						    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
						        netAv = true;
						    } 
						    // The username is stored before the network check, so it is kept even
						    // when registration cannot start because the device is offline.
						    SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(act).edit();
							sharedPrefEditor.putString("personal_username", username);
							sharedPrefEditor.commit();
						    if (netAv){
						    // The dialog's own error text view is passed along with the code, and
						    // the join dialog is not dismissed here, so it stays open after the
						    // request starts.
						    serverManager.registerToClass(certificationCode, appContext, errorsPlaceHolder);
						    }else{
						    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
						    	builder.setTitle(act.getString(R.string.NetworkErrorTitle))
								       .setMessage(act.getString(R.string.NetworkErrorMessage));
						    	builder.setIcon(R.drawable.ic_action_error);
						    	builder.setPositiveButton(android.R.string.ok, null);
						    	Dialog d = builder.create();
								d.show();
						    }
						}
						
					}
				});
				
				loginDialog = builder.create();
				loginDialog.show();
			}
		});
	
		}
		else{
			// With a class id already set, Diary is started and finish removes this screen, so
			// going back does not return to the setup buttons.
			Intent newActivity = new Intent(getApplicationContext(), Diary.class);
			newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newActivity);
			finish();
		}
		
		
	}
}
