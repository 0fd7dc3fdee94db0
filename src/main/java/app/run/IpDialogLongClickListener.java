/*
 * On a long press, opens the same IP editing dialog that ActionClickListener builds for code 8,
 * prefilled from MainActivity.dbHelper. Its cancel button dismisses, and its OK button stores the
 * trimmed text.
 */
package app.run;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import data.DatabaseHelper;

public final class IpDialogLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        DatabaseHelper dbHelper = MainActivity.dbHelper;
        String ipText = dbHelper.getIp();
        EditText ipInput = new EditText(Pedometer.currentActivity);
        ipInput.setText(ipText);
        AlertDialog.Builder dialog = new AlertDialog.Builder(Pedometer.currentActivity);
        String title = "设置ip";
        int iconRes = android.R.drawable.ic_dialog_info;
        dialog.setTitle(title).setIcon(iconRes).setView(ipInput).setNegativeButton("取消", new DialogCancelListener(0));
        dialog.setPositiveButton("确定", new IpSaveListener(ipInput, 0));
        dialog.show();
        // Returning false reports the long press as not consumed by this listener.
        return false;
    }
}
