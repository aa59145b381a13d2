/*
 * Asks for the amount of a trip, with an optional "take a ticket" box (showTicketOption). Aceptar
 * refuses an empty or unreadable amount and keeps the dialog open; otherwise it reports the amount
 * and the box to the AmountListener and closes.
 */
package com.fensavel.gael_choferes;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AmountDialog extends DialogFragment {

    public interface AmountListener {
        void onAmountEntered(double amount, boolean takeTicket);
    }

    public boolean showTicketOption = false;
    public String message = "";
    private AmountListener listener;

    public void setListener(AmountListener l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(requireActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, 0);
        final EditText amountInput = new EditText(requireActivity());
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setHint("Importe $");
        view.addView(amountInput);
        final CheckBox ticketCheck = new CheckBox(requireActivity());
        ticketCheck.setText("Entregar ticket al pasajero");
        if (showTicketOption) view.addView(ticketCheck);

        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle("Importe del viaje")
                .setMessage(message)
                .setView(view)
                .setPositiveButton("Aceptar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        // Set after show, so that a refused amount leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double amount;
            try {
                amount = Double.parseDouble(amountInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                amountInput.setError("Ingrese el importe");
                return;
            }
            if (listener != null) listener.onAmountEntered(amount, ticketCheck.isChecked());
            dismiss();
        }));
        return dialog;
    }
}
