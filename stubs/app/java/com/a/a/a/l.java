// Stand-in for the string request of the HTTP library that the app calls under the short name
// com.a.a.a.l: the answer body as a String to the o.b listener, errors to the o.a listener.
package com.a.a.a;

import com.a.a.o;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class l extends com.a.a.m<String> {

    private final o.b<String> listener;

    public l(int method, String url, o.b<String> listener, o.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.a(response);
    }
}
