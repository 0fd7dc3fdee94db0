// Stands in for the app-compat menu item.
package menu;

import android.view.MenuItem;

public interface MenuItemImpl extends MenuItem {
}
