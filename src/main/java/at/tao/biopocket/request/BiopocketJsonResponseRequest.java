package at.tao.biopocket.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a JSON object. POST bodies come from getParams(), which subclasses
 * override.
 */
public class BiopocketJsonResponseRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;

    public BiopocketJsonResponseRequest(int method, String url, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * A body that is no JSON object reaches the error listener as a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when the header names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers are parsed so Volley's cache can keep this answer.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name in the header is reported as a parse error.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // Valid JSON that is not an object, such as an array, fails here too.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
