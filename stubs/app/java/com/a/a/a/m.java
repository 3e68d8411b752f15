// Stand-in for the request queue factory of the HTTP library that the app calls under the short
// name com.a.a.a.m: a started Volley queue over the given stack.
package com.a.a.a;

import android.content.Context;

import com.a.a.n;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public class m {

    public static n a(Context context, HttpStack stack) {
        return new n(Volley.newRequestQueue(context, stack));
    }
}
