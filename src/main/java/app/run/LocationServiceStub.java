package app.run;

import android.os.Binder;

public abstract class LocationServiceStub extends Binder implements ILocationService {
   /**
    * LocationServiceConnection reads this but still sends transaction 1 itself.
    */
   public static final int transactionCode = 0;
}
