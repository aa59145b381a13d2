/*
 * Builds a confirmation alert from arguments stored by newInstance, so its text survives
 * re-creation of the fragment. onCreateDialog reads the title, message, single-button flag and
 * optional button labels. It then shows either one "Aceptar" button or a yes/no pair. show commits
 * the transaction even after state has been saved.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensavel.gael_choferes.R;

public class ConfirmDialogFragment extends DialogFragment {

    public ConfirmDialogFragment() {
        super();
    }

    /**
     * Use this instead of the constructor. A fragment created without arguments falls back to the
     * default dialog in onCreateDialog.
     */
    public static ConfirmDialogFragment newInstance(String title, String message, boolean singleButton) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("singleButton", singleButton);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args == null) return super.onCreateDialog(savedInstanceState);
        String title = args.getString("title", "");
        String message = args.getString("message", "");
        // newInstance never stores argSI or argNO, so these labels stay "Sí" and "No" unless a
        // caller puts them into the arguments.
        String argSI =args.getString("argSI", "Sí");
        String argNO = args.getString("argNO", "No");
        boolean singleButton = args.getBoolean("singleButton", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MyTheme_AlertDialog)
                .setTitle(title)
                .setMessage(message);

        if (singleButton) {
            // The listeners are empty, so a click only dismisses the dialog and no choice is
            // reported back.
            builder.setPositiveButton("Aceptar", (dialogInterface, i) -> {

            });
        } else {
            builder.setPositiveButton(argSI, (dialogInterface, i) -> {
                    })
                    .setNegativeButton(argNO, (dialogInterface, i) -> {
                    });
        }
        return builder.create();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss lets the dialog appear even after onSaveInstanceState. If
            // state is later restored, this dialog may not be restored with it.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


}
