/*
 * Receives broadcasts but takes no action, since onReceive has an empty body.
 */
package com.obrolix.magazinecentral.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadProgressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
