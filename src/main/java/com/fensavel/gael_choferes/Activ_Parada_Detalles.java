/*
 * Shows the vehicles registered at the stop held in NetService2.selectedStop. A handler loop runs
 * every 500 ms and asks for the stop's vehicles again once the last request is 30 seconds old.
 * When NetService2.detailReady is set, it sends one local broadcast per request; the receiver then
 * copies NetService2.stopVehicles into the shared mobiles list and replaces the loading animation
 * with the list. The static paused flag is set in onCreate and onResume and cleared only by a
 * refresh, so the adapter shows no rows until data has arrived.
 */
package com.fensavel.gael_choferes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.droidsonroids.gif.GifImageView;

public class Activ_Parada_Detalles extends AppCompatActivity {
	/**
	 * While true, the adapter reports zero rows and hands back convertView untouched.
	 */
	static boolean paused;
	/**
	 * Allows only one broadcast per request cycle; the poll clears it whenever it sends a new
	 * request.
	 */
	static boolean cambioSent;
	/**
	 * Static list of NetService2.CachedEntry that the adapter reads; rebuilt on each refresh and
	 * emptied on create, resume and destroy.
	 */
	static List mobiles = new ArrayList();
	Context context = null;
	TextView headerText;
	TextView titleText;
	TextView subtitleText;
	TextView countText;
	BroadcastReceiver receiver;
	ListView listView = null;
	Activ_Parada_Detalles.ParadaDetallesAdapter adapter = null;
	GifImageView loadingGif;
	LinearLayout infoLayout;

	Handler handler = new Handler();

