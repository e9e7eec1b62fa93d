/*
 * Reads the device's active SIM subscriptions through SubscriptionManager and reports whether more
 * than one is present and, by list position, a subscription's id or carrier name. getId and
 * getName need API 22 and a non-empty active list; isMultiple checks the API level itself and
 * returns false for a null list.
 */
package solutions.simple.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public class SimHelper {
  public static final int UNKNOWN = -64359;
  public static final int SIM_1 = 0;
  public static final int SIM_2 = 1;

  public static boolean isMultiple(@NonNull final Context context) {
    // SubscriptionManager is only available from API 22, so older devices are always reported as
    // single-SIM.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      return false;
    }

    // The active subscription list is null when no SIM is present.
    final List<SubscriptionInfo> subscriptionInfoList = SimHelper.getSubscriptions(context);

    return subscriptionInfoList != null && subscriptionInfoList.size() > 1;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  public static List<SubscriptionInfo> getSubscriptions(@NonNull final Context context) {
    return ((SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoList();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  public static int getId(@NonNull final Context context, final int index) {
    final List<SubscriptionInfo> subscriptionInfoList = SimHelper.getSubscriptions(context);

    // The index is clamped into the list range, so with two subscriptions index 5 gives position 1
    // and index -1 gives position 0.
    return subscriptionInfoList.get(Math.max(Math.min(index, subscriptionInfoList.size() - 1), 0)).getSubscriptionId();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  public static CharSequence getName(@NonNull final Context context, final int index) {
    final List<SubscriptionInfo> subscriptionInfoList = SimHelper.getSubscriptions(context);

    // Uses the same clamping as getId, so for any index both return data for the same
    // subscription.
    return subscriptionInfoList.get(Math.max(Math.min(index, subscriptionInfoList.size() - 1), 0)).getCarrierName();
  }
}
