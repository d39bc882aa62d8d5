/*
 * Turns each AlarmHistory in the constructor's list into a row of the given layout and fills three
 * text views. getView reuses the row the list passes in, or inflates a new one when there is none.
 * It then sets every field, so nothing from a previous item stays on a reused row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welsanor.frsipMobile.R;

import java.util.List;

/**
 * Rows of the alarm history: time, alert code and description, the code in red for a missed
 * alarm.
 */
public class AlarmHistoryAdapter extends ArrayAdapter<AlarmHistory> {
    private final int layoutRes;

    public AlarmHistoryAdapter(Context context, int layoutRes, List<AlarmHistory> alarms) {
        super(context, layoutRes, alarms);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        AlarmHistory alarm = getItem(position);
        ((TextView) row.findViewById(R.id.tvAlarmHistoryRowTime)).setText(alarm.getTime());
        TextView code = row.findViewById(R.id.tvAlarmHistoryRowCode);
        code.setText(alarm.getAlertCode());
        // The colour is set in both cases. Setting it only for missed alarms would leave red text
        // on a recycled row that later shows an alarm that was not missed.
        code.setTextColor(getContext().getColor(alarm.isMissed() ? R.color.missed : R.color.history_text));
        ((TextView) row.findViewById(R.id.tvAlarmHistoryRowDescription)).setText(alarm.getDescription());
        return row;
    }
}
