package at.tao.biopocket.request;

import android.util.Base64;

import com.android.volley.Response;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A POST of one file as multipart/form-data. The file is given as base64 text, with or without the
 * "data:...;base64," prefix that the page sends; the answer is read as a JSON object.
 */
public abstract class BiopocketMultipartRequest extends BiopocketJsonResponseRequest {

    /**
     * A random boundary per request makes a clash with the file's bytes unlikely.
     */
    private final String boundary = "biopocket-" + UUID.randomUUID();

    public BiopocketMultipartRequest(String url, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
    }

    public abstract String getFile();

    public abstract String getFileName();

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        String file = getFile();
        // indexOf gives -1 when there is no comma, so the whole string is decoded. For example,
        // "data:image/png;base64,X" decodes only "X". Text that is not valid base64 makes decode
        // throw.
        byte[] data = Base64.decode(file.substring(file.indexOf(",") + 1), Base64.DEFAULT);
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + getFileName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The closing boundary carries a trailing "--" and ends the body.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The buffer is sized to exactly head, data and tail, so array() holds the body with no
        // spare bytes.
        return ByteBuffer.allocate(head.length + data.length + tail.length)
                .put(head).put(data).put(tail).array();
    }
}