	private BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Activ_Parada_Detalles.this.refreshMobiles();
			}
		};
	}

	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Request the details again once the last request is 30 seconds old
			if (NetService2.toSeconds(NetService2.now() - NetService2.detailRequestTime) >= 30L) {
				// Clearing this here lets the result of the new request trigger a fresh broadcast.
				cambioSent = false;
				NetService2.requestStopVehicles(NetService2.selectedStop);
			}
			// Without the cambioSent guard, refreshMobiles would run again every 500 ms for as
			// long as detailReady stays true.
			if (!cambioSent && NetService2.detailReady) {
				cambioSent = true;
				Intent i = new Intent("act.parada.detalles.cambio");
				LocalBroadcastManager.getInstance(Activ_Parada_Detalles.this.context).sendBroadcast(i);
			}
			// Reschedules itself, so the loop keeps running until onDestroy removes the handler's
			// callbacks.
			handler.postDelayed(this, 500L);
		}
	};

	void useSoftwareLayer() {
		View loadingView = findViewById(R.id.loadingGif1);
		loadingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Called by the receiver: copies every cached entry, unpauses the adapter, redraws, and swaps
	 * the loading views for the list. For example, three entries give "Móviles registrados en
	 * total: 3", while none gives the empty-stop message.
	 */
	void refreshMobiles() {
		mobiles.clear();

		for(int i = 0; i < NetService2.stopVehicles.size(); ++i) {
			NetService2.CachedEntry mobile = (NetService2.CachedEntry)NetService2.stopVehicles.get(i);
			mobiles.add(mobile);
		}

		// This must come before notifyDataSetChanged, or getCount would still return 0 and the
		// list would stay empty.
		paused = false;
		this.adapter.notifyDataSetChanged();
		titleText.setText("Detalle de los móviles en " + NetService2.selectedStop + ":");

		headerText.setVisibility(View.GONE);
		loadingGif.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);

		if (mobiles.size() == 0) {
			countText.setText("No hay móviles registrados en este momento en la parada.");
		}
		else {
			countText.setText("Móviles registrados en total: " + Long.toString(mobiles.size()));

		}

	}

	/**
	 * Each call builds a new adapter; the list stays hidden until the first refresh makes it
	 * visible.
	 */
	void setupList() {
		if (this.listView == null) {
			this.listView = (ListView)this.findViewById(R.id.list22);
		}

		this.listView.setVisibility(View.GONE);
		this.adapter = new Activ_Parada_Detalles.ParadaDetallesAdapter(this );
		this.listView.setAdapter(this.adapter);
	}

	public void setBackgroundColor2(int color) {
		getWindow().getDecorView().setBackgroundColor(color);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Set before the views exist so that the adapter created in setupList starts with zero
		// rows.
		paused = true;
		mobiles.clear();

		Activ_Parada_Detalles.super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		this.context = this;
		this.setContentView(R.layout.activ_paradas_detalles);

		loadingGif = findViewById(R.id.loadingGif1);
		loadingGif.setGifImageResource(R.drawable.loading);
		useSoftwareLayer();
		setBackgroundColor2(Color.BLACK);

		headerText = findViewById(R.id.encabezado);
		titleText = findViewById(R.id.titulo);
		subtitleText = findViewById(R.id.encabezado);
		countText = findViewById(R.id.cuentamobiles);
		countText.setText("");

		setupList();

		infoLayout = findViewById(R.id.infolayout);

		cambioSent = false;
		this.receiver = createReceiver();
		// Listens for the same action string that pollTask sends.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.parada.detalles.cambio"));

		// Removing any pending copy first keeps a single poll loop running.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 500L);
	}

	public void onDestroy() {
		this.context = null;
		Activ_Parada_Detalles.super.onDestroy();

		if (this.receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		}

		mobiles.clear();
		paused = true;

		// After this, handler is null, so any pollTask run still in flight would fail when it
		// reposts.
		if (handler != null) { handler.removeCallbacksAndMessages(null); }
			handler = null;
	}

	/**
	 * Puts the screen back into its loading state each time it returns to the foreground. Zeroing
	 * detailRequestTime resets the timestamp that the poll's 30-second check measures against.
	 */
	public void onResume() {
		paused = true;
		Activ_Parada_Detalles.super.onResume();

		mobiles.clear();
		titleText.setText("");
		countText.setText("");
		infoLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		headerText.setVisibility(View.VISIBLE);
		loadingGif.setVisibility(View.VISIBLE);
		NetService2.detailRequestTime = 0L;
	}

	/**
	 * Static, so it reads the activity's state only through the static paused and mobiles fields.
	 */
	private static class ParadaDetallesAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ParadaDetallesAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (paused) {
				return 0;
			}
			else {
				return mobiles.size();
			}
		}

		/**
		 * Returns the position itself, not the entry.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return (long)position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (paused) {
				// While paused, getCount returns 0, so rows are not normally requested here.
				return convertView;
			}
			else {
				if (convertView == null) {
					view = this.inflater.inflate(R.layout.activ_paradas_detalles_fila, parent, false);
					Activ_Parada_Detalles.ParadaDetallesAdapter.ItemHolder holder = new Activ_Parada_Detalles.ParadaDetallesAdapter.ItemHolder();
					holder.label = view.findViewById(R.id.mobileinfo);
					view.setTag(holder);
				} else {
					view = convertView;
				}

				Activ_Parada_Detalles.ParadaDetallesAdapter.ItemHolder holder = (Activ_Parada_Detalles.ParadaDetallesAdapter.ItemHolder)view.getTag();
				// Guards against the list asking for a row after mobiles has shrunk; such a row is
				// blanked.
				if (position >= mobiles.size()) {
					holder.label.setText("");
				} else {
					NetService2.CachedEntry mobile = (NetService2.CachedEntry) mobiles.get(position);
					// Numbering is 1-based; position 0 with label "A" gives "1º) A".
					String labelText = Long.toString(position + 1) + "º) " + mobile.label;
					// Only a negative value of exactly 1 adds the suffix.
					if (mobile.negative == 1L) {
						labelText += " (De negativo)";
					}

					holder.label.setText(labelText);
				}

				return view;
			}
		}

		static class ItemHolder {
			TextView label;

			ItemHolder() {
			}
		}
	}
}
