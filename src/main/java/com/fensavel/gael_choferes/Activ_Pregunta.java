/*
 * Shows an incoming request full-screen and records the driver's answer as a code in
 * NetService2.resultCode before finishing. onCreate reads NetService2.lastRoute as JSON to fill
 * the fare, destination and distance lines and to decide whether the map is shown, then wires the
 * buttons and slide views to respondYes, respondNo, respondLater or dismissWithoutAnswer. tickTask
 * repeats every 200 ms: it updates the countdown, enables the buttons once
 * NetService2.questionElapsed reaches 3, and calls updateRoute, which draws the markers, route and
 * bounds a single time after MapReadyTask sets mapoCargado. A local broadcast can close the screen
 * from outside, and onDestroy unregisters it, releases the timed wake lock and stops the ticks.
 */
package com.fensavel.gael_choferes;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import ng.max.slideview.SlideView;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class Activ_Pregunta extends AppCompatActivity implements MessageDialog.ResultListener {
    /**
     * Paints the window's root decor view; onCreate sets it to white.
     */
    public void setDecorColor(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }
    Context context;
    Button btnYes, btnNo, btnLater;
    Button btnClose;
    TextView infoView, countdownView;
    LinearLayout panelMode1, panelMode2, mapContainer;
    /**
     * Created with the activity, so it posts to the main thread; it runs tickTask, and onDestroy
     * clears every callback on it.
     */
    Handler handler = new Handler();
    PowerManager pm = null;
    PowerManager.WakeLock wl = null;
    JSONObject jsonPregunta;
    boolean hasVibrator;
    Vibrator vibrator;
    private MapView vMapa = null;
    private MyLocationNewOverlay ubicacionTripulne = null;
    private BroadcastReceiver br = null;
    int ticks;
    List<NotifierHelper> tripEnds;     // puntos "al"
    List<NotifierHelper> routePoints;  // puntos "ap"
    /**
     * Count of points passed to trackBounds. Zero means the four bounds below hold no data yet,
     * and updateRoute only builds the map while it is still zero.
     */
    int puntos = 0;
    /**
     * Bounding box of the tracked points; meaningful only when puntos is above zero.
     */
    double latMin = 0.0, latMax = 0.0, lonMin = 0.0, lonMax = 0.0;
    /**
     * Set in onCreate when either point list is non-empty; it gates both the map's visibility and
     * updateRoute.
     */
    boolean hayPuntosDeRecorrido = false;
    /**
     * Set by MapReadyTask after two passes through the map view's message queue.
     */
    boolean mapoCargado = false;
    String direccionDestino = "";
    /**
     * Set once updateRoute has added its overlays, so later ticks skip the work.
     */
    boolean cargue = false;

    // Comprueba los 4 tipos de orientación posible
    private void lockOrientation(Activity activity) {
        // Locks the requested orientation to the current one so the screen stays put while the
        // question is shown. Rotation alone is not enough, because a device's natural orientation
        // may be portrait or landscape, so width and height pick the variant: rotation 90 at
        // 1920x1080 gives landscape, while rotation 90 with height above width gives reverse
        // portrait.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width  = size.x;
        switch (rotation){
            case Surface.ROTATION_90:
                if (width > height){
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                }else{
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                }
                break;
            case Surface.ROTATION_180:
                if (height > width){
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                }else{
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                }
                break;
            case Surface.ROTATION_270:
                if (width > height){
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                }else{
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                }
                break;
            default:
                if (height > width){
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                }else{
                    activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                }
                break;
        }
    }
    // Respuestas ===========================================================================================

    void respondNo() {
        // Answer code 2; the spoken reply happens only when autoReconnect2 is set.
        NetService2.resultCode = 2;
        if(NetService2.autoReconnect2){
            NetService2.sendTts(context, "");
            NetService2.sendTts(context, "No");
        }
        finish();
    }
    void respondLater() {
        // With altLaterOption the answer is only code 4. Otherwise it is code 3, setFreeState is
        // called with false, and the tarifador moves to stage 1 when it is enabled and aux6State
        // is below 1.
        if(NetService2.altLaterOption){
            NetService2.resultCode = 4;
        }else{
            NetService2.setFreeState(context, false, true);
            NetService2.sendTts(context, "");
            NetService2.resultCode = 3;  // Más tarde
            if (NetService2.tarifadorEnabled && NetService2.aux6State < 1) {
                NetService2.setTarifadorStage(context, 1);
            }
        }
        finish();
    }
    @Override
    public void onResult(int id, int result) {
    }
    // =====================================================================================================
    void respondYes() {
        // Answer code 1; after the optional voice feedback MainActivity is brought forward.
        NetService2.resultCode = 1;
        if (NetService2.autoReconnect2) {

            NetService2.sendClearAddress(context);

            NetService2.sendTts(context, "");
            NetService2.sendTts(context, "S\u00ed");
        }
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // Amplía los límites del recorrido con un nuevo punto
    void trackBounds(double lat, double lon) {
        // The first point sets all four bounds; later points only widen them. Example: (10, 20)
        // then (12, 18) give lat 10..12, lon 18..20 and puntos 2.
        int total = puntos;
        if (total == 0) {
            latMin = lat;
            latMax = lat;
            lonMin = lon;
            lonMax = lon;
        } else {
            if (lat < latMin) {
                latMin = lat;
            }
            if (lat > latMax) {
                latMax = lat;
            }
            if (lon < lonMin) {
                lonMin = lon;
            }
            if (lon > lonMax) {
                lonMax = lon;
            }
        }
        total++;
        puntos = total;
    }

    // Reemplaza el marcador con el mismo id, si ya existe
    void agregarMarcador(String id, Drawable icono, NotifierHelper punto) {
        // Removing the old marker first means repeated calls with one id never stack markers. The
        // id also becomes the title, so the destination marker carries direccionDestino.
        Marker previo = buscarMarcador(id);
        if (previo != null) {
            vMapa.getOverlays().remove(previo);
        }
        Marker marcador = new Marker(vMapa);
        marcador.setId(id);
        marcador.setIcon(icono);
        marcador.setTitle(id);
        marcador.setPosition(new GeoPoint(punto.latitude, punto.longitude));
        vMapa.getOverlays().add(marcador);
    }

    Marker buscarMarcador(String id) {
        // Linear scan over all overlays; returns the first Marker whose id matches, or null.
        for (int i = 0; i < vMapa.getOverlays().size(); i++) {
            Overlay overlay = vMapa.getOverlays().get(i);
            if (overlay instanceof Marker) {
                Marker marcador = (Marker) overlay;
                if (marcador.getId().equals(id)) {
                    return marcador;
                }
            }
        }
        return null;
    }

    TextView setHtmlText(TextView view, String html) {
        // API 24 and later use the fromHtml overload that takes a mode; older releases use the
        // single-argument form. The same view is returned for chaining.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            return view;
        }
        view.setText(Html.fromHtml(html));
        return view;
    }

    // Carga una sola vez la ruta en el mapa cuando ya tiene tamaño
    void updateRoute() {
        // Called on every tick and does nothing until the map is marked ready, there are points to
        // show, and nothing has been drawn yet.
        if (mapoCargado && hayPuntosDeRecorrido && !cargue) {
            try {
                // A map with zero height sends the work to a later tick; requiring puntos to be
                // zero keeps the bounds from being tracked twice.
                if (vMapa.getIntrinsicScreenRect(null).height() != 0 && puntos == 0) {
                    // Agregar punto de ubicación actual si está disponible
                    GpsLocator locator_ = NetService2.locator;
                    if (locator_ != null) {
                        // The last known position widens the bounds and centres the map.
                        Location loc = locator_.getLastLocation();  // Obtenemos ubicación actual
                        trackBounds(loc.getLatitude(), loc.getLongitude());
                        vMapa.getController().setCenter(new GeoPoint(loc));
                    }

                    // Agregar punto de origen y destino (al)
                    if (tripEnds != null && !tripEnds.isEmpty()) {
                        // The first "al" point is the origin; a second one, when present, is the
                        // destination labelled with the address read in onCreate.
                        NotifierHelper origen = tripEnds.get(0);
                        trackBounds(origen.latitude, origen.longitude);
                        agregarMarcador("Inicio", Utilidades.getMarkerIcon(context, 17), tripEnds.get(0));
                        if(tripEnds.size() >= 2){
                            NotifierHelper destino = tripEnds.get(1);
                            trackBounds(destino.latitude, destino.longitude);
                            agregarMarcador(direccionDestino, Utilidades.getMarkerIcon(context, 18), tripEnds.get(1));
                        }
                    }
                    // Agregar puntos de recorrido (ap)
                    if (routePoints != null && !routePoints.isEmpty()) {
                        // The route points are drawn as a blue line but never go through
                        // trackBounds, so the zoom covers only the device location and the trip
                        // ends.
                        PolyOverlayWithIW routePath = new Polyline();
                        for(int i=0; i < routePoints.size(); i++){
                            routePath.addPoint(new GeoPoint(routePoints.get(i).latitude, routePoints.get(i).longitude));
                            routePath.getOutlinePaint().setColor(Color.BLUE);
                        }
                        vMapa.getOverlayManager().add(routePath);
                    }
                    // A single point would make a zero-sized box, so zooming needs at least two.
                    // BoundingBox takes north, east, south, west in that order.
                    if(puntos > 1){
                        BoundingBox bbox = new BoundingBox(latMax, lonMax, latMin, lonMin);
                        vMapa.zoomToBoundingBox(bbox, false);
                    }
                    // Adds a live marker for the device's own position on top of the route.
                    ubicacionTripulne = new MyLocationNewOverlay(new GpsMyLocationProvider(context), vMapa);
                    ubicacionTripulne.enableMyLocation();
                    vMapa.getOverlays().add(ubicacionTripulne);
                    // Set last, after every overlay has been added.
                    cargue = true;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-posts itself every 200 ms; the chain stops only when onDestroy clears the handler.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Actualizar información visual
            int remaining = NetService2.questionSeconds - NetService2.questionElapsed;
            countdownView.setText(String.valueOf(remaining));

            // Habilitar los botones cuando questionElapsed llega a 3
            if (NetService2.questionElapsed >=3 ) {
                if (!btnYes.isEnabled()) {
                    btnYes.setEnabled(true);
                }
                if (!btnNo.isEnabled()) {
                    btnNo.setEnabled(true);
                }
                if (!btnLater.isEnabled()) {
                    // Enabled here as well even when Later is not offered, because in that case
                    // onCreate hides the button.
                    btnLater.setEnabled(true);
                }
            }
            updateRoute();  // Cargar la ruta cuando el mapa esté listo
            // Volver a ejecutar después de 200 ms
            ++ticks;
            handler.postDelayed(this, 200);
        }
    };
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activ_pregunta);
        context = this;
        // The "mapaPregunta" preference defaults to true, so the map shows unless it has been
        // turned off.
        SharedPreferences sp = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        boolean showMap = sp.getBoolean("mapaPregunta", true);
        jsonPregunta = null;
        tripEnds = null;
        routePoints = null;
        direccionDestino = "";
        TextView fareView = findViewById(R.id.T7);
        TextView destinationView = findViewById(R.id.T8);
        TextView distanceView = findViewById(R.id.T9);
            // With empty text nothing is parsed, hayPuntosDeRecorrido stays false, and the map
            // stays hidden.
            String json = Utilidades.toText(NetService2.lastRoute);
            if (!json.isEmpty()) {
                try {
                    jsonPregunta = new JSONObject(json);
                    if (showMap) {
                        // The "al" and "ap" lists are parsed only when the map is enabled, so with
                        // the map off no route state is set.
                        tripEnds = Utilidades.parsePoints(jsonPregunta.optString("al", ""));
                        if (tripEnds.size() > 0) {
                            hayPuntosDeRecorrido = true;
                        }
                        routePoints = Utilidades.parsePoints(jsonPregunta.optString("ap", ""));
                        if (routePoints.size() > 0) {
                            hayPuntosDeRecorrido = true;
                        }
                    }
                    String texto = "";
                    // -1 marks a missing value for the fare and the distance.
                    double importe = jsonPregunta.optDouble("v", -1);
                    long distancia = jsonPregunta.optLong("d", -1);
                    if (importe != -1) {
                        texto = "<b>Importe:</b> $ "+Utilidades.formatMoney(importe);
                        if(distancia > 0) {
                            // Price per km, guarded against a zero distance. Example: fare 1500
                            // over d 5000 gives 1500 / 5 = 300 per km.
                            double precioKM = importe/ ( (double) distancia / (double) 1000);
                            texto += " ($ "+Utilidades.formatMoney(precioKM)+" / km)";
                        }
                    }
                    if (!texto.isEmpty()) {
                        setHtmlText(fareView, texto);
                        fareView.setVisibility(View.VISIBLE);
                    }
                    texto = "";
                    // The destination address is kept for the destination marker's id; an "md"
                    // above zero appends the multi-destination note.
                    if (!jsonPregunta.optString("eadr", "").isEmpty()) {
                        direccionDestino = jsonPregunta.optString("eadr", "");
                        texto += "<b>Destino:</b> "+direccionDestino;
                        if (jsonPregunta.optInt("md", 0) > 0) {
                            texto += " (Multidestino)";
                        }
                    }
                    if (!texto.isEmpty()) {
                        setHtmlText(destinationView, texto);
                        destinationView.setVisibility(View.VISIBLE);
                    }
                    texto = "";
                    if(distancia != -1){
                        texto = "<b>Longitud del trayecto: </b> "+Utilidades.formatDistance(distancia);
                        if (jsonPregunta.optLong("t", -1) != -1) {
                            // "t" is multiplied by 1000 before formatDuration.
                            texto += " en "+Utilidades.formatDuration(jsonPregunta.optLong("t", -1) * 1000);
                        }
                    }
                    if (!texto.isEmpty()) {
                        setHtmlText(distanceView, texto);
                        distanceView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e){
                    // A parse error only logs; views already filled stay visible.
                    Log.d("NetService2", "Error leyendo JSON: "+ e.toString());
                }
            }
        setDecorColor(Color.WHITE);
        lockOrientation(this);
        mapContainer = findViewById(R.id.mapContainer);
        // Hidden unless the route check below shows it.
        mapContainer.setVisibility(View.GONE);
        vMapa = findViewById(R.id.mapa2);
        if (hayPuntosDeRecorrido && showMap) {
            try {
                // Solo mostrar el mapa si este pedido tiene ruta
                mapContainer.setVisibility(View.VISIBLE);
                // The min and max zoom set here apply to the view; the tile source is replaced a
                // few lines later.
                vMapa.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE); // tiles usadas por el motor
                vMapa.setMinZoomLevel(12.0);
                vMapa.setMaxZoomLevel(20.0);
                vMapa.setMultiTouchControls(true);
                // Tiles come from URL parts returned by NetService2.getOsmConfigParts and exist
                // for zoom 1 to 19, while the view allows 12 to 20.
                XYTileSource customTileSource = new XYTileSource(
                        "ghot", // ID interno (no sale en pantalla)
                        1, // zoom mínimo
                        19, // zoom máximo
                        256, // tamaño de tile
                        ".png", // extensión
                        NetService2.getOsmConfigParts(context), // partes de URL base
                        "\u00a9 Colaboradores de OpenStreetMap" // <- texto visible sobre mapa
                );
                // Usar el custom como principal
                vMapa.setTileSource(customTileSource);
                // Marcar el mapa como cargado cuando ya esté dibujado
                vMapa.post(() -> vMapa.post(new MapReadyTask(Activ_Pregunta.this)));
            } catch (Exception e) {
            }
        }
        // Configurar el BroadcastReceiver
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registrar el receptor
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(".Activ_Pregunta.cerrar_pregunta"));
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = null;
        if (pm != null) {
            try {
                // The timeout equals questionSeconds in milliseconds, so the lock ends by itself
                // even if it is never released; the 1000L keeps the product in long arithmetic.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.fensavel.gael_choferes.Activ_Pregunta:___wakelock__");
                wl.acquire(NetService2.questionSeconds * 1000L);
            } catch (NullPointerException e) {
                Log.e("NetService2", Log.getStackTraceString(e));
            }
        }
        // Mantener la pantalla encendida mientras la vista es visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = getWindow();
        // Lets the question appear over the lock screen and turn the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        btnYes = findViewById(R.id.buttonYes);
        btnNo = findViewById(R.id.buttonNo);
        btnLater = findViewById(R.id.button_wait);
        btnClose = findViewById(R.id.button_close);
        infoView = findViewById(R.id.pendingMesage2);
        countdownView = findViewById(R.id.TV_GPS_2);
        // Stay disabled until tickTask enables them.
        btnYes.setEnabled(false);
        btnNo.setEnabled(false);
        btnClose.setVisibility(View.GONE);
        // Configurar ops panel sliders
        SlideView mSlideForSY = findViewById(R.id.slideViewForSY);
        SlideView mSlideForSN = findViewById(R.id.slideViewForSN);
        SlideView mSlideForOL = findViewById(R.id.slideViewForOL);
        SlideView mSlideViewForClose = findViewById(R.id.slideViewForClose);
        // Oculto por defecto
        mSlideViewForClose.setVisibility(View.GONE);
        panelMode1 = findViewById(R.id.panelMode1);
        panelMode2 = findViewById(R.id.panelMode2);
        // Determinar los botones a mostrar
        if (NetService2.tariffLevel == 0){
            panelMode1.setVisibility(View.GONE);
            panelMode2.setVisibility(View.VISIBLE);
        }
        if (NetService2.tariffLevel == 1){
            panelMode1.setVisibility(View.VISIBLE);
            panelMode2.setVisibility(View.GONE);
        }
        if (NetService2.questionOffersLater) {  // Boton de Ok Later
            btnLater.setBackgroundResource(R.drawable.button_blue_active);  // Establecer el background
            btnLater.setVisibility(View.VISIBLE);
            btnLater.setEnabled(false);
            mSlideForOL.setVisibility(View.VISIBLE);
            // alarmText2 is cleared whenever Later is offered.
            NetService2.alarmText2 = "";
            if(NetService2.altLaterOption){
                // Cambiar texto
                btnLater.setText(R.string.pregunta_nooo_s4);
                mSlideForOL.setText(getString(R.string.pregunta_nooo_s4));
            }
        } else {
            btnLater.setVisibility(View.GONE);
            mSlideForOL.setVisibility(View.GONE);
        }
        // Opción para cerrar sin responder
        if (NetService2.questionOffersLater && !NetService2.altLaterOption && !NetService2.lastAddress.isEmpty()) {
            mSlideViewForClose.setText(NetService2.lastAddress);
            btnClose.setText(NetService2.lastAddress);
            mSlideViewForClose.setVisibility(View.VISIBLE);
            mSlideViewForClose.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
                @Override
                public void onSlideComplete(SlideView slideView) {
                    dismissWithoutAnswer();
                }
            });
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissWithoutAnswer();
                }
            });
            btnClose.setVisibility(View.VISIBLE);
        }
        infoView.setText(NetService2.pendingMessage);
        countdownView.setText("");
        btnYes.setBackgroundResource(R.drawable.button_green_active);  // Establecer el background
        btnNo.setBackgroundResource(R.drawable.button_red_active);  // Establecer el background
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respondYes();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respondNo();
            }
        });
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respondLater();
            }
        });
        // Configuracion de vibración
        hasVibrator = true;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            hasVibrator = false;
        }
        mSlideForSY.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Vibrate
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 100 ms before answering.
                v.vibrate(100);
                respondYes();
            }
        });
        mSlideForSN.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Vibrate
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                respondNo();
            }
        });
        mSlideForOL.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Vibrate
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                respondLater();
            }
        });
        ticks = 0;
        // Iniciar el temporizador
        handler.removeCallbacks(tickTask);  // Remueve tareas duplicadas
        handler.postDelayed(tickTask, 0);  // Sin retraso inicial
    }
    void dismissWithoutAnswer() {
        // Answer code 7, with none of the side effects of the other answers.
        NetService2.resultCode = 7;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Desregistrar el receptor
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        // The lock may already have timed out, so it is released only while it is still held.
        if (wl != null) {
            if (wl.isHeld()) {
                // Release wakelock.
                wl.release();
            }
        }
        wl = null;
        // A null token removes every pending callback, which stops tickTask.
        handler.removeCallbacksAndMessages(null);
        if (hasVibrator) {vibrator.cancel();}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards lifecycle changes so the map resumes loading tiles and updating overlays.
        if (vMapa != null) vMapa.onResume();
    }

    @Override
    public void onPause() {
        if (vMapa != null) vMapa.onPause();   // also stops the location overlay's updates
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // El botón atrás se ignora
    }
    
}
