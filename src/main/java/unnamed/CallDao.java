/*
 * Declares the call history operations, each keyed by call id or by owner.
 */
package unnamed;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Reads and writes the call history table (tbName). Implemented by CallDao_Impl.
 */
public interface CallDao {

    /**
     * A record with an existing callId replaces it.
     */
    void insertLog(CallRecord record);

    /**
     * An unknown id deletes nothing.
     */
    void deleteCallLogById(String callId);

    /**
     * Removes only rows whose owner matches; other owners' history stays.
     */
    void clearAllCallLogs(String owner);

    /**
     * The owner's newest calls first, at most limit of them; follows later changes.
     */
    LiveData<List<CallRecord>> getCallLogs(String owner, int limit);
}
