/*
 * Implements ServiceDelegate only to hold the context it was built with, which it exposes as a
 * public final field.
 */
package unnamed;

import android.content.Context;

/**
 * The mobile app's part of the SIP service: it adds nothing to the common service.
 */
public class MobileServiceDelegate implements ServiceDelegate {
    public final Context context;

    public MobileServiceDelegate(Context context) {
        this.context = context;
    }
}
