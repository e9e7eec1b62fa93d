/*
 * Runs an order checkout as one activity. onCreate reads the order JSON and an environment value
 * from the launching intent, signs the JSON with SDK_KEY, and maps the environment to an endpoint.
 * Mandatory permissions are checked next; a granted result only sets a flag that onPostResume
 * turns into onStartTransaction, which adds device meta and shows ApiCallFragment. The API
 * response either ends the activity with an error or opens WebViewFragment on the returned link,
 * whose close callbacks finish with codes 1000, -2000 or -1000, while a back press on any fragment
 * gives -3000.
 */
package solutions.simple.sdk.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.simple.sdk.R;
import solutions.simple.sdk.api.model.ErrorResponse;
import solutions.simple.sdk.api.model.OrderRequest;
import solutions.simple.sdk.api.model.OrderRequestMeta;
import solutions.simple.sdk.api.model.OrderResponse;
import solutions.simple.sdk.ui.fragment.AlertDialogFragment;
import solutions.simple.sdk.ui.fragment.ApiCallFragment;
import solutions.simple.sdk.ui.fragment.ProgressFragment;
import solutions.simple.sdk.ui.fragment.SelectSimCardFragment;
import solutions.simple.sdk.ui.fragment.WebViewFragment;
import solutions.simple.sdk.util.CommonHelper;
import solutions.simple.sdk.util.DeviceHelper;
import solutions.simple.sdk.util.PermissionHelper;
import solutions.simple.sdk.util.SignatureHelper;

