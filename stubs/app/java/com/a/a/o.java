// Stand-in for the response listeners of the HTTP library that the app calls under the short name
// com.a.a.o (o.b gets the answer, o.a the error).
package com.a.a;

public class o {

    public interface a {
        void a(t error);
    }

    public interface b<T> {
        void a(T response);
    }
}
