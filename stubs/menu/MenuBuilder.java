// Stands in for the app-compat menu builder: a menu a popup lists, which performs an item's action and closes.
package menu;

import android.view.Menu;
import android.view.MenuItem;

public interface MenuBuilder extends Menu {
    default boolean performItemAction(MenuItem item, Object presenter, int flags) {
        return performIdentifierAction(item.getItemId(), flags);
    }

    default void close(boolean allMenusAreClosing) {
        close();
    }
}
