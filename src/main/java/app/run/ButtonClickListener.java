/*
 * Dispatches a view click to one of ten behaviours picked by `kind`, with `target` cast to
 * whatever object that behaviour acts on. The branches cover date-picker controls, dialog buttons,
 * an update check, bottom-tab fragment switching, a share sheet, start/pause/resume/end controls
 * for two run screens, reloading a web home page, and collapsing a toolbar. For the run screens
 * the button's own label text is the state, so each click both reads it and, in some branches,
 * rewrites it for the next click. Several branches swallow any exception and only print its stack
 * trace.
 */
package app.run;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.amap.api.col._3sl.K2;
import com.example.hongqingting.AboutActivity;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunNoteActivity;
import com.example.hongqingting.R;
import com.google.android.material.datepicker.MaterialCalendar;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.jebysun.updater.service.UpdateService;

import config.ConfigStore;
import support.DialogController;

import update.UpdateRequest;

import app.util.FilePaths;
import app.util.ToastUtil;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.http.util.EncodingUtils;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0–9 falls through to the toolbar behaviour.
     */
    public final int kind;
    /**
     * Cast in onClick to the type the chosen branch expects, so a mismatched kind/target pair
     * throws ClassCastException (caught only where the cast sits inside a try).
     */
    public final Object target;

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Only states 1 and 2 are toggled into each other; any other selector leaves the click
        // with no effect.
        switch (this.kind) {
            case 0:
                MaterialCalendar calendar = (MaterialCalendar) this.target;
                // The selector is read before any change, so a single click flips it exactly once,
                // 1 to 2 or 2 to 1.
                int selector = calendar.calendarSelector;
                if (selector == 2) {
                    calendar.setSelector(1);
                    return;
                } else {
                    if (selector == 1) {
                        calendar.setSelector(2);
                        return;
                    }
                    return;
                }
            case 1:
                MaterialDatePicker picker = (MaterialDatePicker) this.target;
                picker.refreshSelection();
                return;
            case 2:
                DialogController controller = (DialogController) this.target;
                Message message = null;
                // The clicked view is matched against each button by identity, and Message.obtain
                // copies the stored message so the template survives for later clicks.
                if (view == controller.positiveButton && controller.positiveMessage != null) {
                    message = Message.obtain(controller.positiveMessage);
                } else if (view == controller.negativeButton && controller.negativeMessage != null) {
                    message = Message.obtain(controller.negativeMessage);
                } else if (view == controller.neutralButton && controller.neutralMessage != null) {
                    message = Message.obtain(controller.neutralMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Sent on every click, whether or not a button message matched, with the dialog as
                // its payload.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            case 3:
                ToastUtil.show(MainActivity.instance, "检查新版本...");
                UpdateRequest request = UpdateRequest.create(((AboutActivity) this.target).getApplication());
                request.hostUrl = "https://updates.example/android/app_latest_version.json";
                request.manualCheck = true;
                // Stored in a static field, so the latest request stays reachable from elsewhere
                // after this listener returns.
                ConfigStore.updateRequest = request;
                Context context = request.context;
                // The service receives only the host URL as an extra; the manual-check flag
                // travels through the stored request.
                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra("host_url", request.hostUrl);
                context.startService(intent);
                return;
            case 4:
                int id;
                try {
                    // If reading the id fails, the click is abandoned before any tab state
                    // changes.
                    id = view.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                Pedometer pedometer = (Pedometer) this.target;
                try {
                    // Each tab button selects the index of the fragment to show
                    if (id == R.id.home) {
                        pedometer.selectedTab = 0;
                    } else if (id == R.id.run) {
                        pedometer.selectedTab = 1;
                    } else if (id == R.id.mine) {
                        pedometer.selectedTab = 2;
                    }
                    int selected = pedometer.selectedTab;
                    int current = pedometer.fragmentIndex;
                    // Clicking the already-visible tab skips the transaction but still re-applies
                    // the selected flags below.
                    if (selected != current) {
                        FragmentManager fragmentManager = pedometer.getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                        androidx.fragment.app.Fragment currentFragment = pedometer.fragments[current];
                        transaction.hide(currentFragment);
                        androidx.fragment.app.Fragment selectedFragment = pedometer.fragments[pedometer.selectedTab];
                        // Both checks keep a fragment from being added twice; for example, a
                        // second visit to tab 2 finds tag fm_2 and only shows it. An id matching
                        // no tab leaves selectedTab at its previous value.
                        if (!selectedFragment.isAdded() && fragmentManager.findFragmentByTag("fm_" + pedometer.selectedTab) == null) {
                            transaction.add(R.id.fl_content, selectedFragment, "fm_" + pedometer.selectedTab);
                        }
                        transaction.show(selectedFragment);
                        transaction.commit();
                    }
                    // fragmentIndex is updated last because the deselect above still needs the old
                    // index.
                    pedometer.tabButtons[pedometer.fragmentIndex].setSelected(false);
                    pedometer.tabButtons[pedometer.selectedTab].setSelected(true);
                    pedometer.fragmentIndex = pedometer.selectedTab;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 5:
                try {
                    final RunNoteActivity runNoteActivity = (RunNoteActivity) this.target;
                    // The dialog closes on back or on a touch outside it.
                    final Dialog dialog = new Dialog(runNoteActivity.context, R.style.ActionSheetDialogStyle);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    Window window = dialog.getWindow();
                    // The dialog is anchored at the bottom; the layout below is full width
                    // and wraps its height.
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
                    View inflate = View.inflate(runNoteActivity.context, R.layout.dialog_share, null);
                    // The three share entries get ActionClickListener kinds 4, 5 and 6.
                    inflate.findViewById(R.id.tv_share_friend).setOnClickListener(new ActionClickListener(4));
                    inflate.findViewById(R.id.tv_share_moments).setOnClickListener(new ActionClickListener(5));
                    inflate.findViewById(R.id.tv_share_cancel).setOnClickListener(new ActionClickListener(6));
                    window.setContentView(inflate);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case 6:
                try {
                    RunFragment runFragment = (RunFragment) this.target;
                    String charSequence = runFragment.startButton.getText().toString();
                    // The button label is the run state: 开始 starts, 暂停 pauses, 继续 resumes, and any
                    // other text does nothing.
                    if ("开始".equals(charSequence)) {
                        // A timeStatus of 1 blocks the start before any location request is made.
                        if (runFragment.timeStatus == 1) {
                            ToastUtil.show(Pedometer.currentActivity, "您的手机时间异常，请先校正手机时间后再开始跑步");
                        } else if (!runFragment.startLocating(0)) {
                            return;
                        } else {
                            // A plan id of "0" is treated as no plan downloaded.
                            if (MainActivity.dbHelper.getPlanId().equals("0")) {
                                ToastUtil.show(Pedometer.currentActivity, "您还没有下载运动计划,请先下载运动计划");
                            } else {
                                String startTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                                // ISO day numbers run from Monday as 1 to Sunday as 7, so % 7 maps
                                // Sunday to 0 and leaves Monday to Saturday as 1–6. For example, a
                                // Sunday gives "0" and a Wednesday gives "3".
                                runFragment.weekday = String.valueOf(LocalDate.now().getDayOfWeek().getValue() % 7);
                                RunFragment.showPlanPicker(runFragment, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), startTime, runFragment.weekday);
                            }
                        }
                    } else if ("暂停".equals(charSequence)) {
                        runFragment.stopLayout.setVisibility(View.VISIBLE);
                        // The start and stop controls are pushed 200 pixels apart so both stay
                        // visible side by side.
                        runFragment.startLayout.setTranslationX(-200);
                        runFragment.stopLayout.setTranslationX(200);
                        // Relabelling sends the next click to the resume branch.
                        runFragment.startButton.setText("继续");
                        RunFragment.recordPause(runFragment);
                        runFragment.showCountdownOverlay((ViewGroup) runFragment.getView());
                    } else if ("继续".equals(charSequence)) {
                        runFragment.startLayout.setTranslationX(0);
                        runFragment.stopLayout.setTranslationX(0);
                        RunFragment.resumeRun(runFragment);
                        runFragment.removeOverlay((ViewGroup) runFragment.getView());
                        // The offsets are reset and the start button is hidden, but its label
                        // stays 继续.
                        runFragment.startButton.setVisibility(View.INVISIBLE);
                        runFragment.startLayout.setVisibility(View.INVISIBLE);
                        return;
                    } else {
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            case 7:
                WebViewFragment webViewFragment = (WebViewFragment) this.target;
                String homeUrl = MainActivity.dbHelper.getHomeUrl();
                webViewFragment.url = homeUrl;
                ToastUtil.show(MainActivity.instance, "正在请求重新加载主页--" + homeUrl);
                // The page is loaded with a POST whose body is the fragment's postData encoded as
                // UTF-8.
                webViewFragment.webView.postUrl(webViewFragment.url, EncodingUtils.getBytes(webViewFragment.postData, "UTF-8"));
                return;
            case 8:
                // The cast sits outside the try, so a wrong target type is not caught here.
                RunFragment2 simpleRunFragment = (RunFragment2) this.target;
                try {
                    String charSequence2 = simpleRunFragment.startButton.getText().toString();
                    if ("开始".equals(charSequence2)) {
                        // This screen uses the same plan-id check as the other run screen but has
                        // no clock or location check.
                        if (MainActivity.dbHelper.getPlanId().equals("0")) {
                            ToastUtil.show(Pedometer.currentActivity, "您还没有下载运动计划,请先下载运动计划");
                        } else {
                            RunFragment2.startCountdown(simpleRunFragment);
                        }
                    } else if ("结束".equals(charSequence2)) {
                        // Tracking stops and the end time is stamped before the record is saved,
                        // so the saved record includes that end time.
                        RunFragment2.stopTracking(simpleRunFragment);
                        RunFragment2.endTime = RunFragment2.currentTimestamp(simpleRunFragment);
                        simpleRunFragment.saveRunRecord();
                        // The record file is deleted only after saveRunRecord has run.
                        new File(FilePaths.recordFile).delete();
                        simpleRunFragment.refresh();
                    }
                    return;
                } catch (Exception e4) {
                    e4.printStackTrace();
                    return;
                }
            case 9:
                ((K2) this.target).b();
                return;
            default:
                // Every unlisted kind lands here, so its target has to be a Toolbar.
                Toolbar toolbar = (Toolbar) this.target;
                // A toolbar without an expanded item ignores the click.
                toolbar.collapseActionView();
                return;
        }
    }
}
