/*
 * The application class, whose startup only calls MyApplication's onCreate.
 */
package com.obrolix.correocanadiense;

import com.obrolix.magazinecentral.activities.MyApplication;

public class HomeApplication extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
