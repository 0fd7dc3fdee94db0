/*
 * Handles taps on a HostFragment's navigation rows by action code. Code 0 opens RunListActivity,
 * code 1 opens AboutActivity, and any other code asks for confirmation before all exercise data is
 * cleared. Activities are started through the fragment, so it must be attached when a tap arrives.
 */
package app.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.hongqingting.AboutActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunListActivity;
import com.example.hongqingting.R;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final HostFragment fragment;

    public NavigationClickListener(HostFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                Context context = Pedometer.currentActivity;
                Class dest = RunListActivity.class;
                Intent intent = new Intent(context, dest);
                // The intent is built with Pedometer.currentActivity as its context but is started
                // through the fragment.
                fragment.startActivity(intent);
                return;
            }
            case 1: {
                Fragment frag = fragment;
                FragmentActivity activity = frag.getActivity();
                Intent intent2 = new Intent(activity, AboutActivity.class);
                frag.startActivity(intent2);
                return;
            }
            default: {
                AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.currentActivity);
                String title = "警告";
                AlertDialog.Builder icon = builder.setTitle(title).setIcon(R.mipmap.ic_launcher);
                // Warns that all workout data will be cleared and asks the user to make sure run
                // records are uploaded first.
                String content = "全部锻炼数据将会清空,请确保跑步记录已上传!";
                AlertDialog.Builder msg = icon.setMessage(content);
                String confirmText = "确定";
                // The confirm handler gets code 0 and this listener, whose fragment field is
                // public.
                ConfirmClickListener confirmListener = new ConfirmClickListener(0, this);
                AlertDialog.Builder pos = msg.setPositiveButton(confirmText, confirmListener);
                String cancelText = "取消";
                // DialogCancelListener(3) returns without calling dismiss itself.
                DialogCancelListener cancelListener = new DialogCancelListener(3);
                AlertDialog.Builder neg = pos.setNegativeButton(cancelText, cancelListener);
                neg.create().show();
                return;
            }
        }
    }
}
