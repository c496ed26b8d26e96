package com.obrolix.magazinecentral.controller;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process. Requests are tagged with the screen that
 * queued them, so a screen can cancel its own pending requests.
 */
public class AppController {

    private static AppController instance;

    private RequestQueue requestQueue;

    private AppController(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized AppController getInstance(Context context) {
        if (instance == null) instance = new AppController(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelPendingRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
