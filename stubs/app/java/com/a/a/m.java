// Stand-in for the request base class of the HTTP library that the app calls under the short name
// com.a.a.m: a Volley Request whose headers, body content type and body come from h(), o() and p(),
// and whose Volley errors reach the caller as the error kinds t, s, l, d and a_2.
package com.a.a;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

public abstract class m<T> extends Request<T> {

    protected m(int method, String url, final o.a errorListener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(toError(error));
            }
        });
    }

    private static t toError(VolleyError error) {
        if (error instanceof TimeoutError) {
            return new s(error);
        } else if (error instanceof AuthFailureError) {
            return new a_2(error);
        } else if (error instanceof ServerError) {
            return new d(error);
        } else if (error instanceof NetworkError) {
            return new l(error);
        }
        return new t(error);
    }

    /**
     * The request headers; none unless overridden.
     */
    public Map<String, String> h() {
        return Collections.emptyMap();
    }

    /**
     * The content type of the body.
     */
    public String o() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * The body; none unless overridden.
     */
    public byte[] p() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return h();
    }

    @Override
    public String getBodyContentType() {
        return o();
    }

    @Override
    public byte[] getBody() {
        return p();
    }
}
