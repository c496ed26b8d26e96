package com.obrolix.magazinecentral.interfaces;

import com.obrolix.magazinecentral.constants.Constants;

/**
 * The second overload also passes the request code, so one listener can tell the responses of
 * several requests apart.
 */
public interface OnAsyncRequestCompleteListener {

    /**
     * This function will be called once the response is recieved.
     * @param response
     */
    public void onResponseReceived(String response);

    /**
     * This function will be called once the response is recieved.
     * @param requestCode
     * @param response
     */
    public void onResponseReceived(String response, Constants.RequestCode requestCode);

}
