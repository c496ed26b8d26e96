package com.obrolix.magazinecentral.interfaces;

import android.content.Intent;

public interface SocialInterface {

    /**
     * Login interface method to be implemented for activity
     *
     * @param data
     */
    void login(Intent data);

    /**
     * Reports the outcome of a share; true means it succeeded.
     */
    void updateStatus(boolean shareResult);
}
