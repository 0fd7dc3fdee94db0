// Stands in for the app-compat menu popup: a ListPopupWindow listing the menu's item titles at the anchor.
package menu;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PopupDelegate extends ListPopupWindow {
    public Rect anchorBounds;
    private final Context context;

    public PopupDelegate(Context context, int styleAttr) {
        super(context, null, styleAttr);
        this.context = context;
    }

    /**
     * Shows titles only, as plain rows; the app-compat menu adapter also shows icons, check marks
     * and sub-menu arrows.
     */
    public void setMenu(MenuBuilder menu) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
    }

    public void setCallback(DialogClickListener callback) {
        setOnItemClickListener(callback);
    }

    public void setGravity(int gravity) {
        setDropDownGravity(gravity);
    }

    public void setAdjustableHeight(boolean adjustable) {
        setHeight(adjustable ? WRAP_CONTENT : MATCH_PARENT);
    }

    @Override
    public void show() {
        setEpicenterBounds(anchorBounds);
        super.show();
    }
}
