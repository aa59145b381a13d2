/*
 * Shows a driver's trip on an osmdroid map and works out an estimated fare, distance and time for
 * it. The origin and destination come in as E6 intent extras. calculateRoute waits on a background
 * thread for NetService2 to report a result, sends the coordinates, waits again and parses the
 * returned JSON with parseRoute. parseRoute writes the display texts into shared static
 * NetService2 fields. The thread then sends a local broadcast, and the receiver registered in
 * onCreate clears the map and calls showRoute to draw the route and fill in those texts.
 */
package com.fensavel.gael_choferes;

import app.ui.GeoPoint;
import app.ui.RouteInfo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Also listens for MessageDialog results so the estimate warning can be turned off for good.
 */
public class Activ_Mapa extends AppCompatActivity implements MessageDialog.ResultListener {

    /**
     * Accepts an optional minus sign, digits and an optional dot with digits: "12" and "-3.5"
     * match, but "", " 5" and "1e3" do not. A null argument throws NullPointerException.
     */
    public static boolean isNumeric(String someString) {
        return someString.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Each character minus 63 gives 5 data bits plus a continuation bit (0x20), least significant
     * group first. The low bit of the joined value selects the sign: 4 gives +2 and 3 gives ~1 =
     * -2. Each decoded value is a delta added to a running lat or lng, so every point depends on
     * all earlier ones. Totals are divided by 1E5, so each unit is 0.00001 degree. An empty string
     * gives an empty list, and a string that ends inside a group makes charAt throw.
     */
    private List<NotifierHelper> decodePolyline(String encoded) {
        int len = encoded.length();
        List<NotifierHelper> path = new ArrayList<>();
        int index = 0;
        int lat = 0, lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The value is shifted right to drop the sign bit, then inverted when that bit was
            // set.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            result = 0;
            shift = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            path.add(new NotifierHelper((double) lat / 1E5, (double) lng / 1E5));
        }
        return path;
    }

