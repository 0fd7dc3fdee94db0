/*
 * Builds the tab's view each time it is created: it inflates the layout, writes the first two
 * entries of the shared database helper's user info array into two text views, and attaches a
 * listener, keyed by an integer code, to each row, with the user row responding only to a long
 * press.
 */
package app.run;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;

/** The students' "mine" tab: the bound user, the run list, About, clearing the data, the plans and the query and, on a long press, the ip. */
public class HostFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host, container, false);
        // Index 0 fills the school field and index 1 the student field, so the array needs at
        // least two entries.
        String[] info = MainActivity.dbHelper.getUserInfoArray();
        ((TextView) view.findViewById(R.id.host_school)).setText(info[0]);
        ((TextView) view.findViewById(R.id.host_student)).setText(info[1]);
        // Navigation listeners receive this fragment plus a code, and the three rows differ only
        // by that code.
        view.findViewById(R.id.host_runs).setOnClickListener(new NavigationClickListener(this, 0));
        view.findViewById(R.id.host_about).setOnClickListener(new NavigationClickListener(this, 1));
        view.findViewById(R.id.host_clear).setOnClickListener(new NavigationClickListener(this, 2));
        // Action listeners receive only a code, with no fragment reference.
        view.findViewById(R.id.host_download).setOnClickListener(new ActionClickListener(0));
        view.findViewById(R.id.host_plans).setOnClickListener(new ActionClickListener(1));
        view.findViewById(R.id.host_query).setOnClickListener(new ActionClickListener(3));
        view.findViewById(R.id.host_user).setOnLongClickListener(new IpDialogLongClickListener());
        // Inflated with attachToRoot false, so the fragment manager attaches this view to the
        // container.
        return view;
    }
}
