/*
 * Builds a sample thermal-printer ticket when its view is clicked and hands the finished markup
 * text to NetService2.queueEntry. The click first goes through the owning Activ_Usuarios: its
 * Bluetooth permission request, then its Bluetooth enable request, each taking the next step as a
 * callback. The innermost step renders two text bitmaps with Crypto, turns them and the logo
 * drawable into hex image tags, and joins them with formatting samples into one ticket string.
 */
package com.fensavel.gael_choferes;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;

import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

class PrintTestTicketListener implements View.OnClickListener {
   PrintTestTicketListener(Activ_Usuarios activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      // The ticket is built only inside the callback given to requestBluetoothEnable, which is
      // itself issued from the callback given to requestBluetoothPermissions.
      this.activity.requestBluetoothPermissions(() -> {
         this.activity.requestBluetoothEnable(() -> {
            try {
               Toast.makeText(this.activity.context, "Imprimiendo prueba...", Toast.LENGTH_LONG).show();

               SimpleDateFormat dateFormat = new SimpleDateFormat("'Fecha: 'dd/MM/yyyy HH:mm:ss");
               // The printer is created with no connection (null) and is used here only so
               // bitmapToHexadecimalString can size and encode the images: 203 dpi, 48 mm width,
               // 32 characters per line, IBM850 charset.
               EscPosPrinter printer = new EscPosPrinter(null, 203, 48f, 32, new EscPosCharsetEncoding("IBM850", 2));

               Bitmap textImage = Crypto.renderAlignedText("Eslogan de ejemplo", Paint.Align.CENTER, 24f, Typeface.DEFAULT_BOLD);

               Bitmap textImage2 = Crypto.renderHtmlText("¡Acá hay un <u>texto</u> como imagen! ¿Se lee bien? Letras y emojis de ejemplo: á é í ó ú ñ Ñ 😁 🌞 😎 😻️<br><i>Texto con estilo itálico.</i><br><u>Texto con subrayado.</u>", Crypto.blockAlign, 24f, Typeface.DEFAULT_BOLD);

               // In the library's markup, [C], [L] and [R] set the alignment of each line or
               // segment, and each img tag carries a bitmap encoded as hex.
               String ticket = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, this.activity.context.getApplicationContext().getResources().getDrawableForDensity(R.drawable.logo, DisplayMetrics.DENSITY_DEFAULT)) + "</img>\n" +
                  "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, textImage) + "</img>\n" +
                  "\n" +
                  "[C]<u type='double'>" + dateFormat.format(new Date()) + "</u>\n" +
                  "[C]================================\n" +
                  "[C]<u><font size='big'>TICKET DE PRUEBA</font></u>\n" +
                  "\n" +
                  "[L]Este es un texto normal\n" +
                  "[L]Texto <b>remarcado</b>\n" +
                  "[L]Texto <u>subrayado</u>\n" +
                  "[L]Texto <font color='bg-black'>con colores invertidos</font>\n" +
                  "[L]Texto <font size='wide'>ancho</font>\n" +
                  "[L]Texto <font size='tall'>delgado</font>\n" +
                  "[L]Texto <font size='big'>grande</font>\n" +
                  "[L]Texto <font size='big-2'>grande x2</font>\n" +
                  "[L]Texto <font size='big-3'>grande x3</font>\n" +
                  "[L]Izquierda[R]Derecha\n" +
                  "[L]Prueba texto en imagen:\n" +
                  "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, textImage2) + "</img>\n" +
                  "[L]\n" +
                  "[C]<qrcode>https://www.ejemplo.example</qrcode>\n" +
                  "[C]--------------------------------\n" +
                  "[C]Gracias por elegirnos\n" +
                  "[C]--------------------------------\n";
               // Nothing is printed from this method; the ticket string is only handed on to
               // NetService2.queueEntry.
               NetService2.queueEntry(ticket);
            }
            catch (Exception e) {
               // Any exception raised while rendering the images or building the ticket ends up
               // here and is shown as a dialog with id 0.
               this.activity.showMessage(0, "¡No se pudo generar el ticket de prueba!", "Un error interno impidió generar el ticket de prueba.");
            }
         });
      });
   }

   final Activ_Usuarios activity;
}
