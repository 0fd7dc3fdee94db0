/*
 * Binder for a LocationHelperService that answers transactions under the
 * ILocationHelperServiceAIDL descriptor. attachInterface registers this object so that a caller in
 * the same process gets it back directly from queryLocalInterface. Transaction 1 reads a
 * notification id and makes sure a notification channel named after the package exists. It then
 * puts the service in the foreground with a notification saying location continues in the
 * background, and stops foreground again, removing the notification. The interface query code
 * returns the descriptor; any other code goes to Binder's default handling.
 */
package app.run;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.hongqingting.LocationHelperService;
import com.example.hongqingting.R;

public final class LocationServiceStub2 extends Binder implements IInterface {

    public final LocationHelperService service;

    public LocationServiceStub2(LocationHelperService service) {
        this.service = service;
        this.attachInterface(this, "com.example.hongqingting.ILocationHelperServiceAIDL");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION must carry the interface token
        if (code >= 1 && code <= 16777215) {
            // enforceInterface throws a SecurityException when the caller wrote a different
            // descriptor token, so such calls never reach the dispatch below.
            data.enforceInterface("com.example.hongqingting.ILocationHelperServiceAIDL");
        }

        // INTERFACE_TRANSACTION
        if (code == 1598968902) {
            reply.writeString("com.example.hongqingting.ILocationHelperServiceAIDL");
            return true;
        }

        if (code == 1) {
            int notificationId = data.readInt();
            LocationHelperService self = service;
            Context appContext = self.getApplicationContext();
            NotificationManager nm = (NotificationManager) appContext.getSystemService("notification");
            String packageName = appContext.getPackageName();

            // The channel id equals the package name, so repeated calls reuse one channel instead
            // of adding new ones. Importance 3 is the default level.
            NotificationChannel channel = new NotificationChannel(packageName, "BackgroundLocation", 3);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(appContext, packageName);
            builder.setSmallIcon(R.drawable.ic_notification).setContentText("后台为您持续定位中").setWhen(System.currentTimeMillis());
            Notification notification = builder.build();

            self.startForeground(notificationId, notification);

            LocationHelperService self2 = service;
            // Passing true also removes the notification when leaving the foreground.
            self2.stopForeground(true);

            // Writes the success header that the calling proxy reads back with readException.
            reply.writeNoException();
            return true;
        }

        return super.onTransact(code, data, reply, flags);
    }
}
