package com.beltelio.hbs.Helpers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.beltelio.hbs.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Draws the route from origin to destination on the given map as a straight polyline.
 */
public class DrawRouteMap {

    public DrawRouteMap(Context context, GoogleMap map, LatLng origin, LatLng destination) {
        map.addPolyline(new PolylineOptions()
                .add(origin, destination)
                .width(8 * context.getResources().getDisplayMetrics().density)
                .color(ContextCompat.getColor(context, R.color.colorPrimary)));
    }
}
