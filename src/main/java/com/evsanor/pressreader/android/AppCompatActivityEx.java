package com.evsanor.pressreader.android;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of every activity of the app. Adds runtime permissions: askPermission() requests what is
 * not granted yet and reports every asked permission, granted or not, to onPermissionsResult().
 * On resume it also checks the permissions the app cannot work without, asks for them again when
 * they were revoked, and closes the activity when they are refused.
 */
public abstract class AppCompatActivityEx extends AppCompatActivity {

    /**
     * The two codes must differ: results of the base check can close the activity, the others go
     * to the subclass.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x7e01;
    private static final int REQUEST_CODE_BASE_PERMISSIONS = 0x7e02;

    /**
     * The device id is read from the phone state, so no screen works without it.
     */
    private static final String[] BASE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Results of the pending request, already holding the permissions that needed no asking;
     * null while no request is pending.
     */
    private Hashtable<String, Integer> mPendingResults;
    private String[] mPendingPermissions;

    @Override
    protected void onResume() {
        super.onResume();

        // The permission dialog pauses and resumes the activity, so nothing is asked while an
        // answer is pending.
        if (mPendingResults == null && checkBasePermissionsOnResume()) {
            for (String permission : BASE_PERMISSIONS) {
                if (!GApp.sInstance.hasPermission(permission)) {
                    // The whole base set is asked at once, so one missing permission is enough to
                    // trigger it.
                    request(BASE_PERMISSIONS, REQUEST_CODE_BASE_PERMISSIONS);
                    break;
                }
            }
        }
    }

    /**
     * Whether onResume checks the base permissions. An activity that asks for them in its own
     * flow (Main) returns false.
     */
    protected boolean checkBasePermissionsOnResume() {
        return true;
    }

    /**
     * Requests the permissions that are not granted yet; those the manifest does not declare
     * cannot be granted and count as denied. The results come to onPermissionsResult() at once
     * when nothing has to be asked, otherwise when the user has answered.
     */
    protected void askPermission(String[] permissions) {
        request(permissions, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Permission to PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, for every permission
     * passed to askPermission().
     */
    protected void onPermissionsResult(Hashtable<String, Integer> results) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without a pending request the result is not one of these and is ignored.
        if ((requestCode == REQUEST_CODE_PERMISSIONS || requestCode == REQUEST_CODE_BASE_PERMISSIONS)
                && mPendingResults != null) {
            final Hashtable<String, Integer> results = mPendingResults;
            // Both arrays are bounded in case they differ in length.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                results.put(permissions[i], grantResults[i]);
            }
            // An interrupted request comes back empty; those permissions keep their current state.
            for (String permission : mPendingPermissions) {
                if (!results.containsKey(permission)) {
                    results.put(permission, getPermissionState(permission));
                }
            }
            // Cleared before delivery, so a request started from onPermissionsResult is not
            // overwritten.
            mPendingResults = null;
            mPendingPermissions = null;

            deliverResults(requestCode, results);
        }
    }

    private void request(String[] permissions, int requestCode) {
        final Hashtable<String, Integer> results = new Hashtable<>();
        final List<String> toAsk = new ArrayList<>();
        // Granted permissions are not asked again.
        for (String permission : permissions) {
            if (GApp.sInstance.hasPermission(permission)) {
                results.put(permission, PackageManager.PERMISSION_GRANTED);
            } else if (GApp.sInstance.hasPermissionInManifest(permission)) {
                toAsk.add(permission);
            } else {
                results.put(permission, PackageManager.PERMISSION_DENIED);
            }
        }

        if (toAsk.isEmpty()) {
            // Nothing to ask: the results go out inside this call, before askPermission returns.
            deliverResults(requestCode, results);
        } else {
            mPendingResults = results;
            mPendingPermissions = toAsk.toArray(new String[toAsk.size()]);
            // Only the missing, declared permissions are asked; results already holds the rest.
            ActivityCompat.requestPermissions(this, mPendingPermissions, requestCode);
        }
    }

    /**
     * Results of the base check are handled here: a refused base permission closes the activity.
     * All others go to the subclass.
     */
    private void deliverResults(int requestCode, Hashtable<String, Integer> results) {
        if (requestCode == REQUEST_CODE_BASE_PERMISSIONS) {
            // One refused base permission is enough to close the activity.
            for (Integer result : results.values()) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
        } else {
            onPermissionsResult(results);
        }
    }

    private static int getPermissionState(String permission) {
        return GApp.sInstance.hasPermission(permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
