/*
 * Builds a group's display title from its stored name or, when it has none, from its members'
 * contact names.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.linphone.RootApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The name a group is shown under.
 */
public class d70 {

    /**
     * The group's name; for a group without one, the names of its other members, joined by
     * commas.
     */
    public static String d(Context context, t40 room) {
        if (!TextUtils.isEmpty(room.f)) {
            return room.f;
        }
        List<String> names = new ArrayList<>();
        RootApplication application = (RootApplication) context.getApplicationContext();
        for (z40 member : room.c_3) {
            // Members for whom i(context) holds are left out; the rest are named through the
            // application's contact names.
            if (!member.i(context)) {
                names.add(application.getContactName(member.userId));
            }
        }
        // With no members left the result is an empty string; two members named A and B give "A,
        // B".
        return TextUtils.join(", ", names);
    }
}
