/*
 * Runs SimpleSDKActivity under Robolectric and checks the result code and message it returns.
 * Helpers start it with the order and environment extras, answer its permission prompt, and stand
 * up a local HTTP server for the API call. Fragments are then found by tag so their callbacks can
 * be triggered. The codes checked are 1000 for success, -2000 for a page cancel, -3000 for back,
 * and -1000 with a message for errors.
 */
package solutions.simple.sdk;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;
import solutions.simple.sdk.ui.fragment.ApiCallFragment;
import solutions.simple.sdk.ui.fragment.WebViewFragment;
import solutions.simple.sdk.util.PermissionHelper;
import solutions.simple.sdk.util.SignatureHelper;

// Plays the merchant app: starts SimpleSDKActivity with an order and reads the result it hands back.
@RunWith(RobolectricTestRunner.class)
public class SimpleSDKActivityTest {
  static final String ORDER = "{\"amount\":5}", PAGE = "{\"data\":{\"link\":\"https://pay.example/1\"}}";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the request body and X-Signature header that the server in call captured.
   */
  final String[] got = new String[2];

  ActivityController<SimpleSDKActivity> start(String environment, String order) {
    return Robolectric.buildActivity(SimpleSDKActivity.class, new Intent(app, SimpleSDKActivity.class)
      .putExtra("cx67a57a6dtc", order).putExtra("kjnfbtdrf4w", environment)).setup();
  }

  static <T> T find(SimpleSDKActivity activity, String tag) {
    return (T)activity.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /**
   * Starts in staging, taps the positive button of the latest alert, checks that READ_PHONE_STATE
   * was requested, and answers with grant (0 granted, -1 denied). The rationale flag is set so a
   * refusal does not read as never-ask-again. Pending transactions are then run so the next
   * fragment can be found by tag.
   */
  SimpleSDKActivity answer(int grant) {
    ActivityController<SimpleSDKActivity> controller = start("https://staging.shop.example", ORDER);
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(READ_PHONE_STATE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
    controller.get().onRequestPermissionsResult(6787, new String[] {READ_PHONE_STATE}, new int[] {grant});
    controller.postResume().get().getSupportFragmentManager().executePendingTransactions();
    return controller.get();
  }

  @Test
  public void grantedPermissionStartsTheSignedOrderWithMeta() {
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("26201");
    Bundle call = ((ApiCallFragment)find(answer(0), "ApiCallFragment")).getArguments();
    // The meta block comes after the order's own keys, with mcc and mnc split from the operator
    // "26201" set above.
    assertEquals("{\"amount\":5,\"meta\":{\"model\":\"robolectric\",\"mcc\":\"262\",\"mnc\":\"01\"}}", call.getString("body"));
    // The signature covers the order as it was passed in, not the body with meta added.
    assertEquals(SignatureHelper.getRestApiSignature(ORDER, SimpleSDKActivity.SDK_KEY), call.getString("signature"));
  }

  @Test
  public void refusedPermissionShowsDeniedAndCancelGivesError() {
    SimpleSDKActivity activity = answer(-1);
    ((DialogFragment)find(activity, "dvdh5eg4w32d")).getDialog().cancel();
    // Cancelling the dialog tagged "dvdh5eg4w32d" ends with the permissions-denied message.
    assertResult(activity, -1000, "ERROR_PERMISSIONS_DENIED");
  }

  @Test
  public void unknownEnvironmentOrOrderGiveUnknownError() {
    // An unknown environment host and an order that is not JSON both end with the generic error
    // message.
    assertResult(start("https://example.org", ORDER).get(), -1000, "UNKNOWN ERROR");
    shadowOf(app).grantPermissions(READ_PHONE_STATE);
    assertResult(start("https://api.shop.example", "not json").get(), -1000, "UNKNOWN ERROR");
  }

  SimpleSDKActivity call(String reply) throws Exception {
    // Port 0 lets the system pick a free port. Replies other than PAGE are sent with status 400,
    // so ApiCallFragment reads them from the error stream.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      got[0] = new String(exchange.getRequestBody().readAllBytes());
      got[1] = exchange.getRequestHeaders().getFirst("X-Signature");
      exchange.sendResponseHeaders(reply == PAGE ? 200 : 400, reply.length());
      exchange.getResponseBody().write(reply.getBytes());
      exchange.close();
    });
    server.start();
    SimpleSDKActivity activity = start("https://staging.shop.example", ORDER).get();
    ApiCallFragment.show(activity, "kefbcuke", "http://127.0.0.1:" + server.getAddress().getPort(), "sig", ORDER, "");
    // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper so the
    // worker's posted result runs, and stops once the activity finishes or the page fragment
    // appears.
    for (int i = 0; i < 500 && !activity.isFinishing() && find(activity, "WebViewFragment") == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    server.stop(0);
    return activity;
  }

  static WebViewFragment page(SimpleSDKActivity activity) {
    WebViewFragment fragment = find(activity, "WebViewFragment");
    // Confirms the WebView loaded the link from the PAGE reply.
    assertEquals("https://pay.example/1", shadowOf((WebView)fragment.getView()).getLastLoadedUrl());
    return fragment;
  }

  @Test
  public void replyOpensThePageAndCloseSuccessGivesDone() throws Exception {
    SimpleSDKActivity activity = call(PAGE);
    // The server received the order body and the "sig" signature unchanged.
    assertArrayEquals(new String[] {ORDER, "sig"}, got);
    ((WebViewFragment)shadowOf((WebView)page(activity).getView()).getJavascriptInterface("SimpleSDK")).closeSuccess();
    // closeSuccess, called on the object the WebView registered as "SimpleSDK" as a page script
    // would, ends with 1000.
    assertResult(activity, 1000, null);
  }

  @Test
  public void closeCancelErrorReplyAndBackGiveTheirCodes() throws Exception {
    SimpleSDKActivity activity = call(PAGE);
    page(activity).closeCancel();
    assertResult(activity, -2000, null);
    // An errors reply ends with its id as the result message.
    assertResult(call("{\"errors\":{\"id\":\"ORDER_INVALID\"}}"), -1000, "ORDER_INVALID");
    activity = call(PAGE);
    // A back press cancels the dialog, which WebViewFragment reports as back pressed.
    page(activity).getDialog().onBackPressed();
    assertResult(activity, -3000, null);
  }

  static void assertResult(SimpleSDKActivity activity, int code, String message) {
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(code, shadowOf(activity).getResultCode());
    // When message is null only the code is checked, because the ternary makes the comparison null
    // against null.
    assertEquals(message, message == null ? null : shadowOf(activity).getResultIntent().getStringExtra("24jk3fbk4bk"));
  }

  @Test
  public void signatureIsHmacSha256Hex() {
    // Checks the hex output against a fixed HMAC-SHA256 value for this key and message.
    assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", SignatureHelper.getRestApiSignature("what do ya want for nothing?", "Jefe"));
  }

  @Test
  public void rationaleAfterRefusalButNotAfterNeverAskAgain() {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    // After markRequest, a missing permission with no rationale reads as never-ask-again and needs
    // no explanation; turning the rationale flag on makes one needed again.
    PermissionHelper.markRequest(activity, READ_PHONE_STATE);
    assertFalse(PermissionHelper.isMandatoryPermissionsShouldShowRationale(activity));
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
    assertTrue(PermissionHelper.isMandatoryPermissionsShouldShowRationale(activity));
  }
}
