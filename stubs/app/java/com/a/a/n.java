// Stand-in for the request queue of the HTTP library that the app calls under the short name
// com.a.a.n; it hands each request to the served Volley RequestQueue (com.android.volley).
package com.a.a;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class n {

    /**
     * Picks the requests to cancel.
     */
    public interface a {
        boolean a(m<?> request);
    }

    private final RequestQueue queue;

    public n(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Adds the request; its answer reaches the listener on the main thread.
     */
    public void a(m<?> request) {
        queue.add(request);
    }

    /**
     * Cancels every queued request the filter accepts.
     */
    public void a(final a filter) {
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request instanceof m && filter.a((m<?>) request);
            }
        });
    }
}
