/*
 * Gives BiopocketJsonResponseRequest a JSON array body and expects a failed Response with a
 * ParseError rather than a JSONObject.
 */
package at.tao.biopocket.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiopocketJsonResponseRequestTest {

    @Test
    public void aBodyThatIsNoJsonObjectIsAParseError() {
        // The request is never queued; parseNetworkResponse is called directly, so both listeners
        // can be null.
        BiopocketJsonResponseRequest request =
                new BiopocketJsonResponseRequest(Request.Method.GET, "http://localhost/", null, null);
        Response<JSONObject> answer = request.parseNetworkResponse(
                new NetworkResponse("[1, 2]".getBytes(StandardCharsets.UTF_8)));
        assertFalse(answer.isSuccess());
        assertTrue(answer.error instanceof ParseError);
    }
}
