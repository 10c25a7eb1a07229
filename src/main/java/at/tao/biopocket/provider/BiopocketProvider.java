/*
 * Base for the app's server clients: builds request URLs from a debug or release server address
 * and sends them as GET requests through a lazily created Volley queue. Each send wraps the
 * caller's listeners so the response or error is logged, then passed to the caller's listener if
 * one is given, and then passed to the onProviderResponse or onProviderErrorResponse hooks that
 * subclasses may override. Preferences come from the same token preference file the Firebase
 * service writes.
 */
package at.tao.biopocket.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import at.tao.biopocket.R;
import at.tao.biopocket.request.BiopocketJsonResponseRequest;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public abstract class BiopocketProvider {

    protected final String TAG = this.getClass().getSimpleName();

    protected RequestQueue queue;
    protected Context context;



    public BiopocketProvider( Context context){
        this.context = context;

    }
    public Context getContext(){
        return context;
    }

    /**
     * Creates the Volley queue on first use and reuses it afterwards, so all requests from one
     * provider instance share one queue.
     */
    public RequestQueue getQueue(){
        if(queue == null){
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    /**
     * True when the app was built debuggable; this decides which server URL getAppDomain reads.
     */
    public boolean isDebug(){

        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected Resources getResources(){
        return context.getResources();
    }
    protected String getResourceString(int id){
        return getResources().getString(id);
    }

    public Uri getAppDomain(){
        String url;
        if(isDebug()){
            url = getResourceString(R.string.SERVER_URL_DEBUG);
        }else{
            url = getResourceString(R.string.SERVER_URL);
        }

        return Uri.parse(url);
    }


    protected SharedPreferences getSharedPreferences(){
        return context.getSharedPreferences(
                context.getResources().getString(R.string.preference_file_token), Context.MODE_PRIVATE);
    }

    protected void send(Uri url){
        send(url, null, null);
    }

    protected void send(Uri url, @Nullable  final Response.Listener<JSONObject> responseListener){
        send(url, responseListener, null);
    }

    /**
     * Either listener may be null; in both the success and error paths the caller's listener runs
     * first and the overridable hook second.
     */
    protected void send(Uri url, @Nullable  final Response.Listener<JSONObject> responseListener,
                        @Nullable  final  Response.ErrorListener  errorListener){
        Response.ErrorListener errorExt = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error Response: " + error.getMessage(), error);
                if(errorListener != null){
                    errorListener.onErrorResponse(error);
                }

                onProviderErrorResponse(error);
            }
        };

        Response.Listener<JSONObject> responseExt = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "Got Response From Provider: " + response.toString());
                if(responseListener != null){
                    responseListener.onResponse(response);
                }

                onProviderResponse(response);
            }
        };

        Log.i(TAG, url.toString());

        BiopocketJsonResponseRequest jsObjRequest =
                new BiopocketJsonResponseRequest(Request.Method.GET, url.toString(), responseExt,
                errorExt);

        getQueue().add(jsObjRequest);
    }


    /**
     * Empty by default; runs after every successful response that passes through send.
     */
    public void onProviderResponse(JSONObject response){

    }

    /**
     * Empty by default; runs after every error that passes through send.
     */
    public void onProviderErrorResponse(VolleyError error){

    }
}
