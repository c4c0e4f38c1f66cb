package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, a sign-in service: a user is always signed in.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final FirebaseUser user = new FirebaseUser();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Never null here, while the real method gives null until someone signs in.
     */
    public FirebaseUser getCurrentUser() {
        return user;
    }
}
