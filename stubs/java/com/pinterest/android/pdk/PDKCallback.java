// Stands in for the Pinterest SDK's PDKCallback (com.pinterest.android.pdk): the outcome of a
// request.
package com.pinterest.android.pdk;

public interface PDKCallback {

    void onSuccess(PDKResponse response);

    void onFailure(PDKException exception);
}
