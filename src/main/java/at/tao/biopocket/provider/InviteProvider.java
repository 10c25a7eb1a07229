/*
 * Creates invites and sends their content to the server. An invite id from generateInviteId is
 * turned into a short Firebase dynamic link pointing at the server's invite page, and the invite's
 * message or image is uploaded with a POST to the add endpoint, tagged by type. Unlike send, the
 * upload requests are built here and added straight to the queue, so they skip the base logging
 * wrappers and hooks and use the caller's listeners as given.
 */
package at.tao.biopocket.provider;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.R;
import at.tao.biopocket.request.BiopocketJsonResponseRequest;
import at.tao.biopocket.request.BiopocketMultipartRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InviteProvider extends BiopocketProvider {

    public InviteProvider(  Context context) {
        super(context);
    }

    /**
     * Joins the current epoch milliseconds and an upper-case random UUID with a dash, so each id
     * begins with its creation time in milliseconds.
     */
    public String generateInviteId(){
        return System.currentTimeMillis() + "-" + UUID.randomUUID().toString().toUpperCase();
    }


    /**
     * Builds a long link whose target is the server invite page for this id, with Android and iOS
     * app parameters, analytics tags, and social preview text and image read from string
     * resources, then asks Firebase to shorten it. The returned Task completes asynchronously, and
     * callers read the short link from its result.
     */
    public Task<ShortDynamicLink> dynamicLinkGenerator(String invite){
        Uri link = getAppDomain().buildUpon().path("/dispatch/invite/index/").appendQueryParameter("invite", invite).build();
        Uri fallback = Uri.parse(getResourceString(R.string.invitation_fallback));
        String BUNDLE_ID = getResourceString(R.string.BUNDLE_ID);
        // This builder only produces the long URI locally; nothing is requested from Firebase
        // until the second builder shortens it.
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(link)
                .setDynamicLinkDomain(getResourceString(R.string.app_code))
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(BUNDLE_ID)
                                .setMinimumVersion(4)
                                .setFallbackUrl(fallback)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(BUNDLE_ID)
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .setMinimumVersion("1.1")
                                .setFallbackUrl(fallback)
                                .build())
                .setGoogleAnalyticsParameters(
                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                .setSource(getResourceString(R.string.invitation_medium))
                                .setMedium("android")
                                .setCampaign("share-love")
                                .build())
                .setItunesConnectAnalyticsParameters(
                        new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                .setProviderToken("android")
                                .setCampaignToken("share-love")
                                .build())
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                        .setTitle(getResourceString(R.string.invitation_title))
                        .setDescription(getResourceString(R.string.invitation_description))
                        .setImageUrl(Uri.parse(getResourceString(R.string.invitation_custom_image)))
                        .build())

                .buildDynamicLink();


        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(dynamicLink.getUri())
                .buildShortDynamicLink(16);
    }

    public void getInvite(String id, @Nullable final  Response.Listener<JSONObject> onsuccess,
                          @Nullable final Response.ErrorListener onerror){
        Uri url = getAppDomain().buildUpon().path("dispatch/invite/get/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("id", id)
                .build();

        send(url, onsuccess, onerror);
    }


    /**
     * All upload requests target the add endpoint, distinguished by the type parameter and
     * carrying the invite id as id.
     */
    protected Uri getUri(String id, String type){
        return getAppDomain().buildUpon().path("dispatch/invite/add/")
                .appendQueryParameter("token", MainActivity.getInstallationID(getContext()))
                .appendQueryParameter("type", type)
                .appendQueryParameter("id", id)
                .build();

    }

    /**
     * The message travels as the value form field of the POST body rather than in the URL, and
     * caching is turned off for this request.
     */
    public void sendInviteForMessage(String invite, final String message,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener ){

        Uri url = getUri(invite, "message");

        Log.d(TAG, "Invite:" + invite);
        Log.d(TAG, "Message:" + message);
        Log.d(TAG, "URL: " + url.toString());

        Request<JSONObject> request =new BiopocketJsonResponseRequest(Request.Method.POST, url.toString(),  listener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String>  params = new HashMap<>();

                // the POST parameters:
                params.put("value", message);

                Log.d(InviteProvider.this.TAG, "Data: " + params.toString());

                return params;
            }
        };
        request.setShouldCache(false);
        getQueue().add(request);
    }

    public void sendInviteForImage(String invite, final String imageName, final String base64ImageData,
                                   Response.Listener<JSONObject>  listener,
                                   Response.ErrorListener errorListener ){

        Uri url = getUri(invite, "image");

        Log.d(TAG, "Invite:" + invite);
        Log.d(TAG, "Image:" + imageName);
        Log.d(TAG, "URL: " + url.toString());
        // An empty image string reports a plain VolleyError to the error listener at once and
        // sends nothing, so errorListener must not be null here.
        if(base64ImageData.isEmpty()){
            errorListener.onErrorResponse(new VolleyError());
        }else {

            // The anonymous subclass supplies the base64 data and the file name through getFile
            // and getFileName, and caching is turned off as for messages.
            Request<JSONObject> request = new BiopocketMultipartRequest(url.toString(), listener, errorListener) {
                @Override
                public String getFile() {
                    return base64ImageData;
                }

                @Override
                public String getFileName() {
                    return imageName;
                }
            };
            request.setShouldCache(false);
            getQueue().add(request);
        }
    }



}
