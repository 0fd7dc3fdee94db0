/*
 * Server side of the call made by LocationServiceConnection. Code 1 checks the interface token and
 * replies with no exception, and every other code falls back to Binder's default handling.
 */
package app.run;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LocationServiceStub extends Binder implements ILocationService {
   public static final int transactionCode = 0;

   @Override
   public IBinder asBinder() {
      return this;
   }

   @Override
   protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == 1) {
         data.enforceInterface("com.example.hongqingting.ILocationServiceAIDL");
         reply.writeNoException();
         return true;
      }
      return super.onTransact(code, data, reply, flags);
   }
}
