/*
 * Binds to the location helper service and, as soon as the connection opens, sends it one call:
 * transaction code 1 with the interface token that LocationServiceStub checks. If the connection
 * drops, it starts the service again through an intent built from its action.
 */
package app.run;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import util.GeoUtils;

import com.example.hongqingting.LocationHelperService;

public final class LocationServiceConnection implements ServiceConnection {

	public final LocationHelperService service;

	public LocationServiceConnection(LocationHelperService svc) {
	   this.service=svc;
	}

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      ILocationService x;
      int mode=LocationServiceStub.transactionCode;

      if (binder == null) {
         x = null;
      }
      else {

         // A binder living in this process returns its own interface here. A remote binder returns
         // null and is wrapped in a BinderHolder, so its raw IBinder can be used for transact.
         IInterface iface = binder.queryLocalInterface("com.example.hongqingting.ILocationServiceAIDL");
         if ((iface != null) && (iface instanceof ILocationService) ) {
            x = (ILocationService)iface;
         }
         else {
            //use another binder
            BinderHolder proxy = new BinderHolder();
            proxy.binder=binder;
            x = proxy;
         }
      }


      try {
         BinderHolder transact = (BinderHolder)x;

         Parcel data = Parcel.obtain();
         Parcel reply = Parcel.obtain();

         // The token written here must match the one enforceInterface checks in
         // LocationServiceStub. The finally block recycles both parcels even when transact throws.
         try {
            data.writeInterfaceToken("com.example.hongqingting.ILocationServiceAIDL");
            transact.binder.transact(1, data, reply, 0);
            reply.readException();
         } finally {
            reply.recycle();
            data.recycle();
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }

   public final void onServiceDisconnected(ComponentName name) {
      // The action-only intent goes through GeoUtils.toExplicitIntent before startService, so the
      // service is started again after the connection is lost.
      Intent intent = new Intent();
      intent.setAction("com.example.hongqingting.LocationService");
      Context context = this.service;
      Intent explicit = GeoUtils.toExplicitIntent(context.getApplicationContext(), intent);

      context.startService(explicit);
   }
}
