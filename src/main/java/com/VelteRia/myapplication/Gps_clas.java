package com.VelteRia.myapplication;

import android.location.Location;
import android.location.LocationListener;

/* Guarda la ultima ubicacion recibida; lat y lon quedan vacios hasta el primer dato */
public class Gps_clas implements LocationListener {
    String lat = "", lon = "";

    @Override
    public void onLocationChanged(Location location) {
        lat = String.valueOf(location.getLatitude());
        lon = String.valueOf(location.getLongitude());
    }
}
