// Stand-in for Firebase Performance's URL connection wrapper (firebase-perf is not served as used
// here): hands back the connection it is given, so the request runs unmeasured.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
