/*
 * Bridges the page shown in a WebView to native app features: games, invites, campaigns, rewards,
 * the user profile, sharing, reminder alarms and video playback. Page code calls the annotated
 * methods with the source text of a JavaScript function as a callback. Results come back
 * asynchronously: a provider request completes, and its listener passes the result to
 * asyncCallback. asyncCallback posts a javascript: URL built by getCallbackString to the WebView,
 * which runs the callback with the result. Two fields carry state between calls: invitedGame,
 * loaded by getInvite and cleared by finishInvite, and lastToast, used only by setAlarmInterval.
 */
package at.tao.biopocket.webview;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import at.tao.biopocket.BiopocketAlarmReceiver;
import at.tao.biopocket.MainActivity;
import at.tao.biopocket.R;
import at.tao.biopocket.provider.CampaignProvider;
import at.tao.biopocket.provider.GameProvider;
import at.tao.biopocket.provider.InviteProvider;
import at.tao.biopocket.util.Campaigns;
import at.tao.biopocket.util.Invites;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most features cast the context to MainActivity and do nothing, or report false, when it is any
 * other Context.
 */
public class JSInterface {

    /**
     * Holds the toast from the previous setAlarmInterval call so it can be cancelled before the
     * next one is shown.
     */
    protected Toast lastToast;
    /**
     * Holds the invite payload cached by getInvite. getInvite and getActive read it, and
     * finishInvite reads its "ID" and then resets it to null.
     */
    protected JSONObject invitedGame;

