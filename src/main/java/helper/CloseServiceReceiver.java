/*
 * Stops the Service stored in the service field whenever a broadcast arrives; that field must be
 * set before the receiver is registered.
 */
package helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On "com.example.hongqingting.CloseService" stops the service that registered it. */
public final class CloseServiceReceiver extends BroadcastReceiver {
    public Service service;

    @Override
    public final void onReceive(Context context, Intent intent) {
        service.stopSelf();
    }
}
