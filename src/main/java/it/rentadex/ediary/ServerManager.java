/*
 * Connects the app's local data to a remote class server. Each public method reads the sync
 * setting, rechecks connectivity and then runs an AsyncTask that posts form fields over HTTP; the
 * reply is applied on the main thread to shared preferences or to the DatabaseManager.
 * Registration stores the class token under "config_classId", and every later request reads that
 * key back. Task uploads, edits and deletes that fail or cannot run are recorded in the database
 * sync queue with kinds 1, 3 and 2. A retry made with fromQueue true removes the entry once the
 * server confirms it. Downloads of tasks, schedules and subjects overwrite the local copies, and
 * an optional Handler is told when tasks have been merged.
 */
package it.rentadex.ediary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.rentadex.ediary.networking.ApiManager;

/**
 * Holds one Context for preference and connectivity lookups, plus a shared DatabaseManager that
 * the AsyncTask callbacks write into after requests finish.
 */
public class ServerManager {
	
	private Context context = null;
	/**
	 * Modal progress dialog bound to the constructor's context; only registerToClass shows and
	 * dismisses it.
	 */
	private ProgressDialog loadingDialog;
	private DatabaseManager dbManager = null;
	/**
	 * Cached result of the last connectivity check; each sync method refreshes it first, so it is
	 * only as fresh as the latest call.
	 */
	private boolean deviceConnected = false;
	/**
	 * Optional receiver notified with an empty message of what 0 once downloaded tasks have been
	 * merged; null means no one is told.
	 */
	private Handler handler = null;
	
	/**
	 * Builds the loading dialog once so registration can reuse it, creates a default
	 * DatabaseManager and takes an initial connectivity reading.
	 */
	public ServerManager (Context ctx) {
		this.context = ctx;
		loadingDialog = new ProgressDialog(ctx);
		loadingDialog.setTitle("");
		loadingDialog.setMessage(ctx.getString(R.string.RegistrationLoading));
		// Not cancelable, so the user cannot dismiss it by hand while the registration request is
		// running.
		loadingDialog.setCancelable(false);
		this.dbManager = new DatabaseManager(ctx);
		refreshConnectionStatus();  
	}
	
	public void setHandler (Handler h) {
		this.handler = h;
	}
	
	/**
	 * Replaces the DatabaseManager made in the constructor; the queue and merge callbacks use
	 * whichever instance is set when they run.
	 */
	public void setDBManager (DatabaseManager db) {
		this.dbManager = db;
	}
	
	public DatabaseManager getDBManager () {
		return this.dbManager;
	}
	
	/**
	 * Counts a network as usable when one is active and either connected or still connecting. No
	 * active network (a null NetworkInfo) counts as offline.
	 */
	public void refreshConnectionStatus () {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		deviceConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
	}
	
