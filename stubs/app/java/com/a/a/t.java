// Stand-in for the error of the HTTP library that the app calls under the short name com.a.a.t,
// made from Volley's VolleyError. Field a holds the server's answer (null when there was none).
package com.a.a;

import com.android.volley.VolleyError;

public class t extends Exception {

    public final k a;

    t(VolleyError error) {
        super(error);
        a = error.networkResponse == null ? null : new k(error.networkResponse.data);
    }

    /** An answer the app could not read: no server answer is kept. */
    public t(Throwable cause) {
        super(cause);
        a = null;
    }
}
