package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' SupportMapFragment (the map is drawn by the Google Play
 * services app, which no machine here has): a support-library Fragment whose view is a plain blank
 * map area. getMapAsync hands its GoogleMap to the callback on the main thread once the fragment
 * is shown.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback callback;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isResumed()) {
            callback.onMapReady(map);
        } else {
            this.callback = callback;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xD6));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback != null) {
            OnMapReadyCallback ready = callback;
            callback = null;
            ready.onMapReady(map);
        }
    }
}
