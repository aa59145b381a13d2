/*
 * On click, asks the owning activity for Bluetooth permissions, then for Bluetooth to be enabled,
 * and finally opens its printer picker.
 */
package com.fensavel.gael_choferes;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
   ReloadClickListener(Activ_Usuarios activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      this.activity.requestBluetoothPermissions(() -> {
         this.activity.requestBluetoothEnable(() -> {
            this.activity.showPrinterPicker();
         });
      });
   }

   final Activ_Usuarios activity;
}
