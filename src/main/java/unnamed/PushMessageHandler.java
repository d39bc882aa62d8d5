/*
 * Single entry point that takes a push's key-value data.
 */
package unnamed;

import java.util.Map;

/**
 * Carries out a push, given its data.
 */
public interface PushMessageHandler {
    void handleMessage(Map<String, String> data);
}
