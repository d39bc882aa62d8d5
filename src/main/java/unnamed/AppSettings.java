/*
 * Static helpers for an Android app that have no instance state and fall into a few groups: typed
 * getters and setters over the default SharedPreferences (feature flags, server licenses,
 * presence, voicemail counts, broadcast alert text), phone-number parsing through libphonenumber,
 * date and time formatting, server time-zone handling, device identity, and small window and UI
 * helpers. The server-version gates all read the string stored by setLastLoginServerVersion and
 * compare it through normalizeVersion and padSplitParts, so until a version is stored every gate
 * is false. The server time zone is stored both as an offset in seconds and as a zone id, and the
 * static serverTimeDiff caches its gap to the device's zone; initialize and saveServerTimezone
 * refresh that cache. The two folder migrations rename an old external-storage directory at most
 * once per install and record success in a preference flag.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.frsiplibrary.profile.Profile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
    /**
     * Passed as the first argument to Logger.debug in the device-model check further down.
     */
    public static final String TAG = "tl5";
    /**
     * Server offset minus the device's raw offset, in seconds, shared by all callers; -1 means not
     * yet computed, and getServerTimeDiff recomputes whenever it holds -1 or is forced.
     */
    public static long serverTimeDiff = -1;

    /**
     * Written by setCallPullEnabled; false until that setter has stored a value.
     */
    public static boolean isCallPullEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.call.pull", false);
    }

    public static boolean isFavoriteSupported(Context context) {

        // An explicitly stored value wins; when the key was never written, the default follows the
        // stored server version, e.g. "5.1.9" gives false and "5.2" or "5.10" gives true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.support_favorite", isVersionAtLeast(getLastLoginServerVersion(context), "5.2"));

    }

    /**
     * Keeps one UUID per install, cached in memory and persisted in the private "device_id.xml"
     * preferences so the same id is returned after a restart.
     */
    public static class DeviceIdHolder {
        /**
         * Volatile so a thread taking the unlocked null check in getDeviceId sees the UUID another
         * thread assigned inside the lock.
         */
        public static volatile UUID deviceUuid = null;

        public static String getDeviceId(Context context) {
            // Fast path: once the UUID is set, calls return without taking the class lock or
            // reading preferences.
            if (deviceUuid == null) {
                synchronized (DeviceIdHolder.class) {
                    SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    // A persisted id takes precedence over deriving a new one, which keeps the
                    // value stable even if the inputs below would produce something else.
                    String id = prefs.getString("device_id", null);
                    if (id != null) {
                        deviceUuid = UUID.fromString(id);
                    } else {
                        // nameUUIDFromBytes builds a name-based UUID, so the same ANDROID_ID
                        // string always maps to the same UUID.
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            // for this ANDROID_ID value the telephony device id is used instead
                            if (!"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // The telephony id can be null, in which case a random UUID is
                                // used; it is then persisted below, so it still stays fixed for
                                // this install.
                                String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
                                        : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is a charset every Java platform must support, so this branch
                            // turns a checked exception into an unchecked one rather than being
                            // expected to run.
                            throw new RuntimeException(e);
                        }
                        // commit writes synchronously, so the id is on disk before the lock is
                        // released and the method returns.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
            // Concatenation yields the UUID's standard hyphenated string form.
            return "" + deviceUuid;
        }
    }

    /**
     * Stored as a string because getContactsOrderBy reads the key with getString and parses it,
     * e.g. 2 is saved as "2".
     */
    public static void setContactsOrderBy(Context context, int orderBy) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_contacts_order_by", "" + orderBy);
        editor.apply();
    }

    /**
     * A leading "+" is added so parsing with a null default region reads the first digits as the
     * country calling code; e.g. "4930123" becomes "+4930123", country code 49, region "DE". A
     * parse failure is logged and null is returned.
     */
    public static String getRegionForNumber(String number) {
        if (!number.startsWith("+")) number = "+" + number;
        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
        PhoneNumber numberProto = null;
        try {
            numberProto = instance.parse(number, null);
        } catch (NumberParseException e) {
            Logger.error("error during parsing a number");
        }
        if (numberProto == null) return null;
        return instance.getRegionCodeForCountryCode(numberProto.getCountryCode());
    }

    public static boolean canUseFcmPush(Context context) {
        // FCM push needs either the feature flag or the device support check to pass, and in both
        // cases the server must be flagged by setServerFourPointZero.
        return (FeatureFlags2.INSTANCE.isPushSupported(context) || FirebaseHelper.checkDeviceSupported(context)) && isServerFourPointZero(context);
    }

    public static void setHttpNumberingPlanEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.use.http.in.numbering.plan.enabled", enabled).apply();
    }

    public static int getNumberType(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        return phoneNumberUtil.getCountryCodeForRegion(phoneNumber);
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true until setFirstLaunch stores false; getFetchFirstTime reuses this same
        // flag.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_first_launch", true);
    }

    /**
     * Saved as JSON in a separate preferences file; getMessagePermission reads the same file and
     * key and rebuilds the object with MessagePermission.fromJson.
     */
    public static void saveMessagePermission(Context context, MessagePermission permission) {
        SharedPreferences preferences = context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", permission.toJson().toString());
        editor.apply();
    }

    public static int getDayOfMonth() {
        // Calendar.DATE is the 1-based day of the month in the device's default time zone.
        return Calendar.getInstance().get(Calendar.DATE);
    }

    /**
     * Both dates are set on one Calendar whose hour, minute and second stay at the current time,
     * so only the dates decide; months go straight to Calendar.set and are 0-based (0 is January).
     * Equal dates give false.
     */
    public static boolean isDateTimeAfter(int year1, int month1, int day1, int year2,
                                          int month2, int day2) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year1, month1, day1);
        long t1 = calendar.getTimeInMillis();
        calendar.set(year2, month2, day2);
        long t2 = calendar.getTimeInMillis();
        return t1 > t2;
    }

    /**
     * Keys carry Profile.getKeyPrefix so each profile keeps its own presence; getPresenceState and
     * getPresenceStatus read the same prefixed keys.
     */
    public static void savePresence(Context context, int state, String info) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences.edit().putInt(Profile.getKeyPrefix(context) + "com.welsanor.messaging.presence.state", state).apply();
        defaultSharedPreferences.edit().putString(Profile.getKeyPrefix(context) + "com.welsanor.messaging.presence.status", info).apply();
    }

    public static int getHourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Each time becomes milliseconds since midnight, e.g. 9:30 is 34,200,000 and 9:15 is
     * 33,300,000, so (9,30,9,15) is true; equal times give false.
     */
    public static boolean isTimeAfter(int hour1, int minute1, int hour2, int minute2) {
        long t1 = TimeUnit.HOURS.toMillis(hour1) + TimeUnit.MINUTES.toMillis(minute1);
        long t2 = TimeUnit.HOURS.toMillis(hour2) + TimeUnit.MINUTES.toMillis(minute2);
        return t1 > t2;
    }

    public static void setPttLicense(Context context, boolean isLicensed) {
        // Read back by isPttLicensed under the same key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.ptt.server.license", isLicensed).apply();
        Logger.debug("Setting PTT access to : %s", isLicensed);
    }

    public static int getMinuteOfHour() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * Always returns false regardless of input.
     */
    public static boolean isDisabled() {
        return false;
    }

    public static void setServerConferenceEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.server.side.conference.enabled", enabled).apply();
    }

    public static int getMonthOfYear() {
        // Calendar.MONTH is 0-based, so adding 1 gives 1 for January through 12 for December.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Both strings are normalized into fixed-width padded parts and compared lexicographically,
     * which gives numeric order per part: "5.10" becomes "5" and "10" right-aligned in ten
     * columns, and at the second part '1' sorts above the space padding "2" starts with, so it is
     * at least "5.2". A shorter version that is a prefix compares lower, so "5.3" is below
     * "5.3.3".
     */
    public static boolean isVersionAtLeast(String version, String required) {
        version = normalizeVersion(version);
        required = normalizeVersion(required);

        if (version.compareTo(required) >= 0) return true;
        return false;
    }

    /**
     * The offset is in seconds east of UTC: it is multiplied by 1000 for the millisecond API below
     * and compared with the device's raw offset divided by 1000 in getServerTimeDiff.
     */
    public static void saveServerTimezone(Context context, long timezone) {
        Logger.verbose("setServerTimezone timezone, %d", timezone);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putLong("com.welsanor.key.server.timezone", timezone);

        // The cast applies to timezone before the multiplication, which then runs in int
        // arithmetic, e.g. 3600 seconds becomes 3,600,000 ms and the first zone id with that raw
        // offset; a null id from getTimeZoneIdForOffset makes putString remove the key.
        String id = getTimeZoneIdForOffset((int) timezone * 1000);
        edit.putString("com.welsanor.key.server.timezone.str", id);
        edit.apply();

        // Forced so the cached difference follows the offset just saved instead of any older
        // value.
        getServerTimeDiff(timezone, true);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isServerVersionAtLeastFiveTwo(Context context) {
        // A stored version of "" normalizes to ten spaces, which sorts below the padded "5" of
        // "5.2", so this and the other version gates are false before any login has stored a
        // version.
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.2");
    }

    public static void setLastLoginServerVersion(Context context, String version) {
        // The single source for every server-version check in this class.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_last_login_server_version", version).apply();
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static boolean isWiredHeadsetOn2(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks the system AudioManager for the wired-headset state at the time of the call.
        return audioManager.isWiredHeadsetOn();
    }

    public static void setSmsLicense(Context context, boolean isLicensed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.sms.server.license", isLicensed).apply();
        Logger.debug("Setting SMS access to " + isLicensed);
    }

    public static String getAndroidId(final Context context) {
        // Returns the raw ANDROID_ID setting; DeviceIdHolder derives its UUID from this same
        // value.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isPushModeEnabled(final Context context) {
        // Read through the androidx preference manager, the same one setPushMode writes through;
        // false until set.
        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_push_mode", false);
    }

    public static void setSoftwareEchoCalibration(Context context, boolean enabled) {
        // Paired with isSoftwareEchoCalibrationEnabled under the key "softwareEchoCalibration".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("softwareEchoCalibration", enabled).apply();
    }

    public static String getHealthcareHomeUrl(Context context) {
        // Empty string when no URL has been stored by setHealthcareHomeUrl.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("com.welsanor.key.healthcare.home.url", "");
    }

    public static boolean isEnabledByDefault(Context context) {
        // Returns true whatever the context.
        return true;
    }

    public static void setStatusBarColor(Activity activity, int colorResId) {
        // The three window calls below run in order: translucency is cleared and system-bar
        // drawing enabled before the color is applied.
        Window window = activity.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(activity.getResources().getColor(colorResId));
    }

    public static boolean isMeetMeConferenceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.meetme.conference.enabled", false);
    }

    /**
     * @return true if the device is currently in "Light Idle" mode. It can be used to detect whether the device is in Doze Mode.
     */
    public static boolean isDeviceLightIdleMode(Context context) {
        // Stays false when the power service is missing or any reflection step fails, so callers
        // treat those cases as not idle.
        boolean isDeviceLightIdleMode = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            Method isLightDeviceIdleModeMethod = null;
            try {
                // The method is looked up by name through reflection, with one name on Android 13
                // (TIRAMISU) and later and another before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    isLightDeviceIdleModeMethod = powerManager.getClass().getDeclaredMethod("isDeviceLightIdleMode");
                } else {
                    isLightDeviceIdleModeMethod = powerManager.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                }
                // invoke is called on this PowerManager instance with no arguments, and the
                // returned Object is cast and unboxed to a boolean.
                isDeviceLightIdleMode = (boolean) isLightDeviceIdleModeMethod.invoke(powerManager);
                Logger.info("isDeviceLightIdleMode %s", isDeviceLightIdleMode);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // A missing method, access failure or exception thrown inside the call is logged
                // and leaves the result false.
                Logger.exception(e, "Reflection failed for isLightDeviceIdleMode: %s", e.toString());
            }
        }
        return isDeviceLightIdleMode;
    }

    public static void setHttpNumberingPlan(Context context, boolean enabled) {
        // Sets the "used" flag; the separate "enabled" flag is written by
        // setHttpNumberingPlanEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.use.http.in.numbering.plan", enabled).apply();
    }

    public static boolean isMessagingEnabled(Context context) {
        // Written by setMessagingEnabled; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.messaging.enabled", false);
    }

    public static boolean hasLocalPushPermission(Context context) {
        // Written by setLocalPushPermission; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.localpush.server.permission", false);
    }

    /**
     * The profile id is prepended to the key, so each profile keeps its own count;
     * getVoicemailCount reads it with the same prefix and defaults to 0.
     */
    public static void setVoicemailCount(Context context, String profileId, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(profileId + "com.welsanor.key.voicemail.count", count)
                .apply();
    }

    public static long parseDate(int year, int month_of_year, int day_of_month) {

        // Stays 0 only if neither path below sets it.
        long millis = 0;
        // The parser uses the default locale and time zone, so the result is local midnight of the
        // given day.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        try {

            // Month and year are not padded and the day is padded to two digits; e.g. (y, 3, 5)
            // parses as "y.3.05", with month 3 read as March.
            final Date date = simpleDateFormat.parse(year + "." + month_of_year + "." + padTwoDigits(day_of_month));
            millis = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();

            // The fallback builds the time from a Calendar, which keeps the current hour, minute
            // and second instead of midnight.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(year, month_of_year, day_of_month);
            millis = calendar.getTime().getTime();

        }

        return millis;

    }

    public static boolean isAutostartEnabled(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a string resource; false unless set by setAutostartEnabled or by
        // loadDefaults on first start.
        return preferences.getBoolean(context.getString(R.string.pref_autostart_key), false);
    }

    public static void setVoicemailLicense(Context context, boolean isLicensed) {
        // Read back by isVoicemailLicensed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.voicemail.server.license", isLicensed).apply();
        Logger.debug("Setting Voicemail access to " + isLicensed);
    }

    public static long getMillisFromHoursMinutes(int hour, int minute) {
        // Example: 1 hour 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        return TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
    }

    public static boolean isHttpNumberingPlanEnabled(Context context) {
        // Separate from isHttpNumberingPlanUsed, which reads another key; the two flags are set
        // independently.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.use.http.in.numbering.plan.enabled", false);
    }

    public static boolean isHttpNumberingPlanUsed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.use.http.in.numbering.plan", false);
    }

    /**
     * @return the current contacts order in preferences
     */
    public static int getContactsOrderBy(Context context) {
        // A null context returns 0, the same value as the stored default "0"; setContactsOrderBy
        // always writes a decimal integer, which parseInt reads back.
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return Integer.parseInt(sharedPref.getString("pref_contacts_order_by", "0"));
        } else {
            return 0;
        }
    }

    public static boolean isServerVersionAtLeast533(Context context) {
        // The same check as isServerVersionAtLeastFiveThreeThree.
        String serverVersionStored = getLastLoginServerVersion(context);
        String serverVersionRequired = "5.3.3";

        return isVersionAtLeast(serverVersionStored, serverVersionRequired);
    }


    /**
     * Sorts a map by values, returned map contains (key, value) ordered by value in ascending order.
     *
     * @param map the map to sort
     * @param <K> key type in map
     * @param <V> value type in map
     * @return a map sorted by value, containing (key, value)
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
        // Entries are copied into a list so they can be sorted; Collections.sort is stable, so
        // entries with equal values keep the input map's iteration order.
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // LinkedHashMap keeps insertion order, so iterating the result walks the values in
        // ascending order.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Returns E.164 form, or the input unchanged when parsing fails.
     */
    public static String formatToE164(String s) {
        String formatted = s;

        // make sure phone number contains +
        if (!formatted.startsWith("+")) {
            formatted = "+" + formatted;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // With a "+" prefix and a null region, the leading digits must form a country code.
            PhoneNumber phoneNumber = phoneUtil.parse(formatted, null);

            // not valid with the + prefix, parse again with the default region
            if (!phoneUtil.isValidNumber(phoneNumber)) {
                // The retry parses the original string, without the added "+", using the device
                // locale's country as the default region.
                phoneNumber = phoneUtil.parse(s, Locale.getDefault().getCountry());
            }
            return phoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // A parse failure in either attempt lands here and returns the original input.
            Logger.error("error during parsing a number");
            return s;
        }
    }

    public static boolean isPhonebookGroupHierarchySupported(Context context) {
        // Same pattern as isFavoriteSupported: a stored value wins, otherwise server version 5.2
        // or later.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.support_phonebook_group_hierarchy", isVersionAtLeast(getLastLoginServerVersion(context), "5.2"));
    }

    public static boolean setPushMode(Context context, final Boolean isPushed) {
        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether the write succeeded, which is passed to
        // the caller.
        return preferences.edit().putBoolean("preference_push_mode", isPushed).commit();
    }

    public static long getParkingSpotEnd(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no parking spot end has been stored; getParkingSpotStart uses the same
        // sentinel.
        return preferences.getLong("parkingSpotEnd", -1);
    }

    public static boolean isServerVersionAtLeast53(Context context) {
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.3");
    }

    public static String decodeUrl(String url) {
        try {
            // A "%" not followed by two hex digits is escaped to "%25", so URLDecoder does not
            // reject it as a broken escape and the "%" survives decoding.
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            // A literal "+" is escaped to "%2B" so decoding keeps it as "+" instead of turning it
            // into a space; e.g. "a+b%zz" becomes "a%2Bb%25zz" and decodes back to "a+b%zz".
            url = url.replaceAll("\\+", "%2B");
            return URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the string with the escapes above already applied, not the original
            // argument.
            return url;
        }
    }

    public static long getParkingSpotStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong("parkingSpotStart", -1);
    }

    public static boolean isAnyPushAvailable(Context context) {
        // The two Logger calls only report; canUseFcmPush and isLocalPushAvailable are evaluated
        // again for the result.
        Logger.debug("isFcmPushAvailable: %b", canUseFcmPush(context));
        Logger.debug("isLocalPushAvailable: %b", FeatureFlags.isLocalPushAvailable(context));
        return canUseFcmPush(context) || FeatureFlags.isLocalPushAvailable(context);

    }

    public static boolean isSupported() {
        return true;
    }

    public static int withImmutableFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // for android 12 +
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        return flags;
    }

    public static boolean isPttControlledByBluetoothHeadset(Context context) {
        // Both conditions must hold: the preference (default true) and a connected Bluetooth
        // headset.
        return isPttControlledWithHeadset(context) && isBluetoothHeadsetConnected(context);
    }

    public static MessagePermission getMessagePermission(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo", Context.MODE_PRIVATE);
        // A missing value gives "", which fails JSON parsing and takes the default branch below.
        String permissionStr = preferences.getString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", "");

        MessagePermission permission = null;
        try {
            JSONObject obj = new JSONObject(permissionStr);
            permission = MessagePermission.fromJson(obj);
        } catch (JSONException e) {
            Logger.debug("Permission feature is not yet available for Voxline apps.");
            // The default permission sets each of its nine flags to the negation of
            // isRestrictedApp, so a restricted app gets all false and any other all true.
            permission = new MessagePermission(
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp(),
                    !FeatureFlags.isRestrictedApp()
            );
        }

        return permission;
    }

    public static boolean isPttControlledWithHeadset(Context context) {
        // Defaults to true, unlike most flags in this class.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_push_to_talk_controlled_with_headset", true);
    }

    public static int getPresenceState(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the state code of State.AVAILABLE when nothing was saved for the current
        // profile prefix.
        return defaultSharedPreferences.getInt(Profile.getKeyPrefix(context) + "com.welsanor.messaging.presence.state", State.AVAILABLE.getState());
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Both dates are read in the device's default time zone.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);

        // Compares year and day of year, so the same calendar day in different years gives false.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getPresenceStatus(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no status was saved for the current profile.
        return defaultSharedPreferences.getString(Profile.getKeyPrefix(context) + "com.welsanor.messaging.presence.status", "");
    }

    public static boolean isServerFourPointZero(Context context) {
        // Written by setServerFourPointZero; canUseFcmPush requires it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.server.four_point_zero", false);
    }

    public static boolean isServerSideConferenceEnabled(Context context) {
        // Its negation is isConferenceSimulated.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.server.side.conference.enabled", false);
    }

    public static boolean isKyoceraNp501kc() {
        Logger.debug(TAG, Build.MANUFACTURER + " / " + android.os.Build.MODEL);
        // Both manufacturer and model must match their constants, ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("KYOCERA") && Build.MODEL.equalsIgnoreCase("NP501KC");
    }

    /**
     * The result is in seconds; e.g. a server offset of 7200 on a device whose raw offset is
     * 3,600,000 ms gives 7200 - 3600 = 3600.
     */
    public static long getServerTimeDiff(long timezone, boolean force) {
        // Without force the cached value is returned even when a different timezone is passed.
        if (serverTimeDiff == -1 || force) {
            // getRawOffset excludes daylight saving time, so the difference does not follow
            // summer-time changes.
            long timeZoneGMT = (TimeZone.getDefault().getRawOffset() / 1000);
            serverTimeDiff = timezone - timeZoneGMT;
            Logger.info("getServerTimeDiff, timeZoneGMT:%d serverTimeDiff:%d serverGMT:%d",
                    timeZoneGMT, serverTimeDiff, timezone);
        }
        return serverTimeDiff;
    }

    public static boolean isSoftwareEchoCalibrationEnabled(Context context) {
        // Written by setSoftwareEchoCalibration; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("softwareEchoCalibration", false);
    }

    public static long getStoredServerTimeDiff(Context ctx) {
        // Not forced, so a cached difference wins; the stored offset defaults to 0 when none was
        // saved.
        return getServerTimeDiff(getStoredServerTimezone(ctx), false);
    }

    public static boolean isValidIpv4Address(String url) {
        // Null and empty input are rejected before splitting.
        if (url == null || url.isEmpty()) {
            return false;
        }

        // The regex escapes the dot; an unescaped "." would match any character.
        final String[] parts = url.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        // A non-numeric or empty part, e.g. from "1..2.3", makes parseInt throw and returns false.
        for (String s : parts) {
            try {
                int i = Integer.parseInt(s);
                if (i < 0 || i > 255) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        // String.split drops trailing empty strings, so "1.2.3.4." still splits into four parts;
        // this check rejects it.
        if (url.endsWith(".")) {
            return false;
        }

        return true;
    }

    /**
     * Calculates the MD5 digest and returns the value as a 32 character hex string.
     *
     * @param string string to calculate md5 hash against.
     * @return md5 hash as 32 character hex string.
     */
    public static String md5Hex(String string) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] array = md.digest(string.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF gives 0 to 255, and OR with 0x100 always yields three hex
                // digits, of which characters 1 and 2 are kept; e.g. 0x0A becomes "10a" and then
                // "0a", so each byte adds exactly two characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The only supported Java implementations are required to implement MD5.
            return null;
        }
    }

    public static TimeZone getServerTimeZone(Context ctx) {
        // A stored zone id is preferred over recomputing from the raw offset.
        String id = PreferenceManager.getDefaultSharedPreferences(ctx).getString("com.welsanor.key.server.timezone.str", null);
        Logger.info("get time zone:%s", id);
        if (id != null) {
            return TimeZone.getTimeZone(id);
        }
        // -1 marks no stored offset here, while getStoredServerTimezone defaults to 0 for the same
        // key.
        long timezone = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("com.welsanor.key.server.timezone", -1);
        id = null;
        if (timezone != -1) {
            id = getTimeZoneIdForOffset((int) timezone * 1000);
        }
        // Caches the derived id so later calls return on the first branch; a null id removes the
        // key instead.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("com.welsanor.key.server.timezone.str", id).apply();
        if (id == null) {
            return null;
        }
        return TimeZone.getTimeZone(id);
    }

    public static boolean isValidUsNumber(String number) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // Numbers without a country code are read as US numbers, and the result must also be
            // valid for the US region.
            PhoneNumber num = phoneNumberUtil.parse(number, "US");
            return phoneNumberUtil.isValidNumberForRegion(num, "US");
        } catch (NumberParseException e) {
            Logger.error("Exception: %s", e.getMessage());
        }
        return false;
    }

    public static String toSmsKey(String number) {
        if (number == null) {
            // Null maps to "" rather than "sms_null".
            return "";
        }
        // fromSmsKey reverses this prefix.
        return "sms_" + number;
    }

    public static long getStoredServerTimezone(Context ctx) {
        // 0 when nothing is stored, which getServerTimeDiff treats as a UTC server.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("com.welsanor.key.server.timezone", 0);
    }

    public static boolean isXiaomiDevice() {
        // Compares Build.MANUFACTURER with the constant, ignoring case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void sendLocalBroadcast(Context context, String action, Map<String, String> flags) {
        final Intent i = new Intent(action);
        // A null map sends the bare action with no extras.
        if (flags != null) {
            Iterator<String> it = flags.keySet().iterator();
            while (it.hasNext()) {
                String flag = it.next();
                // Each map entry becomes a String extra under its own key.
                i.putExtra(flag, flags.get(flag));
            }
        }
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static String getLastLoginServerVersion(Context context) {
        // "" until a login stores a version.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_last_login_server_version", "");
    }

    public static String normalizeVersion(String version) {
        // Used as a literal delimiter because padSplitParts compiles it with Pattern.LITERAL, so
        // it splits on dots only.
        String NORMALIZATION_REGEX = ".";
        // split version and pad each "part" to 10 characters.
        return padSplitParts(version, NORMALIZATION_REGEX, 10);
    }

    public static String stackTraceToString(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        // Null or empty input gives "".
        if (elements != null && elements.length > 0) {
            for (StackTraceElement element : elements) {
                // Frames are appended with no separator between them.
                builder.append(element.toString());
            }
        }
        return builder.toString();
    }

    public static String getDeviceIdentifier(Context context) {
        // Example form: "<package>;<uuid>", with the UUID from DeviceIdHolder.
        return context.getPackageName() + ";" + DeviceIdHolder.getDeviceId(context);
    }

    public static String padSplitParts(String version, String delimi, int numChars) {
        Pattern p = Pattern.compile(delimi, Pattern.LITERAL); // Use literal pattern matching for speedup.
        // Splitting "" yields one empty part, which pads to numChars spaces.
        String[] arr = p.split(version);

        StringBuilder padded = new StringBuilder();
        for (String part : arr) {
            // Each part is right-aligned to numChars columns and never truncated; e.g. ("5.2",
            // ".", 4) gives "   5   2".
            padded.append(String.format("%" + numChars + "s", part));
        }

        return padded.toString();
    }

    public static String getTimeZoneIdForOffset(int diff) {
        // The argument is a raw offset in milliseconds; zones are matched on raw offset only,
        // ignoring daylight saving.
        String[] ids = TimeZone.getAvailableIDs(diff);
        String id = null;
        if (ids != null && ids.length > 0) {
            // The first matching id is used; with no match the id stays null.
            id = ids[0];
        }
        if (id == null) {
            Logger.error("unable to set time zone, diff:%d", diff);
            return id;
        }

        Logger.info("set time zone:%s", id);
        return id;
    }

    public static int getVoicemailCount(Context context, String profileId) {
        // Same profile-prefixed key as setVoicemailCount.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(profileId + "com.welsanor.key.voicemail.count", 0);
    }

    /**
     * Used to ensure two digits on integers.
     */
    public static String padTwoDigits(int n) {
        // Meant for non-negative values: 7 becomes "07" and 12 stays "12".
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    public static void migrateAcuteFolder(final Context context) {

        // Runs only for the app variant isAcuteApp selects; otherwise nothing happens.
        if (FeatureFlags.isAcuteApp()) {

            Logger.debug("trying to migrate voxline acute folder if it exists");
            Log.d("devlog", "trying to migrate voxline acute folder if it exists");

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag is set only after a successful rename, so a failed or skipped rename is
            // retried on the next call.
            final boolean migrated =
                    sharedPreferences.getBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", false);

            // The old folder is looked up at a fixed name at the root of external storage.
            final File oldDirectory = new File(Environment.getExternalStorageDirectory() + "/Voxline Acute");

            if (!migrated) {

                if (oldDirectory.exists()) {

                    // The new folder is named after the app_name string resource.
                    final File newDirectory =
                            new File(Environment.getExternalStorageDirectory() + "/" + getAppName(context));

                    if (newDirectory.exists()) {

                        Logger.debug("Northwind Acute already exists. will try to delete first so renaming will be successful.");
                        Log.d("devlog", "Northwind Acute already exists. will try to delete first so renaming will be successful.");

                        // File.delete removes only an empty directory, so a target with content
                        // stays in place and the rename below can fail.
                        if (newDirectory.delete()) {

                            Logger.debug("Northwind Acute deleted.");
                            Log.d("devlog", "Northwind Acute deleted.");

                        } else {

                            Logger.debug("Failed to delete new folder.. rename might fail...");
                            Log.e("devlog", "Failed to delete new folder.. rename might fail...");

                        }

                    }

                    // Rename succeeds only if the filesystem allows it; only then is the migration
                    // flag written.
                    if (oldDirectory.renameTo(newDirectory)) {

                        Logger.debug("Successful in renaming directory");
                        Log.d("devlog", "Successful in renaming directory");

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // From here on the migration is skipped even if the old folder reappears.
                        editor.putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_ACUTE_FOLDER", true).apply();

                    } else {

                        Logger.error("oldDirectory cannot be named to Northwind Acute");
                        Log.e("devlog", "oldDirectory cannot be named to Northwind Acute");

                    }

                }

            }

        }

    }

    public static boolean isChangePasswordActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ActiveChangePassword", false);
    }

    public static String fromSmsKey(String key) {
        if (key == null) {
            return "";
        }

        return key.replace("sms_", "");
    }

    public static void migrateMobileFolder(final Context context) {
        // Same steps as migrateAcuteFolder, for the mobile variant and with its own flag and old
        // folder name.
        if (FeatureFlags.isMobileApp(context)) {

            Logger.debug("trying to migrate voxline mobile folder if it exists");
            Log.d("devlog", "trying to migrate voxline mobile folder if it exists");

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Separate flag, so the two migrations are tracked independently.
            final boolean migrated =
                    sharedPreferences.getBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", false);

            final File oldDirectory = new File(Environment.getExternalStorageDirectory() + "/Voxline Mobile");

            if (!migrated) {

                if (oldDirectory.exists()) {

                    final File newDirectory =
                            new File(Environment.getExternalStorageDirectory() + "/" + getAppName(context));

                    if (newDirectory.exists()) {

                        Logger.debug("Northwind Mobile already exists. will try to delete first so renaming will be successful.");
                        Log.d("devlog", "Northwind Mobile already exists. will try to delete first so renaming will be successful.");

                        // As above, File.delete fails on a non-empty directory and the rename may
                        // then fail too.
                        if (newDirectory.delete()) {

                            Logger.debug("Northwind Mobile deleted.");
                            Log.d("devlog", "Northwind Mobile deleted.");

                        } else {

                            Logger.debug("Failed to delete new folder.. rename might fail...");
                            Log.e("devlog", "Failed to delete new folder.. rename might fail...");

                        }

                    }

                    if (oldDirectory.renameTo(newDirectory)) {

                        Logger.debug("Successful in renaming directory");
                        Log.d("devlog", "Successful in renaming directory");

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Written only after a successful rename, so a failed attempt is retried
                        // on a later call.
                        editor.putBoolean("com.welsanor.messaging.application.MessagingApplication.FRSIP_TO_WELSANOR_MOBILE_FOLDER", true).apply();

                    } else {

                        Logger.error("oldDirectory cannot be named to Northwind Mobile");
                        Log.e("devlog", "oldDirectory cannot be named to Northwind Mobile");
                    }

                }

            }
        }

    }

    public static boolean isBmsLicensed(Context context) {
        // Written by setBmsLicense; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.bms.server.license", false);
    }

    public static void setBroadcastAlertDialogId(Context context, String id) {
        // getBroadcastAlertDialogId reads it back; hasBroadcastAlertDialogId treats "" as absent.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_broadcast_alert_dialog_id", id).apply();
    }

    /**
     * Utility method to partition a list of entries upon lesser segments of a certain size.
     * Segments will always be of the given size, except for the last one, which could be smaller if the original lists's size is not a multiple of the given partition size.
     *
     * @param <T>           the type used in the original list.
     * @param originalList  the original list containing all the elements.
     * @param partitionSize the given size used to split up the list.
     * @return a list of elements of sub-list, with the data list size determined by the partition size.
     */
    public static <T> List<List<T>> partitionList(List<T> originalList, int partitionSize) {
        // Create the overall partitions list.
        List<List<T>> partitions = new ArrayList<List<T>>();

        // Get the size of the original list.
        int size = originalList.size();

        // Create a new partition list.
        List<T> currentPartition;

        // Loop: while there are still elements in the original list that have not been partitioned up yet.
        for (int i = 0; i < size; i += partitionSize) {
            // Initialise the partition list, while leveraging the toIndex calculation.
            // Determine the correct toIndex, if at the end of the original list or slightly before it, depending on partition size.
            currentPartition = new ArrayList<T>(originalList.subList(i, Math.min(size, i + partitionSize)));

            // Add the partition to the overall list.
            partitions.add(currentPartition);
        }

        // Return the created partition list.
        return partitions;
    }

    public static boolean isCallParkingEnabled(final Context context) {
        // Written by setCallParkingEnabled; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CallParking", false);
    }

    public static void setBroadcastAlertDialogMsg(Context context, String msg) {
        // Read back by getBroadcastAlertDialogMsg with "" as default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_broadcast_alert_dialog_msg", msg).apply();
    }

    public static int dpToPixels(final Context context, final int dp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by the screen's horizontal physical dpi over the 160 dpi baseline, e.g. 10 dp at
        // xdpi 320 gives 20 px; Math.round rounds to the nearest pixel.
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean isEchoCalibrationEnabled(Context context) {
        // Separate from the software echo calibration flag; written by setEchoCalibrationEnabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("echoCalibration", false);
    }

    public static void setBroadcastAlertDialogTitle(Context context, String title) {
        // Read back by getBroadcastAlertDialogTitle with "" as default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_broadcast_alert_dialog_title", title).apply();
    }

    public static String formatDate(int year, int month, int day) {
        // month is 1-based here; see formatDateOrMonthDay.
        return formatDateOrMonthDay(year, month, day, true);
    }

    public static boolean isLocalServerDownloadLogEnabled(Context context) {
        // Written by setLocalServerDownloadLog; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.local.server.download.log", false);
    }

    public static void markAutoStartAsked(Context context) {
        // Sets the flag isAutoStartAsked reads; nothing here resets it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.auto.start.was.asked_ver2", true).apply();
    }

    public static String formatDateOrMonthDay(int year, int month, int day, boolean includeYear) {
        String str;
        // With a year the output is a medium localized date; without one it comes from
        // formatMonthDay.
        if (includeYear) {
            Calendar c = Calendar.getInstance();
            // subtract by one since calendar month starts from 0 as January.
            c.set(year, month - 1, day);
            // The Calendar keeps the current time of day, which does not show in a date-only
            // format.
            str = formatMediumDate(c.getTimeInMillis());
        } else {
            str = formatMonthDay(month, day);
        }
        return str;
    }

    public static boolean isMessageArchiveEnabled(Context context) {
        // Written by setMessageArchiveEnabled; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MsgArchive", false);
    }

    public static void setBmsLicense(Context context, boolean isLicensed) {
        // Read back by isBmsLicensed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.bms.server.license", isLicensed).apply();
        Logger.debug("Setting BMS access to " + isLicensed);
    }

    public static String formatMediumDate(long millis) {
        // DateFormat.format accepts a Number and treats it as milliseconds since the epoch, so the
        // long is autoboxed and formatted directly.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(millis);
    }

    public static boolean isPttLicensed(Context context) {
        // Written by setPttLicense.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.ptt.server.license", false);
    }

    public static void setCallParkingEnabled(final Context context, final boolean isEnabled) {
        // Read by isCallParkingEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("CallParking", isEnabled).apply();
        Logger.debug("CALL PARKING setting to : %s", isEnabled);
    }

    public static String formatDateTimeMedium(long millis) {
        // Medium style for the date part, short style for the time part, in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(millis);
    }

    public static boolean isSmsLicensed(Context context) {
        // Written by setSmsLicense.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.sms.server.license", false);
    }

    public static void setCallPullEnabled(Context context, boolean enabled) {
        // Read by isCallPullEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.call.pull", enabled).apply();
    }

    public static String formatDateTimeShort(long millis) {
        // Short style for both the date and time parts.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(millis);
    }

    public static boolean isVoicemailLicensed(Context context) {
        // Written by setVoicemailLicense.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.voicemail.server.license", false);
    }

    public static Drawable tintDrawable(Drawable d, int color) {
        // mutate gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        d.mutate();
        // MULTIPLY scales each pixel's channels by the color, tinting non-transparent areas.
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return d;
    }

    public static String formatMonthDay(int month, int day) {
        // Both parts are padded so they match the "MM-dd" parse pattern, e.g. (3, 5) gives
        // "03-05".
        String monthDay = padTwoDigits(month) + "-" + padTwoDigits(day);
        try {
            SimpleDateFormat in = new SimpleDateFormat("MM-dd", Locale.getDefault());
            Date date = in.parse(monthDay);
            String endSymbol = "";
            // For Japanese or Chinese locale languages a fixed suffix character is appended to the
            // output pattern.
            if (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage()) ||
                    Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage())) {
                endSymbol = "\u65e5";
            }
            SimpleDateFormat out = new SimpleDateFormat("MMMM d" + endSymbol, Locale.getDefault());

            // The parsed Date has no year of its own, and the output pattern shows only the month
            // name and day.
            return out.format(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the padded "MM-dd" string is returned as is.
            return monthDay;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view
                    .getWindowToken(), 0);
        }
    }

    public static void setEchoCalibrationEnabled(Context context, boolean enabled) {
        // Read by isEchoCalibrationEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("echoCalibration", enabled).apply();
    }

    public static String formatPhoneNumber(String number) {
        // Formatting follows the device locale's country.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        if (formatted == null) {
            return number;
        }
        // Dashes and spaces are stripped, so the result keeps only the other characters of the
        // formatted number, such as digits, "+" or parentheses.
        return formatted.replaceAll("-", " ").replace(" ", "");
    }

    public static androidx.appcompat.app.AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // Uses the platform Material alert-dialog theme overlay instead of the activity's theme.
        return new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.ThemeOverlay_Material_Dialog_Alert);
    }

    public static void setSupportFavoriteEnabled(Context context, boolean enabled) {
        // Overrides the server-version default that isFavoriteSupported otherwise uses.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.support_favorite", enabled).apply();
    }

    public static String formatHoursMinutes(int hour, int minute) {
        // Hour and minute become milliseconds since midnight, which formatTime then renders.
        return formatTime(getMillisFromHoursMinutes(hour, minute));
    }

    public static boolean isActivityCreated() {
        // True only in the CREATED state exactly, not in STARTED or RESUMED.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
    }

    public static void setFirstLaunch(Context context, boolean firstLauch) {
        // Read by isFirstLaunch and, through it, getFetchFirstTime.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_first_launch", firstLauch).apply();
    }

    public static String formatTime(long millis) {
        String time = null;

        // millis is read as a span from midnight: e.g. 5,400,000 gives 1 hour, and the remainder
        // after removing whole hours gives 30 minutes; seconds are dropped.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis -
                TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(millis))
        );

        try {
            SimpleDateFormat in = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String hh_MM = padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes);
            // Parsing "01:30" gives that clock time on the parser's base day in the default zone,
            // which the short time format below renders per locale.
            Date date = in.parse(hh_MM);

            DateFormat out = DateFormat.getTimeInstance(DateFormat.SHORT);
            time = out.format(date.getTime());
        } catch (Exception e) {
            // On failure the padded 24-hour "HH:mm" text is returned.
            time = padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes);
        }

        return time;
    }

    public static boolean isAppStarted() {
        // isAtLeast(STARTED) holds for both STARTED and RESUMED.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static void setChangePasswordActive(Context context, boolean isActive) {
        // Read by isChangePasswordActive; false by default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("ActiveChangePassword", isActive).apply();
    }

    public static String formatTimeLocalized(Context context, long millis) {
        String time = null;

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Same hour and minute split as formatTime.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis -
                TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(millis))
        );

        try {
            SimpleDateFormat in = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String hh_MM = padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes);
            Date date = in.parse(hh_MM);

            // DateUtils applies the context's 12- or 24-hour setting instead of only the locale's
            // short time style.
            time = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } catch (Exception e) {
            time = padTwoDigits((int) hours) + ":" + padTwoDigits((int) minutes);
        }

        return time;
    }

    public static boolean isAutoStartAsked(Context context) {
        // Written by markAutoStartAsked.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.auto.start.was.asked_ver2", false);
    }

    public static void setLocalServerDownloadLog(Context context, boolean isEnabled) {
        // Read by isLocalServerDownloadLogEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.local.server.download.log", isEnabled).apply();
    }

    public static String formatTimeMedium(long millis) {
        // Uses the SHORT time style, the same output as formatTime's final step.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(millis);
    }

    public static boolean isBluetoothHeadsetConnected(Context context) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // On Android 12 and later, without BLUETOOTH_CONNECT permission the result is false,
        // whatever the adapter state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.error("BLUETOOTH CONNECT Permission Required.");
            return false;
        }

        // A missing adapter, a disabled adapter or a headset profile not in the connected state
        // gives false.
        return adapter != null &&
                adapter.isEnabled() &&
                (adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) == BluetoothHeadset.STATE_CONNECTED;
    }

    public static void setHealthcareHomeUrl(Context context, final String url) {
        // Read by getHealthcareHomeUrl with "" as default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.welsanor.key.healthcare.home.url", url).apply();
    }

    public static String getBroadcastAlertDialogId(Context context) {
        // "" when no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_broadcast_alert_dialog_id", "");
    }

    public static boolean hasBroadcastAlertDialogId(Context context) {
        // An empty stored id counts as no id.
        return !getBroadcastAlertDialogId(context).isEmpty();
    }

    public static void setAutostartEnabled(final Context context, final boolean isEnabled) {
        // The key comes from the same string resource as isAutostartEnabled and loadDefaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_autostart_key), isEnabled).apply();
    }

    public static String getBroadcastAlertDialogMsg(Context context) {
        // "" when no message has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_broadcast_alert_dialog_msg", "");
    }

    public static boolean isServerVersionAtLeastFiveThreeThree(Context context) {
        // Same as isServerVersionAtLeast533.
        return isVersionAtLeast(getLastLoginServerVersion(context), "5.3.3");
    }

    public static void setServerFourPointZero(Context context, boolean isFourPointZero) {
        // canUseFcmPush requires this flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.server.four_point_zero", isFourPointZero).apply();
    }

    public static String getBroadcastAlertDialogTitle(Context context) {
        // "" when no title has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_broadcast_alert_dialog_title", "");
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        boolean canResolveIntent = false;
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can launch with this intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            canResolveIntent = true;
        }
        return canResolveIntent;
    }

    public static void setLocalPushPermission(Context context, boolean isLicensed) {
        // Read by hasLocalPushPermission.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.localpush.server.permission", isLicensed).apply();
        Logger.debug("Setting Local Push Notification access to " + isLicensed);
    }

    /**
     * Return the build version code.
     */
    public static int getAppVersionCode(final Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            // versionCode holds the integer version of the installed package.
            return info.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // Failing to find this app's own package turns into an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static Boolean getCheckUserPresenceForCalls(Context context) {
        // The primitive result is autoboxed to Boolean; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_check_user_presence_for_calls", false);
    }

    public static void setMeetMeConferenceEnabled(Context context, boolean enabled) {
        // Read by isMeetMeConferenceEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.meetme.conference.enabled", enabled).apply();
    }

    public static String getAppName(final Context context) {
        // The same resource names the folder the migrations rename into.
        return context.getString(R.string.app_name);
    }

    public static boolean isSdkAtLeast(int sdk_int) {
        // Compares against the running device's API level.
        return Build.VERSION.SDK_INT >= sdk_int;
    }

    public static void setMessageArchiveEnabled(Context context, boolean isEnabled) {
        // Read by isMessageArchiveEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("MsgArchive", isEnabled).apply();
        Logger.debug("Message Archive setting to : %s", isEnabled);
    }

    public static Calendar calendarFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        // The Calendar uses the device's default zone and locale.
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Return true if device is in idle or doze mode
     */
    public static boolean isDeviceIdleOrLightIdle(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The negation reduces to pm != null && pm.isDeviceIdleMode(); when that is false, the
        // reflective light-idle check decides.
        return !(pm == null || !pm.isDeviceIdleMode()) || isDeviceLightIdleMode(context);
    }

    public static void setMessagingEnabled(Context context, boolean enabled) {
        // Read by isMessagingEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.welsanor.key.messaging.enabled", enabled).apply();
    }

    /**
     * Run once at start: reads the stored server timezone into the cached time difference.
     */
    public static void initialize(Context context) {
        // Forced, so the cache reflects the stored offset (0 when none) even if it was computed
        // before.
        getServerTimeDiff(getStoredServerTimezone(context), true);
    }

    /**
     * On the first start only, stores the settings that are on by default: starting with the
     * device.
     */
    public static void loadDefaults(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String autostartKey = context.getString(R.string.pref_autostart_key);
        // Written only when the key is absent, so a value the user saved, including false, is
        // kept.
        if (!preferences.contains(autostartKey)) {
            preferences.edit().putBoolean(autostartKey, true).apply();
        }
    }

    /**
     * Failover between the primary and backup server, possible when the profile has a backup.
     */
    public static boolean isFailoverEnabled(Context context) {
        // Kept in step with the profile by refreshFailoverSettings.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.failover.enabled", false);
    }

    /**
     * Recomputes whether failover applies to the signed-in profile; true when that changed.
     */
    public static boolean refreshFailoverSettings(Context context) {
        // Failover counts as enabled when the profile's backup address is non-empty.
        boolean enabled = !Profile.getBackupAddress(context).isEmpty();
        // Unchanged state writes nothing and returns false, so true means the stored flag was just
        // flipped.
        if (enabled == isFailoverEnabled(context)) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.welsanor.key.failover.enabled", enabled).apply();
        return true;
    }

    /**
     * Conferences made on the phone by merging its calls, when the server does not host them.
     */
    public static boolean isConferenceSimulated(Context context) {
        // Simply the negation of the server-side conference flag.
        return !isServerSideConferenceEnabled(context);
    }

    /**
     * A display name as shown: without surrounding blanks and quotes.
     */
    public static String formatDisplayName(String name) {
        // name must not be null.
        String trimmed = name.trim();
        // Requiring two characters stops a lone quote from counting as both opening and closing;
        // e.g. `  "Ann"  ` becomes "Ann", while `"` stays `"`.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    public static boolean isEmpty(String text) {
        // Null and "" both count as empty; blanks do not.
        return text == null || text.isEmpty();
    }

    /**
     * The user's personal phonebook (adding and editing contacts, favourites) is offered: as the
     * server granted it, by default from server 5.2 on.
     */
    public static boolean isPersonalEnabled(Context context) {
        // A stored value wins, otherwise the default is true from server 5.2 on.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.support_personal_phonebook", isVersionAtLeast(getLastLoginServerVersion(context), "5.2"));
    }

    /**
     * A user is signed in: set when a login succeeds, cleared when the user signs out.
     */
    public static boolean isLoggedIn(Context context) {
        // Written by setLoggedIn; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_logged_in", false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        // Read by isLoggedIn.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_logged_in", loggedIn).apply();
    }

    /**
     * The echo canceller was calibrated (or the user declined it): the main screen does not ask
     * again.
     */
    public static boolean isEchoCalibrationDone(Context context) {
        // Written by setEchoCalibrationDone; false by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("echoCalibrationDone", false);
    }

    public static void setEchoCalibrationDone(Context context, boolean done) {
        // Read by isEchoCalibrationDone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("echoCalibrationDone", done).apply();
    }

    /**
     * The echo check is not run on this device at all.
     */
    public static boolean isEchoCheckSkipped(Context context) {
        // False unless the key was stored as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("echoCheckSkipped", false);
    }

    /**
     * The last calibration found a working echo canceller (false when it failed).
     */
    public static void setEchoCancellerWorking(Context context, boolean working) {
        // Stored under its own key, separate from the done flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("echoCancellerWorking", working).apply();
    }

    /**
     * The signed-in user is a user of the healthcare directory (HCC), whose phonebook is the
     * directory's.
     */
    public static boolean isHccUser(Context context) {
        // False unless the key was stored as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.hcc.user", false);
    }

    /**
     * The chat tab comes before the dialer in the main screen's tab order.
     */
    public static boolean isChatFirst(Context context) {
        // False by default, which keeps the dialer first.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.welsanor.key.chat.first", false);
    }

    /**
     * A device with a hardware phone keypad (12 keys) instead of a touch dialpad.
     */
    public static boolean isKeypadDevice() {
        // Reads the system-wide Resources configuration, not the app's own resources.
        return android.content.res.Resources.getSystem().getConfiguration().keyboard
                == android.content.res.Configuration.KEYBOARD_12KEY;
    }

    /**
     * A domain inside the company network rather than on the internet: a host name without dots,
     * a ".local" name, or an address of the private IPv4 ranges (10/8, 172.16/12, 192.168/16).
     */
    public static boolean isInternalDomain(String domain) {
        // Null or empty input is not treated as internal.
        if (domain == null || domain.isEmpty()) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps ".LOCAL" matching regardless of the device language.
        String host = domain.toLowerCase(java.util.Locale.ROOT);
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        // A single-label host such as "pbx" or any name ending in ".local" counts as internal
        // without further checks.
        if (!host.contains(".") || host.endsWith(".local")) {
            return true;
        }
        String[] parts = host.split("\\.");
        // Any dotted name that is not exactly four labels, such as "sip.example.com", is treated
        // as external.
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                octets[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // A non-numeric label means a host name rather than an IPv4 address, so the result
                // is false.
                return false;
            }
            if (octets[i] < 0 || octets[i] > 255) {
                return false;
            }
        }
        // Only the private ranges match: 10.x.x.x, 172.16 to 172.31, and 192.168; e.g. 172.20
        // passes and 172.32 does not.
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /** The presence of the chat's users is shown: the app declares presence. */
    public static boolean isPresenceEnabled(Context context) {
        Context app = context.getApplicationContext();
        // Any other Application type gives false without further calls.
        return app instanceof com.welsanor.frsiplibrary.applications.FrsipApplication
                && ((com.welsanor.frsiplibrary.applications.FrsipApplication) app).isPresenceEnabled();
    }

    /**
     * Whether a contact list is fetched from the server when it is first shown: on the app's first
     * launch, before any contacts are stored on the device.
     */
    public static boolean getFetchFirstTime(Context context) {
        // Same value as isFirstLaunch, so it turns false once setFirstLaunch(false) has been
        // stored.
        return isFirstLaunch(context);
    }
}
