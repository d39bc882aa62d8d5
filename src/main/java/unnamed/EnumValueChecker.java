/*
 * Reports an int as a known value when the static zzfv.zza lookup on it returns non-null; the
 * shared instance is the reusable verifier.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzfv;

public final class EnumValueChecker implements EnumValueVerifier {
    public static final EnumValueVerifier instance = new EnumValueChecker();

    @Override
    public final boolean isKnownValue(int i) {
        return zzfv.zza(i) != null;
    }
}
