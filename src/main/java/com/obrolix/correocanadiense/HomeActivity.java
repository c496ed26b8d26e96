/*
 * An activity that adds nothing of its own; creation and state saving only hand off to
 * SplashScreen.
 */
package com.obrolix.correocanadiense;

import android.os.Bundle;

import com.obrolix.magazinecentral.activities.SplashScreen;

public class HomeActivity extends SplashScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
