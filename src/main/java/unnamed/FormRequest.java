/*
 * A Volley GET that decodes the body with the charset from its headers, parses it as a JSON array,
 * and hands the array to the listener.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;

/**
 * A GET whose parameters travel in the URL (built with FrsipRequest.buildUrl) and whose answer is a
 * JSON array; callers give the headers by overriding getHeaders.
 */
public class FormRequest extends Request<JSONArray> {
    private final Response.Listener<JSONArray> listener;

    public FormRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used when the headers name no charset. A charset Java does not know throws,
            // and that becomes a ParseError.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            // A blank body gives an empty array rather than a parse error. Cache headers come from
            // the response, so Volley may cache it.
            return Response.success(new JSONArray(text.trim().isEmpty() ? "[]" : text),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        // Volley calls this on its delivery thread after parsing succeeds; with a default queue
        // that is the main thread.
        listener.onResponse(response);
    }
}
