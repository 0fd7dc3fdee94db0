/*
 * Settings screen that shows the user's bound identity, read from MainActivity.dbHelper, and wires
 * its buttons to listeners in this package. onCreateView inflates the layout, then initViews finds
 * the buttons, hides most of them and attaches listeners. showBindInfo then fills in the name,
 * student number, class and password. locationClient is shared with LocationStartListener, which
 * creates it, and is released here in onDestroy.
 */
package app.run;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocationClient;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;

import java.util.ArrayList;

import callback.FragmentCallback;
import data.DatabaseHelper;
import app.util.ToastUtil;

public class SettingsFragment extends Fragment {

    public View rootView;
    public TextView clearBtn;
    public TextView queryBtn;
    /**
     * Set by LocationStartListener; it stays null until the location test button is first tapped.
     */
    public AMapLocationClient locationClient;

    public SettingsFragment() {
        new FragmentCallback(8, this);
    }

    /**
     * Fills the four identity fields from the first entry of getBindInfo, a comma-separated string
     * read as name, student number, class and password; "n1,001,c2,pw" gives n1, 001, c2 and pw.
     * An empty list or fewer than four parts throws and shows a toast asking the user to download
     * and bind again. Fields set before the failure keep their text, and the bind hint stays
     * visible because it is hidden only after all four succeed.
     */
    public final void showBindInfo() {
        TextView nameView = rootView.findViewById(R.id.tv_name);
        TextView idView = rootView.findViewById(R.id.tv_student_no);
        TextView classView = rootView.findViewById(R.id.tv_class);
        TextView pwdView = rootView.findViewById(R.id.tv_password);
        View unbindBtn1 = rootView.findViewById(R.id.tv_unbind);
        View unbindBtn2 = rootView.findViewById(R.id.tv_unbind2);
        // Both unbind buttons are hidden before the lookup, so they stay hidden whether or not the
        // bind info is valid.
        unbindBtn1.setVisibility(View.GONE);
        unbindBtn2.setVisibility(View.GONE);
        try {
            DatabaseHelper dbHelper = MainActivity.dbHelper;
            ArrayList userInfo = dbHelper.getBindInfo();
            String name = (String) userInfo.get(0);
            name = name.split(",")[0];
            nameView.setText(name);
            String id = (String) userInfo.get(0);
            id = id.split(",")[1];
            idView.setText(id);
            String cls = (String) userInfo.get(0);
            cls = cls.split(",")[2];
            classView.setText(cls);
            String pwd = (String) userInfo.get(0);
            pwd = pwd.split(",")[3];
            pwdView.setText(pwd);
            View bindHintView = rootView.findViewById(R.id.tv_bind_hint);
            bindHintView.setVisibility(View.GONE);
        } catch (Exception e) {
            ToastUtil.show(Pedometer.currentActivity, "您的绑定信息有误,请重新下载进行绑定");
        }
    }

    public final void initViews() {
        clearBtn = rootView.findViewById(R.id.btn_clear);
        queryBtn = rootView.findViewById(R.id.btn_query);
        View locationTestBtn = rootView.findViewById(R.id.btn_location_test);
        View runBtn = rootView.findViewById(R.id.btn_run_list);
        View downloadPlanBtn = rootView.findViewById(R.id.btn_download_plan);
        View gpsBtn = rootView.findViewById(R.id.btn_gps);
        View setIpBtn = rootView.findViewById(R.id.btn_set_ip);
        // These buttons are hidden yet still get listeners. The run list and clear buttons keep
        // the visibility the layout gives them.
        queryBtn.setVisibility(View.GONE);
        downloadPlanBtn.setVisibility(View.GONE);
        gpsBtn.setVisibility(View.GONE);
        setIpBtn.setVisibility(View.GONE);
        locationTestBtn.setVisibility(View.GONE);
        locationTestBtn.setOnClickListener(new LocationStartListener(this));
        setIpBtn.setOnClickListener(new ActionClickListener(8));
        downloadPlanBtn.setOnClickListener(new ActionClickListener(9));
        gpsBtn.setOnClickListener(new ActionClickListener(10));
        runBtn.setOnClickListener(new RunListClickListener2(this, 1));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initViews and showBindInfo run, because both look up views
        // in it.
        rootView = inflater.inflate(R.layout.fragment_settings, null);
        try {
            initViews();
            showBindInfo();
            // Set only after initViews because clearBtn and queryBtn are assigned there. If
            // initViews throws, neither gets a listener, and the exception is only printed.
            clearBtn.setOnClickListener(new RunListClickListener2(this, 0));
            queryBtn.setOnClickListener(new ActionClickListener(7));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the client started by LocationStartListener, if a tap ever created one.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }
}
