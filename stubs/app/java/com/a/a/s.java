// Stand-in for the time-out error of the HTTP library (short name com.a.a.s), from Volley's TimeoutError.
package com.a.a;

import com.android.volley.VolleyError;

public class s extends t {

    s(VolleyError error) {
        super(error);
    }
}
