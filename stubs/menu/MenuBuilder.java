// Stands in for the app-compat menu builder: a menu a popup lists.
package menu;

import android.view.Menu;

public interface MenuBuilder extends Menu {
}
