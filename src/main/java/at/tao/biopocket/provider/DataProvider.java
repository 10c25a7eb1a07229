/*
 * Registers this device with the server and subscribes it to the news topic, using flags in the
 * token preference file to avoid repeat work. sendToken builds a GET URL with the installation id,
 * device type, Firebase token and stored username, and sets the sent flag only when the server
 * answers success true. resendToken clears that flag first to force a new send.
 */
package at.tao.biopocket.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.R;
import at.tao.biopocket.firebase.BiopocketFirebaseInstanceIdService;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider extends BiopocketProvider{

    public DataProvider( Context context) {
        super(context);
    }

    /**
     * Subscribes at most once per stored flag: the flag is written right after the subscribe call,
     * without waiting for its result.
     */
    public void subscribe(){
        SharedPreferences pref = getSharedPreferences();

        boolean hasSubscribedToNews = pref.getBoolean("hasSubscribedToNews", false);

        if(!hasSubscribedToNews){
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            pref.edit().putBoolean("hasSubscribedToNews", true).apply();
        }
    }

    public void resendToken(){
        SharedPreferences pref = getSharedPreferences();
        pref.edit().putBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT,  false).apply();

        sendToken();
    }

    /**
     * Only logs when the sent flag is already true or when no Firebase token is available yet; in
     * the second case nothing is stored, so a later call can still send.
     */
    public void sendToken(){
        SharedPreferences pref = getSharedPreferences();

        boolean tokenSent = pref.getBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT,  false);

        Log.i(TAG, "Send Token? " + ((tokenSent)?"No":"Yes"));

        if(!tokenSent){

            String token = FirebaseInstanceId.getInstance().getToken();
            if(token!= null && !token.isEmpty()){

                // The editor is taken before sending but committed only inside the success branch
                // of the callback, so the flag changes only after the server confirms.
                final SharedPreferences.Editor editor = pref.edit();
                // The username falls back to the user_name_default string when none is stored in
                // preferences.
                Uri url = getAppDomain().buildUpon().path("/dispatch/game/user/")
                        .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                        .appendQueryParameter("deviceType", "android")
                        .appendQueryParameter(BiopocketFirebaseInstanceIdService.TOKEN, token)
                       .appendQueryParameter("username", pref.getString("username", getResourceString(R.string.user_name_default)))
                        .build();
                Log.e(TAG, url.toString());
                send(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getBoolean("success")) {

                                editor.putBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT,  true);
                                editor.apply();

                                Log.i(TAG, "Registered Token to Server");
                            }else{
                                Log.e(TAG, "Error registering Token");

                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error registering Token", e);

                        }
                    }
                }, new Response.ErrorListener() {
                    // Errors only log; the sent flag stays false, so the next sendToken call tries
                    // again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.getCause() instanceof UnknownHostException){

                        }else if(error.getCause() instanceof NetworkError){

                        }
                        Log.e(TAG, "Error Response: " + error.getMessage(), error);

                    }
                });
            }else{
                Log.e(TAG, BiopocketFirebaseInstanceIdService.TOKEN + " is empty!");
            }
        }else{
            Log.e(TAG, BiopocketFirebaseInstanceIdService.HAS_SENT + " already");
        }
    }
}
