/*
 * Shows the ticket text the server returns (act.ticket.res) in the app's one-button dialog.
 */
package ui;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import app.ui.ConfirmDialogFragment;

public class PrinterHelper {

    public static void showPrintedTicket(FragmentManager fragmentManager, Activity activity, String ticketText) {
        ConfirmDialogFragment.newInstance("Ticket", ticketText, true).show(fragmentManager, "ticket_impreso");
    }
}
