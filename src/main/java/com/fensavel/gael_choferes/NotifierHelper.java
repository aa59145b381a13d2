/*
 * A latitude/longitude pair in degrees, as the route parsers build it (same shape as a LatLng).
 */
package com.fensavel.gael_choferes;

public class NotifierHelper {
    public final double latitude;
    public final double longitude;

    public NotifierHelper(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
