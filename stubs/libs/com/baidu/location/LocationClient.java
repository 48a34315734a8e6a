// Stand-in for LocationClient (com.baidu.location): the device's last known fix from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption locOption = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public LocationClientOption getLocOption() {
        return locOption;
    }

    public void setLocOption(LocationClientOption locOption) {
        this.locOption = locOption;
    }

    /** Reports the fix on the main thread, with its city from the Geocoder when asked; no fix, no report. */
    public void start() {
        // Unlike the Baidu SDK, which runs its own positioning service and also reports an error
        // location type when it has no fix, this stub reads only Android's last known fixes, once,
        // and calls no listener when there are none.
        Location fix = lastKnownFix();
        if (fix == null) return;
        started = true;
        boolean needAddress = locOption.needAddress;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String city = needAddress ? city(fix) : null;
            BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), city);
            mainHandler.post(() -> {
                for (BDLocationListener listener : listeners) {
                    if (started) listener.onReceiveLocation(location);
                }
            });
        }).start();
    }

    public void stop() {
        started = false;
    }

    /** The first of the gps, network and passive providers' fixes; none without the permission. */
    private Location lastKnownFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) return fix;
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    private String city(Location fix) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
        } catch (IOException e) {
            return null;
        }
    }
}
