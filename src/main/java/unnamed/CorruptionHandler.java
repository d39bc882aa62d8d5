package unnamed;

import androidx.datastore.core.CorruptionException;

/**
 * Provides a single method to handle [CorruptionException]s when data is corrupted.
 */
public interface CorruptionHandler<T> {
    /**
     * Receives the exception for the corrupt data. The continuation is typed to the stored data
     * type T.
     */
    Object handleCorruption(CorruptionException corruptionException, Continuation<? super T> continuation);
}
