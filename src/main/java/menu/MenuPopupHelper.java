/*
 * Shows a popup for a MenuBuilder anchored to a view. getPopup builds the popup once, choosing a
 * cascading or standard kind by screen size, and configures it from the current fields before
 * caching it. For that reason, modal, gravity, adapter and anchorView must be set before the first
 * getPopup or showAt to take effect. dismiss drops the cache, so the next show builds a fresh
 * popup.
 */
package menu;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.example.hongqingting.R;

public class MenuPopupHelper {
    public final int popupStyleAttr;
    public boolean modal;
    public final boolean overflowOnly;

    public final Context context;
    public final MenuBuilder menu;

    public PopupDelegate popup;
    public DialogClickListener adapter;
    public DismissListener dismissListener;

    public View anchorView;
    public int gravity = Gravity.START;
 public final DismissListener innerDismissListener = new DismissListener(this);

    public MenuPopupHelper(int n, Context context, View anchor, MenuBuilder menu, boolean overflowOnly) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchor;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = n;
    }

    public final PopupDelegate getPopup() {
        if (popup == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getRealSize(size);
            // The smaller side of the full display decides, so rotation does not change the
            // choice: a 1080x2340 screen compares 1080 with the dimension.
            boolean large = Math.min(size.x, size.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width);
            PopupDelegate popup;
            if (large) {
                popup = new CascadingPopup(context, anchorView, popupStyleAttr, overflowOnly);
            } else {
                popup = new StandardPopup(popupStyleAttr, context, anchorView, menu, overflowOnly);
            }

            popup.setMenu(menu);
            popup.setOnDismissListener(innerDismissListener);
            popup.setAnchorView(anchorView);
            popup.setCallback(adapter);
            popup.setModal(modal);
            popup.setGravity(gravity);
            this.popup = popup;
        }
        return popup;
    }

    public final boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Clears the cached popup so the next getPopup builds a new one, then calls dismissListener if
     * one is set.
     */
    public void dismiss() {
        popup = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public final void showAt(int x, int y, boolean checkin, boolean adjustableHeight) {
        PopupDelegate popup = getPopup();
        popup.setAdjustableHeight(adjustableHeight);
        // When checkin is false the popup keeps its offsets and anchor bounds as they were.
        if (checkin) {
            int gravity = this.gravity;
            View anchor = this.anchorView;
            int direction = ViewCompat.getLayoutDirection(anchor);
            int resolvedGravity = Gravity.getAbsoluteGravity(gravity, direction);
            // Gravity is resolved against the anchor's layout direction, so END in left-to-right
            // or START in right-to-left layouts counts as RIGHT, and x moves left by the anchor's
            // width.
            if ((resolvedGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                x -= anchorView.getWidth();
            }

            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);

            // bounds of 48dp centred on the given point
            int pixels = (int) (48.0f * context.getResources().getDisplayMetrics().density / 2.0f);
            // At density 2.0 pixels is 48, so x 100 and y 200 give the rect 52,152 to 148,248.
            popup.anchorBounds = new Rect(x - pixels, y - pixels, x + pixels, y + pixels);
        }

        popup.show();
    }
}
