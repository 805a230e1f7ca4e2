// Stand-in for Google Analytics' Tracker (play-services-analytics): send() keeps each hit in memory, in the
// order sent; getSentHits() (stand-in only) reads them. Nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    public void send(Map<String, String> params) {
        synchronized (sentHits) {
            sentHits.add(Collections.unmodifiableMap(new HashMap<>(params)));
        }
    }

    /** No advertising id is read or sent by the stand-in. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
