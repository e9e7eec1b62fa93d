/*
 * Base dialog that shows a spinner with the "message" argument, which ApiCallFragment extends. Its
 * static dismiss is shared by the other fragments to close a dialog by its tag.
 */
package solutions.simple.sdk.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

public class ProgressFragment extends DialogFragment {
  public interface Listener {
    void onProgressClose(String id, boolean isBackPressed, boolean isDismissBySuccess, boolean isDismissByCancel);
  }

  /**
   * Does nothing when no fragment has the tag, so a second dismiss is a no-op; a fragment that is
   * found must be a DialogFragment.
   */
  static void dismiss(final AppCompatActivity activity, final String tag) {
    final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

    if (fragment != null) {
      ((DialogFragment)fragment).dismiss();
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final ProgressDialog dialog = new ProgressDialog(this.getActivity());

    dialog.setMessage(this.getArguments().getString("message"));
    // Touches outside cannot close the dialog, so onCancel reports a back press with the other two
    // flags false.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    ((Listener)this.getActivity()).onProgressClose(this.getTag(), true, false, false);
  }
}
