// Stands in for an app-compat menu builder internal: performs an item's action (q) and closes the menu (c).
package menu;

import android.view.Menu;
import android.view.MenuItem;

public abstract class l_2 implements Menu {
    public boolean q(MenuItem item, Object presenter, int flags) {
        return performIdentifierAction(item.getItemId(), flags);
    }

    public void c(boolean allMenusAreClosing) {
        close();
    }
}
