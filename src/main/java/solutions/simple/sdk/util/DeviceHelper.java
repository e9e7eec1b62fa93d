/*
 * Reads device details for order metadata: the build model, and the SIM operator code split into a
 * country part (the first three characters) and a network part (the rest).
 */
package solutions.simple.sdk.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

public class DeviceHelper {
  public static String getModel() {
    return Build.MODEL;
  }

  public static String getMcc(@NonNull final Context context) {
    final String operator = DeviceHelper.getSimOperator(context);

    // Math.min stops short or empty operator strings from throwing; "26201" gives "262" here and
    // "01" in getMnc, while "" gives "" for both.
    return operator.substring(0, Math.min(3, operator.length()));
  }

  public static String getMnc(@NonNull final Context context) {
    final String operator = DeviceHelper.getSimOperator(context);

    return operator.substring(Math.min(3, operator.length()));
  }

  private static String getSimOperator(@NonNull final Context context) {
    return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
  }
}
