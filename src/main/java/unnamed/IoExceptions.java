package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * {@link IOException} helper class
 *
 */
public final class IoExceptions {

  /** Wraps an IOException in the equivalent unchecked exception */
  public static UncheckedIOException toUnchecked(IOException ioException) {
    // The IOException is kept as the cause and is reachable through getCause.
    return new UncheckedIOException(ioException);
  }
}
