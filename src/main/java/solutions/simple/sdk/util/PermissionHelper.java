/*
 * Decides whether to explain mandatory permissions before asking for them. Because Android's
 * rationale flag alone cannot tell a permission that was never asked for from one set to never ask
 * again, the helper records requested permissions in private preferences. The rationale check
 * relies on markRequest having been called after each request.
 */
package solutions.simple.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
  private static final String[] MANDATORY_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

  public static boolean isMandatoryPermissionsShouldShowRationale(@NonNull final Activity activity) {
    for (final String permission : MANDATORY_PERMISSIONS) {
      // True for a missing permission that was never marked as requested, or one that was refused
      // while rationale is still allowed. False once it is marked and the rationale flag is off,
      // which is the never-ask-again state.
      if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
          && (!PermissionHelper.getPreferences(activity).getBoolean(permission, false) || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))) {
        return true;
      }
    }

    return false;
  }

  public static void requestMandatoryPermissions(@NonNull final Activity activity, final int requestCode) {
    ActivityCompat.requestPermissions(activity, MANDATORY_PERMISSIONS, requestCode);
  }

  public static void markRequest(@NonNull final Context context, @NonNull final String permission) {
    PermissionHelper.getPreferences(context).edit().putBoolean(permission, true).apply();
  }

  private static SharedPreferences getPreferences(@NonNull final Context context) {
    return context.getSharedPreferences("solutions.simple.sdk.permissions", Context.MODE_PRIVATE);
  }
}
