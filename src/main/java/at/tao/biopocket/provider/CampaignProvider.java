/*
 * Requests campaign data from the server, each URL carrying the installation id as the token
 * parameter. updateActiveCampaign also stores the result through Campaigns.setActiveCampaign
 * before handing the response to the caller, while getCampaigns and getReward only forward to
 * send.
 */
package at.tao.biopocket.provider;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.util.Campaigns;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignProvider extends BiopocketProvider{

    public CampaignProvider( Context context) {
        super(context);
    }

    public void updateActiveCampaign(){
        updateActiveCampaign(null, null);
    }

    /**
     * The active campaign is set from the data object only when the response has success true; a
     * false flag, a missing success or data key, or a network error all pass null to
     * Campaigns.setActiveCampaign.
     */
    public void updateActiveCampaign( @Nullable final Response.Listener<JSONObject> responseListener,
                                      @Nullable final  Response.ErrorListener  errorListener){

        Uri url = getAppDomain().buildUpon().path("/dispatch/game/get-active-campaign/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .build();


        send(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        Campaigns.setActiveCampaign(response.getJSONObject("data"), context);
                    } else {
                        Campaigns.setActiveCampaign(null, context);
                    }
                } catch (JSONException e) {
                    Campaigns.setActiveCampaign(null, context);
                }

                // The caller's listener gets the raw response whatever its success flag was, so it
                // must check success itself if it cares.
                if(responseListener != null){
                    responseListener.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Campaigns.setActiveCampaign(null, context);

                if(errorListener != null){
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

    public void getCampaigns(@Nullable final Response.Listener<JSONObject> responseListener,
                             @Nullable final  Response.ErrorListener  errorListener){

        Uri url = getAppDomain().buildUpon().path("/dispatch/game/get-campaigns/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .build();

        send(url, responseListener, errorListener);
    }


    public void getReward(int goalid){
        getReward(goalid, null, null);
    }

    /**
     * The goalid argument is sent as the campaign query parameter; for example, goalid 3 gives
     * campaign=3 in the URL.
     */
    public void getReward( int goalid, @Nullable final Response.Listener<JSONObject> responseListener,
                           @Nullable final Response.ErrorListener  errorListener){

        Uri url = getAppDomain().buildUpon().path("/dispatch/game/get-reward/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("campaign", Integer.toString(goalid))
                .build();

        send(url, responseListener, errorListener);
    }

}
