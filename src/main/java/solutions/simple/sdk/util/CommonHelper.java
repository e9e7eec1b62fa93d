/*
 * Opens the system app details settings screen for the calling app's own package, addressed by a
 * "package" URI built from the activity's package name.
 */
package solutions.simple.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class CommonHelper {
  public static void showAppDetailSettingsActivity(@NonNull final Activity activity) {
    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
  }
}
