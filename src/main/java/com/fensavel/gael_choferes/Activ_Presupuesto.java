/*
 * Quotes a trip fare from the device's GPS position to a street address, and offers two quick
 * price calculators. Street and locality data are read from XML files at start-up, and
 * autocomplete pickers store the chosen codes in NetService2 fields. A search starts a background
 * thread that polls NetService2 status fields through the address lookup, budget check and route
 * request, then parses the route JSON into routeList and the fare, distance and time texts. The
 * thread reports each outcome as a local broadcast to resultReceiver, which opens the map activity
 * or shows a message dialog.
 */
package com.fensavel.gael_choferes;

import model.DriverItem;
import app.ui.GeoPoint;
import app.ui.RouteInfo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_Presupuesto extends AppCompatActivity implements MessageDialog.ResultListener
{
	Button localitiesButton;
	Button searchButton;
	Button clearButton;
	AutoCompleteTextView streetInput;
	AutoCompleteTextView localityInput;
	EditText numberInput;
	BroadcastReceiver resultReceiver;
	/**
	 * Holds the one progress dialog on screen, and null means none is showing, so show and dismiss
	 * can be called from several paths without stacking or double-dismissing.
	 */
	private ProgressDialog m_ProgressDialog = null;
	Context context = this;
	/**
	 * Filled with the result actions in onCreate and registered together with resultReceiver, so
	 * each outcome broadcast by calculateRoute reaches the receiver.
	 */
	IntentFilter actionFilter = new IntentFilter();
	String lastAddress = "";
	
	/**
	 * Decodes an encoded polyline. Each character minus 63 gives 5 data bits plus a continuation
	 * bit (32), the low bit of the assembled value selects the sign, and the rest is a delta added
	 * to the running lat or lng; totals are divided by 100000. For example "A@": 'A'-63=2 gives
	 * lat += 1, then '@'-63=1 is odd, so lng += ~0 = -1, giving one point at (0.00001, -0.00001).
	 * An empty string yields an empty list.
	 */
	private List decodePolyline(String encoded)
	{
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;
		int shift = 0;
		int result = 0;
		int b;
		List poly = new ArrayList();
		// Each pass consumes one latitude and one longitude, so a string that ends in the middle
		// of a pair makes charAt throw StringIndexOutOfBoundsException.
		while (index<len)
		{
			do
			{
				++index;
				b = encoded.charAt(index-1)-63;
				result |= (b&31)<<shift;
				shift += 5;
			}
			while (b>=32);
			// An odd value means negative: 3 becomes ~1 = -2, while 4 becomes 2.
			lat += ((result&1)!=0 ? ~(result>>1) : (result>>1));
			// shift and result must be zeroed before the next value, because the loop ORs new
			// chunks into result at the current shift.
			shift = 0;
			result = 0;
			do
			{
				++index;
				b = encoded.charAt(index-1)-63;
				result |= (b&31)<<shift;
				shift += 5;
			}
			while (b>=32);
			lng += ((result&1)!=0 ? ~(result>>1) : (result>>1));
			shift = 0;
			result = 0;
			// Summing as ints keeps the running totals exact; only the copy used for each point is
			// divided by 100000.
			double cdlat = (double)lat;
			cdlat /= 100000.0;
			double cdlng = (double)lng;
			cdlng /= 100000.0;
			NotifierHelper np = new NotifierHelper(cdlat,cdlng);
			poly.add(np);
		};
		return(poly);
	}

	/**
	 * Accepts an optional minus, one or more digits and an optional fraction with at least one
	 * digit after the dot, so "12", "-3" and "1.5" match while "", "1." and " 12" do not; a null
	 * argument throws NullPointerException.
	 */
	public static boolean isNumeric(String mystring)
	{
		if (mystring.matches("-?\\d+(\\.\\d+)?"))
		{
			return(true);
		};
		return(false);
	}
	
	/**
	 * Builds a one-element list holding a RouteInfo from the route JSON and also writes the fare,
	 * distance and time display texts into NetService2. Missing slat, slng, elat or elng makes
	 * getDouble throw JSONException, which calculateRoute turns into the json error broadcast.
	 */
	private List parseRouteJson(String data) throws JSONException
	{
		JSONObject root = new JSONObject(data);
		List rinfo = new ArrayList();
		RouteInfo ri = new RouteInfo();
		// An empty or absent dirInicio or dirFin falls back to a fixed label; otherwise the value
		// goes through Crypto.decodeBase64 and becomes a String in the platform default charset.
		String sdt = root.optString("dirInicio","");
		if (sdt.length()==0)
		{
			ri.startAddress = "Punto inicial";
		}
		else
		{
			ri.startAddress = new String(Crypto.decodeBase64(sdt));
		};
		sdt = root.optString("dirFin","");
		if (sdt.length()==0)
		{
			ri.endAddress = "Punto final";
		}
		else
		{
			ri.endAddress = new String(Crypto.decodeBase64(sdt));
		};
		ri.startPoint = new NotifierHelper(root.getDouble("slat"),root.getDouble("slng"));
		ri.endPoint = new NotifierHelper(root.getDouble("elat"),root.getDouble("elng"));
		ri.routePoints = decodePolyline(new String(Crypto.decodeBase64(root.optString("polylines",""))));
		rinfo.add(ri);
		// time and dist default to -1 when absent; then the texts read "-1 mts" and "0 min", and
		// -1 divided by any unit above 1 truncates to 0 units.
		int tmv = root.optInt("time",-1);
		int dst = root.optInt("dist",-1);
		int unitDistance = 0;
		// An integer fareDistanceText sets the metres per charged unit; when it is absent,
		// non-numeric or "0", fareDistance is used, and a zero there leaves units at 0 so only the
		// base fare is charged.
		if (isNumeric(NetService2.fareDistanceText))
		{
			unitDistance = Integer.parseInt(NetService2.fareDistanceText);
		};
		int units;
		if (unitDistance==0)
		{
			units = NetService2.fareDistance != 0 ? dst/NetService2.fareDistance : 0;
		}
		else
		{
			units = dst/unitDistance;
		};
		// Worked example: dist 2350 with a unit of 100 gives 23 units (integer division drops the
		// 50 m); at unitPrice 5 and baseFare 40 that is 155.0, a whole amount, so pattern "'$' 0"
		// prints "$ 155", while 155.5 uses "'$' 0.00" and prints "$ 155.50", with the separator of
		// the default locale.
		float res = (((float)units)*NetService2.unitPrice)+NetService2.baseFare;
		String precise = "'$' 0.00";
		if ((res%1)==0.0)
		{
			precise = "'$' 0";
		};
		DecimalFormat df = new DecimalFormat(precise);
		df.setMaximumFractionDigits(2);
		NetService2.fareText = df.format(res);
		// A second amount from the alternative unit price and base fare is appended after a slash
		// when either differs from the primary pair, e.g. "$ 155/$ 180"; it reuses the pattern
		// chosen for the first amount.
		if (NetService2.altUnitPrice!=NetService2.unitPrice)
		{
			res = (((float)units)*NetService2.altUnitPrice)+NetService2.altBaseFare;
			NetService2.fareText = NetService2.fareText+"/"+df.format(res);
		}
		else if (NetService2.baseFare!=NetService2.altBaseFare)
		{
			res = (((float)units)*NetService2.altUnitPrice)+NetService2.altBaseFare;
			NetService2.fareText = NetService2.fareText+"/"+df.format(res);
		}
		df = new DecimalFormat("0.00");
		df.setMaximumFractionDigits(2);
		// 1000 m or more is shown in km with two decimals, e.g. 2350 gives "2.35 kms"; shorter
		// distances stay in whole metres.
		if (dst>=1000)
		{
			NetService2.distanceText = df.format(dst/1000.0)+" kms";
		}
		else
		{
			NetService2.distanceText = dst+" mts";
		};
		// The time is rounded up to whole minutes: 125 gives 2 plus 1 for the remainder, "3 min",
		// while 120 gives exactly "2 min".
		int mnutos = 0;
		if ((tmv%60)>0)
		{
			mnutos = 1;
		};
		mnutos += (tmv/60);
		NetService2.routeTimeText = mnutos+" min";
		return(rinfo);
	}
	
	void setButtonBackground(Button b)
	{
		b.setBackgroundResource(R.drawable.button_normal);
	}
	
	/**
	 * Starts a quote for the typed street and number; an empty street shows a message and sends
	 * nothing, while an empty number sends the trimmed street alone.
	 */
	void searchRoute()
	{
		if (streetInput.getText().toString().length()==0)
		{
			showMessage(0,"Especifique el nombre de la calle","Debe especificar el nombre de la calle.");
			return;
		};
		showProgressDialog();
		// addressStatus is set to 255 before the request so the polling in calculateRoute waits
		// for this lookup instead of reading the previous result.
		NetService2.addressStatus = 255;
		lastAddress = streetInput.getText().toString().trim()+" "+numberInput.getText().toString().trim();
		lastAddress = lastAddress.trim();
		// The codes stored by the street and locality pickers narrow the lookup; both are "" after
		// onCreate or the clear button.
		NetService2.requestAddress(lastAddress,NetService2.streetCode,NetService2.localityCode);
		calculateRoute();
	}

	/**
	 * Runs the whole quote off the main thread: wait for the address, request the budget check,
	 * validate GPS and destination, request the route, parse it, and report every outcome as one
	 * local broadcast. Each failure path dismisses the progress dialog itself; on success the
	 * receiver dismisses it before opening the map.
	 */
	void calculateRoute()
	{
		Thread check = new Thread(new Runnable()
		{
			public void run()
			{
				// a single countdown is shared by all the waits below
				int i = 200;
				// Each pass sleeps 100 ms, so the 200 steps give about 20 s for the address and
				// budget waits together; running out sends the noanswer action.
				while (NetService2.addressStatus==255)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					};
					--i;
					if (i==0)
					{
						dismissProgressDialog();
						sendLocalBroadcast(new Intent("act.pres.dir.noanswer"));
						return;
					};
				};
				// Only status 1 counts as a found address; any other value sends the failure
				// action, whose message shows addressError when one is set.
				if (NetService2.addressStatus!=1)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.dir.fallo"));
					return;
				};
				// The loop waits while budgetStatus is -1; afterwards only 0 continues, and any
				// other value sends nopres.
				NetService2.requestBudgetCheck();
				while (NetService2.budgetStatus==-1)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					};
					--i;
					if (i==0)
					{
						dismissProgressDialog();
						sendLocalBroadcast(new Intent("act.pres.dir.noanswer"));
						return;
					};
				};
				if (NetService2.budgetStatus!=0)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.nopres"));
					return;
				};
				// A null location is reported as GPS off before the destination is parsed, while a
				// latitude of exactly -1 is read as no fix yet.
				if (NetService2.gpsLocation==null)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.gps.apagado"));
					return;
				};
				GeoPoint destino = new GeoPoint();
				try
				{
					// destLatitude and destLongitude must be integer strings given as raw values
					// to set; a non-numeric or null string lands in the catch and reports the
					// address failure.
					destino.set(Long.parseLong(NetService2.destLatitude),Long.parseLong(NetService2.destLongitude));
				}
				catch (Exception e)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.dir.fallo"));
					return;
				};
				if (NetService2.gpsLocation.getLatitude()==-1)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.gps.nofix"));
					return;
				};
				GeoPoint origen = new GeoPoint();
				try
				{
					// The position is given in degrees as floats, and the raw values read back
					// from both GeoPoints are what requestRoute and the success broadcast carry.
					origen.setFromDegrees((float)NetService2.gpsLocation.getLatitude(),(float)NetService2.gpsLocation.getLongitude());
				}
				catch (Exception e)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.dir.fallo"));
					return;
				};
				NetService2.requestRoute(origen.getLatRaw(),origen.getLonRaw(),destino.getLatRaw(),destino.getLonRaw());
				// j starts at the progress value seen just after the request, and i continues from
				// whatever the first two waits left, so a slow address lookup shortens the route
				// wait until the server reports progress.
				int j = NetService2.routeProgress;
				while (NetService2.routeStatus==-1)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					};
					// progress from the server restarts the countdown
					if (j!=NetService2.routeProgress)
					{
						j = NetService2.routeProgress;
						i = 200;
					};
					--i;
					if (i==0)
					{
						dismissProgressDialog();
						sendLocalBroadcast(new Intent("act.pres.dir.noanswer"));
						return;
					};
				};
				// Only routeStatus 0 succeeds; parseRouteJson then fills routeList and the fare
				// texts, so they are set before act.pres.ok is sent.
				if (NetService2.routeStatus!=0)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.dir.fallo"));
					return;
				};
				try
				{
					NetService2.routeList = parseRouteJson(NetService2.routeJson);
				}
				catch (JSONException ex)
				{
					dismissProgressDialog();
					sendLocalBroadcast(new Intent("act.pres.dir.problema.ruta.json"));
					return;
				};
				// The four raw coordinates ride in the extras so the receiver can hand them to
				// Activ_Mapa under the same keys.
				Intent actIntent = new Intent("act.pres.ok");
				actIntent.putExtra("g_origen_alat",origen.getLatRaw());
				actIntent.putExtra("g_origen_along",origen.getLonRaw());
				actIntent.putExtra("g_destino_alat",destino.getLatRaw());
				actIntent.putExtra("g_destino_along",destino.getLonRaw());
				sendLocalBroadcast(actIntent);
			}
		});
		check.start();
	}

	/**
	 * Shows a non-cancelable message dialog tagged "msg_id_" plus idFrag. A dialog already showing
	 * under that tag is dismissed first, so messages with the same id replace each other instead
	 * of stacking; every call in this class uses id 0.
	 */
	public void showMessage(int idFrag, String title, String msg)
	{
		MessageDialog dialog = new MessageDialog();
	    Bundle arguments = new Bundle();
		arguments.putBoolean("is_question",false);
		arguments.putString("title",title);
    	arguments.putString("message",msg);
    	arguments.putInt("id",idFrag);
   		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
   		DialogFragment previous = (DialogFragment)getSupportFragmentManager().findFragmentByTag("msg_id_"+idFrag);
   		if (previous!=null)
   		{
      		previous.dismiss();
   			transaction.remove(previous);
   		};
   		transaction.addToBackStack(null);
   		dialog.setArguments(arguments);
   		dialog.setCancelable(false);
   		dialog.show(getSupportFragmentManager(),"msg_id_"+idFrag);
	}	
	
	/**
	 * Creates and shows the dialog only when none is held, so the search button and the list click
	 * can both call it without opening a second one.
	 */
	void showProgressDialog()
	{
		if (m_ProgressDialog==null)
		{
			m_ProgressDialog = Crypto.createProgressDialog(this,"Calculando ruta","Esta operación puede durar un momento. Espere...");
			m_ProgressDialog.show();
		};
	}
	
	/**
	 * Does nothing when no dialog is held; clearing the field lets the next showProgressDialog
	 * create a fresh one.
	 */
	void dismissProgressDialog()
	{
		if (m_ProgressDialog!=null)
		{
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		};
	}
	
	/**
	 * Walks the pull events looking for start tags named "d". With solvel true, the first such
	 * tag's "p" attribute becomes localityPrice and parsing stops; otherwise each "d" tag is
	 * handed to NetService2.parseStreetEntry at the parser's current position. A
	 * NumberFormatException ends parsing silently; other exceptions, including a missing "p"
	 * attribute, are printed and also end it.
	 */
	public void parseXml(XmlPullParser parser, boolean solvel)
	{
		int ev;
		String eln;
		try
		{
			ev = parser.getEventType();
			while (ev!=XmlPullParser.END_DOCUMENT)
			{
				eln = parser.getName();
				// The event type is tested first, so the name, which is null for text events, is
				// only compared on start tags.
				if (ev==XmlPullParser.START_TAG && eln.equals("d"))
				{
					try
					{
						if (solvel)
						{
							NetService2.localityPrice = Float.parseFloat(parser.getAttributeValue(null,"p"));
							break;
						}
						else
						{
							NetService2.parseStreetEntry(parser);
						}
					}
					catch (NumberFormatException e)
					{
						return;
					}
				};
				ev = parser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at an absolute path through parseXml inside runOnUiThread. Because onCreate
	 * already runs on the main thread, runOnUiThread runs it at once, so both files are parsed
	 * before the views are wired; any error is only printed.
	 */
	void loadXmlFile(String filename, boolean solvel)
	{
		final String ch = filename;
		final boolean sl = solvel;
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					FileInputStream fis = new FileInputStream(ch);
					XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = parserFactory.newPullParser();
					// A null encoding lets the parser detect it from the document.
					parser.setInput(fis,null);
					parseXml(parser,sl);
					fis.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				};
			}
		});
	}
	
	/**
	 * Callable from the calculateRoute thread; LocalBroadcastManager delivers the intent on the
	 * main thread, where resultReceiver can show dialogs and start activities.
	 */
	void sendLocalBroadcast(Intent bintent)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(bintent);
	}
	
	// esto va por la interface MessageDialog
	@Override
	public void onResult(int id, int rslt)
	{
	}
	// fin del MessageDialog

	public void setWindowBackground(int color)
	{
		// setear un color sin imagen de fondo en la ventana
		// de setContentView(...)
		getWindow().getDecorView().setBackgroundColor(color);
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// permitir que se despliegue automáticamente la lista de coincidencias si ya
		// hay una dirección indicada
    	Handler mHandler = new Handler();
    	// Posting defers the check to a later main-thread message, after attachment has finished,
    	// so the drop-down is shown with the view in its window.
    	mHandler.post(new Runnable()
		{
			public void run()
			{
   				if (streetInput.getText().toString().length()>0)
   				{
   					streetInput.showDropDown();
   					streetInput.setSelectAllOnFocus(true);
   					streetInput.requestFocus();
   				};
			}
		 });
	}
	
	/**
	 * Resets the address filters in NetService2, loads the street and locality data, wires the
	 * inputs and calculators, and registers resultReceiver until onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activ_presupuesto);
		setWindowBackground(Color.BLACK);
		// Clearing the codes and filter flag means a new screen never narrows a search with a
		// street or locality picked on an earlier visit.
		NetService2.streetCode = "";
		NetService2.localityCode = "";
		NetService2.addressFilterSet = false;
		// cargar el xml de calles y localidades
		loadXmlFile(context.getFilesDir().toString()+"/urb_data.xml",false);
		// loc_data.xml is read with solvel true, so only its first "d" tag's price is kept, for
		// the metres calculator below.
		loadXmlFile(context.getFilesDir().toString()+"/loc_data.xml",true);
		localitiesButton = (Button)findViewById(R.id.activpresupuesto_button_localidades);
		searchButton = (Button)findViewById(R.id.activpresupuesto_button_buscar);
		clearButton = (Button)findViewById(R.id.activpresupuesto_button_clear);
		setButtonBackground(localitiesButton);
		setButtonBackground(searchButton);
		localitiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Activ_Presupuesto.this,Activ_Localidades.class);
				startActivity(intent);
			}
		});
		numberInput = (EditText)findViewById(R.id.activpresupuesto_edittext_altura);
		numberInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
		        // Enter key-down from a hardware keyboard or the Done or Next action from the soft
		        // keyboard starts the search; event is null for soft-keyboard actions, hence the
		        // null check before reading it.
		        if (((event!=null) && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER) && (event.getAction()==KeyEvent.ACTION_DOWN)) || (actionId==EditorInfo.IME_ACTION_DONE) || (actionId==EditorInfo.IME_ACTION_NEXT))
		        {
		        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        	imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
	        		searchRoute();
		        	return(true);
		        };
				return(false);
			}
		});
		streetInput = (AutoCompleteTextView)findViewById(R.id.activpresupuesto_automcompletetextview_calle);
		final SuggestionAdapter adapter = new SuggestionAdapter(this,android.R.layout.simple_dropdown_item_1line);
		streetInput.setAdapter(adapter);
		// Suggestions are requested from the first typed character.
		streetInput.setThreshold(1);
		streetInput.setSelectAllOnFocus(true);
		streetInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		streetInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				streetInput.setSelected(true);
			}
		});
   		if (streetInput.getText().toString().length()>0)
   		{
   			streetInput.showDropDown();
   			streetInput.setSelectAllOnFocus(true);
   		};
		streetInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A picked item shows as its name plus the detail in parentheses when detail is
				// non-empty, e.g. "Name (Area)". An isAddress item is a full destination and
				// starts the quote at once by code; any other item is a street whose code is
				// stored while the field is locked and focus moves to the number, so searchRoute
				// later sends street and number with that code.
				DriverItem item = adapter.getItem(position);
				if (item!=null)
				{
					String sname = item.getName();
					if (item.getDetail().length()>0)
					{
						sname = sname+" ("+item.getDetail()+")";
					};
					streetInput.setText(sname);
					if (item.isAddress())
					{
						showProgressDialog();
						// Same order as searchRoute: status to 255 before the request so the new
						// thread polls for this answer.
						NetService2.addressStatus = 255;
						lastAddress = item.getName();
						NetService2.requestAddressByCode(item.getName(),item.getCode(),"0","");
						calculateRoute();
					}
					else
					{
						numberInput.requestFocus();
						// The street field stays disabled until the clear button re-enables it,
						// keeping its text in step with the stored streetCode.
						streetInput.setEnabled(false);
						NetService2.streetCode = item.getCode();
						NetService2.addressFilterSet = true;
					}
				}
			}
		});
		localityInput = (AutoCompleteTextView)findViewById(R.id.activpresupuesto_automcompletetextview_localidad);
		final SuggestionAdapter localityAdapter = new SuggestionAdapter(this,android.R.layout.simple_dropdown_item_1line);
		localityInput.setAdapter(localityAdapter);
		localityInput.setThreshold(1);
		localityInput.setSelectAllOnFocus(true);
		localityInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		localityInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				localityInput.setSelected(true);
				// Tapping the locality field alone sets addressFilterSet, even before a locality
				// is chosen.
				NetService2.addressFilterSet = true;
			}
		});
   		if (localityInput.getText().toString().length()>0)
   		{
   			localityInput.showDropDown();
   			localityInput.setSelectAllOnFocus(true);
   		};
		localityInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DriverItem item = localityAdapter.getItem(position);
				if (item!=null)
				{
					String sname = item.getName();
					if (item.getDetail().length()>0)
					{
						sname = sname+" ("+item.getDetail()+")";
					};
					localityInput.setText(sname);
					// localityCode is read by the lookup in searchRoute; unlike the street pick,
					// this field stays editable.
					NetService2.localityCode = item.getCode();
				}
			}
	 	});
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchRoute();
			}
		});
		// Undoes both pickers: codes and filter flag return to their onCreate state, and the
		// street field is re-enabled and refocused.
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NetService2.streetCode = "";
				NetService2.localityCode = "";
				NetService2.addressFilterSet = false;;
				localityInput.setText("");
				streetInput.setText("");
				streetInput.setEnabled(true);
				numberInput.setText("");
				streetInput.requestFocus();
			}
		});
		EditText distanceField = (EditText)findViewById(R.id.activpresupuesto_et_cantidad_metros);
		final TextView priceResult = (TextView)findViewById(R.id.activpresupuesto_tv_resultado_km);
		// Metres calculator: the entry times localityPrice from loc_data.xml, e.g. 250 at 0.5
		// gives "$125.00". The result is blanked first, so an empty or non-numeric entry leaves it
		// blank.
		distanceField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			      try
			      {
			    	  priceResult.setText("");
					  float mts = Float.parseFloat(s.toString());
					  mts = mts*NetService2.localityPrice;
					  DecimalFormat df = new DecimalFormat("'$'0.00");
					  df.setMaximumFractionDigits(2);
					  priceResult.setText(df.format(mts));
			      }
			      catch (NumberFormatException ex)
			      {
			      }
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
  			};
		});
		EditText feeField = (EditText)findViewById(R.id.activpresupuesto_et_cantidad_bandera);
		final TextView feeResult = (TextView)findViewById(R.id.activpresupuesto_tv_resultado_bandera);
		// Units calculator: the entry times 100, integer-divided by fareDistance, priced like
		// parseRouteJson. For example 3 with fareDistance 100 gives 3 units; at unitPrice 5 and
		// baseFare 40 that is 55, printed "$ 55" since the minimum fraction digits is 0, and 55.5
		// prints "$ 55.5". A second amount follows " / " only when the base fares differ, and a
		// zero fareDistance leaves the result blank.
		feeField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			      try
			      {
			    	  feeResult.setText("");
					  int fees = Integer.parseInt(s.toString());
					  float itm = NetService2.baseFare;
					  if (NetService2.fareDistance!=0)
					  {
						  fees = (fees*100)/NetService2.fareDistance;
						  float res = (((float)fees)*NetService2.unitPrice)+itm;
						  DecimalFormat df = new DecimalFormat("'$ '0.00");
						  df.setMaximumFractionDigits(2);
						  df.setMinimumFractionDigits(0);
						  String rt = df.format(res);
						  if (NetService2.baseFare!=NetService2.altBaseFare)
						  {
							  res = (((float)fees)*NetService2.altUnitPrice)+NetService2.altBaseFare;
						  	  df = new DecimalFormat("0.00");
						  	  df.setMaximumFractionDigits(2);
						  	  df.setMinimumFractionDigits(0);
						  	  rt += " / "+df.format(res);
						  };
						  feeResult.setText(rt);
					  }
					  else
					  {
						  feeResult.setText("");
					  };
			      }
			      catch (NumberFormatException ex)
			      {
			      }
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
	  		};
		});
		actionFilter.addAction("act.pres.ok");
		actionFilter.addAction("act.pres.nosupport");
		actionFilter.addAction("act.pres.nopres");
		actionFilter.addAction("act.pres.dir.fallo");
		actionFilter.addAction("act.pres.dir.noanswer");
		actionFilter.addAction("act.pres.gps.apagado");
		actionFilter.addAction("act.pres.gps.nofix");
		actionFilter.addAction("act.pres.dir.problema.ruta");
		actionFilter.addAction("act.pres.dir.problema.ruta.json");
		actionFilter.addAction("act.pres.dir.problema.ruta.vacia");
        // Runs on the main thread for each result; act.pres.ok dismisses the progress dialog and
        // opens Activ_Mapa with the four raw coordinates, while each other action shows a fixed
        // message under id 0, so a newer message replaces an older one.
        resultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	String action = intent.getAction();
            	if (action.equals("act.pres.ok"))
            	{
            	    Intent mapIntent = new Intent(Activ_Presupuesto.this,Activ_Mapa.class);
            	    mapIntent.putExtra("g_origen_alat",intent.getLongExtra("g_origen_alat",0));
            	    mapIntent.putExtra("g_origen_along",intent.getLongExtra("g_origen_along",0));
            	    mapIntent.putExtra("g_destino_alat",intent.getLongExtra("g_destino_alat",0));
            	    mapIntent.putExtra("g_destino_along",intent.getLongExtra("g_destino_along",0));
            		dismissProgressDialog();
            		startActivity(mapIntent);
            	};
            	if (action.equals("act.pres.nosupport"))
            	{
           			showMessage(0,"Función no disponible en su equipo","Esta función no se puede procesar debido a que su equipo no cumple con los requisitos mínimos. Considere utilizar un equipo con una versión de Android 4 o más reciente, y con \"Servicios de Google Play\" habilitado y actualizado.");
            	};
            	if (action.equals("act.pres.dir.fallo") || action.equals("act.pres.nopres"))
            	{
            		// An addressError set in NetService2 replaces the generic text for both the
            		// failed address and the no-quote outcome.
            		if (NetService2.addressError.length()==0)
            		{
            			showMessage(0,"No se pudo calcular el presupuesto","No ha sido posible calcular el presupuesto. Vuelva a intentarlo en un momento o consulte en la empresa.");
            		}
            		else
            		{
            			showMessage(0,"No se pudo calcular el presupuesto",NetService2.addressError);
            		};
            	};
            	if (action.equals("act.pres.dir.noanswer"))
            	{
            		showMessage(0,"Problema de comunicación","No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verifique la conexión de su equipo y vuelva a intentarlo.");
            	};
            	if (action.equals("act.pres.gps.apagado"))
            	{
            		showMessage(0,"GPS está apagado", "Encienda GPS para obtener su ubicación actual.");
            	};
            	if (action.equals("act.pres.gps.nofix"))
            	{
            		showMessage(0,"¡Sin señal de GPS!", "El equipo aún no ha conseguido señal de GPS. Espere un momento hasta que la ubicación quede establecida.");
            	};
            	if (action.equals("act.pres.dir.problema.ruta"))
            	{
            		showMessage(0,"Problema obteniendo la ruta", "Hubo un problema intentando obtener la ruta. Por favor, inténtelo nuevamente.");
            	};
            	if (action.equals("act.pres.dir.problema.ruta.json"))
            	{
            		showMessage(0,"Problema obteniendo la ruta", "La ruta recibida no pudo ser procesada correctamente o se ha recibido dañada. Por favor, inténtelo nuevamente.");
            	};
            	if (action.equals("act.pres.dir.problema.ruta.vacia"))
            	{
            		showMessage(0,"¡No hay una ruta posible!", "No se pudo calcular una ruta posible al destino. Verifique el destino ingresado y vuelva a intentarlo.");
            	};
            }
        };
		// Registered through LocalBroadcastManager, matching sendLocalBroadcast and the unregister
		// in onDestroy; intents sent this way reach only receivers registered with it.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,actionFilter);
	}
	
	@Override
	protected void onDestroy()
	{
		// The null check and reset keep the unregister to once per registration.
		if (resultReceiver!=null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
			resultReceiver = null;
		};
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Returning to this screen, for example back from Activ_Mapa or Activ_Localidades, leaves
		// no progress dialog open.
		dismissProgressDialog();
	}
	
}
