/*
 * Joins strings in plain Java, in one pass with a StringBuilder.
 */
package unnamed;

/**
 * String helpers for Java callers.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * The parts with the separator between them: {"a", "b"} and "-" give "a-b".
     */
    public static String join(String[] parts, String separator) {
        // An empty array gives an empty string, and a null part is appended as "null".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
