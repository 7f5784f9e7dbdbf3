/*
 * Wraps a caller's Dialog in a DialogFragment so the fragment manager shows it, and forwards
 * cancellation to an optional listener. The dialog can be supplied only through newInstance, which
 * clears the dialog's own cancel and dismiss listeners, so the caller hears of cancellation only
 * through onCancel.
 */
package app.availability;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import androidx.core.util.Preconditions;

public class ErrorDialogFragment extends DialogFragment {

    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;

    public ErrorDialogFragment() {
    }

    public static ErrorDialogFragment newInstance(Dialog dialog,
                                                  DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        // checkNotNull throws with the given message when no dialog is passed.
        Dialog dialogLocal = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialogLocal.setOnCancelListener(null);
        dialogLocal.setOnDismissListener(null);
        fragment.dialog = dialogLocal;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The dialog is held only in a field, so a fragment built with the no-argument constructor
        // has none; it then becomes non-cancelable and shows an empty AlertDialog, created once
        // and reused from alertDialog.
        Dialog dialog = this.dialog;
        if (dialog == null) {
            // no dialog was supplied: fall back to an empty alert dialog
            setCancelable(false);
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getContext())).create();
            }
            dialog = alertDialog;
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String str) {
        super.show(fragmentManager, str);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    private Dialog alertDialog;
}
