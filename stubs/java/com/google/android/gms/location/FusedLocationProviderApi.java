package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location provider, a service of the Google Play
 * services app: the device's last known location, read from Android's LocationManager.
 */
public class FusedLocationProviderApi {

    /**
     * The newest last known location of the enabled providers, or null when there is none.
     */
    public Location getLastLocation(GoogleApiClient client) {
        // Reads the location even if the client never connected, while the real API requires a
        // connected client.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