    /**
     * Always returns a list of exactly one route built from the flat JSON object. As side effects
     * it overwrites NetService2.fareText, distanceText and routeTimeText, which showRoute later
     * reads. Missing slat, slng, elat or elng throws JSONException.
     */
    private List<RouteInfo> parseRoute(String jsonString) throws JSONException {
        JSONObject response = new JSONObject(jsonString);
        List<RouteInfo> routesList = new ArrayList<>();

        RouteInfo route = new RouteInfo();
        String s_dirinicio = response.optString("dirInicio", "");
        // An empty or missing address falls back to a fixed label rather than being decoded.
        if (s_dirinicio.length()==0){
            route.startAddress = "Punto inicial";
        } else {
            byte[] b_dirinicio = Crypto.decodeBase64(s_dirinicio);
            // The decoded bytes become text with the platform default charset.
            s_dirinicio = new String(b_dirinicio);
            route.startAddress = s_dirinicio;
        }

        String s_dirfinal = response.optString("dirFin", "");
        if (s_dirfinal.length()==0){
            route.endAddress = "Punto final";
        } else {
            byte[] b_dirfinal = Crypto.decodeBase64(s_dirfinal);
            s_dirfinal = new String(b_dirfinal);
            route.endAddress = s_dirfinal;
        }

        route.startPoint = new NotifierHelper(response.getDouble("slat"),
                response.getDouble("slng"));
        route.endPoint = new NotifierHelper(response.getDouble("elat"),
                response.getDouble("elng"));
        // decodifico la polylines
        byte[] b = Crypto.decodeBase64(response.optString("polylines", ""));
        // A missing "polylines" key passes "" to Crypto.decodeBase64.
        String s_polylines = new String(b); // los puntos de la trayectoria
        route.routePoints = decodePolyline(s_polylines);

        // calculo el presupuesto
        routesList.add(route);
        // A missing time or dist becomes -1, and that value flows through the calculations below.
        int seconds = response.optInt("time", -1);
        int distance = response.optInt("dist", -1);


        // c starts as a divisor and ends as the number of distance units charged. A numeric
        // pendingFieldC other than 0 replaces distThreshold as the divisor.
        int c = 0;
        if (isNumeric(NetService2.pendingFieldC)) {
            c = Integer.parseInt(NetService2.pendingFieldC);
        }


        // This is integer division, so partial units are dropped. With distance 2500 and
        // distThreshold 1000, c = 2. With pendingFieldC "500", c = 5. A distance of -1 gives c =
        // 0.
        if (c == 0) {
            c = distance/NetService2.distThreshold;
        } else {
            c = distance/c;
        }

        // The fare is a base amount plus units times a per-unit rate. For example, distP1 10 with
        // distF1 2.5 and c = 2 gives 15.
        float costo = NetService2.distP1 + (c * NetService2.distF1);
        String pattern="'$' 0";
        // Whole amounts print without decimals, such as "$ 15". Any fractional part switches to
        // two decimals, so 15.5 prints as "$ 15.50".
        float rmod = costo % 1;
        if (rmod != 0) {
            pattern = "'$' 0.00";
        }
        // The pattern is chosen from the first fare only. Because the maximum is set to two
        // fraction digits, the whole-number pattern can still print up to two decimals for the
        // second fare.
        DecimalFormat formatea = new DecimalFormat(pattern);
        formatea.setMaximumFractionDigits(2);
        NetService2.fareText = formatea.format(costo);
        // A second fare is appended after "/" only when the second rate or base differs from the
        // first, such as "$ 15/$ 18.50".
        if (NetService2.distF2 != NetService2.distF1 || NetService2.distP1 != NetService2.distP2) {
            costo = NetService2.distP2 + (c * NetService2.distF2);
            NetService2.fareText = NetService2.fareText + "/" + formatea.format(costo);
        }


        DecimalFormat km = new DecimalFormat("0.00");
        km.setMaximumFractionDigits(2);
        // 2500 m shows as "2.50 kms" and 850 m as "850 mts". The -1 fallback shows as "-1 mts".
        if (distance >= 1000) { // si es mayor a 1 km, se muestra en decimales
            NetService2.distanceText = km.format(distance / 1000.0) + " kms";
        } else {
            NetService2.distanceText = distance + " mts";
        }
        // se calcula el tiempo.
        if ((seconds % 60) > 0) {
            seconds = (seconds/60) + 1;
        } else {
            seconds = seconds/60;
        }
        NetService2.routeTimeText = seconds + " min";



        return routesList;
    }


    /**
     * Assigned in initMap, and checked for null in onPause and onResume.
     */
    private MapView mapView = null;
    /**
     * They hold the most recent route's end points. The receiver calls remove on them and clears them
     * before a redraw.
     */
    private Marker startMarker, endMarker;
    private Polyline routeLine;
    IntentFilter filter;
    Context context;
    BroadcastReceiver receiver;

    private ProgressDialog progressDialog;

    /**
     * Empty until the navigator menu item is chosen, after which it holds "lat,lng" of the
     * destination and feeds the menu title.
     */
    String navigationTarget = "";
    String lastNavigationTarget = "";

    /**
     * Created in onCreate from intent extras. Moving an end point updates them, and the
     * invert-route menu item swaps the two references.
     */
    GeoPoint origin, destination;

    /**
     * These extremes make the first point passed to extendBounds set both the minimum and the
     * maximum. showRoute resets them before each drawing.
     */
    double minLat = Integer.MAX_VALUE;
    double maxLat = Integer.MIN_VALUE;
    double minLng = Integer.MAX_VALUE;
    double maxLng = Integer.MIN_VALUE;

    /**
     * getLatitude() is compared as latitude and getLongitude() as longitude, matching the constructor argument order
     * used in showRoute.
     */
    void extendBounds(org.osmdroid.util.GeoPoint point) {
        if (point.getLatitude() < minLat) minLat = point.getLatitude();
        if (point.getLatitude() > maxLat) maxLat = point.getLatitude();
        if (point.getLongitude() < minLng) minLng = point.getLongitude();
        if (point.getLongitude() > maxLng) maxLng = point.getLongitude();
    }

