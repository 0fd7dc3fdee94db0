// Stands in for an app-compat menu item internal.
package menu;

import android.view.MenuItem;

public interface n_2 extends MenuItem {
}
