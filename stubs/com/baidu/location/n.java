// Stand-in for the location SDK's client (com.baidu.location.n) that GeoLocateView uses for a
// one-shot position fix. It runs on android.location.LocationManager (needs a location
// permission) and answers in the JSON form GeoLocateView.onReceive reads, in WGS84 degrees.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class n {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean freshFix = true;
    private i fixListener;
    private p resultListener;
    private Location fix;
    private boolean running;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!running) {
                return;
            }
            fix = location;
            manager.removeUpdates(this);
            if (fixListener != null) {
                fixListener.onLocationChanged();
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
        }
    };

    public n(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The SDK's two string options (texts[13] and texts[12] of the caller) have no counterpart
    // in LocationManager.
    public void t(String option) {
    }

    public void u(String option) {
    }

    // Locate again: only a new fix counts.
    public void bt() {
        freshFix = true;
    }

    // A last known position is taken when there is one.
    public void bu() {
        freshFix = false;
    }

    public void a(p listener) {
        resultListener = listener;
    }

    public void a(i listener) {
        fixListener = listener;
    }

    /**
     * Throws IllegalStateException when no provider is enabled, and SecurityException without
     * the location permission.
     */
    public void start() {
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            throw new IllegalStateException("no location provider enabled");
        }
        running = true;
        if (!freshFix) {
            Location best = null;
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                final Location known = best;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(known);
                    }
                });
                return;
            }
        }
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(listener);
    }

    public void bv() {
        resultListener = null;
    }

    public void bw() {
        fixListener = null;
    }

    /**
     * Hands the last fix to the p callback; without a fix the JSON has no point.
     */
    public void bx() {
        if (resultListener == null) {
            return;
        }
        JSONObject content = new JSONObject();
        try {
            if (fix != null) {
                JSONObject point = new JSONObject();
                point.put("x", String.valueOf(fix.getLongitude()));
                point.put("y", String.valueOf(fix.getLatitude()));
                content.put("point", point);
            }
            resultListener.onReceive(new JSONObject().put("content", content).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
