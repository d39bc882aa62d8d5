/*
 * Receives alert pushes as JSON objects, with one callback for each direction.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Told of the alerts a push brings: one to show, one to take away.
 */
public interface PushListener {
    void onAlert(JSONObject jsonObject);

    void onCancelAlert(JSONObject jsonObject);
}
