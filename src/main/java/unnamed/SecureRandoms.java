package unnamed;

import java.security.SecureRandom;

/**
 * Holds one SecureRandom instance per thread.
 */
public final class SecureRandoms {

    /**
     * Each thread gets its own instance, created on that thread's first get().
     */
    public static final ThreadLocal<SecureRandom> perThreadRandom = new ThreadLocal<SecureRandom>() {
        @Override
        public SecureRandom initialValue() {
            return getSecureRandom();
        }
    };

    public static SecureRandom getSecureRandom() {
        return createSeededRandom();
    }

    public static SecureRandom createSeededRandom() {
        // always get random of default algorithm on default provider
        SecureRandom random = new SecureRandom();

        // draw one value before the instance is handed out
        random.nextLong();

        return random;
    }

    /**
     * length must be non-negative, or NegativeArraySizeException is thrown; 0 gives an empty
     * array.
     */
    public static byte[] nextRandomBytes(int length) {
        final byte[] nextBytes = new byte[length];
        perThreadRandom.get().nextBytes(nextBytes);
        return nextBytes;
    }
}
