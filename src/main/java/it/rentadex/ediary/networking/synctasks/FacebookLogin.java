/*
 * Logs in with the Facebook access token held in LOGIN_FACEBOOKTOKEN by posting it, RSA-encrypted,
 * to facebookLogin.php. On success it stores the user's name and email through ClientStatus and
 * flags the login as a Facebook login. If the account already belongs to a class, it stores the
 * class token and details too.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.RsaEncryptor;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends SyncTask {

    public FacebookLogin(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.FACEBOOK_LOGIN;
    }

    @Override
    public void perform() {
        new FacebookLoginRequest(this).execute();
    }

    private class FacebookLoginRequest extends ApiBackgroundWorker {

        /**
         * One manager serves both methods: buildRequest reads the token and executeOnResponse
         * deletes it.
         */
        private PreferencesManager mPreferencesManager = new PreferencesManager(getContext());

        protected FacebookLoginRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("t", RsaEncryptor.encrypt(mPreferencesManager.getString(PreferenceKey.LOGIN_FACEBOOKTOKEN.getKey())));

                response = serverPost("facebookLogin.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            // The token is removed before the reply is parsed, so it is gone after a success, a
            // refused login or a JSON error alike.
            mPreferencesManager.deletePreference(PreferenceKey.LOGIN_FACEBOOKTOKEN.getKey());
            try {
                if (response.getBoolean("success")){
                    JSONObject user = response.getJSONObject("u");
                    ClientStatus.storeUsername(user.getString("username"), getContext());
                    ClientStatus.storeUseremail(user.getString("email"), getContext());
                    mPreferencesManager.putBool(PreferenceKey.STATUS_IS_FB_LOGIN.getKey(), true);
                    // has alone would let a JSON null through, and getJSONObject would then throw;
                    // isNull skips the class block for a user with no class.
                    if (response.has("c") && !response.isNull("c")){
                        JSONObject theClass = response.getJSONObject("c");
                        // Unlike ClassJoin, the class token arrives directly in the reply, so no
                        // temporary token is involved.
                        mPreferencesManager.putString(PreferenceKey.CLASS_TOKEN.getKey(), theClass.getString("token"));
                        mPreferencesManager.putString(PreferenceKey.CLASS_NAME.getKey(), theClass.getString("name"));
                        mPreferencesManager.putString(PreferenceKey.CLASS_SCHOOL.getKey(), theClass.getString("school"));
                        mPreferencesManager.putString(PreferenceKey.CLASS_LOCATION.getKey(), theClass.getString("city"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
