/*
 * Runs once storage access is granted: builds the activity's print text, sends it with
 * NetService2.sendPdfRequest, then shows a short toast that the PDF is being generated.
 */
package com.fensavel.gael_choferes;

import android.widget.Toast;

class PdfSendCallback implements Activ_ListaViajes.StorageGrantCallback {
    final Activ_ListaViajes activity;

    PdfSendCallback(Activ_ListaViajes activ_ListaViajes) {
        this.activity = activ_ListaViajes;
    }

    @Override
    public void onGranted() {
        String printText = this.activity.buildPrintText();
        NetService2.sendPdfRequest(this.activity.appContext, printText);
        Toast.makeText(this.activity.appContext, "Generando PDF...", Toast.LENGTH_SHORT).show();
    }
}
