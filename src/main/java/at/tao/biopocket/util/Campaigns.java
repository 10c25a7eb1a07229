/*
 * Caches the active campaign as a JSONObject in a static field shared by the whole process, backed
 * by a JSON string under one key in a private preferences file. getActiveCampaign parses the
 * stored string only while the cache is empty; setActiveCampaign updates cache and storage
 * together, and null clears both.
 */
package at.tao.biopocket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import at.tao.biopocket.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaigns {

    private static String SHARED_KEY = "at.tao.biopocket.activeCampaign";
    private static JSONObject activeCampaign;

    private static SharedPreferences getSharedPreferences(final Context context){
        return context.getSharedPreferences(context.getResources().getString(R.string.preference_campaign_token), Context.MODE_PRIVATE);
    }

    public static boolean hasActiveCampaign(final Context context){
        final JSONObject campaign = Campaigns.getActiveCampaign(context);
        return campaign != null;
    }

    public static JSONObject getActiveCampaign(Context context){
        if (activeCampaign == null) {
            JSONObject obj = null;
            String campaignString = getSharedPreferences(context).getString(SHARED_KEY, null);
            // No stored campaign returns null without touching the cache.
            if (campaignString == null) return obj;
            try {
                obj = new JSONObject(campaignString);
                activeCampaign = obj;
            } catch (JSONException e) {
                e.printStackTrace();
                // An unparsable string leaves the cache null, so every later call parses it again
                // and returns null.
                activeCampaign = null;
            }
        }
        return activeCampaign;
    }

    public static void setActiveCampaign(final @Nullable JSONObject campaign, final Context context) {
        if (campaign == null){
            Campaigns.activeCampaign = null;
            getSharedPreferences(context).edit().remove(SHARED_KEY).apply();
        } else {
            Campaigns.activeCampaign = campaign;
            getSharedPreferences(context).edit().putString(SHARED_KEY, campaign.toString()).apply();
        }
    }
}
