/*
 * Fetches games from the server, saves them as local files through BiopocketGame, and reports
 * finished plays. updateGameLocal and updateGamesLocal parse each returned object into a
 * BiopocketGame and call saveLocal, while the finish methods send a play result tagged with a type
 * of draw, bugs or invite. Each method builds its URL and hands it to send, so responses also pass
 * the base class logging and hooks.
 */
package at.tao.biopocket.provider;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.data.BiopocketGame;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameProvider extends BiopocketProvider {
    public GameProvider( Context context) {
        super(context);
    }

    /**
     * Requests one game by numeric id; unlike most other requests here, this one carries no
     * installation token.
     */
    public void getGame( int gameid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener){
        Uri url = getAppDomain()
                .buildUpon().path("dispatch/game/get/")
                .appendQueryParameter("id", Integer.toString(gameid))
                .build();

        Log.i(TAG, "Get Game from URL: " + url.toString());

        send(url, responseListener, errorListener);
    }
    /**
     * Same endpoint as the id variant, but selects the game by its type string.
     */
    public void getGame(String gametype, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener){

        Uri url = getAppDomain()
                .buildUpon().path("/dispatch/game/get/")
                .appendQueryParameter("type", gametype)
                .build();
        Log.i(TAG, "Get Game from URL: " + url.toString());

        send(url, responseListener, errorListener);
    }

    /**
     * The whole response goes to the BiopocketGame JSON constructor, so it must carry id, type,
     * image and game at its top level; otherwise the JSONException is printed and nothing is
     * saved. Errors are dropped without action.
     */
    public void updateGameLocal(int gameid){
        getGame(gameid, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            BiopocketGame game = new BiopocketGame(response);
                            game.saveLocal(getContext());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Saves games only when success is true, and nothing is done on error beyond logging.
     */
    public void updateGamesLocal(){

        Uri url = getAppDomain().buildUpon().path("dispatch/game/all").build();

        send(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {

                        JSONArray data = response.getJSONArray("data");

                        // A JSONException stops the loop, so earlier games stay saved and later
                        // ones are skipped; for example, if element 2 of 5 lacks a key, elements 0
                        // and 1 are written and 2 to 4 are not.
                        for(int i = 0; i < data.length(); i++) {
                            BiopocketGame game = new BiopocketGame(data.getJSONObject(i));
                            game.saveLocal(getContext());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error Response", error);
            }
        });

    }

    /**
     * Reports a finish with type draw; no listener is given, so the result only reaches the
     * logging in send and the base hooks.
     */
    public void finishGame(int gameid){

        Uri url = getAppDomain().buildUpon().path("/dispatch/play/finish/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("id", Integer.toString(gameid))
                .appendQueryParameter("type", "draw")
                .build();

        send(url);
    }

    /**
     * Same report with type bugs, adding the kill count as the bugs parameter; for example, 12
     * kills gives bugs=12.
     */
    public void finishBugs(int gameid, int kills){

        Uri url = getAppDomain().buildUpon().path("/dispatch/play/finish/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("id", Integer.toString(gameid))
                .appendQueryParameter("bugs", Integer.toString(kills))
                .appendQueryParameter("type", "bugs")
                .build();

        send(url);
    }

    /**
     * Here the id parameter is the invite id string rather than a numeric game id.
     */
    public void finishInvite(String inviteid, @Nullable final Response.Listener<JSONObject> responseListener,
                             @Nullable final  Response.ErrorListener  errorListener){

        Uri url = getAppDomain().buildUpon().path("/dispatch/play/finish/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("id", inviteid)
                .appendQueryParameter("type", "invite")
                .build();

        send(url, responseListener, errorListener);
    }


    /**
     * Lists plays for this installation, selected by the token parameter.
     */
    public void recentPlays(@Nullable final Response.Listener<JSONObject> responseListener,
                            @Nullable final  Response.ErrorListener  errorListener){

        Uri url = getAppDomain().buildUpon().path("/dispatch/play/get/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .build();

        send(url, responseListener, errorListener);
    }
}