    /**
     * Opens the app's private preferences file, whose name comes from a string resource. Here it
     * only holds the alarm interval.
     */
    protected SharedPreferences getSharedPreferences(){
        return this.context.getSharedPreferences(
                this.context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
    protected Context context;
    protected Context getContext(){
        return this.context;
    }
    protected WebView webview;

    /**
     * Both constructors do the same thing; only the parameter order differs.
     */
    public JSInterface(Context context, WebView webview){
        this.context = context;
        this.webview = webview;
    }

    public JSInterface(WebView webview, Context context) {
        this.context = context;
        this.webview = webview;
    }

    // Builds "(callback).call(window, arg1, arg2, ...);" with strings passed as quoted literals
    private String getCallbackString(String sCallback, Object... parameters){
        // Every call gets window as its "this" argument, so the callback runs with the page's
        // global object as its receiver.
        String argumentstring = "window";
        for(int i = 0; i < parameters.length; ++i)
        {
            Object o = parameters[i];

            // Strings are escaped and wrapped in quotes. For example, callback "f" with ("a", 5)
            // gives (f).call(window,"a",5);.
            if(o instanceof String)
            {
                argumentstring += "," + JSONObject.quote(o.toString());
            }
            else
            {
                // Other values are written out as their toString text. A JSONObject or JSONArray
                // becomes a JSON literal, a Boolean becomes true or false, and null becomes the JS
                // null.
                argumentstring += "," + String.valueOf(o);
            }
        }

        return String.format("(%s).call(%s);", sCallback, argumentstring);
    }

    /**
     * Touches the WebView directly, so it must run on the UI thread; asyncCallback takes care of
     * that.
     */
    public void callback(String sCallback, Object... parameters)
    {
        this.webview.loadUrl("javascript:" + getCallbackString(sCallback, parameters));
    }

    /**
     * The methods below call back through this one. It skips a null callback, so their callback
     * arguments are optional, and it posts the call to the WebView's thread, because bridge
     * methods and network listeners may run off the UI thread.
     */
    public void asyncCallback(final String sCallback, final Object... parameters)
    {
        if(sCallback != null){
            this.webview.post(new Runnable() {
                @Override
                public void run() {
                    callback(sCallback, parameters);
                }
            });
        }
    }

    /**
     * Builds a Volley listener that unwraps the server's envelope. If success is true, the
     * callback gets the "data" value, or the whole response when "data" is absent. If success is
     * false, or the envelope cannot be read, the callback gets false.
     */
    protected Response.Listener<JSONObject> responseCallback(final String sCallback){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        if(response.has("data")){
                            asyncCallback(sCallback, response.get("data"));
                        } else {
                            asyncCallback(sCallback, response);
                        }
                    } else {
                        asyncCallback(sCallback, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    asyncCallback(sCallback, false);
                }
            }
        };
    }
    /**
     * Any network or server error becomes false for the page, and the error details are dropped.
     */
    protected Response.ErrorListener errorCallback(final String sCallback){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncCallback(sCallback, false);
            }
        };
    }

    @JavascriptInterface
    public void getSettings(String sCallback){
        HashMap<String, Object> map = new HashMap<>();
        // Built from an empty map, so the page always receives {}.
        JSONObject data = new JSONObject(map);
        this.asyncCallback(sCallback, data);
    }

    /**
     * Lets page code tell that it is running inside the native Android host rather than in a
     * browser or on iOS.
     */
    @JavascriptInterface
    public boolean is_native(){
        return true;
    }

    @JavascriptInterface
    public boolean is_ios() {
        return false;
    }

    /**
     * Returns true only when the context is MainActivity, after marking the activity as playing.
     */
    @JavascriptInterface
    public boolean gameStarted() {
        boolean success = false;
        if (this.getContext() instanceof MainActivity) {
            MainActivity main = (MainActivity) this.getContext();
            main.setPlaying(true);
            success = true;
        }
        return success;
    }

    @JavascriptInterface
    public void getRandomGame(String gametype, final String sCallback) {
        GameProvider provider = new GameProvider(getContext());
        final JSInterface jsi = this;
        Log.i("JSInterface", "Get Game from Provider");
        // The callback gets the provider's full response, not just its data. On failure it gets
        // the error message, which becomes JS null when the error has no message.
        provider.getGame(gametype, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("JSInterface", "Got Response From Provider: " + response.toString());
                jsi.asyncCallback(sCallback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSInterface", "Error Response", error);
                jsi.asyncCallback(sCallback, error.getMessage());
            }
        });
    }
    /**
     * Same flow as getRandomGame, but the game is chosen by id instead of by type.
     */
    @JavascriptInterface
    public void getGame(int gameid, final String sCallback) {
        GameProvider provider = new GameProvider(getContext());
        final JSInterface jsi = this;
        Log.i("JSInterface", "Get Game from Provider with id: "+Integer.toString(gameid));
        provider.getGame(gameid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("JSInterface", "Got Response From Provider: " + response.toString());
                jsi.asyncCallback(sCallback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSInterface", "Error Response", error);
                jsi.asyncCallback(sCallback, error.getMessage());
            }
        });
    }
    @JavascriptInterface
    public void finishGame(int gameid) {
       // The overload without a callback, for pages that don't need to know when this is done.
       finishGame(gameid, null);
    }

    @JavascriptInterface
    public void finishGame(int gameid, @Nullable String sCallback) {
        if (this.getContext() instanceof MainActivity) {
            MainActivity main = (MainActivity) this.getContext();
            main.setPlaying(false);
        }

        GameProvider provider = new GameProvider(this.getContext());
        // No listener is passed, so the callback below reports true as soon as the request is
        // handed off, whatever the outcome.
        provider.finishGame(gameid);
        if(sCallback != null){
            asyncCallback(sCallback, true);
        }
    }
    @JavascriptInterface
    public void finishBugs(int gameid, int kills) {
        finishBugs(gameid, kills, null);
    }

    /**
     * Like finishGame, but it also sends the kill count. The callback reports true without waiting
     * for the provider.
     */
    @JavascriptInterface
    public void finishBugs(int gameid, int kills, @Nullable String sCallback) {
        if (this.getContext() instanceof MainActivity) {
            MainActivity main = (MainActivity) this.getContext();
            main.setPlaying(false);
        }

        GameProvider provider = new GameProvider(this.getContext());
        provider.finishBugs(gameid, kills);
        if(sCallback != null){
            asyncCallback(sCallback, true);
        }
    }

    @JavascriptInterface
    public void finishInvite() throws JSONException {
        finishInvite(null);
    }

    /**
     * Needs an earlier getInvite or getActive call to load invitedGame. If invitedGame is not
     * loaded, the callback gets false. If the cached object has no "ID", getString throws and the
     * exception goes back to the bridge.
     */
    @JavascriptInterface
    public void finishInvite(String sCallback) throws JSONException {
        if (this.getContext() instanceof MainActivity) {
            MainActivity main = (MainActivity) this.getContext();
            main.setPlaying(false);
        }

        if(invitedGame == null){
            asyncCallback(sCallback, false);
        } else {
            String InvitationID = invitedGame.getString("ID");
            GameProvider provider = new GameProvider(this.getContext());
            provider.finishInvite(InvitationID, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only after the server confirms is the id removed from local storage and the
                    // cache cleared. The next getInvite then loads a different stored invite. On
                    // error both stay, so the page can retry.
                    Invites.clearInvite(InvitationID, getContext());
                    invitedGame = null;
                    asyncCallback(sCallback, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    asyncCallback(sCallback, false);
                }
            });
        }
    }

    @JavascriptInterface
    public void getPlays(final String sCallback) {
        GameProvider provider = new GameProvider(this.getContext());
        provider.recentPlays(responseCallback(sCallback), errorCallback(sCallback));
    }
    /**
     * The callback gets true when the reward is granted, the server's message string when it is
     * refused with one, false otherwise, or a fixed text if the reward link cannot be parsed.
     */
    @JavascriptInterface
    public void getReward(int goal, final String sCallback) {
        final CampaignProvider provider = new CampaignProvider(this.getContext());
        provider.getReward(goal, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        if(data.has("link")){
                            // The link is parsed as an intent: URI, so the server can describe an
                            // activity to open.
                            Intent intent = Intent.parseUri(data.getString("link"), Intent.URI_INTENT_SCHEME);
                            // Adding CATEGORY_BROWSABLE and clearing the component and selector
                            // mean the intent is matched by its action and data only. It cannot
                            // name a specific component.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            getContext().startActivity(intent);
                        }
                        // Refreshes the stored active campaign after a reward, so the next
                        // getActiveCampaign or getActive call sees the updated state.
                        provider.updateActiveCampaign();
                        asyncCallback(sCallback, true);
                    } else {
                        if(response.has("message")){
                            asyncCallback(sCallback, response.getString("message"));
                        } else {
                            asyncCallback(sCallback, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    asyncCallback(sCallback, false);
                } catch (URISyntaxException e) {
                    asyncCallback(sCallback, "Claiming Reward failed!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncCallback(sCallback, false);
            }
        });
    }

    /**
     * Outside MainActivity the page gets an empty object instead of profile data.
     */
    @JavascriptInterface
    public void getUserData(String sCallback) {
        Log.i("CALLBACK", sCallback);
        JSONObject obj;
        if(this.context instanceof MainActivity){
            MainActivity main = (MainActivity) this.context;
            obj = main.profile.getUserdata();
        } else {
            obj = new JSONObject();
        }
        Log.i("USERDATA", obj.toString());
        asyncCallback(sCallback, obj);
    }

    @JavascriptInterface
    public boolean updateUserData(String username, String imageName, String base64ImageData) {
        return updateUserData(username, imageName, base64ImageData, null);
    }
    /**
     * Reports the same result twice: it returns it at once and also sends it to the optional
     * callback.
     */
    @JavascriptInterface
    public boolean updateUserData(String username, String imageName, String base64ImageData, @Nullable String sCallback) {
        boolean success = false;
        if(this.context instanceof MainActivity){
            MainActivity main = (MainActivity) this.context;
            success = main.profile.updateProfileData(username, imageName, base64ImageData);
        }
        asyncCallback(sCallback, success);
        Log.d("USERDATA", "Success: " + (success ? "YES" : "NO"));
        return success;
    }

    /**
     * The returned true only means the request was started in MainActivity. The real outcome
     * reaches the callback: a short link string on success, or false after an error toast. type is
     * only logged.
     */
    @JavascriptInterface
    public boolean sendLove(String type, String message, final String sCallback){
        boolean success = false;

        if(this.context instanceof MainActivity) {
            success = true;
            final MainActivity main = (MainActivity) this.context;
            Log.d("LOVE", type + " " + message);

            final InviteProvider inviteProvider = new InviteProvider(this.getContext());
            // The same id is used first to upload the message and then to build the share link.
            // Both steps must get the same value, or the link will point at nothing.
            final String invite = inviteProvider.generateInviteId();
            inviteProvider.sendInviteForMessage(invite, message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getBoolean("success")){
                                    inviteProvider.dynamicLinkGenerator(invite)
                                            .addOnCompleteListener(main, new OnCompleteListener<ShortDynamicLink>() {
                                                @Override
                                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                                    if(task.isSuccessful()){
                                                        Uri link = task.getResult().getShortLink();
                                                        // Puts the short link into the share_message
                                                        // resource template and hands the text to the
                                                        // activity's share action.
                                                        main.shareText(String.format(getContext().getResources()
                                                                .getString(R.string.share_message), link));
                                                        asyncCallback(sCallback, link.toString());
                                                    } else {
                                                        Log.e("INVITE", task.getException().getMessage());
                                                        Toast.makeText(getContext(),
                                                                R.string.invitation_error,
                                                                Toast.LENGTH_SHORT).show();
                                                        asyncCallback(sCallback, false);
                                                    }
                                                }
                                            });
                                } else {
                                    Log.e("INVITE", response.toString());
                                    Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                                    asyncCallback(sCallback, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("INVITE", e.getMessage());
                                Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                                asyncCallback(sCallback, false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("INVITE", String.valueOf(error.getMessage()));
                            Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                            asyncCallback(sCallback, false);
                        }
                    });
        }
        return success;
    }

    /**
     * Follows the sendLove flow with an image upload and the share_image template. The return
     * value and the callback values mean the same as in sendLove.
     */
    @JavascriptInterface
    public boolean sendImage(String type, String imageName, String base64ImageData, final String sCallback){
        boolean success = false;

        if(this.context instanceof MainActivity) {
            success = true;
            final MainActivity main = (MainActivity) this.context;
            Log.d("LOVE", type + " " + imageName);
            // The invite id is built on the device as current epoch milliseconds, a hyphen and an
            // upper-case random UUID, in the form "<millis>-<UUID>".
            final String invite = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().toUpperCase();
            final InviteProvider inviteProvider = new InviteProvider(this.getContext());
            inviteProvider.sendInviteForImage(invite, imageName, base64ImageData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getBoolean("success")){
                                    inviteProvider.dynamicLinkGenerator(invite)
                                            .addOnCompleteListener(main, new OnCompleteListener<ShortDynamicLink>() {
                                                @Override
                                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                                    if(task.isSuccessful()){
                                                        Uri link = task.getResult().getShortLink();
                                                        main.shareText(String.format(getContext().getResources()
                                                                .getString(R.string.share_image), link));
                                                        asyncCallback(sCallback, link.toString());
                                                    } else {
                                                        Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                                                        asyncCallback(sCallback, false);
                                                    }
                                                }
                                            });
                                } else {
                                    Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                                    asyncCallback(sCallback, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                                asyncCallback(sCallback, false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getContext(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                            asyncCallback(sCallback, false);
                        }
                    });
        }
        return success;
    }

    /**
     * A cached invite is returned without a network call. Otherwise one stored id is fetched, and
     * its data is cached so later calls and finishInvite can use it. If no id is stored, the
     * callback gets false.
     */
    @JavascriptInterface
    public void getInvite(final String sCallback){
        if(this.invitedGame != null){
            asyncCallback(sCallback, this.invitedGame);
        } else {
            InviteProvider inviteProvider = new InviteProvider(this.getContext());
            final JSInterface jsi = this;
            Set<String> invites = Invites.getInvites(this.getContext());
            Log.d("ALL_INVITES", invites.toString());
            if(invites.isEmpty()){
                asyncCallback(sCallback, false);
            } else {
                // Only the first id the set's iterator yields is used. Other stored ids wait until
                // this one is cleared by finishInvite.
                String invite = invites.iterator().next();
                Log.d("INVITE", invite);
                inviteProvider.getInvite(invite, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getBoolean("success")){
                                Log.d("INVITE", response.getJSONObject("data").toString());
                                invitedGame = response.getJSONObject("data");
                                jsi.asyncCallback(sCallback, invitedGame);
                            } else {
                                jsi.asyncCallback(sCallback, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jsi.asyncCallback(sCallback, false);
                        }
                    }
                }, errorCallback(sCallback));
            }
        }
    }

    @JavascriptInterface
    public void getActiveCampaign(String sCallback){
        if (Campaigns.hasActiveCampaign(this.getContext())){
            asyncCallback(sCallback, Campaigns.getActiveCampaign(this.getContext()));
        } else {
            asyncCallback(sCallback, false);
        }
    }

    /**
     * A loaded invite takes precedence over the active campaign. If neither exists, the callback
     * gets false.
     */
    @JavascriptInterface
    public void getActive(String sCallback){
        if (invitedGame != null) {
            asyncCallback(sCallback, invitedGame);
        } else if (Campaigns.hasActiveCampaign(this.getContext())){
            asyncCallback(sCallback, Campaigns.getActiveCampaign(this.getContext()));
        } else {
            asyncCallback(sCallback, false);
        }
    }

    /**
     * The callback gets the campaign array on success. It gets an empty array when the server
     * reports failure, and false when the response cannot be read or the request fails, so the
     * page can tell "none" from "error".
     */
    @JavascriptInterface
    public void getCampaigns(final String sCallback){
        final JSInterface jsi = this;
        CampaignProvider campaign = new CampaignProvider(this.getContext());
        campaign.getCampaigns(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        jsi.asyncCallback(sCallback, response.getJSONArray("data"));
                    } else {
                        jsi.asyncCallback(sCallback, new JSONArray());
                    }
                } catch (JSONException e) {
                    jsi.asyncCallback(sCallback, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                jsi.asyncCallback(sCallback, false);
            }
        });
    }

    @JavascriptInterface
    public void getAlarmInterval(String sCallback){
        // Returns 0 when the interval was never set, which setAlarmInterval treats as "off".
        // Whatever value was last saved is returned as is.
        int interval = this.getSharedPreferences().getInt("biopocket.alarm.interval", 0);
        Log.i("ALARM_INTERVAL", "Interval in Hours: " + String.format("%d", interval));
        this.asyncCallback(sCallback, interval);
    }

    /**
     * A value greater than 0 schedules a repeating reminder every that many hours. Any other value
     * cancels it. Either way it shows a toast and saves the value for getAlarmInterval.
     */
    @JavascriptInterface
    public void setAlarmInterval(int hours){
        AlarmManager manager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(this.getContext(), BiopocketAlarmReceiver.class);
        // Scheduling and cancelling build the PendingIntent the same way, with the same receiver
        // and request code, so that cancel matches the alarm set earlier. FLAG_CANCEL_CURRENT
        // replaces any existing PendingIntent of that kind.
        PendingIntent displayIntent = PendingIntent.getBroadcast(this.getContext().getApplicationContext(), 9876, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Toast currentToast;
        if(hours > 0){
            int hour = 3600 * 1000;
            // For example, 2 hours gives 3600000 × 2 = 7200000 ms, used for both the first delay
            // and the repeat period.
            long interval = hour * hours;
            BiopocketAlarmReceiver.start(getContext());
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a reminder that
            // falls due during sleep is delivered only once the device wakes. The first reminder
            // comes one full interval from now.
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, displayIntent);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + interval);
            // "k:mm" shows the hour as 1–24 with minutes. For example, 14:05 plus 2 hours shows
            // 16:05 in the toast.
            SimpleDateFormat formatter = new SimpleDateFormat("k:mm");
            currentToast = Toast.makeText(getContext(), String.format(getContext().getResources().getString(R.string.alarm_info_message), formatter.format(calendar.getTime())), Toast.LENGTH_SHORT);
        } else {
            BiopocketAlarmReceiver.stop(getContext());
            manager.cancel(displayIntent);
            currentToast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.alarm_info_cancel), Toast.LENGTH_SHORT);
        }
        // Cancels the previous toast so that repeated changes don't queue one message after
        // another.
        if(this.lastToast != null){
            this.lastToast.cancel();
        }
        currentToast.show();
        this.lastToast = currentToast;
        // Saves the requested hours as given, after the alarm has been scheduled or cancelled.
        this.getSharedPreferences().edit().putInt("biopocket.alarm.interval", hours).apply();
    }

    /**
     * Does nothing unless the context is MainActivity. The video string is parsed as a URI, and
     * playback starts at once with media controls.
     */
    @JavascriptInterface
    public void showVideo(final String video) {
        if (this.getContext() instanceof MainActivity) {
            MainActivity main = (MainActivity) this.getContext();
            final VideoView vv = main.getVideoView();
            try {
                // If the parent of the VideoView is a View, it is made visible as well. Any other
                // parent type is skipped through the empty catch.
                final View vp = (View) vv.getParent();
                vp.post(new Runnable() {
                    @Override
                    public void run() {
                        vp.setVisibility(View.VISIBLE);
                    }
                });
            } catch (ClassCastException e) {
            }
            // View changes and playback are posted to the view's thread, because this bridge
            // method may run off the UI thread.
            vv.post(new Runnable() {
                @Override
                public void run() {
                    vv.setMediaController(new MediaController(getContext()));
                    vv.setVideoURI(Uri.parse(video));
                    vv.requestFocus();
                    vv.setVisibility(View.VISIBLE);
                    vv.start();
                }
            });
        }
    }
}
