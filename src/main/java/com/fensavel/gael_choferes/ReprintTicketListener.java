/*
 * Click handler for the reprint button: reads the last ticket stored under "ultTicket" and queues
 * it with NetService2 once Bluetooth permissions are granted and the adapter is on.
 */
package com.fensavel.gael_choferes;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

class ReprintTicketListener implements View.OnClickListener {
    final Activ_Usuarios activity;

    ReprintTicketListener(Activ_Usuarios passedForm) {
        activity = passedForm;
    }

    public void onClick(View v) {
        SharedPreferences settings = activity.context.getSharedPreferences("NetService2", Context.MODE_PRIVATE);
        final String ticket = settings.getString("ultTicket", "");

        // An empty or missing ticket only shows message id 0.
        if (ticket.isEmpty()) {
            activity.showMessage(0, "No hay ticket registrado", "No hay un último ticket registrado.");
        } else {
            // Permissions come first, then enabling; each lambda runs only when its stage
            // completes.
            activity.requestBluetoothPermissions(() -> activity.requestBluetoothEnable(() -> {
                Toast.makeText(activity.context, "Reimprimiendo ticket...", Toast.LENGTH_LONG).show();
                NetService2.queueEntry(ticket);
            }));
        }
    }
}
