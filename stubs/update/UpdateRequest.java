// Stands in for the app-update library's request: where to look for a newer version and how to tell the user.
package update;

import android.content.Context;

public class UpdateRequest {
    public final Context context;
    public String hostUrl;
    public boolean manualCheck;
    public boolean forceUpdate;

    private UpdateRequest(Context context) {
        this.context = context;
    }

    public static UpdateRequest create(Context context) {
        return new UpdateRequest(context);
    }
}
