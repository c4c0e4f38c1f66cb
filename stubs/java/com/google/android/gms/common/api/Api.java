package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names a service that GoogleApiClient.Builder.addApi
 * asks for.
 */
public final class Api {
}
