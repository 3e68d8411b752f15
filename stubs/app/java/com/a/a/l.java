// Stand-in for the no-connection error of the HTTP library (short name com.a.a.l), from Volley's
// NetworkError and NoConnectionError.
package com.a.a;

import com.android.volley.VolleyError;

public class l extends t {

    l(VolleyError error) {
        super(error);
    }
}
