/*
 * Stand-in for Firebase's FirebaseMessaging (see README): with no Google servers here, the token
 * is a random one made for this install and kept for the process.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.encodeToString(bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty())
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() { return Task.completed(token); }
}
