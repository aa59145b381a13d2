/*
 * The device position for NetService2, over Android's LocationManager (GPS provider, with the
 * network provider as assistance). getGpsState() codes: 0 searching, 1 assisted (network fix),
 * 2/3 GPS fix (3 = accuracy under 20 m), 4 external, 250 fake (mock provider), 253 blocked (no
 * permission), 254 off (provider disabled), 255 waiting (started, nothing heard yet).
 */
package com.fensavel.gael_choferes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the latest accepted Location and derives every state code and getter result from it;
 * onLocationChanged is its only writer, and each getter reads it once into a local, so a fix
 * arriving meanwhile cannot change it between checks.
 */
public class GpsLocator implements LocationListener {

    /** A fix older than this no longer counts. */
    private static final long FIX_MAX_AGE_MS = 15000;

    private final LocationManager manager;
    private final Context context;
    private Location lastLocation;
    /**
     * lastFixTime is this device's clock when the fix arrived, not the Location's own time;
     * savedAt starts at 0, so the first fix is always saved.
     */
    private long lastFixTime, savedAt;
    private boolean started;
    /**
     * getGpsState reports external as 4 only while a fresh fix exists, and before the mock and
     * provider checks.
     */
    public volatile boolean external;

    public volatile boolean gpsAvailable;
    public volatile boolean fixValid;
    /**
     * Double.MAX_VALUE until the first fix; unlike getLatitude, these keep the last value after
     * the fix goes stale or stop() runs.
     */
    public volatile double lastLatitude = Double.MAX_VALUE;
    public volatile double lastLongitude = Double.MAX_VALUE;
    public volatile boolean nmeaReceived;
    public volatile boolean hasBeidou, hasGalileo, hasGlonass, hasGsa, hasRmc, hasGsv;
    public volatile boolean statusScreenActive;

    private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            nmeaReceived = true;
            CommandHandler.lastSentenceTime = System.currentTimeMillis();
            // In "$GPGSA,..." characters 1-2 are the talker ("GP") and 3-5 the type ("GSA"); a
            // shorter sentence holds neither, so it only counts as heard. These flags are only
            // ever set here.
            if (message.length() < 6) return;
            String talker = message.substring(1, 3), type = message.substring(3, 6);
            if (talker.equals("BD") || talker.equals("GB")) hasBeidou = true;
            if (talker.equals("GA")) hasGalileo = true;
            if (talker.equals("GL")) hasGlonass = true;
            if (type.equals("GSA")) hasGsa = true;
            if (type.equals("RMC")) hasRmc = true;
            if (type.equals("GSV")) hasGsv = true;
        }
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) if (status.usedInFix(i)) used++;
            CommandHandler.satellitesUsed = used;
            CommandHandler.satellitesVisible = status.getSatelliteCount();
        }
    };

    public GpsLocator(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Decided once, at construction; a GPS provider added later is not seen.
        gpsAvailable = manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    private boolean permitted() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts location updates on the given looper; without permission the state stays 253. */
    @SuppressLint("MissingPermission")
    public void start(Looper looper) {
        // serviceTick calls this every second, so the guard keeps repeat calls cheap; without
        // permission nothing is marked started, and a later call registers once permission is
        // granted.
        if (started || manager == null || !permitted()) return;
        started = true;
        if (gpsAvailable) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, looper);
            manager.addNmeaListener(nmeaListener, new android.os.Handler(looper));
            manager.registerGnssStatusCallback(gnssCallback, new android.os.Handler(looper));
        }
        // Registered even when there is no GPS provider, at 5 s rather than 1 s.
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this, looper);
    }

    public void stop() {
        if (!started) return;
        started = false;
        // removeUpdates detaches both providers; lastLocation stays, so getLastLocation still
        // returns the old fix.
        manager.removeUpdates(this);
        manager.removeNmeaListener(nmeaListener);
        manager.unregisterGnssStatusCallback(gnssCallback);
        fixValid = false;
    }

    public boolean isProviderAvailable() {
        return manager != null && gpsAvailable && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public int getGpsState() {
        if (!permitted()) return 253;
        if (!isProviderAvailable()) return 254;
        Location l = lastLocation;
        // A fix received at t is stale at t+16 s (16000 > 15000): the state drops to 0, or 255 if
        // nothing has been heard, and fixValid is cleared, which makes the coordinate getters
        // return -1.
        if (l == null || System.currentTimeMillis() - lastFixTime > FIX_MAX_AGE_MS) {
            fixValid = false;
            return (l == null && !nmeaReceived) ? 255 : 0;
        }
        if (external) return 4;
        if (l.isFromMockProvider()) return 250;
        if (!LocationManager.GPS_PROVIDER.equals(l.getProvider())) return 1;
        // A GPS fix with 12 m accuracy gives 3; 25 m, or no accuracy at all, gives 2.
        return (l.hasAccuracy() && l.getAccuracy() < 20) ? 3 : 2;
    }

    /** Accuracy of the current fix in metres, -1 when there is none. */
    public float getAccuracy() {
        Location l = lastLocation;
        // fixValid is cleared only by getGpsState, stop() or a disabled GPS provider, so a stale
        // fix still reports its accuracy until one of them runs.
        return (l == null || !fixValid || !l.hasAccuracy()) ? -1 : l.getAccuracy();
    }

    /** Latitude of the current fix in degrees, -1 when there is none. */
    public double getLatitude() {
        Location l = lastLocation;
        return (l == null || !fixValid) ? -1 : l.getLatitude();
    }

    public double getLongitude() {
        Location l = lastLocation;
        return (l == null || !fixValid) ? -1 : l.getLongitude();
    }

    /** The last fix received (possibly old); before the first one, as NetService2.gpsLocation, a "none" location with latitude -1. */
    public Location getLastLocation() {
        Location l = lastLocation;
        if (l == null) {
            l = new Location("none");
            l.setLatitude(-1);
        }
        return l;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A network fix does not replace a fresh GPS fix.
        Location l = lastLocation;
        // After a GPS fix at t, a network fix at t+5 s is dropped, while one at t+16 s replaces
        // it.
        if (l != null && LocationManager.GPS_PROVIDER.equals(l.getProvider()) && !LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && System.currentTimeMillis() - lastFixTime < FIX_MAX_AGE_MS) return;
        lastLocation = location;
        lastFixTime = System.currentTimeMillis();
        CommandHandler.lastFixTime = lastFixTime;
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();
        fixValid = true;
        NetService2.gpsLocation = location;
        // At fixes arriving 1 s apart, the preferences are written on the first and then about
        // every 60th.
        if (lastFixTime - savedAt >= 60000) {   // the maps' default centre, kept across starts: once a minute, not at every fix
            savedAt = lastFixTime;
            context.getSharedPreferences("NetService2", Context.MODE_PRIVATE).edit()
                    .putFloat("LastLat", (float) location.getLatitude()).putFloat("LastLon", (float) location.getLongitude()).apply();
        }
        // Runs for each accepted fix, network ones included.
        NetService2.meterPosition(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider going off invalidates the fix; losing the network provider leaves
        // it valid.
        if (LocationManager.GPS_PROVIDER.equals(provider)) fixValid = false;
    }
}
