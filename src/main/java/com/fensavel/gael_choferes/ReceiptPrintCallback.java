/*
 * Handles the two answers of a choice dialog for a trip receipt: the second resends ticket history
 * for the assigned id, and the first prints the receipt. Printing first asks the activity for
 * Bluetooth permissions and then for Bluetooth itself. Only inside both callbacks does it build
 * the ticket as ESC/POS markup from the trip and from NetService2's static labels. The finished
 * text is saved under ultTicket in the NetService2 preferences and handed to
 * NetService2.queueEntry.
 */
package com.fensavel.gael_choferes;

import com.dantsu.escposprinter.EscPosPrinter;

import com.dantsu.escposprinter.connection.DeviceConnection;

import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ReceiptPrintCallback implements ChoiceDialogFragment.ChoiceListener {
    final Activ_ListaViajes activity;
    final RecordDatabaseHelper.TripRecord trip;
    /**
     * Id sent to sendTicketHistory in place of the trip's own tripId.
     */
    final String assignedId;

    ReceiptPrintCallback(Activ_ListaViajes activ_ListaViajes, RecordDatabaseHelper.TripRecord trip, String assignedId) {
        this.activity = activ_ListaViajes;
        this.trip = trip;
        this.assignedId = assignedId;
    }

    @Override
    public void onSecondOption() {
        NetService2.sendTicketHistory(this.activity.appContext, this.assignedId);
    }

    @Override
    public void onFirstOption() {
        // The nested callbacks fix the order: permissions, then Bluetooth, then ticket building;
        // the ticket is built only when both callbacks run.
        this.activity.requestBluetoothPermissions(() -> {
            this.activity.requestBluetooth(() -> {
                try {
                    // The header date uses the US locale with a literal "Fecha: " prefix, while
                    // the trip date and times below use the device's default locale.
                    DateFormat simpleDateFormat = new SimpleDateFormat("'Fecha: 'dd/MM/yyyy HH:mm:ss", Locale.US);
                    DateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss");
                    String format = new SimpleDateFormat("dd/MM/yyyy").format(this.trip.startedAt);
                    String format2 = simpleDateFormat2.format(this.trip.startedAt);
                    String format3 = simpleDateFormat2.format(this.trip.chargedAt);
                    // Printer with no connection, 203 dpi, 48 mm wide and 32 characters per line;
                    // here it only turns drawables into hex image markup and never prints.
                    EscPosPrinter escPosPrinter = new EscPosPrinter((DeviceConnection) null, 203, 48.0f, 32);
                    StringBuilder sb = new StringBuilder();
                    sb.append("[C]<img>");
                    // The payment QR drawable is loaded at density 160, so its pixel size does not
                    // depend on the phone's screen density.
                    sb.append(PrinterTextParserImg.bitmapToHexadecimalString(escPosPrinter, this.activity.appContext.getApplicationContext().getResources().getDrawableForDensity(R.drawable.qr_pago, 160)));
                    sb.append("</img>\n");
                    String sb2 = sb.toString();
                    // Optional header parts are added only when their NetService2 value is
                    // non-empty. stopLabel and stopHeader are rendered to bitmaps and embedded as
                    // images, while stopPrintLabel goes in as escaped text.
                    if (!NetService2.stopLabel.isEmpty()) {
                        sb2 = sb2 + "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosPrinter, Crypto.renderAlignedText(NetService2.stopLabel, Paint.Align.CENTER, 24.0f, Typeface.DEFAULT_BOLD)) + "</img>\n";
                    }
                    if (!NetService2.stopPrintLabel.isEmpty()) {
                        sb2 = sb2 + "[C]" + Crypto.escapeForPrint(NetService2.stopPrintLabel);
                    }
                    if (!NetService2.stopHeader.isEmpty()) {
                        sb2 = sb2 + "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosPrinter, Crypto.renderHtmlText(NetService2.stopHeader, Crypto.blockAlign, 24.0f, Typeface.DEFAULT_BOLD)) + "</img>\n";
                    }
                    String str = sb2 + "[C]<u type='double'>" + simpleDateFormat.format(new Date()) + "</u>\n[C]================================\n[C]" + Crypto.escapeForPrint(NetService2.serviceLabel) + "\n\n";
                    // A TIPO row appears only when pendingCount is positive: an empty address
                    // marks a street trip, and any address marks a registered order.
                    if (NetService2.pendingCount > 0) {
                        String tripType = this.trip.address.isEmpty() ? "VIAJE DE CALLE" : "PEDIDO REGISTRADO";
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(str);
                        sb3.append("[L]");
                        sb3.append(Crypto.formatRow("<b>TIPO:</b>", Crypto.escapeForPrint(tripType), 39));
                        sb3.append("\n");
                        str = sb3.toString();
                    }
                    String sb4 = str + "[L]" + Crypto.formatRow("<b>" + NetService2.vehicleCaption + ":</b>", Crypto.escapeForPrint(NetService2.mvLabel.trim()), 39) + "\n";
                    if (!NetService2.vehicleModel.isEmpty()) {
                        sb4 = sb4 + "[L]" + Crypto.formatRow("<b>VEHICULO:</b>", Crypto.escapeForPrint(NetService2.vehicleModel), 39) + "\n";
                    }
                    if (!NetService2.vehiclePlate.isEmpty()) {
                        sb4 = sb4 + "[L]" + Crypto.formatRow("<b>PATENTE:</b>", Crypto.escapeForPrint(NetService2.vehiclePlate), 39) + "\n";
                    }
                    if (!NetService2.driverFullName.isEmpty()) {
                        sb4 = sb4 + "[L]" + Crypto.formatRow("<b>CHOFER:</b>", Crypto.escapeForPrint(NetService2.driverFullName), 39) + "\n";
                    }
                    // The ORIGEN row needs both a non-empty address and a pendingCount of exactly
                    // 2.
                    if (!this.trip.address.isEmpty() && NetService2.pendingCount == 2) {
                        sb4 = sb4 + "[L]" + Crypto.formatRow("<b>ORIGEN:</b>", Crypto.escapeForPrint(this.trip.address), 39) + "\n";
                    }
                    SharedPreferences sharedPreferences = this.activity.getSharedPreferences("NetService2", Context.MODE_PRIVATE);
                    // Day, start-time and end-time rows are printed only when
                    // Tarifador_FechaInicio in preferences is non-zero; the times come from the
                    // trip's startedAt and chargedAt.
                    if (sharedPreferences.getLong("Tarifador_FechaInicio", 0L) != 0) {
                        sb4 = ((sb4 + "[L]<b>DIA DEL VIAJE:</b>[R]" + format + "\n") + "[L]<b>HORA INICIO:</b>[R]" + format2 + "\n") + "[L]<b>HORA FIN:</b>[R]" + format3 + "\n";
                    }
                    String ticketBody = sb4 + Crypto.escapeForPrint(NetService2.terminalId);
                    DecimalFormat decimalFormat = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(Locale.US));   // the ".00" removal below needs the dot
                    decimalFormat.setMaximumFractionDigits(2);
                    decimalFormat.setMinimumFractionDigits(2);
                    // Whole amounts lose their decimals: 1500.0 formats as 1500.00 and prints as
                    // 1500, while 1500.5 stays 1500.50.
                    String ticket = ticketBody + "[C]--------------------------------\n[L]<font size='big'>A PAGAR:</font>\n[R] <font size='big'>$ " + decimalFormat.format(this.trip.amount).replace(".00", "") + "</font>\n[C]--------------------------------\n[C]Gracias por viajar con nosotros\n[C]================================";
                    // The ticket text is stored before queuing, so it stays saved even if the
                    // queue call fails afterwards.
                    sharedPreferences.edit().putString("ultTicket", ticket).apply();
                    Toast.makeText(this.activity.appContext, "Enviando a impresora...", Toast.LENGTH_SHORT).show();
                    NetService2.queueEntry(ticket);
                } catch (Exception e) {
                    Log.w("NetService2", e);
                    Toast.makeText(this.activity.appContext, "No se pudo preparar el ticket para imprimir.", Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
