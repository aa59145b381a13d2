/*
 * A mutable position kept in the protocol's fixed-point form: micro-degrees (degrees x 1e6) as
 * longs ("raw"). A point whose raw latitude and longitude are both 0 means "no point".
 */
package app.ui;

import java.util.Locale;

public class GeoPoint {

    private long latRaw;
    private long lonRaw;

    public GeoPoint() {
    }

    public void set(long rawLat, long rawLon) {
        latRaw = rawLat;
        lonRaw = rawLon;
    }

    public void setFromDegrees(float lat, float lon) {
        latRaw = Math.round(lat * 1e6);
        lonRaw = Math.round(lon * 1e6);
    }

    public long getLatRaw() {
        return latRaw;
    }

    public long getLonRaw() {
        return lonRaw;
    }

    public float getLatitude() {
        return (float) (latRaw / 1e6);
    }

    public float getLongitude() {
        return (float) (lonRaw / 1e6);
    }

    /** Degrees as display text, e.g. "34° 36.2280' S". */
    public static String formatLatitude(double lat) {
        return format(lat, lat < 0 ? "S" : "N");
    }

    public static String formatLongitude(double lon) {
        return format(lon, lon < 0 ? "W" : "E");
    }

    private static String format(double deg, String hemi) {
        double a = Math.abs(deg);
        int d = (int) a;
        return String.format(Locale.US, "%d° %.4f' %s", d, (a - d) * 60, hemi);
    }
}
