/*
 * Shows a live diagnostic screen for the GPS locator, vehicle telemetry and the fare meter,
 * refreshed every 500 ms on the main thread. refreshStatus reads shared static state from
 * NetService2 (locator, TimerState, accumulated distance and wait) and CommandHandler (fix and
 * sentence times, satellite counts), and writes it into the TextViews bound in onCreate. onCreate
 * and onResume start the refresh loop, while onPause, onStop and onDestroy cancel it and clear the
 * locator's statusScreenActive flag, which each tick sets while a locator exists. The button asks
 * NetService2 to reset the GPS.
 */
package com.fensavel.gael_choferes;

import app.ui.GeoPoint;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.Format;
import java.text.SimpleDateFormat;

public class Activ_GPS_Status extends AppCompatActivity
{

	Context context = this;
	/**
	 * Created with the activity, so it posts to the main looper and the runnable may touch views
	 * directly.
	 */
	Handler handler = new Handler();

	TextView latitudeText = null;
	TextView longitudeText;
	TextView fixStatusText;
	TextView accuracyText;
	TextView sentencesText;
	TextView lastFixTimeText;
	TextView lastTimeText;
 	TextView satelliteCountText;
 	TextView extraText;
 	TextView tariffText;
	TextView dataValidText;
	TextView lastLatitudeText;
	TextView lastLongitudeText;
	Button actionButton;


	public void setScreenColor(int color)
	{
		View decor = getWindow().getDecorView();
		decor.setBackgroundColor(color);
	}






	/**
	 * Self-rescheduling: each run refreshes and then queues itself again 500 ms later, so the loop
	 * lasts until the handler's callbacks are removed.
	 */
	private Runnable updateRunnable = new Runnable(){
		@Override
		public void run(){
			refreshStatus();
			handler.postDelayed(this, 500);
		}
	};


	/**
	 * Removing first keeps a single loop queued, since a fresh start calls this from both onCreate
	 * and onResume.
	 */
	void startUpdates(){
		handler.removeCallbacks(updateRunnable);
		handler.postDelayed(updateRunnable, 0);
	}


