/*
 * Shows the ticket text the server returns (act.ticket.res) in a dialog, in a fixed-width font so
 * that its columns line up as on the printed ticket.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

public class PrinterHelper {

    public static void showPrintedTicket(FragmentManager fragmentManager, Activity activity, String ticketText) {
        TextView text = new TextView(activity);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        text.setText(ticketText);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity).setTitle("Ticket").setView(scroll).setPositiveButton("Aceptar", null).show();
    }
}
