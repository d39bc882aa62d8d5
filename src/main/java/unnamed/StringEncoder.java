/*
 * Wraps URLEncoder so callers need not handle its checked exception. Spaces become "+", so "a b"
 * gives "a+b".
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a URL or a form body (UTF-8, application/x-www-form-urlencoded).
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
