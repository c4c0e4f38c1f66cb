package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's signed-in user, with a placeholder address.
 */
public final class FirebaseUser {
    public String getEmail() {
        return "user@example.com";
    }
}
