/*
 * Declares the SIM choice callbacks a host implements, and closes the dialog tagged
 * "SelectSimCardFragment" through ProgressFragment.dismiss.
 */
package solutions.simple.sdk.ui.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

public class SelectSimCardFragment extends DialogFragment {
  public interface Listener {
    void onSimSelectionClosed(boolean isBackPressed);

    void onSimSelected(int simId);
  }

  public static void dismiss(final AppCompatActivity activity) {
    ProgressFragment.dismiss(activity, "SelectSimCardFragment");
  }
}
