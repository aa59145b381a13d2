/*
 * Posted to the map view; it sets mapoCargado so updateRoute can proceed.
 */
package com.fensavel.gael_choferes;

class MapReadyTask implements Runnable {
	final Activ_Pregunta activity;
	
	MapReadyTask(Activ_Pregunta activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.mapoCargado = true;
	}
}
