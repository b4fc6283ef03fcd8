// Stand-in for desugar's ThrowableExtension under its shrunk name (com.google.a.a.a.a.a.a):
// a(Throwable) is printStackTrace; prints the stack trace.
package com.google.a.a.a.a.a;

public final class a {
    private a() {
    }

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
