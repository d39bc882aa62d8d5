/*
 * Queues a change-password request on the shared request manager with the current password, the
 * new password and a remote-wipe flag, then registers that manager with the messaging singleton.
 * On failure the error is logged and shown as a toast. The listener is still called with an empty
 * JSON object, so onResponse runs for failures as well.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PasswordChanger {
    /**
     * Holds no state, and changePassword reads nothing from fields.
     */
    public final static PasswordChanger INSTANCE = new PasswordChanger();

    public static final void onChangeError(Context context, FrsipRequest.ResponseListener responseListener, VolleyError error) {
        Logger.error(error + ". However no backup listener.");
        Toast.makeText(context, String.valueOf(error), Toast.LENGTH_SHORT).show();
        responseListener.onResponse(new JSONObject());
    }

    public final void changePassword(
            Context context, String currentPassword, String password,
            boolean remoteWipe, FrsipRequest.ResponseListener responseListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(currentPassword, "currentPassword");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Logger.debug("** Call Change Password API **");
        Map params = new HashMap();
        params.put("current_password", currentPassword);
        params.put("password", password);
        // The boolean is sent as 1 or 0, and every parameter value in the map is a string.
        params.put("remoteWipe", remoteWipe ? "1" : "0");
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.ChangePassword;
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.addRequest(new FrsipRequest(requestManager, action, params,
                null, responseListener, error -> onChangeError(context, responseListener, error)));
        Messaging.getInstance().registerRequestManager(requestManager);
    }
}
