/*
 * Stand-in for Firebase's FirebaseOptions (see README): the values that identify a Firebase app.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, apiKey, projectId, gcmSenderId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        projectId = b.projectId;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        private String applicationId, apiKey, projectId, gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        /**
         * Nothing is checked here; Firebase's real `build()` throws when the application ID is
         * unset.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
