/*
 * Lists nearby stops from NetService2.stopList and opens Activ_Parada_Detalles for a stop tapped
 * in the list or typed into the search field. setup, run from onCreate, reads a large-text
 * preference, builds the views and starts a 500 ms handler loop. The loop asks for stops when none
 * has been requested yet or the last request is 30 seconds old. When stopsReady is set, it starts
 * an IP query and sends one local broadcast per request. The receiver copies stopList into the
 * static stops list, sorts it and shows it. The static instance field makes setup return early if
 * it is called again for the same activity; onDestroy clears it, stops the loop and unregisters
 * the receiver.
 */
package com.fensavel.gael_choferes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.droidsonroids.gif.GifImageView;

public class Activ_Paradas extends AppCompatActivity {
	/**
	 * Static list of NetService2.ConnectionInfo in display order; both the adapter and the
	 * item-click handler index into it.
	 */
	static List stops = new ArrayList();
	static boolean loaded = false;
	/**
	 * Holds the activity that last ran setup, so a second call for the same object does nothing.
	 */
	static Context instance = null;
	BroadcastReceiver receiver;
	TextView subtitleText;
	TextView statusText;
	TextView titleText;
	EditText searchInput;
	Button searchButton;
	LinearLayout resultsLayout;
	LinearLayout emptyLayout;
	GifImageView loadingGif;
	ListView listView = null;
	/**
	 * 0 sorts by name; any other value sorts by ascending distance, which is the starting mode.
	 */
	int sortMode = 1;
	Activ_Paradas.StopsAdapter adapter = null;
	/**
	 * Read from preferences in setup; applied only when a row view is first inflated.
	 */
	static boolean largeText = false;

	/**
	 * True once the current request's result has been broadcast; cleared when a new request goes
	 * out, which allows exactly one refresh per request.
	 */
	boolean updatePending;

	Handler handler = null;

