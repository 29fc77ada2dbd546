/*
 * Obtains a new OAuth2 access token with Apache Oltu and stores it. perform starts a
 * TokenRefreshRequest AsyncTask. Its doInBackground builds a client-credentials request to
 * oauth2RefreshToken.php that carries the client id and secret, plus the currently stored token
 * passed through RsaEncryptor.encrypt as parameter "o", and then sends it. Its onPostExecute, on
 * the main thread, stores the new token and its expiry through ClientStatus and reports completion
 * to ApiService. When there is no response, it reports a task error instead.
 */
package it.rentadex.ediary.networking.synctasks;

import android.os.AsyncTask;
import android.util.Log;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.RsaEncryptor;
import it.rentadex.ediary.statics.Utilities;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class TokenRefresh extends SyncTask {
    public static final String LOG_TAG = "RefreshOauthToken";
    public TokenRefresh(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.OAUTH_TOKEN_REFRESH;
    }

    @Override
    public void perform() {
        // Unlike the download tasks, this uses a plain AsyncTask instead of an
        // ApiBackgroundWorker, so it calls onTaskComplete and onTaskError itself.
        final TokenRefreshRequest req = new TokenRefreshRequest();
        req.execute();
    }

    private class TokenRefreshRequest extends AsyncTask<Void, Void, OAuthAccessTokenResponse> {
        PreferencesManager mPreferencesManager;

        @Override
        protected OAuthAccessTokenResponse doInBackground(Void... voids) {
            // The PreferencesManager is created on the background thread, just before the stored
            // token is read.
            this.mPreferencesManager = new PreferencesManager(getContext());
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient() );
            OAuthClientRequest request = null;
            try {
                // The token endpoint is API_PATH with oauth2RefreshToken.php appended.
                // buildBodyMessage puts the parameters in the request body.
                request = OAuthClientRequest
                        .tokenLocation(ApiManager.API_PATH + "oauth2RefreshToken.php")
                        .setGrantType(GrantType.CLIENT_CREDENTIALS)
                        .setClientId(ApiManager.API_CLIENTID)
                        .setClientSecret(ApiManager.API_CLIENTSECRET)
                        .setParameter("o", RsaEncryptor.encrypt(this.mPreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey())))
                        .buildBodyMessage();
            } catch (OAuthSystemException e) {
                e.printStackTrace();
            }

            OAuthAccessTokenResponse oAuthResponse = null;

            try {
                // Either Oltu exception leaves oAuthResponse null, and onPostExecute turns that
                // null into onTaskError.
                oAuthResponse = oAuthClient.accessToken(request);
            } catch (OAuthSystemException | OAuthProblemException e) {
                e.printStackTrace();
            }

            return oAuthResponse;
        }

        @Override
        protected void onPostExecute(OAuthAccessTokenResponse oAuthResponse) {
            super.onPostExecute(oAuthResponse);
            if(oAuthResponse != null){
                String token = oAuthResponse.getAccessToken();
                // Expiry is an absolute UTC time in milliseconds. For example, an expires_in of
                // 3600 seconds gives now + 3,600,000.
                Long tokenExpiry = Utilities.currentTimeMillisUtc() + (oAuthResponse.getExpiresIn() * 1000L);
                Log.d(LOG_TAG, "Refreshed new oauth2 token; Expires: " + tokenExpiry);
                // The token and its expiry are both stored before the service is told that the
                // task completed.
                ClientStatus.storeOauth2Token(token, getContext());
                ClientStatus.storeOauth2TokenExpiry(tokenExpiry, getContext());
                getApiService().onTaskComplete(TokenRefresh.this, null);
            } else {
                // A null response is the only case that reaches this branch.
                getApiService().onTaskError(TokenRefresh.this);
            }
        }
    }

}
