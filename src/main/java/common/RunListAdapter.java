/*
 * Binds each RunRecord in records to an item_run_record row showing its start time, distance,
 * seconds and status label. records, inflater and itemListener are public fields the owner must
 * set before the list is shown. Tapping a row starts RunNoteActivity with the run's begintime and
 * endtime.
 */
package common;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.run.RunListHolder;

import com.example.hongqingting.R;
import com.example.hongqingting.RunNoteActivity;

import java.util.ArrayList;

import model.RunRecord;

/** The run list's rows; a row opens RunNoteActivity for its run. */
public final class RunListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String[] STATUS = {"未上传", "已上传", "距离不达标", "速度过快", "速度过慢"};
    public ArrayList records;
    public LayoutInflater inflater;
    public RunListHolder itemListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_run_record, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RunRecord record = (RunRecord) records.get(position);
        // indexOf places a status of "0" to "4" in STATUS, e.g. 2 gives 距离不达标. A value not found
        // gives -1 and is shown as it is.
        int status = "01234".indexOf(String.valueOf(record.status));
        ((TextView) holder.itemView.findViewById(R.id.run_item_begin)).setText(record.beginTime);
        ((TextView) holder.itemView.findViewById(R.id.run_item_info)).setText(record.distance + "公里  " + record.time + "秒  " + (status < 0 ? record.status : STATUS[status]));
        holder.itemView.setOnClickListener(v -> itemListener.activity.startActivity(new Intent(itemListener.activity, RunNoteActivity.class)
                .putExtra("begintime", record.beginTime).putExtra("endtime", record.endTime)));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
}