	private BroadcastReceiver createReceiver() {

		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Activ_Paradas.this.refreshStops();
			}
		};
	}

	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Request the stops again when none was sent yet or the last request is 30 seconds old
			if (NetService2.stopsRequestTime == 0L || NetService2.toSeconds(NetService2.now() - NetService2.stopsRequestTime) >= 30L) {
				NetService2.requestStops();
				// Clearing the flag lets the answer to this request produce a new broadcast.
				updatePending = false;
			}

			if (!updatePending && NetService2.stopsReady) {
				updatePending = true;
				// The IP query is started alongside each stops broadcast; its result appears in
				// ipAddress, which is shown below.
				NetService2.requestIpQuery();

				Intent i = new Intent("act.paradas.cambio");
				LocalBroadcastManager.getInstance(Activ_Paradas.this).sendBroadcast(i);
			}

			// The status line stays hidden while ipAddress is empty, as it is after setup resets
			// it.
			if (NetService2.ipAddress.isEmpty()) {
				statusText.setVisibility(View.GONE);
			}
			else {
				Crypto.setHtmlText(statusText, NetService2.ipAddress);
				statusText.setVisibility(View.VISIBLE);
			}


			handler.postDelayed(this, 500L);
		}
	};

	void setup() {
		if (instance == this) {
			return;
		}
		instance = this;

		// Reads the "LetrasGrandesListaParadas" flag from the private "NetService2" preferences
		// file, defaulting to normal text.
		SharedPreferences prefs = getSharedPreferences("NetService2", MODE_PRIVATE);
		largeText = prefs.getBoolean("LetrasGrandesListaParadas", false);

		if (handler == null) {
			handler = new Handler();
		}

		// A zero time meets the poll's first condition, so stops are requested on the first run.
		NetService2.stopsRequestTime = 0L;

		stops.clear();
		NetService2.ipAddress = "";
		loaded = false;
		this.setContentView(R.layout.activ_paradas);
		statusText = findViewById(R.id.statusText);
		statusText.setVisibility(View.GONE);
		setBackgroundColor3(Color.BLACK);

		loadingGif = findViewById(R.id.loadingGif1);
		loadingGif.setGifImageResource(R.drawable.loading);
		this.useSoftwareLayer();
		titleText = findViewById(R.id.encabezado2);
		subtitleText = findViewById(R.id.subtitulo);
		searchInput = findViewById(R.id.searchInput);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// Only the Done action is handled; an empty query returns false and leaves the key
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String query = searchInput.getText().toString();
					if (query == null) {
						return false;
					}

					if (query.length() == 0) {
						return false;
					}

					// The vehicle request goes out before the detail screen opens, so that
					// screen's poll can pick up the result.
					NetService2.requestStopVehicles(query);
					Intent intent = new Intent(Activ_Paradas.this, Activ_Parada_Detalles.class);
					Activ_Paradas.this.startActivity(intent);
					return true;
				} else {
					return false;
				}
			}
		});
		resultsLayout = findViewById(R.id.resultsLayout);
		emptyLayout = findViewById(R.id.emptyLayout);
		searchButton = findViewById(R.id.searchButton);
		// Same behaviour as the keyboard Done action, but for a button press; an empty field does
		// nothing.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String query = Activ_Paradas.this.searchInput.getText().toString();
				if (query != null && query.length() != 0) {
					NetService2.requestStopVehicles(query);
					Intent intent = new Intent(Activ_Paradas.this, Activ_Parada_Detalles.class);
					Activ_Paradas.this.startActivity(intent);
				}
			}
		});
		this.styleButton(this.searchButton);
		this.setupList();
		this.updatePending = false;

		// Reuses an existing receiver, so the same object is registered again rather than a second
		// one.
		if (this.receiver == null) {
			this.receiver = this.createReceiver();
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("act.paradas.cambio"));

		handler.removeCallbacks(pollTask);
		// A delay of 0 runs the first poll at once instead of after 500 ms.
		handler.postDelayed(pollTask, 0L);
	}

	void useSoftwareLayer() {
		findViewById(R.id.loadingGif1).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	void styleButton(Button btn) {
		btn.setBackgroundResource(R.drawable.boton2);
		btn.setTextColor(Color.WHITE);
	}

	/**
	 * Runs on each broadcast: replaces stops with stopList, sorts it, redraws and reveals the
	 * results. Five stops give the subtitle "Paradas más cercanas (5):".
	 */
	void refreshStops() {
		this.stops.clear();

		for(int i = 0; i < NetService2.stopList.size(); ++i) {
			NetService2.ConnectionInfo stop = (NetService2.ConnectionInfo)NetService2.stopList.get(i);
			this.stops.add(stop);
		}

		this.sortStops();
		this.adapter.notifyDataSetChanged();
		this.emptyLayout.setVisibility(View.GONE);
		this.resultsLayout.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.VISIBLE);
		this.subtitleText.setText("Paradas más cercanas (" + this.stops.size() + "):");
	}

	/**
	 * With sortMode 0, names sort by String.compareTo, which is case-sensitive and lexicographic.
	 * Otherwise distances sort ascending, so a stop at 1.2 comes before one at 3.5.
	 */
	void sortStops() {
		Collections.sort(this.stops, new Comparator() {
			private int compareStops(NetService2.ConnectionInfo stop1, NetService2.ConnectionInfo stop2) {
				if (Activ_Paradas.this.sortMode == 0) {
					return stop1.name.compareTo(stop2.name);
				} else {
					return Double.compare(stop1.distance, stop2.distance);
				}
			}

			public int compare(Object ob1, Object ob2) {
				return this.compareStops((NetService2.ConnectionInfo)ob1, (NetService2.ConnectionInfo)ob2);
			}
		});
	}

	/**
	 * Returns early once a ListView exists, so the adapter and click listener are set up only once
	 * per activity.
	 */
	void setupList() {
		if (this.listView != null) {
			return;
		}

		this.listView = (ListView)this.findViewById(R.id.list);
		this.adapter = new Activ_Paradas.StopsAdapter(this);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The position maps straight into the sorted stops list, because the adapter shows
				// that list in the same order.
				NetService2.ConnectionInfo stop = (NetService2.ConnectionInfo)Activ_Paradas.stops.get(position);
				NetService2.requestStopVehicles(stop.name);
				Intent intent = new Intent(Activ_Paradas.this, Activ_Parada_Detalles.class);
				Activ_Paradas.this.startActivity(intent);
			}
		});
	}

	public void setBackgroundColor3(int color) {
		getWindow().getDecorView().setBackgroundColor(color);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setup();
	}

	public void onDestroy() {
		instance = null;

		super.onDestroy();
		// After this, handler is null, so a pollTask run still in progress would fail when it
		// reposts.
		if (handler != null) { handler.removeCallbacksAndMessages(null); }
			handler = null;

		if (this.receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		}

		this.receiver = null;
	}

	private static class StopsAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater inflater;

		public StopsAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Unlike the detail adapter, there is no pause gate; the row count is always the current
		 * size of stops.
		 */
		public int getCount() {
			return Activ_Paradas.stops.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return (long)position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = this.inflater.inflate(R.layout.activ_paradas_fila, parent, false);
				Activ_Paradas.StopsAdapter.StopItemHolder holder = new Activ_Paradas.StopsAdapter.StopItemHolder();
				holder.nameText = view.findViewById(R.id.restname);
				holder.addressText = view.findViewById(R.id.address);
				// Styles are set only on newly inflated rows; recycled rows keep the look they had
				// when they were created.
				if (largeText) {
					holder.nameText.setTextAppearance(this.context, android.R.style.TextAppearance_Large);
					holder.nameText.setTextColor(Color.BLACK);
					holder.nameText.setTypeface(null, Typeface.BOLD);
					holder.addressText.setTextAppearance(this.context, android.R.style.TextAppearance_Large);
					holder.addressText.setTextColor(Color.BLACK);
					holder.addressText.setTypeface(null, Typeface.BOLD);
				}

				view.setTag(holder);
			} else {
				view = convertView;
			}

			Activ_Paradas.StopsAdapter.StopItemHolder holder = (Activ_Paradas.StopsAdapter.StopItemHolder)view.getTag();
			if (position >= Activ_Paradas.stops.size()) {
				holder.nameText.setText("");
				holder.addressText.setText("");
			} else {
				NetService2.ConnectionInfo stop = (NetService2.ConnectionInfo)Activ_Paradas.stops.get(position);
				holder.nameText.setText(stop.name);
				// For a head vehicle of 7 and a non-empty address, the text is "En cabecera: 7"
				// followed by the address on a second line; an empty address leaves only the first
				// line.
				String address = "En cabecera: " + stop.headVehicle;
				if (!stop.address.isEmpty()) {
					address = address + "\n" + stop.address;
				}

				holder.addressText.setText(address);
			}

			return view;
		}

		static class StopItemHolder {
			TextView nameText;
			TextView addressText;

			StopItemHolder() {
			}
		}
	}
}
