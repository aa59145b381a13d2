/*
 * Shows a full-screen geographic notice that can appear over the lock screen and wake the device,
 * offering up to five slide-to-confirm buttons. The count, labels, styles and title come from
 * static fields in NetService2. Completing a slide vibrates, stores that slide's number (1 to 5)
 * in NetService2.geoResponse and finishes the activity. A local broadcast with action
 * ".Activ_GeoAvisos.cerrar_geoaviso" also closes it, and the back key is ignored, so those are the
 * ways the activity closes itself. A partial wake lock limited to geoTimeoutMs is taken in
 * onCreate; onDestroy releases it, unregisters the receiver and stops the tick loop.
 */
package com.fensavel.gael_choferes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ng.max.slideview.SlideView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_GeoAvisos extends androidx.appcompat.app.AppCompatActivity
{

	Context context;
	private BroadcastReceiver closeReceiver = null;


	/**
	 * Vibrates for 100 ms and writes the response before calling finish, so geoResponse already
	 * holds the chosen slide number when the activity closes.
	 */
	void vibrateAndClose(int response)
	{

		// vibrar
		Vibrator v = (Vibrator)
			getSystemService(Context.VIBRATOR_SERVICE);

		v.vibrate(100);



		NetService2.geoResponse = response;
		finish();
	}


	/**
	 * theme is pipe-separated as slide background|button background|stroke|text; an empty or
	 * missing part keeps the current colour, so "#FF0000||#000000" sets only the slide background
	 * and the stroke. Color.parseColor throws IllegalArgumentException on text it cannot parse.
	 */
	SlideView styleSlide(  SlideView instance, String theme)
	{
		String parts[] = theme.split("\\|");
		if (parts.length >= 1 && parts[0].length() > 0)
			instance.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor(parts[0])));
		if (parts.length >= 2 && parts[1].length() > 0)
			instance.setButtonBackgroundColor(ColorStateList.valueOf(Color.parseColor(parts[1])));
		if (parts.length >= 3 && parts[2].length() > 0)
			instance.setStokeColor(Color.parseColor(parts[2]));
		if (parts.length >= 4 && parts[3].length() > 0)
			instance.setTextColor(Color.parseColor(parts[3]));
		return instance;
	}



	public void setScreenColor(int color)
	{
		View decor = getWindow().getDecorView();
		decor.setBackgroundColor(color);
	}



	/**
	 * Pins the requested orientation to the one now on screen. The rotation alone cannot tell
	 * portrait from landscape because a device's natural orientation varies, so width and height
	 * are compared; for example ROTATION_90 on a 1920x1080 display gives LANDSCAPE.
	 */
	private void applyOrientation(Activity act) {
		Display disp = act.getWindowManager().getDefaultDisplay();
		int rotation = disp.getRotation();
		Point size = new Point();
		disp.getSize(size);

		int h = size.y;
		int w = size.x;

		switch (rotation)
		{
			case Surface.ROTATION_90:
				if (w > h)
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				if (h > w)
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				if (w > h)
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				if (h > w)
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}






	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate; nothing in this class sets it back.
		NetService2.inhibitFree = true;


		super.onCreate(savedInstanceState);

		context = this;

		setScreenColor(Color.WHITE);


		applyOrientation(this);


			// declarar el receptor de broadcast
		closeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		// registar para que llame al receptor (closeReceiver)
		// cuando llegue el broadcast con action=".Activ_GeoAvisos.cerrar_geoaviso"
		LocalBroadcastManager.getInstance(this).registerReceiver(
						closeReceiver,
						new IntentFilter(".Activ_GeoAvisos.cerrar_geoaviso"));



		// definir el layout
		setContentView(R.layout.activ_geoavisos);

		// crear el wake lock
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// If creating or acquiring the lock fails, the error is logged and onCreate continues;
		// onDestroy checks for null before releasing.
		wakeLock = null;
		if (powerManager != null) try
		{
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					 "com.fensavel.gael_choferes.Activ_GeoAvisos:___wakelock__");
			// The timed acquire releases the lock by itself after geoTimeoutMs, even if onDestroy
			// never runs.
			wakeLock.acquire(NetService2.geoTimeoutMs);
		}
		catch(Exception ex)
		{
			Log.e("NetService2", Log.getStackTraceString(ex));
		}




		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



		// Together these let the window show over the lock screen, turn the display on and keep it
		// on.
		int mFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // sobre insecure keyguard
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // lock screen
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // toggle flag
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

		Window window = getWindow();
		window.addFlags(mFlags);



				



		// ##################################################################
		// configurar los botones segun la configuracion recibida
		// ##################################################################



		// obtener las referencias a los 5 botones Slide
		SlideView instance1 = (SlideView)findViewById(R.id.slide1);
		SlideView instance2 = (SlideView)findViewById(R.id.slide2);
		SlideView instance3 = (SlideView)findViewById(R.id.slide3);
		SlideView instance4 = (SlideView)findViewById(R.id.slide4);
		SlideView instance5 = (SlideView)findViewById(R.id.slide5);



		// Slide 1 is always shown; each of slides 2 to 5 is shown only when geoSlideCount reaches
		// its number, so a count of 3 shows slides 1 to 3.
		if (NetService2.geoSlideCount < 2)
			instance2.setVisibility(View.GONE);
		else
			instance2.setVisibility(View.VISIBLE);

		if (NetService2.geoSlideCount < 3)
			instance3.setVisibility(View.GONE);
		else
			instance3.setVisibility(View.VISIBLE);

		if (NetService2.geoSlideCount < 4)
			instance4.setVisibility(View.GONE);
		else
			instance4.setVisibility(View.VISIBLE);

		if (NetService2.geoSlideCount < 5)
			instance5.setVisibility(View.GONE);
		else
			instance5.setVisibility(View.VISIBLE);


		// setear las etiquetas solo si vinieron configuradas

		if (NetService2.buttonLabels[1] != null) instance1.setText(NetService2.buttonLabels[1]);
		if (NetService2.buttonLabels[2] != null) instance2.setText(NetService2.buttonLabels[2]);
		if (NetService2.buttonLabels[3] != null) instance3.setText(NetService2.buttonLabels[3]);
		if (NetService2.buttonLabels[4] != null) instance4.setText(NetService2.buttonLabels[4]);
		if (NetService2.buttonLabels[5] != null) instance5.setText(NetService2.buttonLabels[5]);



		// A null style leaves the look defined in the layout.
		if (NetService2.geoSlideStyles[1] != null) instance1 = styleSlide(instance1, NetService2.geoSlideStyles[1]);
		if (NetService2.geoSlideStyles[2] != null) instance2 = styleSlide(instance2, NetService2.geoSlideStyles[2]);
		if (NetService2.geoSlideStyles[3] != null) instance3 = styleSlide(instance3, NetService2.geoSlideStyles[3]);
		if (NetService2.geoSlideStyles[4] != null) instance4 = styleSlide(instance4, NetService2.geoSlideStyles[4]);
		if (NetService2.geoSlideStyles[5] != null) instance5 = styleSlide(instance5, NetService2.geoSlideStyles[5]);

		
		// establecer el titulo
		setTitle(NetService2.geoNoticeTitle);


		// cableo el evento onComplete para cuando se completa
		// el "slide"
		instance1.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideView slideView) {
				vibrateAndClose(1);
			}
		});
		instance2.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideView slideView) {
				vibrateAndClose(2);
			}
		});
		instance3.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideView slideView) {
				vibrateAndClose(3);
			}
		});
		instance4.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideView slideView) {
				vibrateAndClose(4);
			}
		});
		instance5.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideView slideView) {
				vibrateAndClose(5);
			}
		});





		// ###########################################
		// comenzar contador de repetición
		// ###########################################


		elapsedTicks = 0;
		// Restarts the 200 ms tick counter from zero, with any earlier post removed first.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable, 0);



	}



	int elapsedTicks;
	boolean hasAlarm;
	Vibrator vibrator;
	Handler handler = new Handler();
	// wake lock
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;


	/**
	 * Only counts elapsed 200 ms ticks and reschedules itself until onDestroy clears the handler.
	 */
	private Runnable tickRunnable = new Runnable(){
		public void run(){

			elapsedTicks++;
			handler.postDelayed(this, 200);

		}
	};








	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);


		// matar el wakelock


		if (wakeLock != null && wakeLock.isHeld() == true)
			wakeLock.release();
		wakeLock = null;



		// Stops the tick loop.
		handler.removeCallbacksAndMessages(null);

		if (hasAlarm)
			vibrator.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on resume, so a title changed in NetService2 while the activity was paused is
		// shown.
		setTitle(NetService2.geoNoticeTitle);
	}

	/**
	 * The empty body swallows the back key, leaving a slide or the close broadcast as the ways to
	 * dismiss the notice.
	 */
	@Override
	public void onBackPressed()
	{
		// evitar cerrar con el botón back
	}

}
