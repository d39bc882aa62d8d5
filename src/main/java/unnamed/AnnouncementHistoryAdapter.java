/*
 * Fills one row per AnnouncementHistory with its time, title and sender, reusing the row the list
 * passes in when there is one. Each call sets all three texts and the title's style, so a recycled
 * row keeps nothing of its previous item.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welsanor.frsipMobile.R;

import java.util.List;

/**
 * Rows of the announcement history: time, title and sender, the title in bold until read.
 */
public class AnnouncementHistoryAdapter extends ArrayAdapter<AnnouncementHistory> {
    private final int layoutRes;

    public AnnouncementHistoryAdapter(Context context, int layoutRes, List<AnnouncementHistory> announcements) {
        super(context, layoutRes, announcements);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        AnnouncementHistory announcement = getItem(position);
        ((TextView) row.findViewById(R.id.tvAnnouncementRowTime)).setText(announcement.getTime());
        TextView title = row.findViewById(R.id.tvAnnouncementRowTitle);
        title.setText(announcement.getTitle());
        title.setTypeface(null, announcement.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        // The names are joined by a space and then trimmed. With both names empty the result is
        // empty and the sender id is shown instead. With only a last name, the leading space is
        // trimmed away.
        String sender = (announcement.getSenderFirstName() + " " + announcement.getSenderLastName()).trim();
        ((TextView) row.findViewById(R.id.tvAnnouncementRowSender)).setText(sender.isEmpty() ? announcement.getSender() : sender);
        return row;
    }
}
