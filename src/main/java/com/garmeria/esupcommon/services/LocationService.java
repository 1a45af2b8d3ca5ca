/*
 * Runs as a started Android service that, once told to start and granted fine location permission,
 * registers one listener for GPS and network location updates and rebroadcasts each fix as an
 * app-local intent. The listener stores the newest fix in the shared field last, and
 * broadcastLocation then packs it with the action, event name and location extras, so receivers
 * filter on the ACTION string. Registration happens at most once per service instance because lm
 * stays non-null afterwards, and onDestroy removes the listener.
 */
package com.garmeria.esupcommon.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class LocationService extends Service {

    /**
     * Extra keys and values shared with callers: a start intent carries COMMAND set to
     * COMMAND_START, and each broadcast uses ACTION with EVENT set to EVENT_LOCATION_CHANGED and
     * the Location under PARAM_LOCATION.
     */
    public static final String PARAM_LOCATION = "location";
    public static final String EVENT = "event";
    public static final String EVENT_LOCATION_CHANGED = "location_changed";
    public static final String COMMAND = "command";
    public static final String COMMAND_START = "start";
    public static final String ACTION = "com.garmeria.location";

    /**
     * Set on the first accepted start command, and it is also the guard that keeps the listener
     * from being registered twice.
     */
    protected LocationManager lm;

    protected Location lastNetwork;
    protected Location lastGPS;
    /**
     * Newest fix from whichever provider reported last; broadcastLocation reads it.
     */
    protected Location last;

    protected LocListener listener = new LocListener();

    class LocListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            last = location;
            broadcastLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public LocationService() {
        super();
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service with startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All four conditions must hold: a null intent, a repeated start with lm already set, or
        // missing fine location permission means nothing is registered.
        if (intent != null && COMMAND_START.equals(intent.getStringExtra(COMMAND)) && this.lm == null &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {
                List<String> providers = lm.getProviders(true);

                // Only providers enabled right now are used. Each one asks for updates every 3000
                // ms or every 1 metre of movement, and both feed the same listener.
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, listener);
                    lastGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, listener);
                    lastNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lm is null if no start was accepted, and then there is nothing to remove.
        if (lm != null)
            lm.removeUpdates(listener);
    }

    protected void broadcastLocation() {
        if (last != null) {
            Intent broadcast = new Intent(ACTION);
            broadcast.putExtra(EVENT, EVENT_LOCATION_CHANGED);
            broadcast.putExtra(PARAM_LOCATION, last);
            // only this app's receivers get the location
            broadcast.setPackage(getPackageName());
            sendBroadcast(broadcast);
        }
    }
}
