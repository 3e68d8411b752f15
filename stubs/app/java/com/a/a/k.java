// Stand-in for the network response that the HTTP library's error t carries in its field a;
// the app reads the body bytes from its field b.
package com.a.a;

public class k {

    public final byte[] b;

    k(byte[] body) {
        this.b = body;
    }
}
