package unnamed;

/**
 * Traits of the device and of this build that change what the app offers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A build made for one customer brand, with that customer's own servers. This app is the
     * general frSIP Mobile build.
     */
    public static boolean isBrandedBuild() {
        return false;
    }
}
