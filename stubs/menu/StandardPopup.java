// Stands in for the app-compat standard menu popup.
package menu;

import android.content.Context;
import android.view.View;

public class StandardPopup extends PopupDelegate {
    public StandardPopup(int styleAttr, Context context, View anchor, MenuBuilder menu, boolean overflowOnly) {
        super(context, styleAttr);
    }
}
