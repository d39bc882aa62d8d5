package com.zalsalin.voice.devicemanagement.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Helper API to determine whether permissions are present/absent
 */
public final class OsPermissionHelper {
    private final Context mContext;

    public OsPermissionHelper(Context context) {
        Objects.requireNonNull(context);

        mContext = context;
    }

    /**
     * Checks the permissions BLUETOOTH, MODIFY_AUDIO_SETTINGS and BROADCAST_STICKY.
     *
     * @return An array of the missing permissions; empty if all of them are granted.
     */
    public String[] hasAllDeclaredPermissions() {
        // Each denied permission is added in a fixed order: BLUETOOTH, MODIFY_AUDIO_SETTINGS,
        // BROADCAST_STICKY. For example, if only BROADCAST_STICKY is denied the result is a
        // one-element array.
        PackageManager pm = mContext.getPackageManager();

        List<String> missingPermissions = new ArrayList<>();
        if (pm.checkPermission(Manifest.permission.BLUETOOTH, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.BLUETOOTH);
        }
        if (pm.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (pm.checkPermission(Manifest.permission.BROADCAST_STICKY, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.BROADCAST_STICKY);
        }

        return missingPermissions.toArray(new String[0]);
    }

    /**
     * Do we have RECORD_AUDIO permission?
     * @return true if we have one, false if not
     */
    public boolean hasRecordPermission() {
        boolean hasPerm = false;

        // From API 23, RECORD_AUDIO is granted at run time, so checkSelfPermission reflects the
        // user's current choice. Earlier releases grant it at install time, and PackageManager
        // reports that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPerm = mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            PackageManager pm = mContext.getPackageManager();

            hasPerm = pm.checkPermission(Manifest.permission.RECORD_AUDIO, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPerm;
    }

}
