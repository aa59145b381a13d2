/*
 * Sets the fleet activity's mapReady flag so polling and marker updates start.
 */
package com.fensavel.gael_choferes;

class EnableRunnable implements Runnable {

    final Activ_MovFlota flota;

    EnableRunnable(Activ_MovFlota act){
        flota = act;
    }

    public void run(){
        flota.mapReady = true;
    }
}
