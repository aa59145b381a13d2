/*
 * Dialog fragment whose show adds it through a plain transaction commit, and logs the error
 * instead of throwing when that commit fails.
 */
package app.ui;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CustomDialogFragment extends DialogFragment {

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commit throws IllegalStateException once the host's state has been saved. In that
            // case the dialog is simply not shown.
            ft.commit();
        } catch (IllegalStateException e) {
            Log.d("CustomDialogFragment", "*** Excepcion ***", e);
        }
    }



}
