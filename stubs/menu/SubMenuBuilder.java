// Stands in for the app-compat sub-menu builder.
package menu;

import android.view.SubMenu;

public interface SubMenuBuilder extends MenuBuilder, SubMenu {
}
