package at.tao.biopocket.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.tao.biopocket.R;
import at.tao.biopocket.provider.DataProvider;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives new instance ID tokens and hands them to the DataProvider for registration with the
 * server.
 */
public class BiopocketFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "BioFirebaseIIDSrvc";

    /**
     * Query parameter name used to send the token to the server.
     */
    public static final String TOKEN = "firebaseToken";
    /**
     * Preference key that records whether the current token has reached the server.
     */
    public static final String HAS_SENT = "firebaseTokenSentSuccessfully";
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Marks the token as not yet sent and lets the DataProvider send it to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Context context = getApplicationContext();
        String preffile = context.getResources().getString(R.string.preference_file_token);
        SharedPreferences sharedPref = context.getSharedPreferences(
                preffile, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // This is reset before sending, because DataProvider.sendToken skips the request while the
        // flag is true. Without the reset a refreshed token would never be sent.
        editor.putBoolean(HAS_SENT,  false);
        editor.apply();

        DataProvider provider = new DataProvider(context);


        Log.e(TAG, "SENDTOKEN");

        provider.sendToken();
        // Topic subscription happens only once per install, guarded by its own preference flag.
        provider.subscribe();
    }
}
