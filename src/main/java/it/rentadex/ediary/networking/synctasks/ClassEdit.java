/*
 * Sends a change of the class's name, school and location to classEdit.php, authorised by the
 * user's password. Once the server reports success, it copies the new values into preferences.
 * Callers build the arguments with buildArgs, whose four Bundle keys are the ones the worker's
 * constructor checks. The constructor runs inside perform, so incomplete arguments make perform
 * throw before any request is made.
 */
package it.rentadex.ediary.networking.synctasks;

import android.os.Bundle;

import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.RsaEncryptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.MissingFormatArgumentException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassEdit extends SyncTask {

    public ClassEdit(ApiService pContext, SyncTaskOptions pOptions, Bundle pExtraArgs) {
        super(pContext, pOptions, pExtraArgs);
    }

    /**
     * Bundle keys for the task's extra arguments; buildArgs and the worker's constructor must use
     * the same names.
     */
    public static final String CLASS_NAME = "class_name";
    public static final String CLASS_SCHOOL = "class_school";
    public static final String CLASS_LOCATION = "class_location";
    public static final String USER_PASSWORD = "user_password";

    public int getTaskId() {
        return SyncTask.CLASS_EDIT;
    }

    @Override
    protected void perform() {
        new ClassEditRequest(this).execute();
    }

    private class ClassEditRequest extends ApiBackgroundWorker {

        private String mClassName;
        private String mClassSchool;
        private String mClassLocation;
        private String mUserPassword;

        protected ClassEditRequest(SyncTask pSyncTask) {
            super(pSyncTask);
            // All four keys must be present, but only presence is checked, so a key mapped to null
            // passes and yields a null field.
            if (pSyncTask.getArgs() == null ||
                    !pSyncTask.getArgs().containsKey(CLASS_NAME) ||
                    !pSyncTask.getArgs().containsKey(CLASS_SCHOOL) ||
                    !pSyncTask.getArgs().containsKey(CLASS_LOCATION) ||
                    !pSyncTask.getArgs().containsKey(USER_PASSWORD))
                throw new MissingFormatArgumentException(
                        "ClassEdit requires " +
                                "CLASS_NAME, " +
                                "CLASS_SCHOOL, " +
                                "CLASS_LOCATION and " +
                                "USER_PASSWORD as args params");
            mClassName = pSyncTask.getArgs().getString(CLASS_NAME);
            mClassSchool = pSyncTask.getArgs().getString(CLASS_SCHOOL);
            mClassLocation = pSyncTask.getArgs().getString(CLASS_LOCATION);
            mUserPassword = pSyncTask.getArgs().getString(USER_PASSWORD);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("n", mClassName);
                postParams.put("l", mClassLocation);
                postParams.put("s", mClassSchool);
                // Only the password is RSA-encrypted before sending; the other fields go as plain
                // text under one-letter keys.
                postParams.put("p", RsaEncryptor.encrypt(mUserPassword));

                response = serverPost("classEdit.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                // On success the values submitted from this device are stored, not values echoed
                // by the server, and the password is never written to preferences. A false or
                // missing success flag leaves preferences unchanged.
                if (response.getBoolean("success")) {
                    PreferencesManager pm = new PreferencesManager(getContext());
                    pm.putString(PreferenceKey.CLASS_NAME.getKey(), mClassName);
                    pm.putString(PreferenceKey.CLASS_SCHOOL.getKey(), mClassSchool);
                    pm.putString(PreferenceKey.CLASS_LOCATION.getKey(), mClassLocation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Packs the four values under the keys the worker requires, e.g. buildArgs("3B", "Liceo",
     * "Rome", pwd) gives a Bundle that passes the constructor check.
     */
    public static Bundle buildArgs(String name, String school, String location, String password) {
        Bundle b = new Bundle();
        b.putString(CLASS_NAME, name);
        b.putString(CLASS_SCHOOL, school);
        b.putString(CLASS_LOCATION, location);
        b.putString(USER_PASSWORD, password);
        return b;
    }
}
