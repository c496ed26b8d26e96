// Stands in for the Pinterest SDK's PDKException (com.pinterest.android.pdk): why a request
// failed.
package com.pinterest.android.pdk;

public class PDKException extends Exception {

    public PDKException(String detailMessage) {
        super(detailMessage);
    }

    public String getDetailMessage() {
        return getMessage();
    }
}
