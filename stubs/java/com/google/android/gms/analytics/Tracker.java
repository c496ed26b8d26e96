// Stands in for Google Analytics' Tracker (com.google.android.gms.analytics): it keeps every hit
// it is given, with the tracker's screen name, and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName = null;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    /**
     * Goes with every later hit under "&cd", as the real tracker does.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>();
        if (screenName != null) {
            kept.put("&cd", screenName);
        }
        kept.putAll(hit);
        hits.add(kept);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
