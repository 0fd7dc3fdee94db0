// Stands in for the app-compat popup helper's dismiss listener: a dismissed popup is dropped by its helper.
package menu;

import android.widget.PopupWindow;

public class DismissListener implements PopupWindow.OnDismissListener {
    private final MenuPopupHelper host;

    public DismissListener(MenuPopupHelper host) {
        this.host = host;
    }

    @Override
    public void onDismiss() {
        host.dismiss();
    }
}
