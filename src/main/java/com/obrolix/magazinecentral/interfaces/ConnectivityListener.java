package com.obrolix.magazinecentral.interfaces;

/**
 * Receives network availability changes; true means a network is now available.
 */
public interface ConnectivityListener {

    /**
     * Capture the network change callback
     *
     * @param networkAvailable
     */
    void networkStateChanged(boolean networkAvailable);

}
