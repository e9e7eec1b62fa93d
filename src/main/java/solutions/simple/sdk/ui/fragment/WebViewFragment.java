/*
 * Opens a payment link full-screen in a WebView and lets the loaded page end the flow. The page
 * calls closeSuccess, closeCancel or closeError on the JavaScript object "SimpleSDK", and each
 * call is forwarded to the host activity's method of the same name, so the activity must implement
 * Listener. A back press reports onWebViewClosed instead, with the link as source.
 */
package solutions.simple.sdk.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends DialogFragment {
  private static final String TAG = "WebViewFragment";

  public interface Listener {
    void onWebViewClosed(String source, boolean isBackPressed, boolean isCancelled);

    void closeSuccess();

    void closeCancel();

    void closeError();
  }

  public static void show(final AppCompatActivity activity, final String link) {
    final Bundle arguments = new Bundle();
    final WebViewFragment fragment = new WebViewFragment();

    arguments.putString("link", link);
    fragment.setArguments(arguments);
    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    fragment.show(activity.getSupportFragmentManager(), TAG);
  }

  public static void dismiss(final AppCompatActivity activity) {
    ProgressFragment.dismiss(activity, TAG);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final WebView webView = new WebView(this.getActivity());

    webView.getSettings().setJavaScriptEnabled(true);
    // Setting a WebViewClient keeps followed links inside this WebView instead of handing them to
    // a browser.
    webView.setWebViewClient(new WebViewClient());
    // Page scripts can reach only the methods marked @JavascriptInterface, under the name
    // "SimpleSDK".
    webView.addJavascriptInterface(this, "SimpleSDK");
    webView.loadUrl(this.getArguments().getString("link"));

    return webView;
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    ((Listener)this.getActivity()).onWebViewClosed(this.getArguments().getString("link"), true, false);
  }

  @JavascriptInterface
  public void closeSuccess() {
    // Bridge calls arrive on a WebView background thread, so each listener call is posted to the
    // main thread.
    this.getActivity().runOnUiThread(((Listener)this.getActivity())::closeSuccess);
  }

  @JavascriptInterface
  public void closeCancel() {
    this.getActivity().runOnUiThread(((Listener)this.getActivity())::closeCancel);
  }

  @JavascriptInterface
  public void closeError() {
    this.getActivity().runOnUiThread(((Listener)this.getActivity())::closeError);
  }
}
