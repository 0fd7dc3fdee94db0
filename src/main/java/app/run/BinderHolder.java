/*
 * Exposes a stored IBinder field as the ILocationService binder.
 */
package app.run;

import android.os.IBinder;

public final class BinderHolder implements ILocationService {
   public IBinder binder;

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }
}
