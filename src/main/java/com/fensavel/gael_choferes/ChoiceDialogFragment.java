/*
 * Shows two labelled options and reports the pick through ChoiceListener. newInstance stores the
 * title, the labels and the disable flags in a Bundle, and onCreateDialog reads them back under the same keys.
 * When exactly one option is disabled and a listener is set, onCreateDialog fires the other option at once
 * instead of showing the list. Otherwise it builds a single-choice list whose taps only move
 * selectedIndex, and the accept button reports that index. setListener must run before onCreateDialog for any
 * callback to happen.
 */
package com.fensavel.gael_choferes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ChoiceDialogFragment extends DialogFragment {


    public interface ChoiceListener {
        void onFirstOption();
        void onSecondOption();
    }


    private ChoiceListener listener;
    /**
     * Starts at 0, so accepting without tapping an option reports the first one.
     */
    private int selectedIndex = 0; // 0 = primera opción, 1 = segunda
    private boolean actionTaken = false; // evita repetir la acción automática

    public static ChoiceDialogFragment newInstance(String title,
                                                   String option1,
                                                   String option2,
                                                   boolean disable1,
                                                   boolean disable2) {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("firstOption", option1);
        args.putString("secondOption", option2);
        args.putBoolean("firstDisabled", disable1);
        args.putBoolean("secondDisabled", disable2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String option1 = getArguments().getString("firstOption");
        String option2 = getArguments().getString("secondOption");
        boolean disable1 = getArguments().getBoolean("firstDisabled", false);
        boolean disable2 = getArguments().getBoolean("secondDisabled", false);

        // Si solo una de ellas está habilitada, ejecutar directamente
        if (!actionTaken) {
            // Example: disable1 true and disable2 false fires onSecondOption. When both flags are
            // equal, or the listener is null, the full list is shown instead.
            if (disable1 && !disable2 && listener != null) {
                actionTaken = true;
                listener.onSecondOption();
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            } else if (disable2 && !disable1 && listener != null) {
                actionTaken = true;
                listener.onFirstOption();
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
        }


        // Both labels are always passed to the list, so when both flags are set, neither option is
        // hidden and either can still be picked.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_MyTheme_AlertDialog);
        builder.setTitle(title)
                .setSingleChoiceItems(
                        new String[]{option1, option2},
                        selectedIndex,
                        (dialog, which) -> selectedIndex = which
                )
                .setPositiveButton("Aceptar", (dialog, which) -> {
                    if (listener != null) {
                        // Only index 0 maps to the first option; any other index reports the
                        // second.
                        if (selectedIndex == 0)
                            listener.onFirstOption();
                        else
                            listener.onSecondOption();
                    }
                })
                .setNegativeButton("Cancelar", null);

        return builder.create();
    }

    public void setListener(ChoiceListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reinicia el estado de la acción automática
        actionTaken = false;
    }
}
