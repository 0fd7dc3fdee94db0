/*
 * Click handler for two SettingsFragment buttons. Mode 0 asks for confirmation before all exercise
 * data is cleared, and any other mode opens RunListActivity.
 */
package app.run;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunListActivity;
import com.example.hongqingting.R;

public final class RunListClickListener2
  implements View.OnClickListener
{
  public final int mode;
  public final SettingsFragment dialogHost;

  public RunListClickListener2(SettingsFragment paramSettingsFragment, int mode)
  {
	  this.mode = mode;
	  this.dialogHost = paramSettingsFragment;
  }
  public final void onClick(View paramView) {
      switch(this.mode) {
          case 0:
              // The positive button passes control, with this listener, to ConfirmClickListener
              // mode 2. The negative button goes to DialogCancelListener mode 8.
              AlertDialog dialog = (new AlertDialog.Builder(Pedometer.currentActivity)).setTitle("警告").setIcon(R.mipmap.ic_launcher).setMessage("全部锻炼数据将会清空,请确保跑步记录已上传!").setPositiveButton("确定", new ConfirmClickListener(2, this)).setNegativeButton("取消", new DialogCancelListener(8)).create();
              dialog.show();
              break;
          default:
              Intent intent = new Intent(Pedometer.currentActivity, RunListActivity.class);
              // The activity is started from dialogHost. Pedometer.currentActivity only supplies
              // the intent's context.
              dialogHost.startActivity(intent);
              break;
      }

  }

  }
