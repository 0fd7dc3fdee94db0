/*
 * Handles negative or cancel dialog buttons by action code. Codes 3, 4 and 8 return without
 * calling dismiss. Code 7 first shows a toast saying the workout was cancelled and that staying
 * uninjured matters more. Every other code, including ones without a case, just dismisses the
 * dialog.
 */
package app.run;

import android.content.DialogInterface;

import com.example.hongqingting.Pedometer;

import app.util.ToastUtil;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch; ActionClickListener passes 9, IpDialogLongClickListener passes 0 and
     * NavigationClickListener passes 3.
     */
    public final int action;

    public DialogCancelListener(int action) {
        this.action = action;
    }

    private final void noOpDialogClick(DialogInterface dialog, int which) {
    }

    private final void reservedDialogClick(DialogInterface dialog, int which) {
    }

    private final void spareDialogClick(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3:
            case 4:
            case 8:
                return;
            case 5:
                dialog.dismiss();
                return;
            case 6:
                dialog.dismiss();
                return;
            case 7:
                ToastUtil.show(Pedometer.currentActivity, "您已取消了运动，保证身体不受伤害更重要！加油！");
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
