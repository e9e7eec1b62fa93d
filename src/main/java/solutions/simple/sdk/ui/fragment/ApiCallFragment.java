/*
 * Sends a signed JSON POST on a worker thread while the progress dialog is visible, then hands the
 * parsed reply to the host activity, which must implement Listener. show packs the url, signature,
 * body and message into arguments; onCreate starts the request at once and posts the outcome to
 * the main thread. Error statuses that carry a JSON body still arrive through onApiCallComplete,
 * and only connection or parse failures reach onApiCallException.
 */
package solutions.simple.sdk.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class ApiCallFragment extends ProgressFragment {
  private static final String TAG = "ApiCallFragment";

  public interface Listener {
    void onApiCallClosed(String source, boolean backPressed);

    void onApiCallComplete(String source, JSONObject response);

    void onApiCallException(String source);
  }

  public static void show(final AppCompatActivity activity, final String source, final String url, final String signature, final String body, final String message) {
    final Bundle arguments = new Bundle();
    final ApiCallFragment fragment = new ApiCallFragment();

    arguments.putString("source", source);
    arguments.putString("url", url);
    arguments.putString("signature", signature);
    arguments.putString("body", body);
    arguments.putString("message", message);
    fragment.setArguments(arguments);
    fragment.show(activity.getSupportFragmentManager(), TAG);
  }

  public static void dismiss(final AppCompatActivity activity) {
    ProgressFragment.dismiss(activity, TAG);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle arguments = this.getArguments();
    final String source = arguments.getString("source");
    final Activity activity = this.getActivity();

    // The activity is captured on the main thread before the worker starts, because getActivity
    // can return null once the fragment detaches.
    new Thread(() -> {
      JSONObject response = null;

      try {
        final HttpURLConnection connection = (HttpURLConnection)new URL(arguments.getString("url")).openConnection();

        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Signature", arguments.getString("signature"));

        try (final OutputStream out = connection.getOutputStream()) {
          out.write(arguments.getString("body").getBytes(StandardCharsets.UTF_8));
        }

        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so error
        // bodies must be read from the error stream.
        final boolean isError = connection.getResponseCode() >= 400;

        // The "\A" delimiter makes the Scanner return the whole body as one token. An empty body
        // makes next throw, which leaves response null like any other failure.
        response = new JSONObject(new Scanner(isError ? connection.getErrorStream() : connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
      } catch (final Exception ignored) {

      }

      final JSONObject result = response;

      activity.runOnUiThread(() -> {
        // Nothing is delivered if the fragment was dismissed before the reply arrived.
        if (this.isAdded()) {
          if (result != null) {
            ((Listener)activity).onApiCallComplete(source, result);
          } else {
            ((Listener)activity).onApiCallException(source);
          }
        }
      });
    }).start();
  }

  /**
   * A back press reports onApiCallClosed with the source, not ProgressFragment's onProgressClose.
   */
  @Override
  public void onCancel(final DialogInterface dialog) {
    ((Listener)this.getActivity()).onApiCallClosed(this.getArguments().getString("source"), true);
  }
}
