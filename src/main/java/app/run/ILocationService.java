package app.run;

import android.os.IInterface;

/** The bound location service's interface ("com.example.hongqingting.ILocationServiceAIDL"). */
public interface ILocationService extends IInterface {
}
