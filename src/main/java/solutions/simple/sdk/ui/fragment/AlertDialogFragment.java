/*
 * Shows a dialog with a single OK button and reports to the host activity how it closed, so the
 * activity must implement Listener. The message resource id is stored in the arguments bundle,
 * which lets onCreateDialog rebuild the dialog after recreation. The tag passed to show is echoed
 * back so one activity can tell its dialogs apart.
 */
package solutions.simple.sdk.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class AlertDialogFragment extends DialogFragment {
  public interface Listener {
    void onDialogClose(String tag, boolean isCancelled);
  }

  public static void show(final AppCompatActivity activity, final String tag, @StringRes final int message) {
    final Bundle arguments = new Bundle();
    final AlertDialogFragment fragment = new AlertDialogFragment();

    arguments.putInt("message", message);
    fragment.setArguments(arguments);
    fragment.show(activity.getSupportFragmentManager(), tag);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    return new AlertDialog.Builder(this.getActivity())
      .setMessage(this.getArguments().getInt("message"))
      .setPositiveButton(android.R.string.ok, (dialog, which) -> ((Listener)this.getActivity()).onDialogClose(this.getTag(), false))
      .create();
  }

  /**
   * Any cancel, such as a back press, is reported with isCancelled true, unlike the OK button.
   */
  @Override
  public void onCancel(final DialogInterface dialog) {
    ((Listener)this.getActivity()).onDialogClose(this.getTag(), true);
  }
}