    /**
     * Copies the texts that parseRoute left in NetService2 into the views, then adds overlays for
     * every route. Any exception, including missing views, is only logged, so the map may be left
     * partly drawn.
     */
    public void showRoute(List<RouteInfo> routes) {
        if (routes == null) return;
        try {
            TextView camara = (TextView) findViewById(R.id.act_nav_txt_camara);
            TextView dist = (TextView) findViewById(R.id.act_nav_txt_distancia);
            TextView costo = (TextView) findViewById(R.id.txt_precio_calculado);
            LinearLayout b_costo = (LinearLayout) findViewById(R.id.boton_costo_calculado);

            camara.setText(NetService2.routeTimeText);
            dist.setText(NetService2.distanceText);
            costo.setText(NetService2.fareText);

            // The click both shows the fare in a dialog and has NetService2 speak it, reading
            // fareText at click time, not at setup.
            b_costo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessage(0, "Importe calculado", "El importe calculado es: " + NetService2.fareText);
                    NetService2.sendTts(Activ_Mapa.this, "El importe calculado es: " + NetService2.fareText);
                }
            });

            minLat = Integer.MAX_VALUE;
            maxLat = Integer.MIN_VALUE;
            minLng = Integer.MAX_VALUE;
            maxLng = Integer.MIN_VALUE;

            // Every route adds new overlays without removing earlier ones. The receiver clears the
            // overlays before calling this method so old routes do not pile up.
            for (RouteInfo route : routes) {
                startMarker = new Marker(mapView);
                startMarker.setTitle(route.startAddress);
                startMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.icono_pin_a, null));
                startMarker.setPosition(new org.osmdroid.util.GeoPoint(route.startPoint.latitude, route.startPoint.longitude));
                startMarker.setDraggable(true);
                startMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    // The second callback stores the point's new position as the origin, cast down
                    // to float, and starts a full recalculation. The end point's callback does the
                    // same for the destination.
                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        origin.setFromDegrees((float) marker.getPosition().getLatitude(), (float) marker.getPosition().getLongitude());
                        showProgress();
                        calculateRoute();
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                });
                mapView.getOverlays().add(startMarker);

                endMarker = new Marker(mapView);
                endMarker.setTitle(route.endAddress);
                endMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.icono_pin_b, null));
                endMarker.setPosition(new org.osmdroid.util.GeoPoint(route.endPoint.latitude, route.endPoint.longitude));
                endMarker.setDraggable(true);
                mapView.getOverlays().add(endMarker);
                endMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDrag(Marker marker) {

                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        destination.setFromDegrees((float) marker.getPosition().getLatitude(), (float) marker.getPosition().getLongitude());
                        showProgress();
                        calculateRoute();
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {

                    }
                });


                // The start and end points are included so the box covers them even when the route
                // points lie elsewhere.
                extendBounds(new org.osmdroid.util.GeoPoint(route.startPoint.latitude, route.startPoint.longitude));
                extendBounds(new org.osmdroid.util.GeoPoint(route.endPoint.latitude, route.endPoint.longitude));

                routeLine = new Polyline();
                for (int i = 0; i < route.routePoints.size(); i++) {
                    org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(route.routePoints.get(i).latitude, route.routePoints.get(i).longitude);
                    routeLine.addPoint(point);
                    extendBounds(point);

                    // The colour is set again on each point; setting it once has the same result.
                    routeLine.getOutlinePaint().setColor(Color.BLUE);
                }
                mapView.getOverlayManager().add(routeLine);
                mapView.invalidate();
            }
            // The box is built from max lat, max lng, min lat and min lng, then scaled by 1.3 to
            // leave a margin around the route.
            BoundingBox box = (new BoundingBox(maxLat, maxLng, minLat, minLng)).increaseByScale(1.3f);
            mapView.zoomToBoundingBox(box, false );
        } catch (Exception e) {
            Log.e("NetService2", "Error al mostrar el mapa!!! " + e.toString());
        }
    }

    /**
     * Runs off the UI thread and reports only through local broadcasts, so the result is handled
     * by the receiver on the main thread. It must be called after origin and destination hold the
     * wanted points.
     */
    void calculateRoute() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // espero por la respuesta de presupuesto
                int i = 0;
                // The selection is reset before polling, so a -1 in paResult means the answer is
                // still pending.
                NetService2.resetSelection();
                int estadoPresupuesto;
                // It polls every 100 ms for at most 200 rounds, so it gives up after about 20
                // seconds.
                while ((estadoPresupuesto = NetService2.paResult) == -1) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    i++;
                    if (i >= 200) {
                        // si no hay respuesta después de 20 segundos, no se tendrá presupuesto.
                        sendLocalBroadcast(new Intent("act.mapa.dir.noanswer"));
                        return;
                    }
                }

                // Any value other than 0 or -1 counts as a refusal.
                if (estadoPresupuesto != 0) {
                    // respuesta negativa: no se pudo obtener el presupuesto.
                    sendLocalBroadcast(new Intent("act.mapa.nopres"));
                    return;
                }

                // Coordinates are sent as integer micro-degrees.
                NetService2.sendPcaQuery(origin.getLatRaw(), origin.getLonRaw(), destination.getLatRaw(), destination.getLonRaw());
                // The counter i is not reset here, so this wait starts from wherever the first
                // wait stopped.
                int paso = NetService2.mapRouteStep;
                int estadoRuta;
                while ((estadoRuta = NetService2.mapRouteStatus) == -1) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    // si mapRouteStep cambia, se reinicia la cuenta de espera
                    int nIndexK5 = NetService2.mapRouteStep;
                    // Each change of mapRouteStep resets the counter, so the 20-second limit applies to
                    // silence between changes, not to the whole wait.
                    if (nIndexK5 != paso) {
                        paso = nIndexK5;
                        i = 0;
                    }
                    i++;
                    if (i >= 200) {
                        // no hay respuesta después de 20 segundos.
                        sendLocalBroadcast(new Intent("act.mapa.dir.noanswer"));
                        return;
                    }
                }
                if (estadoRuta != 0) {
                    // respuesta negativa: la ruta no pudo ser calculada.
                    sendLocalBroadcast(new Intent("act.mapa.dir.fallo"));
                    return;
                }
                try {
                    // The parsed list is stored in NetService2.routeList because the receiver
                    // redraws from that shared field, not from a local value.
                    List<RouteInfo> routes = NetService2.routeList = parseRoute(NetService2.mapRouteJson);
                    if (routes.size() == 0) {
                        hideProgress();
                        Log.e("NetService2", "No se pudo procesar la ruta!!!");
                        sendLocalBroadcast(new Intent("act.mapa.dir.problema.ruta.vacia"));
                        return;
                    }
                    Intent mostrar = new Intent("act.mapa.ok");
                    sendLocalBroadcast(mostrar);
                } catch (JSONException e) {
                    sendLocalBroadcast(new Intent("act.mapa.dir.problema.ruta.json"));
                    return;
                }
            }
        }).start();
    }

    /**
     * The first setTileSource call is replaced a few lines later by the source built from
     * NetService2.getOsmConfigParts. A minimum zoom of 13 keeps the view from zooming out past
     * that level.
     */
    void initMap() {
        mapView = findViewById(R.id.activ_nav_map);
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMinZoomLevel(13.0);
        mapView.setMultiTouchControls(true);
        // Both the "network" and "gps" names are passed to the location provider, which is then
        // used by the overlay added to the map.
        GpsMyLocationProvider myGPSLocationProvider = new GpsMyLocationProvider(context);
        myGPSLocationProvider.addLocationSource("network");
        myGPSLocationProvider.addLocationSource("gps");
        final MyLocationNewOverlay myLocationOverlay = new MyLocationNewOverlay(myGPSLocationProvider, mapView);
        myLocationOverlay.enableMyLocation();
        mapView.getOverlayManager().add(myLocationOverlay);

        final XYTileSource osmts = new XYTileSource(
                "ghot",
                1,
                19,
                256,
                ".png",
                NetService2.getOsmConfigParts(context),
                "© Colaboradores de OpenStreetMap");

        mapView.setTileSource(osmts);

        CopyrightOverlay attributionOverlay = new CopyrightOverlay(this);
        attributionOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        attributionOverlay.setTextSize(10);
        mapView.getOverlays().add(attributionOverlay);

        // Posting delays this until the map view is attached and measured, so the camera move and
        // the fitting done in showRoute apply to real dimensions. showRoute returns at once if no
        // route has been computed yet.
        mapView.post(() -> {
            mapView.getController().setZoom(18.0);
            mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(NetService2.getDefaultLat(context), NetService2.getDefaultLon(context)));
            showRoute(NetService2.routeList);
        });
    }

    @Override
    public void onResult(int requestId, int resultId) {
        // Only the estimate-warning dialog's id is handled. A result of 257 saves the flag that
        // onCreate checks, so that warning is not shown again.
        switch (requestId) {
            case 19022010: {
                if (resultId==257) getSharedPreferences("NetService2", MODE_PRIVATE).
                        edit().putBoolean("aviso_presupuesto_es_estimado",true).apply();
                break;
            }
        }
    }

    /**
     * The id selects the fragment tag "msg_id_" + id, and any fragment already under that tag is
     * removed first, so each id has at most one dialog open. The bundle keys are read by
     * MessageDialog.
     */
    public void showMessage(int id, String title, String message) {
        MessageDialog dialogFragment = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_question", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("id", id);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);
        dialogFragment.setArguments(bundle);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Same as showMessage, but also asks MessageDialog for HTML text and a "do not show again"
     * checkbox, whose answer reaches onResult.
     */
    public void showMessageWithCheckbox(int id, String title, String message) {
        MessageDialog dialogFragment = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_question", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("id", id);
        bundle.putBoolean("checker",true);
        bundle.putBoolean("html",true);
        bundle.putString("checker_msg", "No volver a mostrar este mensaje.");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);
        dialogFragment.setArguments(bundle);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * The null check keeps repeated calls from stacking dialogs. hideProgress clears the field so
     * the next call creates a new one.
     */
    void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "Calculando ruta", "Esta operación puede durar un momento. Espere...", true);
        }
    }

    /**
     * Uses the id that onResult checks, and the message contains HTML tags that rely on the "html"
     * flag set in showMessageWithCheckbox.
     */
    void showEstimateWarning() {
        showMessageWithCheckbox(19022010,"Para tener en cuenta",
                "El cálculo realizado con esta herramienta debe ser considerado siempre como " +
        "<b>estimado</b>. El trayecto no considera desvíos, detenciones o errores en la ubicación de los " +
        "puntos o en el trazado de las arterias.<br><br>" +
        "<u>NOTA:</u> Observe siempre la trayectoria calculada, y en lo posible realice una trayectoria <b><u>lo más " +
        "parecida posible a la calculada</u></b> ya que se toma en cuenta la mejor distancia y tiempo posible.<br>" +
        "Si es necesario, mueva los puntos de origen y destino para realizar un mejor cálculo.");
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Before the navigator is first used, the title reads "Navegar hacia ...".
     */
    void updateMenuTitle(Menu menu) {
        MenuItem navigator = menu.findItem(R.id.menu_activ_mapa_navigator);
        navigator.setTitle("Navegar hacia " + navigationTarget + "...");
    }

    /**
     * This goes through the same LocalBroadcastManager instance the receiver is registered with in onCreate.
     */
    void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The order matters: origin and destination must exist before initMap, because the callbacks
     * on the points use them, and the layout must be set before initMap looks up the map view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = null;
        origin = new GeoPoint();
        destination = new GeoPoint();
        filter = new IntentFilter();
        context = this;
        long origen_alat = 0;
        long origen_along = 0;
        long destino_alat = 0, destino_along = 0, tmp_value;
        // Missing extras default to 0, which places that point at latitude 0, longitude 0.
        tmp_value = getIntent().getLongExtra("g_origen_alat", 0);
        origen_alat = tmp_value;
        tmp_value = getIntent().getLongExtra("g_origen_along", 0);
        origen_along = tmp_value;
        origin.set(origen_alat, origen_along);
        tmp_value = getIntent().getLongExtra("g_destino_alat", 0);
        destino_alat = tmp_value;
        tmp_value = getIntent().getLongExtra("g_destino_along", 0);
        destino_along = tmp_value;
        destination.set(destino_alat, destino_along);
        setContentView(R.layout.activity_mapa);
        // The warning appears on every launch until onResult stores the preference.
        boolean si = getSharedPreferences("NetService2",MODE_PRIVATE).getBoolean("aviso_presupuesto_es_estimado", false);
        if (!si) showEstimateWarning();
        initMap();

        filter.addAction("act.mapa.ok");
        filter.addAction("act.mapa.dir.noanswer");
        filter.addAction("act.mapa.nopres");
        filter.addAction("act.mapa.dir.fallo");
        filter.addAction("act.mapa.dir.problema.ruta");
        filter.addAction("act.mapa.dir.problema.ruta.json");
        filter.addAction("act.mapa.dir.problema.ruta.vacia");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Clearing every overlay and detaching the old end points stops routes from
                // stacking, and the redraw reads the route saved by calculateRoute.
                if (action.equals("act.mapa.ok")) {
                    mapView.getOverlays().clear();
                    if (startMarker != null) startMarker.remove(mapView);
                    if (endMarker != null) endMarker.remove(mapView);
                    startMarker = null;
                    endMarker = null;
                    hideProgress();
                    Activ_Mapa.this.showRoute(NetService2.routeList);
                }
                if (action.equals("act.mapa.dir.noanswer")) {
                    hideProgress();
                    showMessage(0, "Problema de comunicación", "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verifique la conexión de su equipo y vuelva a intentarlo.");
                }
                if (action.equals("act.mapa.nopres") || action.equals("act.mapa.dir.fallo")) {
                    hideProgress();
                    showMessage(0, "No se pudo calcular el presupuesto", NetService2.addressError.length() == 0 ? "No ha sido posible calcular el presupuesto. Vuelva a intentarlo en un momento o consulte en la empresa." : NetService2.addressError);
                }
                if (action.equals("act.mapa.dir.problema.ruta")) {
                    hideProgress();
                    showMessage(0, "Problema obteniendo la ruta", "Hubo un problema intentando obtener la ruta. Por favor, inténtelo nuevamente.");
                }
                if (action.equals("act.mapa.dir.problema.ruta.json")) {
                    hideProgress();
                    showMessage(0, "Problema obteniendo la ruta", "La ruta recibida no pudo ser procesada correctamente o se ha recibido dañada. Por favor, inténtelo nuevamente.");
                }
                if (action.equals("act.mapa.dir.problema.ruta.vacia")) {
                    hideProgress();
                    showMessage(0, "¡No hay una ruta posible!", "No se pudo una ruta posible al destino. Verifique el destino ingresado y vuelva a intentarlo.");
                }

            }
        };

        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver,filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actividad_navegador_any, menu);
        updateMenuTitle(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_activ_mapa_navigator:
                try {
                    // The target is recorded before the intent is built, so the menu title changes
                    // even if no map app can handle the intent.
                    navigationTarget = destination.getLatitude() + "," + destination.getLongitude();
                    lastNavigationTarget = navigationTarget;
                    String url = Crypto.buildNavigationUri(this, destination.getLatitude(), destination.getLongitude(), "");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    showMessage(0,"¡No hay aplicaciones de mapas!","¡Necesita instalar al menos una aplicación de mapas en este dispositivo!");
                }
                return true;
            case R.id.menu_activ_mapa_invertir_ruta:
                // convierto la ruta de "desde" -> "hasta" en "hasta" -> "desde".
                GeoPoint tmp = new GeoPoint();
                // Only the references are swapped, so origin and destination exchange GeoPoint
                // objects, and the new one allocated above is discarded.
                tmp = origin;
                origin = destination;
                destination = tmp;
                showProgress();
                calculateRoute();
                return true;
            case R.id.menu_central_aviso_presupuesto_estimado:
                showEstimateWarning();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView!=null) mapView.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuTitle(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView!=null) mapView.onResume();
    }


}
