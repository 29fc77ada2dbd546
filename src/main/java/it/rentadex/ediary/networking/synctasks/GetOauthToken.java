/*
 * Obtains an OAuth2 access token with the client-credentials grant and saves it with an absolute
 * expiry time. perform starts a TokenRequest, which sends a body-encoded request to the API's
 * token endpoint off the main thread. onPostExecute then saves the token and expiry through
 * ClientStatus and tells the ApiService the task completed. If no response came back, it reports a
 * task error instead.
 */
package it.rentadex.ediary.networking.synctasks;

import android.os.AsyncTask;
import android.util.Log;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class GetOauthToken extends SyncTask {

    public static final String LOG_TAG = "GetOauthToken";

    public GetOauthToken(ApiService mService, SyncTaskOptions options) {
        super(mService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.GET_OAUTH_TOKEN;
    }

    @Override
    public void perform() {
        // A new AsyncTask is created on each call because an AsyncTask instance can be executed
        // only once.
        new TokenRequest().execute();
    }

    private class TokenRequest extends AsyncTask<Void, Void, OAuthAccessTokenResponse> {
        @Override
        protected OAuthAccessTokenResponse doInBackground(Void... params) {
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            OAuthClientRequest request = null;
            try {
                request = OAuthClientRequest
                        .tokenLocation(ApiManager.API_PATH + "oauth2AccessToken.php")
                        .setGrantType(GrantType.CLIENT_CREDENTIALS)
                        .setClientId(ApiManager.API_CLIENTID)
                        .setClientSecret(ApiManager.API_CLIENTSECRET)
                        .buildBodyMessage();
            } catch (OAuthSystemException e) {
                e.printStackTrace();
            }

            OAuthAccessTokenResponse oAuthResponse = null;
            try {
                oAuthResponse = oAuthClient.accessToken(request);
            } catch (OAuthSystemException | OAuthProblemException e) {
                e.printStackTrace();
            }

            // Null is returned when the token call threw, and onPostExecute treats that as a
            // failed task.
            return oAuthResponse;
        }

        @Override
        protected void onPostExecute(OAuthAccessTokenResponse oAuthResponse) {
            super.onPostExecute(oAuthResponse);

            // This runs on the main thread once doInBackground has returned.
            if (oAuthResponse != null){
                String token = oAuthResponse.getAccessToken();
                // expires_in is in seconds, so it is scaled to milliseconds and added to the
                // current UTC time. For example, an expires_in of 3600 gives the current time plus
                // 3,600,000 ms.
                Long tokenExpiry = Utilities.currentTimeMillisUtc() + oAuthResponse.getExpiresIn()*1000;

                Log.d(LOG_TAG, "Received new oauth2 token; Expires: " + tokenExpiry);

                // The token and its expiry are both stored before completion is reported, so
                // anything reacting to onTaskComplete can read them.
                ClientStatus.storeOauth2Token(token, getApiService());
                ClientStatus.storeOauth2TokenExpiry(tokenExpiry, getApiService());
                getApiService().onTaskComplete(GetOauthToken.this, null);
            } else {
                getApiService().onTaskError(GetOauthToken.this);
            }
        }
    }
}