	void refreshStatus(){

		GeoPoint geo = new GeoPoint();


		// latitudeText is the only view field initialised to null, so this skips any tick that
		// arrives before onCreate has bound the views.
		if (latitudeText == null) return;

		String stato = "";


		// Without a locator every GPS and telemetry field is blanked; the fare text at the end is
		// still updated.
		if (NetService2.locator == null)
		{

			latitudeText.setText("");
			longitudeText.setText("");


			fixStatusText.setText	("GPS apagado");
			accuracyText.setText	("");
			sentencesText.setText	("");
			lastFixTimeText.setText	("");
 			satelliteCountText.setText("");

 			lastTimeText.setText	("");

 			dataValidText.setText	("");
 			lastLatitudeText.setText		("");
 			lastLongitudeText.setText	("");

 			extraText.setText		("");
		}
		else
		{

			stato += "\n\nVoltaje: "+NetService2.TimerState.voltage;
			stato += "\nChasis: "+NetService2.TimerState.vin;
			stato += "\nRPM: "+NetService2.TimerState.rpm;
			stato += "\nVelocidad: "+NetService2.TimerState.speed+" Km/H";
			stato += "\nTemp: "+NetService2.TimerState.coolantTemp+"ºC";
			stato += "\nCarga: "+NetService2.TimerState.engineLoad;


			// A negative faultCount hides both the check-engine line and the count line.
			if (NetService2.TimerState.faultCount >= 0)
			{
				stato += "\nIndicador de fallos: ";
				if (NetService2.TimerState.checkEngineOn)
					stato += "ENCENDIDO!!!";
				else
					stato += "Apagado";

				stato += "\nConteo de fallos: "+NetService2.TimerState.faultCount;
			}

			stato += "\nAcelerador: "+NetService2.TimerState.throttle;
			extraText.setText(stato);


			if (NetService2.TimerState.faultCodes.length() > 0)
			{
				 String auxTag = NetService2.TimerState.voltage;

			}



			NetService2.locator.statusScreenActive = true;
			// A coordinate of -1 is treated as "no value" and shown as an empty field.
			if (NetService2.locator.getLatitude() == -1) latitudeText.setText(""); else latitudeText.setText(geo.formatLatitude(NetService2.locator.getLatitude()));


			if (NetService2.locator.getLongitude() == -1) longitudeText.setText(""); else longitudeText.setText(geo.formatLongitude(NetService2.locator.getLongitude()));


			// Double.MAX_VALUE in lastLatitude marks that no last position exists yet, so the
			// validity flag is shown only once one does.
			if (NetService2.locator.lastLatitude != Double.MAX_VALUE)
			{
				boolean ok = NetService2.locator.fixValid;
				if (ok)
					dataValidText.setText("SI");
				else
					dataValidText.setText("NO");
			}
			else
				dataValidText.setText("");


			if (NetService2.locator.lastLatitude != Double.MAX_VALUE)
				lastLatitudeText.setText(geo.formatLatitude(NetService2.locator.lastLatitude));
			else
				lastLatitudeText.setText("");

			if (NetService2.locator.lastLongitude != Double.MAX_VALUE)
				lastLongitudeText.setText(geo.formatLongitude(NetService2.locator.lastLongitude));
			else
				lastLongitudeText.setText("");




			// Maps the numeric state to a label: 2 and 3 share the same text, and any unlisted
			// value blanks the field.
			if (NetService2.locator.getGpsState() == 0) fixStatusText.setText("Sin señal de GPS");
			else if (NetService2.locator.getGpsState() == 1) fixStatusText.setText("Asistido por redes móviles");
			else if (NetService2.locator.getGpsState() == 2 || NetService2.locator.getGpsState() == 3) fixStatusText.setText("GPS funcionando");
			else if (NetService2.locator.getGpsState() == 4) fixStatusText.setText("GPS externo OK");
			else if (NetService2.locator.getGpsState() == 250) fixStatusText.setText("GPS ficticio");
			else if (NetService2.locator.getGpsState() == 254) fixStatusText.setText("GPS apagado");
			else if (NetService2.locator.getGpsState() == 255) fixStatusText.setText("Esperando GPS...");
			else fixStatusText.setText("");


			if (NetService2.locator.getAccuracy() == -1)
				accuracyText.setText("Sin datos");
			else
			{
				// The cast to long truncates, so an accuracy of 12.9 is shown as "12 metros".
				String texto = (long)NetService2.locator.getAccuracy()+" metros";
				accuracyText.setText(texto);

			}



			if (NetService2.locator.nmeaReceived == false)
			{
				sentencesText.setText("No recibido");
			}
			else
			{

				// Constellation flags carry an asterisk and come before sentence types; trim drops
				// the trailing space, so Galileo plus RMC gives "*GA RMC".
				String buff = "", sentenceText = "";

				if (NetService2.locator.hasBeidou) buff += "*BD ";
				if (NetService2.locator.hasGalileo) buff += "*GA ";
				if (NetService2.locator.hasGlonass) buff += "*GL ";

				if (NetService2.locator.hasGsa) buff += "GSA ";
				if (NetService2.locator.hasRmc) buff += "RMC ";
				if (NetService2.locator.hasGsv) buff += "GSV ";

				sentenceText = buff.trim();

				sentencesText.setText(sentenceText);
			}



			// actualizar la informacion sobre
			// el tiempo de la ultima lectura
			Format formatter = new SimpleDateFormat("dd/MM HH:mm:ss");
			// -1 means no fix time yet; the field is then left untouched. SimpleDateFormat formats
			// the long as epoch milliseconds.
			long epoch = CommandHandler.lastFixTime;

			if (epoch != -1)
			{
				lastFixTimeText.setText(formatter.format(epoch));
			}





			if (CommandHandler.satellitesVisible > -1) // ultimo dato satelites visibles < 0 es sin informacion
			{
				int localizados = CommandHandler.satellitesUsed;
				int visibles = CommandHandler.satellitesVisible;

				// Shows satellites used out of visible, for example "7 de 12".
				if (NetService2.locator.hasGsv)
					satelliteCountText.setText(localizados+ " de "+visibles);
				else
					satelliteCountText.setText("Sin datos"); // sin sentencias GSV no hay datos de satelites
			}



			epoch = CommandHandler.lastSentenceTime;
			if (epoch != -1)
			{
				lastTimeText.setText(formatter.format(epoch));
			}

		}


		// Runs whether or not a locator exists; the wait is divided by 1000 to show seconds.
		if (NetService2.autoReconnect2)
			tariffText.setText("");
		else
			tariffText.setText("Estado actual del tarifador:\nDistancia: "+NetService2.accumDist+" mts\nEspera: "+(float)(NetService2.accumWait/1000)+"s");



	}



	/**
	 * Clearing statusScreenActive tells the locator this screen is gone, and passing null drops
	 * every pending post on this handler.
	 */
	void stopUpdates(){
		if (NetService2.locator != null)
			NetService2.locator.statusScreenActive = false;
		handler.removeCallbacksAndMessages(null);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activ_tracking_alt);
		setScreenColor(Color.BLACK);


		final Context screen = this;


		// actionButton
		actionButton = (Button)findViewById(R.id.boton1);
		// The reset request is sent with this activity as its context.
		actionButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				NetService2.sendResetGps(screen);
			}
        });



		// views
 		latitudeText 		= (TextView)findViewById(R.id.v_1_1);
		longitudeText 		= (TextView)findViewById(R.id.v_1_2);

 		fixStatusText 		= (TextView)findViewById(R.id.v_1_3);
 		accuracyText 		= (TextView)findViewById(R.id.v_3_2);
 		sentencesText 		= (TextView)findViewById(R.id.v_3_3);

 		lastFixTimeText 	= (TextView)findViewById(R.id.v_2_1);
 		lastTimeText 		= (TextView)findViewById(R.id.v_2_2);
 		satelliteCountText 	= (TextView)findViewById(R.id.v_3_4);

 		dataValidText		= (TextView)findViewById(R.id.v_1_4);
 		lastLatitudeText	 		= (TextView)findViewById(R.id.v_2_4);
 		lastLongitudeText 		= (TextView)findViewById(R.id.v_2_6);

 		extraText		 	= (TextView)findViewById(R.id.extra_1);

 		tariffText	 		= (TextView)findViewById(R.id.pagos_1);


		startUpdates();
	}

	/**
	 * Stopping here as well as in onPause keeps the loop cancelled on every path that leaves the
	 * screen.
	 */
	protected void onStop()
	{
		stopUpdates();

		super.onStop();
	}

	protected void onResume() {
		super.onResume();
		startUpdates();
	}

	@Override
	protected void onPause() {
		stopUpdates();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopUpdates();
		super.onDestroy();
	}

}
