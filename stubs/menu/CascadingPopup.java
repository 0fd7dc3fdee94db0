// Stands in for the app-compat cascading menu popup, used on large screens; it can close its menus at once, without animation.
package menu;

import android.content.Context;
import android.view.View;

public class CascadingPopup extends PopupDelegate {
    public boolean shouldCloseImmediately;

    public CascadingPopup(Context context, View anchor, int styleAttr, boolean overflowOnly) {
        super(context, styleAttr);
    }
}