	/**
	 * Sends the typed class code to the server. On success it saves the returned class metadata
	 * and opens Diary; otherwise it shows an error in epHolder. Unlike the sync methods, it does
	 * not check the sync setting or connectivity first.
	 */
	public void registerToClass (final String classId, final Context ctx, final TextView epHolder) {
		// Uppercases the code with the default locale, so "ab12c" is sent as "AB12C".
		final String classToken = classId.toUpperCase(Locale.getDefault());
		AsyncTask<Void, Void, JSONObject> registerTask = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				// ApiManager.serverUrl receives the full endpoint address and returns the URL
				// actually posted to; the same pattern is used for every endpoint below.
				HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/classAdd.php"));
				try {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					List<NameValuePair> post = new ArrayList<NameValuePair>();
					post.add(new BasicNameValuePair("classId", classToken));
					post.add(new BasicNameValuePair("username", sharedPref.getString("personal_username", null)));
	 	        	post.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
					
					httppost.setEntity(new UrlEncodedFormEntity(post));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
				        InputStream instream = entity.getContent();
				        String resultString = convertStreamToString(instream);
			            instream.close();
			            // The body is parsed as a single JSON object. A body that is not valid
			            // JSON throws JSONException, which is swallowed, so the method falls
			            // through and returns null.
			            return new JSONObject(resultString);
				    }
					
				} catch (ClientProtocolException e) {} catch (IOException e){} catch (JSONException e) {}
				return null;
			}
			
			@Override 
    		protected void onPreExecute() { 
    			loadingDialog.show();
    		}
			
	  		@Override
	  		public void onPostExecute (JSONObject result) {
	  			loadingDialog.dismiss();
	  			// Two failure cases are told apart: null (no entity or an exception) shows the
	  			// server error text, while an empty object {} means the server answered but knows
	  			// no such code.
	  			if (result == null || result.length() == 0) {
	  				epHolder.setVisibility(View.VISIBLE);
	  				epHolder.setText(context.getResources().getString(result == null ? R.string.ServerResponseErrorMessage : R.string.CodeNotFound));
	  			}
	  			else {
	  				epHolder.setVisibility(View.GONE);
	  				try {
	  					// Saves through the method's ctx argument, while the background request
	  					// read the username through the field context.
	  					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
						SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
						// Every key is read with getString, so a reply missing any one of them
						// throws before commit. Nothing is saved, and the catch shows the server
						// error instead.
						sharedPrefEditor.putString("config_classId", result.getString("token"));
	    				sharedPrefEditor.putString("config_classname", result.getString("name"));
						sharedPrefEditor.putString("config_schoolType", result.getString("schoolType"));
						sharedPrefEditor.putString("config_schoolName", result.getString("schoolName"));
						sharedPrefEditor.putString("config_location", result.getString("city"));
						sharedPrefEditor.commit();
						
						Intent newActivity = new Intent(ctx, Diary.class);
						// NEW_TASK lets ctx start an activity even when it is not itself an
						// Activity. CLEAR_TOP removes activities above an existing Diary instance.
						newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(newActivity);
						
					} catch (JSONException e) {
						epHolder.setVisibility(View.VISIBLE);
						epHolder.setText(context.getResources().getString(R.string.ServerResponseErrorMessage));
					}
	  			}
	  		}
		};
		registerTask.execute();
	}
	
	/**
	 * Downloads the class's tasks and merges them into the local database. forceSync overrides a
	 * disabled sync setting but never a missing connection.
	 */
	public void syncTasks (boolean forceSync) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		
		if (!syncEnabled && forceSync) syncEnabled = true;
				
		// Returns silently when sync stays disabled or the device is offline; nothing is queued
		// for later.
		if (!syncEnabled || !deviceConnected) return;  
		String syncInterval_s = sharedPref.getString("settings_syncinterval", null);
		int syncInterval = 0;
		// The interval preference is stored as a string. A missing value gives 0, and a
		// non-numeric one makes Integer.parseInt throw on the calling thread.
		if (syncInterval_s != null) syncInterval = Integer.parseInt(syncInterval_s);
		final int timeOffset = syncInterval;
		// Read once on the calling thread and captured by the task. If no class has been
		// registered, a null classId is posted.
		final String classId = sharedPref.getString("config_classId", null);
		AsyncTask<Void, Void, JSONArray> dwnTasks = new AsyncTask<Void, Void, JSONArray>() {			
			@Override
			protected JSONArray doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/getTasks.php"));
				try {
					List <NameValuePair> post = new ArrayList<NameValuePair>();					
					post.add(new BasicNameValuePair("classId", classId));
					post.add(new BasicNameValuePair("timeOffset", Integer.toString(timeOffset)));
					httppost.setEntity(new UrlEncodedFormEntity(post));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
										
					if (entity != null) {
				        InputStream instream = entity.getContent();
				        String resultString = convertStreamToString(instream);
				        instream.close();
				        // A null or empty body yields null, so nothing is merged and the handler
				        // is not notified.
				        if (resultString != null && resultString.length() > 0) {
				        	// Drop the first and last character around the JSON array
				        	resultString = resultString.substring(1, resultString.length() - 1);
					        return new JSONArray(resultString);
				        }
				        else return null;
				    }
		
				} catch (ClientProtocolException e) {} catch (IOException e){} catch (JSONException e) { e.printStackTrace(); }
	
				return null;
			}
			
			@Override 
    		public void onPostExecute (JSONArray result) {
				// Each element is merged on its own, so an element missing a field only skips that
				// element and the loop goes on.
				if (result != null && result.length() != 0) {
					for (int i=0; i<result.length(); i++) {
						try {
							JSONObject jsObj = result.getJSONObject(i);
							dbManager.mergeTask(jsObj.getInt("taskId"), jsObj.getString("materia"), jsObj.getLong("data"), 
							jsObj.getString("dettagli"), jsObj.getInt("tipologia"));
							// Old-task cleanup runs after every successful merge, so it runs as
							// many times as there are valid elements, not once per sync.
							dbManager.deleteOldTasks();
						} catch (JSONException e) {}
					}					
					// Notified only when the array was non-empty, even if every element failed to
					// parse.
					if (handler != null) handler.sendEmptyMessage(0);
					return;
				}
				else return;
			}
		};
		dwnTasks.execute();
	}
	
	/**
	 * Fetches a schedule string for each of six days (dayId 0 to 5) as separate requests. Each
	 * reply is stored under "classSettings_dailySubs_" plus the day number.
	 */
	public void getTimeSchedule (boolean forceSync) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		
		if (!syncEnabled && forceSync) syncEnabled = true;
		
		if (!deviceConnected || !syncEnabled) return;
		
		// Starts six independent AsyncTasks; they may finish in any order, and each writes only
		// its own day's key.
		for (int i=0; i<6; i++) {
  			final int dayId = i;
  			AsyncTask<Void, Void, String> getTimeSchedule = new AsyncTask<Void, Void, String>() {
  				@Override
  				protected String doInBackground(Void... params) {
  					HttpClient httpclient = new DefaultHttpClient();
  					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/getSchedule.php"));
  					try {
  						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
  						String classId = sharedPref.getString("config_classId", null);
  						List <NameValuePair> post = new ArrayList<NameValuePair>();
  						post.add(new BasicNameValuePair("class_token", classId));
  						post.add(new BasicNameValuePair("dayId", Integer.toString(dayId)));
  						httppost.setEntity(new UrlEncodedFormEntity(post));
  						// BasicResponseHandler returns the body as a String for success codes and
  						// throws for status codes of 300 or above; that exception is a
  						// ClientProtocolException and yields null.
  						return httpclient.execute(httppost, new BasicResponseHandler());
  					} catch (ClientProtocolException e) {
  						e.printStackTrace();
  						return null;
  					} catch (IOException e) {
  						e.printStackTrace();
  						return null;
  					}
  				}
  				@Override
  				public void onPostExecute (String response) {
  					// A failed or empty reply leaves that day's stored schedule untouched rather
  					// than blanking it.
  					if (response == null || response.length() <= 0) return;
  					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
					sharedPrefEditor.putString("classSettings_dailySubs_" + Integer.toString(dayId), response);
					sharedPrefEditor.commit();
				}
  			};
  			getTimeSchedule.execute();
  		}
	}
	
	/**
	 * Pushes each locally stored daily schedule back to the server. This method has no force flag,
	 * so a disabled sync setting always blocks it.
	 */
	public void uploadTimeSchedule () {
		  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		  boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		  refreshConnectionStatus();
		  if (!deviceConnected || !syncEnabled) return;
		  for (int i=0; i<6; i++) {
			  // Only days with a saved schedule get a request, so days never downloaded or edited
			  // are skipped.
			  final String schedule = sharedPref.getString("classSettings_dailySubs_" + Integer.toString(i), null);
			  final int dayId = i;
			  if (schedule != null) {
				  AsyncTask<Void, Void, String> uploadDailySubs = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/addSchedule.php"));
							try {
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
								String classId = sharedPref.getString("config_classId", null);
								List<NameValuePair> post = new ArrayList<NameValuePair>();
					 	        post.add(new BasicNameValuePair("class_token", classId));
					 	        post.add(new BasicNameValuePair("dayId", Integer.toString(dayId)));
					 	       	post.add(new BasicNameValuePair("timeschedule", schedule));
					 	       	post.add(new BasicNameValuePair("username", sharedPref.getString("personal_username", null)));
					 	       	post.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
					 	        httppost.setEntity(new UrlEncodedFormEntity(post));
					 	        // The reply body is ignored, and failures are only printed;
					 	        // nothing is queued for retry.
					 	        httpclient.execute(httppost, new BasicResponseHandler());
					 	        return null;
					 	    } catch (ClientProtocolException e) {
								e.printStackTrace();
								return null;
							} catch (IOException e) {
								e.printStackTrace();
								return null;
							}
						}
			    };
				uploadDailySubs.execute();
			  }
			}
	}
	
	/**
	 * Uploads the stored subjects string. When none is stored, the literal "0" is sent in its
	 * place.
	 */
	public void uploadSubjects () {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String subjectsString = sharedPref.getString("classSettings_subjects", null);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (subjectsString == null) {
			subjectsString = "0";
		}
		final String fsString = subjectsString;
		if (fsString != null && deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> uploadSubs = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/addSubjects.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						post.add(new BasicNameValuePair("subjects", fsString));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						// Fire and forget: the response and any exception are dropped without
						// retry or queueing.
						httpclient.execute(httppost, new BasicResponseHandler());
						return null;
					} catch (ClientProtocolException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
			};
	    	uploadSubs.execute();
		}
	}
	
	/**
	 * Replaces the local subjects string with the server's copy. forceSync bypasses a disabled
	 * sync setting.
	 */
	public void downloadSubjects (boolean forceSync) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		
		if (!syncEnabled && forceSync) syncEnabled = true;
		
		if (deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> downloadSubs = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					HttpClient httpclient = new DefaultHttpClient();
          			HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/getSubjects.php"));
          			try {
          				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						return httpclient.execute(httppost, new BasicResponseHandler());
					} catch (ClientProtocolException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
				@Override
				public void onPostExecute (String response) {
					// Only null is rejected here, so an empty body does overwrite the stored
					// subjects with an empty string.
					if (response == null) return;
					else {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
						sharedPrefEditor.putString("classSettings_subjects", response);
						sharedPrefEditor.commit();
					}
				}
			};
			downloadSubs.execute();
		}
	}
	
	/**
	 * Sends a renamed or recoloured subject, identified on the server by oldName. It is only
	 * attempted when online with sync enabled, and the reply is ignored.
	 */
	public void updateSubject (final String nsName, final String nsColor, final String oldName) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> updateSubject = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/updateSubject.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
		
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						post.add(new BasicNameValuePair("old_name", oldName));
						post.add(new BasicNameValuePair("sub_name", nsName));
						post.add(new BasicNameValuePair("sub_color", nsColor));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						return httpclient.execute(httppost, new BasicResponseHandler());
					} catch (ClientProtocolException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
			};
			updateSubject.execute();
		}
	}
	
	/**
	 * Asks the server to rename the subject on its stored tasks, from oldName to newName. Skipped
	 * without queueing when offline or when sync is disabled.
	 */
	public void updateSubjectNameInTasks (final String oldName, final String newName) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> updateSubjectInTasks = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/updateSubjectInTasks.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						post.add(new BasicNameValuePair("old_name", oldName));
						post.add(new BasicNameValuePair("sub_name", newName));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						httpclient.execute(httppost, new BasicResponseHandler());
						return null;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			};
			updateSubjectInTasks.execute();
		}
	}
	
	/**
	 * Deletes a task on the server by its server id. Any failure records queue kind 2 for that id.
	 * fromQueue separates a first attempt from a retry of a queued entry.
	 */
	public void deleteTaskFromServer (final int serverTaskId, final boolean fromQueue) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> deleteTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/deleteTask.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						post.add(new BasicNameValuePair("serverId", Integer.toString(serverTaskId)));
						post.add(new BasicNameValuePair("username", sharedPref.getString("personal_username", null)));
	 	        		post.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						return httpclient.execute(httppost, new BasicResponseHandler());
					} catch (ClientProtocolException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
				@Override
				protected void onPostExecute (String result) {
					// Anything but the exact body "success" re-queues the delete; a success clears
					// the queue entry only when this call was itself a retry.
					if (result == null || !result.equals("success")) dbManager.insertInSyncQueue(2, serverTaskId);
					else if (fromQueue) dbManager.removeFromQueue(serverTaskId);
				}
			};
			deleteTask.execute();
		}
		else if (dbManager != null && !fromQueue) 
	    	dbManager.insertInSyncQueue(2, serverTaskId);
	}
	
	/**
	 * Fetches server ids of tasks deleted remotely and removes the matching local tasks.
	 */
	public void syncDeletedTasks () {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled) {
			AsyncTask<Void, Void, String> getDeletedTasks = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/getToDeleteTasks.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List <NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
						httppost.setEntity(new UrlEncodedFormEntity(post));
						return httpclient.execute(httppost, new BasicResponseHandler());
					} catch (ClientProtocolException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
				protected void onPostExecute (String result) {
					if (result == null || result.length() <= 0) return;
					else {
						// The reply is a space-separated list of ids; "12  15" splits into "12",
						// "" and "15". The empty piece is skipped, and tasks 12 and 15 are
						// deleted.
						String[] tasks = result.split(" ");
						for (int i=0; i<tasks.length; i++) {
							if (tasks[i].isEmpty()) continue;
							dbManager.deleteTaskByServerId(Integer.parseInt(tasks[i]));
						}
					}
				}
			};
			getDeletedTasks.execute();
		}
	}
	
	/**
	 * Sends a locally edited task to the server. It needs a non-zero server id; otherwise, or when
	 * offline or sync is off, the edit is queued as kind 3 under the local id.
	 */
	public void editTask (int taskId, final boolean fromQueue) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final Compito task = dbManager.caricaCompito(taskId);
		// An unknown local id ends the call silently, with nothing sent or queued.
		if (task == null) return;
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled && task.getIdOnServer() != 0) {
			AsyncTask<Void, Void, String> syncEditedTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/editTask.php"));
					try {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
						String classId = sharedPref.getString("config_classId", null);
						List<NameValuePair> post = new ArrayList<NameValuePair>();
						post.add(new BasicNameValuePair("class_token", classId));
		 				post.add(new BasicNameValuePair("materia", task.getNomeMateria()));
		 			    post.add(new BasicNameValuePair("data", Long.toString(task.getTime())));
		 			    post.add(new BasicNameValuePair("dettagli", task.getContenuto()));
		 			    post.add(new BasicNameValuePair("tipologia", Integer.toString(task.getTipo())));
		 			    // server_id tells the server which stored task to overwrite; the other
		 			    // fields carry the task's current local values.
		 			    post.add(new BasicNameValuePair("server_id", Integer.toString(task.getIdOnServer())));
		 			    post.add(new BasicNameValuePair("username", sharedPref.getString("personal_username", null)));
		 	 	        post.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
		 			    httppost.setEntity(new UrlEncodedFormEntity(post));
		 			    return httpclient.execute(httppost, new BasicResponseHandler());
		 		     } catch (ClientProtocolException e) {
		 			     return null;
		 		     } catch (IOException e) {
		 			     return null;
		 		     }
				 }
				 protected void onPostExecute (String result) {
				     // Like the delete path, only the exact body "success" counts as done. Any
				     // other reply queues the edit even when this was already a retry.
				     if ((result == null || !result.equals("success")) && dbManager != null)
				    	 dbManager.insertInSyncQueue(3, task.getId());
				     else if (fromQueue && dbManager != null)
				    	 dbManager.removeFromQueue(task.getId());
				 }
			};
			syncEditedTask.execute();
		}
		else if (dbManager != null && task.getId() != 0 && !fromQueue) 
			dbManager.insertInSyncQueue(3, task.getId());
	}
	
	/**
	 * Creates the task on the server and stores the id the server assigns. Failure, or no
	 * connection, queues it as kind 1 under the local id.
	 */
	public void uploadTask (final int taskId, final boolean fromQueue) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final Compito task = dbManager.caricaCompito(taskId);
		if (task == null) return;
		boolean syncEnabled = sharedPref.getBoolean("settings_syncenabled", true);
		refreshConnectionStatus();
		if (deviceConnected && syncEnabled) {
		     AsyncTask<Void, Void, String> syncNewTask = new AsyncTask<Void, Void, String>() {
		    	 @Override
		    	 protected String doInBackground(Void... arg0) {
		    		 HttpClient httpclient = new DefaultHttpClient();
		    		 HttpPost httppost = new HttpPost(ApiManager.serverUrl("http://ediary-server.example/eDiario/addTask.php"));
		    		 try {
		    			 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		    			 String classId = sharedPref.getString("config_classId", null);
		    			 List<NameValuePair> post = new ArrayList<NameValuePair>();
		    			 post.add(new BasicNameValuePair("class_token", classId));
		    			 post.add(new BasicNameValuePair("materia", task.getNomeMateria()));
			  			 post.add(new BasicNameValuePair("data", Long.toString(task.getTime())));
			 			 post.add(new BasicNameValuePair("dettagli", task.getContenuto()));
			 			 post.add(new BasicNameValuePair("tipologia", Integer.toString(task.getTipo())));
			 			 post.add(new BasicNameValuePair("username", sharedPref.getString("personal_username", null)));
			 			 post.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
			     		 httppost.setEntity(new UrlEncodedFormEntity(post));
			     		 return httpclient.execute(httppost, new BasicResponseHandler());
			     	 } catch (ClientProtocolException e) {
			     		  return null;
			     	 } catch (IOException e) {
			     		  return null;
			     	 }
			    }
		    	 protected void onPostExecute (String result) {
		    		 // Success means the trimmed body is all digits. For example, a body of "
		    		 // 42\n" becomes server id 42, while an error page or an empty body queues the
		    		 // upload.
		    		 if (result == null || !result.trim().matches("\\d+")) {
		    			 if (dbManager != null)
		    				 dbManager.insertInSyncQueue(1, task.getId());
		    		 }
		    		 else {
		    			 if (dbManager != null) {
		    				 dbManager.updateTaskServerId(task.getId(), Integer.parseInt(result.trim()));
		    				 // Uses the method's taskId argument for the queue removal; it is the
		    				 // same id caricaCompito was loaded with.
		    				 if (fromQueue) dbManager.removeFromQueue(taskId);
		    			 }
		    		 }
		    	 }
		     };
		     syncNewTask.execute();
		}
		else if (dbManager != null && !fromQueue) 
	    	dbManager.insertInSyncQueue(1, task.getId());
	}
	
	/**
	 * Reads the whole stream line by line and appends "\n" after every line, so any non-empty
	 * result ends with a newline. A read error stops early and returns whatever was read so far.
	 */
	private String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    } finally {
	        try {
	            // Closes the stream in every case, even after a read error; callers that close it
	            // again afterwards do so on a stream already closed here.
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	    return sb.toString();
	}
}
