// Stand-in for the authentication failure error of the HTTP library (short name com.a.a.a_2):
// the server answered 401 or 403; from Volley's AuthFailureError.
package com.a.a;

import com.android.volley.VolleyError;

public class a_2 extends t {

    a_2(VolleyError error) {
        super(error);
    }
}
