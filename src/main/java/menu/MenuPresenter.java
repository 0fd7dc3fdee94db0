/*
 * Contract for an object that presents a MenuBuilder: it receives its context and menu through
 * initialize, then is asked to refresh its view, flag action items, expand or collapse items and
 * handle submenus.
 */
package menu;

import android.content.Context;

public interface MenuPresenter {
    void updateMenuView();
    void setCallback(DialogClickListener callback);
    boolean onSubMenuSelected(SubMenuBuilder subMenuBuilder);
    void onMenuModeChange(MenuBuilder menuBuilder, boolean closing);
    boolean flagActionItems();
    boolean expandItem(MenuItemImpl menuItemImpl);
    boolean collapseItem(MenuItemImpl menuItemImpl);
    /**
     * Supplies the context and menu this presenter works with.
     */
    void initialize(Context context, MenuBuilder menuBuilder);
}
