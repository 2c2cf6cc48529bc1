/*
 * Stand-in for Firebase Instance ID: real tokens come from the Google Play services app and Google's
 * servers, which can't be had here. It issues a random token of the new format and keeps it.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Issues a token of 152 characters on first use and after deleteInstanceId. */
    public synchronized String getToken() {
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 152; i++) {
                builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            token = builder.toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }

    /** For tests: the token this instance holds. */
    public synchronized void setToken(String token) {
        this.token = token;
    }
}
