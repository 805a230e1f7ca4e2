// Stand-in for Firebase Performance's URL connection wrapper (com.google.firebase:firebase-perf): no traces
// are recorded, so instrument hands back the connection it was given.
package com.google.firebase.perf.network;

import java.io.IOException;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
