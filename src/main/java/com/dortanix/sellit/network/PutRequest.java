/*
 * Sends a PUT whose body is a JSON string encoded as UTF-8, and hands the listener the HTTP status
 * code with the response body decoded to text. The auth header is read from the shared GlobalData
 * user each time Volley asks for headers, so a token set after construction is still sent.
 */
package com.dortanix.sellit.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dortanix.sellit.GlobalData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a PUT with a JSON body and delivers the status code and the body
 * decoded as text in a MultipartResponse.
 * <p><b>Extra HTTP request headers: </b>
 * <br/>X-AUTH-TOKEN (OPTIONAL)
 * </p>
 */
public class PutRequest extends Request<MultipartResponse> {
    private final Response.Listener<MultipartResponse> mListener;
    private final String mBody;

    public PutRequest(String url, Response.Listener<MultipartResponse> listener,
                      Response.ErrorListener errorListener, String body) {
        super(Method.PUT, url, errorListener);
        this.mListener = listener;
        this.mBody = body;
    }

    @Override
    protected Response<MultipartResponse> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type response header; Volley's parser falls back
            // to ISO-8859-1 when the header names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Only reached when the named charset is unknown; the platform default charset is then
            // used.
            parsed = new String(response.data);
        }
        MultipartResponse resp = new MultipartResponse();
        resp.statusCode = response.statusCode;
        resp.response = parsed;
        // The cache entry is built from the response headers, so Volley may cache the result as
        // those headers allow.
        return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(MultipartResponse response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        // Declares UTF-8, which matches how getBody encodes the string.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // The body is sent exactly as given; this class never checks that it is valid JSON.
            return mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset, which may then differ from the declared
            // UTF-8.
            return mBody.getBytes();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // The token header is added only when a user is set and has a token; otherwise the map is
        // empty and the request goes out without authentication.
        if (GlobalData.mCurrentUser != null && GlobalData.mCurrentUser.authtoken != null) {
            headers.put("X-AUTH-TOKEN", GlobalData.mCurrentUser.authtoken);
        }
        return headers;
    }
}
