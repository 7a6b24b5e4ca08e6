/*
 * Wraps one LocationManager provider, chosen once in the constructor, behind a two-method
 * listener. beginUpdates registers a platform LocationListener that stores each new fix in
 * position and then calls the listener, and the getters read position, so callers fetch
 * coordinates after onPositionChanged. endUpdates unregisters, and beginUpdates calls it first, so
 * at most one registration is live at a time. The listener can be set or replaced at any time,
 * because every callback reads the field when it fires.
 */
package com.cynovia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The device's position from the platform's LocationManager: updates from one provider (GPS when a
 * fine position is required, the network otherwise, or the passive provider), reported to the
 * listener. beginUpdates must run on a thread with a looper (the UI thread).
 */
public class SimpleLocation {

    public interface Listener {
        void onPositionChanged();

        void onUnableToGetPosition();
    }

    private final LocationManager locationManager;
    private final String provider;
    private final long interval;
    private Location position;
    private Listener listener;
    private LocationListener locationListener;

    /**
     * @param requireFine        GPS rather than the network
     * @param passive            only the positions other apps ask for
     * @param interval           the least time between updates, in milliseconds
     * @param requireNewLocation when false, the provider's last known position is the position until
     *                           a new one arrives
     */
    public SimpleLocation(Context context, boolean requireFine, boolean passive, long interval, boolean requireNewLocation) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // passive wins over requireFine: passive true with requireFine true still picks the
        // passive provider.
        if (passive) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else if (requireFine) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        this.interval = interval;
        // With requireNewLocation false, the last known fix is seeded here and may be null when
        // the provider has none; the getters then report 0.
        if (!requireNewLocation) {
            position = locationManager.getLastKnownLocation(provider);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts the updates; a disabled provider is reported at once as onUnableToGetPosition.
     */
    public void beginUpdates() {
        // Drops any earlier registration, so calling beginUpdates twice does not leave two
        // listeners receiving fixes.
        endUpdates();
        if (!locationManager.isProviderEnabled(provider)) {
            if (listener != null) {
                listener.onUnableToGetPosition();
            }
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                position = location;
                if (listener != null) {
                    listener.onPositionChanged();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A provider switched off after start is reported the same way as one that was off
                // at the start; the registration stays until endUpdates.
                if (listener != null) {
                    listener.onUnableToGetPosition();
                }
            }
        };
        // A minimum distance of 0 means fixes are limited only by interval, not by how far the
        // device moved.
        locationManager.requestLocationUpdates(provider, interval, 0, locationListener);
    }

    public void endUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public double getLatitude() {
        // Reports 0 until a fix exists; onPositionChanged marks when position holds a real fix.
        return (position == null) ? 0 : position.getLatitude();
    }

    public double getLongitude() {
        return (position == null) ? 0 : position.getLongitude();
    }
}
