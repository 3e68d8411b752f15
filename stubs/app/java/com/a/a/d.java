// Stand-in for the server error of the HTTP library (short name com.a.a.d): the server answered
// with an error status; from Volley's ServerError.
package com.a.a;

import com.android.volley.VolleyError;

public class d extends t {

    d(VolleyError error) {
        super(error);
    }
}