public class SimpleSDKActivity extends AppCompatActivity
  implements ProgressFragment.Listener,
             AlertDialogFragment.Listener,
             WebViewFragment.Listener,
             SelectSimCardFragment.Listener,
             ApiCallFragment.Listener {
  /**
   * Built once at class load by getSecureKey from the first character of the literal and
   * SignatureHelper's offsets, so only that first character of the literal reaches the key;
   * onCreate uses the key to compute restApiSignature.
   */
  public static final String SDK_KEY = getSecureKey("PTOnvt4fInvR0f5Ayh7KfnvFT2nZi5nbvMNB3KiQa", SignatureHelper.SDK_KEY_OFFSETS);

  /**
   * Tags for the two permission dialogs; onDialogClose switches on them to decide between asking
   * again and opening app settings.
   */
  private static final String ALERT_DIALOG_PERMISSIONS_NEVER_ASK = "jhv43323kl5n";
  private static final String ALERT_DIALOG_PERMISSIONS_DENIED = "dvdh5eg4w32d";

  /**
   * Source tag passed to ApiCallFragment and handed back in its callbacks; onApiCallComplete
   * handles only this source.
   */
  private static final String GET_ORDER_DETAIL = "kefbcuke";

  private static final int REQUEST_CODE_MANDATORY_PERMISSIONS = 6787;

  private String environment;
  /**
   * Set in onRequestPermissionsResult when every result is granted, and consumed once in
   * onPostResume.
   */
  private boolean isPermissionsRequestGranted;
  /**
   * Set after sending the user to app settings; onStart clears it and asks for the permissions
   * again when the activity comes back.
   */
  private boolean isShowingPermissionSettings;

  /**
   * Starts as the raw intent extra; onStartTransaction may replace it with a copy that includes
   * device meta, but the signature is computed once from the raw value and is not recomputed.
   */
  private String orderRequestJson;
  private String restApiSignature;

  // Starts from the first character of the key; each following character is the previous one minus the next offset.
  private static String getSecureKey(@NonNull final String key, final int[] offsets) {
    // The result has offsets.length + 1 characters, needs a non-empty key, and never depends on
    // key characters after index 0.
    final char[] keyChar = new char[offsets.length + 1];

    for (int i = 0; i <= offsets.length; i++) {
      if (i == 0) {
        keyChar[i] = key.charAt(i);
      } else {
        keyChar[i] = (char)(keyChar[i - 1] - offsets[i - 1]);
      }
    }

    return new String(keyChar);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_sdk);

    this.orderRequestJson = this.getIntent().getStringExtra("cx67a57a6dtc");
    // Signed before any meta is added, so the signature covers the JSON exactly as the caller
    // passed it.
    this.restApiSignature = SignatureHelper.getRestApiSignature(this.orderRequestJson, SDK_KEY);
    this.environment = this.getIntent().getStringExtra("kjnfbtdrf4w");

    // Only the two listed values are accepted; each is replaced by a string built by getSecureKey
    // from its first character and the matching offsets, followed by the order path. Any other
    // value ends the activity through onError with the generic message before permissions are
    // checked.
    switch (this.environment) {
      case "https://api.shop.example":
        this.environment = getSecureKey(this.environment, SignatureHelper.PRODUCTION_URL_OFFSETS) + "/sdk/order";
        break;

      case "https://staging.shop.example":
        this.environment = getSecureKey(this.environment, SignatureHelper.STAGING_URL_OFFSETS) + "/sdk/order";
        break;

      default:
        this.onError(null);

        return;
    }

    // Below API 23 the check is skipped and the transaction starts at once; otherwise the
    // explanatory dialog runs first when PermissionHelper reports that a rationale is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.isMandatoryPermissionsShouldShowRationale(this)) {
      this.alertMessage(this);
    } else {
      onStartTransaction();
    }
  }

  /**
   * The positive button starts the system permission request; cancelling the dialog finishes the
   * activity without setting a result, so the caller receives the default canceled code.
   */
  private void alertMessage(final AppCompatActivity appCompatActivity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(R.string.simpleSDK_initial_message)
      .setPositiveButton(R.string.simpleSDK_initial_message_positive_button, (dialog, which) -> {
        PermissionHelper.requestMandatoryPermissions(appCompatActivity, REQUEST_CODE_MANDATORY_PERMISSIONS);
      });

    final AlertDialog dialog = builder.create();

    dialog.setOnCancelListener(dialogInterface -> this.finish());
    dialog.show();
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (this.isShowingPermissionSettings) {
      this.isShowingPermissionSettings = false;
      PermissionHelper.requestMandatoryPermissions(this, REQUEST_CODE_MANDATORY_PERMISSIONS);
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    // Starting here rather than inside onRequestPermissionsResult waits until the activity is
    // fully resumed before ApiCallFragment is shown.
    if (this.isPermissionsRequestGranted) {
      this.isPermissionsRequestGranted = false;
      this.onStartTransaction();
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case REQUEST_CODE_MANDATORY_PERMISSIONS:
        // Every requested permission is recorded with PermissionHelper, whether or not it was
        // granted.
        for (final String permission : permissions) {
          PermissionHelper.markRequest(this, permission);
        }

        // Stops at the first denied permission. If the system would no longer show a rationale,
        // the user chose not to be asked again, so that dialog offers app settings instead of a
        // retry. Example: grantResults {GRANTED, DENIED} shows one dialog for the second
        // permission and leaves the granted flag false.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            final boolean isNeverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

            AlertDialogFragment.show(this, isNeverAsk ? ALERT_DIALOG_PERMISSIONS_NEVER_ASK : ALERT_DIALOG_PERMISSIONS_DENIED,
              isNeverAsk ? R.string.simpleSDK_permissions_never_ask : R.string.simpleSDK_permissions_denied);

            return;
          }
        }

        this.isPermissionsRequestGranted = true;
        break;
    }
  }

  private void onStartTransaction() {
    try {
      final OrderRequest orderRequest = new OrderRequest(new JSONObject(this.orderRequestJson));

      // Device model, MCC and MNC are added only when the caller sent no meta; a caller-supplied
      // meta is kept unchanged.
      if (orderRequest.getMeta() == null) {
        final OrderRequestMeta orderRequestMeta = new OrderRequestMeta();

        orderRequestMeta.setModel(DeviceHelper.getModel());
        orderRequestMeta.setMcc(DeviceHelper.getMcc(this));
        orderRequestMeta.setMnc(DeviceHelper.getMnc(this));

        orderRequest.setMeta(orderRequestMeta);

        this.orderRequestJson = orderRequest.toJsonString();
      }

      ApiCallFragment.show(this, GET_ORDER_DETAIL, this.environment, this.restApiSignature, this.orderRequestJson, this.getString(R.string.simpleSDK_please_wait));
    } catch (final JSONException e) {
      this.onError("UNKNOWN ERROR");
    }
  }

  /**
   * Result codes seen by the caller: 1000 for completion, -2000 for a cancel from the web view,
   * -3000 for a back press, and -1000 for errors from onError.
   */
  private void onComplete() {
    this.setResult(1000);
    this.finish();
  }

  private void onCancel() {
    this.setResult(-2000);
    this.finish();
  }

  private void onUserBack() {
    this.setResult(-3000);
    this.finish();
  }

  public void onError(@Nullable final String message) {
    final Intent intent = new Intent();
    final Bundle bundle = new Bundle();

    // The message extra is never null; a null message becomes the generic error text.
    bundle.putString("24jk3fbk4bk", message == null ? "UNKNOWN ERROR" : message);
    intent.putExtras(bundle);

    this.setResult(-1000, intent);
    this.finish();
  }

  @Override
  public void onProgressClose(@Nullable final String id, final boolean isBackPressed, final boolean isDismissBySuccess, final boolean isDismissByCancel) {
    // Only a back press finishes the activity; other dismissals leave it open.
    if (isBackPressed) {
      this.onUserBack();
    }
  }

  @Override
  public void onDialogClose(final String tag, final boolean isCancelled) {
    // Confirming the denied dialog asks again, while confirming the never-ask dialog opens app
    // settings and sets the flag that onStart uses to ask again on return. Cancelling either one
    // ends with the permissions error, and an unknown tag ends with the generic error.
    switch (tag) {
      case ALERT_DIALOG_PERMISSIONS_DENIED:
        if (!isCancelled) {
          PermissionHelper.requestMandatoryPermissions(this, REQUEST_CODE_MANDATORY_PERMISSIONS);
        } else {
          this.onError("ERROR_PERMISSIONS_DENIED");
        }
        break;

      case ALERT_DIALOG_PERMISSIONS_NEVER_ASK:
        if (!isCancelled) {
          CommonHelper.showAppDetailSettingsActivity(this);
          this.isShowingPermissionSettings = true;
        } else {
          this.onError("ERROR_PERMISSIONS_DENIED");
        }
        break;

      default:
        this.onError("UNKNOWN ERROR");
    }
  }

  @Override
  public void onApiCallClosed(@NonNull final String source, final boolean backPressed) {
    if (backPressed) {
      this.onUserBack();
    }
  }

  @Override
  public void onApiCallComplete(@NonNull final String source, @NonNull final JSONObject response) {
    ApiCallFragment.dismiss(this);

    // The response is first read as an error body; a JSONException here only means it is not one,
    // so parsing continues as an order response. When errors are present, their id becomes the
    // error message.
    try {
      final ErrorResponse errorResponse = new ErrorResponse(response);

      if (errorResponse.getErrors() != null) {
        this.onError(errorResponse.getErrors().getId());

        return;
      }
    } catch (final JSONException ignored) {

    }

    // For the order source the response's data link is loaded in the web view; an unparsable
    // response, or any other source, ends with the generic error.
    switch (source) {
      case GET_ORDER_DETAIL:
        try {
          final OrderResponse orderResponse = new OrderResponse(response);

          WebViewFragment.show(this, orderResponse.getData().getLink());
        } catch (final JSONException e) {
          this.onError(null);
        }
        break;

      default:
        this.onError(null);
    }
  }

  @Override
  public void onApiCallException(@NonNull final String source) {
    ApiCallFragment.dismiss(this);
    this.onError(null);
  }

  @Override
  public void onWebViewClosed(@NonNull final String source, final boolean isBackPressed, final boolean isCancelled) {
    if (isBackPressed) {
      this.onUserBack();
    }
  }

  @Override
  public void closeSuccess() {
    // Each close from the web view dismisses it before finishing with the matching result.
    WebViewFragment.dismiss(this);
    this.onComplete();
  }

  @Override
  public void closeCancel() {
    WebViewFragment.dismiss(this);
    this.onCancel();
  }

  @Override
  public void closeError() {
    WebViewFragment.dismiss(this);
    this.onError(null);
  }

  @Override
  public void onSimSelectionClosed(final boolean isBackPressed) {
    if (isBackPressed) {
      this.onUserBack();
    }
  }

  @Override
  public void onSimSelected(final int simId) {
    SelectSimCardFragment.dismiss(this);
  }
}
