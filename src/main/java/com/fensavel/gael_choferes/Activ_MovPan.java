/*
 * Shows a map of vehicles in panic and lets the user pick one and follow it. A repeating poll task
 * asks NetService2 for the full panic list every 10 s while nothing is followed, or for the
 * followed vehicle's track every 3 s. The replies come back as local broadcasts "act.movpan.l" and
 * "act.movpan.d" carrying base64 JSON. The receiver decodes them to rebuild markers, spinner
 * entries and zoom. The screen shares static state with NetService2 (followedVehicle,
 * trackRequestPending, gpsFixed), and polling runs only between listenForBroadcasts and
 * stopListening, which onCreate/onResume and onPause/onDestroy pair up.
 */
package com.fensavel.gael_choferes;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import org.osmdroid.util.BoundingBox;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.CopyrightOverlay;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.overlay.Marker;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;


import org.osmdroid.config.IConfigurationProvider;

import org.osmdroid.config.Configuration;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import ng.max.slideview.SlideView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

/**
 * Implements MessageDialog.ResultListener so dialogs opened by showMessage have a result target,
 * although onResult does nothing with the result.
 */
public class Activ_MovPan extends AppCompatActivity implements MessageDialog.ResultListener {

    private MapView mapView;
    private int animTime;
    /**
     * tracking gates both the poll task and the broadcast handlers; it stays false until
     * setupMap's posted runnable sets it. When ignoreSelection is true, the next spinner selection
     * callback is skipped and the flag is cleared.
     */
    boolean tracking, initialized, mapUpdatePending, ignoreSelection;
    Spinner vehicleSpinner;
    TextView titleView, dataView, messageView;
    Button followButton;
    SlideView slideConfirm;
    LinearLayout idlePanel, trackingPanel, selectorPanel;
    long timestamp = 0;
    Context activityContext = this;
    /**
     * Forces the next list reply to rebuild the spinner even when its labels did not change; set
     * on resume, on map start and after an external stop.
     */
    boolean forceRefresh = false;
    /**
     * Times in NetService2.now() units of the last list and track request. Both are also reset
     * when a reply arrives, so each interval counts from the later of the two.
     */
    long lastTrackPoll = 0, lastListPoll = 0;
    /**
     * Holds a spinner label, not a vehicle id, because it is written from and looked up in
     * spinnerLabels.
     */
    String selectedId = "";

    /**
     * spinnerLabels, vehicleIds and vehiclePositions are parallel lists: the same index gives one
     * vehicle's label, id and GeoPoint from the latest list reply. vehicleIds and vehiclePositions
     * are rebuilt on every reply, but spinnerLabels is replaced only when the labels change or
     * forceRefresh is set. vehicleIds stays null until the first reply, which is also when the
     * spinner first gets items.
     */
    static List spinnerLabels;
    static List vehicleIds;
    static List vehiclePositions;

    private Marker cachedOverlay = null;
    private Marker selectedOverlay = null;

    boolean followFlag = false;
    BroadcastReceiver receiver;

    /**
     * Empty hook run in onCreate before setupMap.
     */
    void setupExtras() {
    }

    /**
     * While a vehicle is followed, a back press only ends the following (internal, so no list
     * request) and is consumed. Only when nothing is followed does it return true and let the
     * activity close.
     */
    boolean canNavigateBack() {
        if (!NetService2.followedVehicle.isEmpty()) {
            stopTracking(true);
            return false;
        }
        return true;
    }

    /**
     * Zooms so the device's last known location and pt both fit. Example: device at lat 10 lon 20
     * and pt at lat 12 lon 21 give a box of lat 10..12 and lon 20..21, which is then enlarged 1.7
     * times. Without a locator the box collapses to pt alone.
     */
    void fitBounds(GeoPoint pt) {
        Location loc;
        int cant = 0;
        double minLat = 0;
        double maxLat = 0;
        double minLon = 0;
        double maxLon = 0;

        if (NetService2.locator != null) {
            loc = NetService2.locator.getLastLocation();
            minLat = loc.getLatitude();
            maxLat = minLat;
            minLon = loc.getLongitude();
            maxLon = minLon;
            cant++;
        }
        if (cant > 0) {
            if (pt.getLatitude() < minLat) {
                minLat = pt.getLatitude();
            }
            if (pt.getLatitude() > maxLat) {
                maxLat = pt.getLatitude();
            }
            if (pt.getLongitude() < minLon) {
                minLon = pt.getLongitude();
            }
            if (pt.getLongitude() > maxLon) {
                maxLon = pt.getLongitude();
            }
        } else {
            minLat = pt.getLatitude();
            maxLat = pt.getLatitude();
            minLon = pt.getLongitude();
            maxLon = pt.getLongitude();
        }
        // BoundingBox takes north, east, south, west in that order, hence max before min.
        BoundingBox bounds = new BoundingBox(maxLat, maxLon, minLat, minLon);
        mapView.zoomToBoundingBox(bounds.increaseByScale(1.7f), true);
    }

    private MyLocationNewOverlay myLocationOverlay = null;
    Handler handler = null;

    /**
     * Runs every 500 ms but only sends a request when an interval has elapsed. While nothing is
     * followed, it requests the list at most every 10 s. While following and no track request is
     * pending, it requests that vehicle's track at most every 3 s.
     */
    private Runnable pollTask = new Runnable() {
        public void run() {
            long delta;

            if (tracking) {
                if (NetService2.followedVehicle.isEmpty()) {
                    delta = NetService2.toSeconds(NetService2.now() - lastListPoll);
                    if (delta >= 10) {
                        lastListPoll = NetService2.now();
                        NetService2.requestPanicList();
                    }
                } else if (!NetService2.trackRequestPending) {
                    delta = NetService2.toSeconds(NetService2.now() - lastTrackPoll);
                    if (delta >= 3) {
                        lastTrackPoll = NetService2.now();
                        NetService2.requestPanicTrack(NetService2.followedVehicle);
                    }
                }
            }
            // Reposts itself unconditionally; the loop ends only when stopListening clears the
            // handler's callbacks.
            handler.postDelayed(this, 500);
        }
    };

    void listenForBroadcasts() {
        // Makes repeated calls harmless: onCreate and the first onResume both call this, and only
        // the first starts the poll and receiver, until stopListening nulls the handler.
        if (handler != null)
            return;
        mapUpdatePending = false;

        handler = new Handler();
        handler.removeCallbacks(pollTask);
        // A zero delay makes the first poll run as soon as the looper is free.
        handler.postDelayed(pollTask, 0);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("act.movpan.l");
        filter.addAction("act.movpan.d");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("act.movpan.l")) {
                    String data = intent.getStringExtra("data");
                    // A list reply counts as a fresh poll, so the next list request waits another
                    // 10 s.
                    lastListPoll = NetService2.now();
                    // A reply whose data is exactly "?" is dropped after the timestamp update.
                    if (data.equals("?"))
                        return;
                    if (!tracking || mapView == null)
                        return;

                    // The payload is base64 JSON whose "mv" array holds one object per vehicle.
                    String st_markers = new String(Crypto.decodeBase64(data));
                    try {
                        List listIds = new ArrayList<String>();
                        vehicleIds = new ArrayList<String>();
                        vehiclePositions = new ArrayList<>();
                        JSONObject json = new JSONObject(st_markers);
                        JSONArray jList = json.getJSONArray("mv");
                        List<String> activeOverlays = new ArrayList<String>();
                        double minLat = 0;
                        double maxLat = 0;
                        double minLon = 0;
                        double maxLon = 0;
                        int cant = 0;
                        JSONObject jo;
                        GeoPoint pt;

                        // Seeds the bounding box with the device location, so the zoom below
                        // covers the device as well as the vehicles.
                        if (NetService2.locator != null) {
                            Location loc = NetService2.locator.getLastLocation();
                            minLat = loc.getLatitude();
                            maxLat = minLat;
                            minLon = loc.getLongitude();
                            maxLon = minLon;
                            cant++;
                        }

                        for (int n = 0; n < jList.length(); n++) {
                            jo = jList.getJSONObject(n);
                            app.ui.GeoPoint raw = new app.ui.GeoPoint();
                            // Coordinates arrive as longs in "la"/"lo" (0 when absent) and are
                            // turned into latitude and longitude through app.ui.GeoPoint.
                            raw.set(jo.optLong("la", 0), jo.optLong("lo", 0));
                            String id = jo.optString("id");

                            vehicleIds.add(id);
                            // The spinner label is "sm" when present, otherwise the vehicle id.
                            listIds.add(jo.optString("sm", id));

                            String desc = jo.optString("leyenda", "");

                            // map update
                            Marker marker;
                            // Any existing marker with this id is removed and replaced by a fresh
                            // one, so each reply fully redraws every vehicle.
                            marker = findOverlayById(id);
                            if (marker != null)
                                mapView.getOverlays().remove(marker);
                            marker = new Marker(mapView);

                            activeOverlays.add(id);
                            marker.setId(id);
                            pt = new GeoPoint(raw.getLatitude(), raw.getLongitude());
                            vehiclePositions.add(pt);
                            // cant is 0 only when there is no locator and this is the first
                            // vehicle; that point then starts the box.
                            if (cant <= 0) {
                                minLat = pt.getLatitude();
                                maxLat = minLat;
                                minLon = pt.getLongitude();
                                maxLon = minLon;
                            } else {
                                if (pt.getLatitude() < minLat)
                                    minLat = pt.getLatitude();
                                if (pt.getLatitude() > maxLat)
                                    maxLat = pt.getLatitude();
                                if (pt.getLongitude() < minLon)
                                    minLon = pt.getLongitude();
                                if (pt.getLongitude() > maxLon)
                                    maxLon = pt.getLongitude();
                            }
                            marker.setPosition(pt);
                            cant++;
                            // A non-empty "leyenda" is base64 text shown as the marker snippet;
                            // without one the info window is removed, so tapping the marker opens
                            // nothing.
                            if (desc.length() > 0) {
                                marker.setSnippet(new String(Crypto.decodeBase64(desc)));
                            } else {
                                marker.setInfoWindow(null);
                            }
                            marker.setIcon(iconForType(activityContext, jo.optInt("tipo", -1)));
                            mapView.getOverlays().add(marker);
                        }

                        Overlay overlay;

                        for (int i = 0; i < mapView.getOverlays().size(); i++) {
                            overlay = mapView.getOverlays().get(i);
                            if (overlay instanceof Marker) {
                                String id = ((Marker) overlay).getId();
                                boolean found = false;
                                for (int j = 0; j < activeOverlays.size(); j++) {
                                    if (activeOverlays.get(j).equals(id))
                                        found = true;
                                }
                                if (!found) {
                                    mapView.getOverlays().remove(overlay);
                                    i--;   // the next overlay moved into this index
                                }
                            }
                        }

                        // List.equals compares labels element by element, so an unchanged list
                        // leaves the adapter and the user's selection alone between replies.
                        if (!spinnerLabels.equals(listIds) || forceRefresh) {
                            spinnerLabels = listIds;
                            forceRefresh = false;
                            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, spinnerLabels);
                            vehicleSpinner.setAdapter(adapter);
                            if (spinnerLabels.size() > 0) {
                                // Keeps the previous choice when its label is still present,
                                // otherwise falls back to the first entry and stores that label.
                                int idx = spinnerLabels.indexOf(selectedId);
                                if (idx > -1) {
                                    vehicleSpinner.setSelection(idx);
                                } else {
                                    vehicleSpinner.setSelection(0);
                                    selectedId = (String) spinnerLabels.get(0);
                                }
                                messageView.setText("Seleccione el móvil en pánico que desea seguir:");
                                selectorPanel.setVisibility(View.VISIBLE);
                            } else {
                                messageView.setText("No hay móviles en este momento en pánico.");
                                selectorPanel.setVisibility(View.GONE);
                                selectedId = "";
                                NetService2.followedVehicle = "";
                                for (int i = 0; i < mapView.getOverlays().size(); i++) {
                                    overlay = mapView.getOverlays().get(i);
                                    if (overlay instanceof Marker) {
                                        ((Marker) overlay).setInfoWindow(null);
                                        mapView.getOverlays().remove(overlay);
                                        i--;
                                    }
                                }
                            }

                        }
                        // cant counts the device location plus each vehicle, so zooming needs at
                        // least two points. Example: device plus one vehicle gives cant 2 and a
                        // zoom at 1.3 scale, while one vehicle with no locator gives cant 1 and no
                        // zoom.
                        if (cant > 1) {
                            BoundingBox bounds = new BoundingBox(maxLat, maxLon, minLat, minLon);
                            mapView.zoomToBoundingBox(bounds.increaseByScale(1.3f), true);
                        }
                    } catch (JSONException e) {
                        // On malformed JSON the markers built so far stay on the map, and the info
                        // windows are still closed and the map redrawn below.
                        e.printStackTrace();
                    }
                    InfoWindow.closeAllInfoWindowsOn(mapView);
                    mapView.invalidate();
                    mapUpdatePending = false;
                }
                if (action.equals("act.movpan.d")) {
                    String data = intent.getStringExtra("data");
                    // A track reply counts as a fresh poll, so the next track request waits
                    // another 3 s.
                    lastTrackPoll = NetService2.now();
                    if (data.equals("?")) {
                        return;
                    }
                    // Ignores replies that arrive after following has stopped or after the map has
                    // been released.
                    if (!tracking || mapView == null || NetService2.followedVehicle.length() <= 0) {
                        return;
                    }

                    String st_markers = new String(Crypto.decodeBase64(data));
                    try {

                        JSONObject jo = new JSONObject(st_markers);
                        // Any "s" other than 1 ends the following. The user gets a dialog with
                        // "fst"/"fsm" (or the built-in texts) and the same message spoken, and
                        // stopTracking(false) then asks for the list again.
                        long status = jo.optLong("s", 0);
                        if (status != 1) {
                            String msg = jo.optString("fsm", "El seguimiento del móvil ha terminado. Desde ya muchas gracias por su colaboración.");
                            showMessage(0,jo.optString("fst", "Fin del seguimiento"),msg);
                            NetService2.sendTts(activityContext,"Atención: "+msg);
                            stopTracking(false);
                            return;
                        }

                        app.ui.GeoPoint raw = new app.ui.GeoPoint();
                        raw.set(jo.optLong("la", 0), jo.optLong("lo", 0));
                        String id = jo.optString("id");
                        String desc = jo.optString("leyenda", "");
                        titleView.setText(jo.optString("sm", "Seguimiento de móvil"));
                        // "data" is base64 HTML that fills the tracking panel through setHtmlText.
                        setHtmlText(dataView, new String(Crypto.decodeBase64(jo.optString("data", ""))));
                        String tts = new String(Crypto.decodeBase64(jo.optString("tts", "")));

                        // The vehicle must already have a marker from a list reply, otherwise this
                        // reply is dropped after the title and data texts have already been
                        // updated.
                        Marker marker = findOverlayById(id);
                        if (marker == null) {
                            return;
                        }

                        mapView.getOverlays().remove(marker);
                        marker = new Marker(mapView);

                        GeoPoint pt = new GeoPoint(raw.getLatitude(), raw.getLongitude());
                        marker.setPosition(pt);
                        marker.setId(id);
                        // Reframes the map around the device and the vehicle's new position on
                        // every track reply.
                        fitBounds(pt);
                        if (desc.length() > 0) {
                            marker.setSnippet(new String(Crypto.decodeBase64(desc)));
                        } else {
                            marker.setInfoWindow(null);
                        }
                        marker.setIcon(iconForType(activityContext, jo.optInt("tipo", -1)));
                        // Opens the bubble so the followed vehicle's snippet stays visible as it
                        // moves.
                        marker.showInfoWindow();
                        mapView.getOverlays().add(marker);
                        // "tts" is base64 text, spoken only when it decodes to something
                        // non-empty.
                        if (tts.length()>0) {
                            NetService2.sendTts(context, tts);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mapView.invalidate();
                    mapUpdatePending = false;
                }
            }

        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Resets the following state shared with NetService2, lets the screen sleep again and swaps
     * back to the idle panel. internal=true (back press, onDestroy) stops there. Otherwise
     * forceRefresh and an immediate list request rebuild the selector at once.
     */
    void stopTracking(boolean internal) {
        NetService2.followedVehicle = "";
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        idlePanel.setVisibility(View.VISIBLE);
        trackingPanel.setVisibility(View.GONE);
        NetService2.trackRequestPending = false;
        InfoWindow.closeAllInfoWindowsOn(mapView);
        if (internal)
            return;
        forceRefresh = true;
        NetService2.requestPanicList();
    }

    /**
     * Setting followedVehicle switches pollTask into track mode, and the immediate request avoids
     * waiting for the first 3 s tick. The screen is kept on while following.
     */
    void startTracking(String id) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        titleView.setText("Espere...");
        dataView.setText("");
        NetService2.followedVehicle = id;
        NetService2.requestPanicTrack(id);

        idlePanel.setVisibility(View.GONE);
        trackingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Removing every callback stops pollTask, and nulling the handler lets a later
     * listenForBroadcasts start again.
     */
    void stopListening() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    void setupMap() {
        // Keeps polling and broadcast handling off until the map has been sized and centred in the
        // posted runnable below.
        tracking = false;
        mapView = (MapView) findViewById(R.id.map);

        IConfigurationProvider conf = Configuration.getInstance();
        // osmdroid's configuration is loaded from the default shared preferences before any tiles
        // are requested, and the package name is sent as the user agent.
        conf.load(activityContext, PreferenceManager.getDefaultSharedPreferences(activityContext));
        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_choferes");

        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMinZoomLevel(10.0);

        mapView.setMultiTouchControls(true);
        myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(activityContext), mapView);
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);

        // Replaces the default tile source with "ghot" tiles: zoom 1 to 19, 256-pixel PNG, with
        // base URLs taken from NetService2.getOsmConfigParts.
        XYTileSource tileSource = new XYTileSource(
                "ghot",
                1, 19, 256, ".png",
                NetService2.getOsmConfigParts(activityContext),
                "© Colaboradores de OpenStreetMap");
        mapView.setTileSource(tileSource);

        CopyrightOverlay attrOverlay = new CopyrightOverlay(this);
        attrOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        attrOverlay.setTextSize(10);

        mapView.getOverlays().add(attrOverlay);

        final Activ_MovPan p = this;
        // Posting to the view runs this after onCreate returns, so zoom and centre are applied to
        // the created map. The nested post then turns tracking on and asks for the first list,
        // with forceRefresh so the spinner is built from it.
        mapView.post(
                () -> {
                    p.mapView.getController().setZoom(13.0);
                    p.mapView.getController().setCenter(new GeoPoint(NetService2.getDefaultLat(activityContext), NetService2.getDefaultLon(activityContext)));
                    p.mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            tracking = true;
                            NetService2.trackRequestPending = false;
                            forceRefresh = true;
                            NetService2.requestPanicList();
                        }
                    });
                }
        );
    }

    /**
     * Shows a non-cancelable, information-only MessageDialog tagged "msg_id_"+id. Any dialog
     * already shown under that tag is dismissed first, so at most one dialog per id is on screen.
     */
    public void showMessage(int id, String title, String msg) {
        final MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_question", false);
        arguments.putString("title", title);
        arguments.putString("message", msg);
        arguments.putInt("id", id);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment previousDialog = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (previousDialog != null) {
            DialogFragment dlg = (DialogFragment) previousDialog;
            dlg.dismiss();
            transaction.remove(previousDialog);
        }
        transaction.addToBackStack(null);
        dialog.setArguments(arguments);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    /**
     * Linear search over the overlays for the first Marker whose id equals id; returns null when
     * none matches.
     */
    Marker findOverlayById(String id) {
        Overlay overlay;
        for (int i = 0; i < mapView.getOverlays().size(); i++) {
            overlay = mapView.getOverlays().get(i);
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (marker.getId().equals(id)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Maps the reply's "tipo" code to a marker icon. The default label shares the -1 case, so
     * missing or unknown codes get grua2, the same icon as code 2. Example: tipo 10 gives
     * R.drawable.ambu.
     */
    static Drawable iconForType(Context activityContext, int mtype) {
        Drawable ar = null;

        switch (mtype) {
            default:
            case -1:
                ar = activityContext.getResources().getDrawable(R.drawable.grua2);
                break;
            case 0://Gari
                ar = activityContext.getResources().getDrawable(R.drawable.gari    );
                break;
            case 1://Gis
                ar = activityContext.getResources().getDrawable(R.drawable.gis);
                break;
            case 2://Grua
                ar = activityContext.getResources().getDrawable(R.drawable.grua2);
                break;
            case 3://Mit
                ar = activityContext.getResources().getDrawable(R.drawable.mit);
                break;
            case 4://Pan
                ar = activityContext.getResources().getDrawable(R.drawable.pan);
                break;
            case 5://Pap
                ar = activityContext.getResources().getDrawable(R.drawable.pap);
                break;
            case 6://Serv
                ar = activityContext.getResources().getDrawable(R.drawable.serv);
                break;
            case 7://mp
                ar = activityContext.getResources().getDrawable(R.drawable.mp);
                break;
            case 8://smec
                ar = activityContext.getResources().getDrawable(R.drawable.smec);
                break;
            case 9://dgt
                ar = activityContext.getResources().getDrawable(R.drawable.dgt);
                break;

            case 10:
                ar = activityContext.getResources().getDrawable(R.drawable.ambu);
                break;
            case 11:
                ar = activityContext.getResources().getDrawable(R.drawable.hospi2);
                break;

            case 12://amba
                ar = activityContext.getResources().getDrawable(R.drawable.amba);
                break;
            case 13://medicard
                ar = activityContext.getResources().getDrawable(R.drawable.medicard);
                break;

            case 14://transportes
                ar = activityContext.getResources().getDrawable(R.drawable.transportes);
                break;
            case 15://paseo
                ar = activityContext.getResources().getDrawable(R.drawable.paseo);
                break;

            case 16://insstran
                ar = activityContext.getResources().getDrawable(R.drawable.insstran);
                break;
        }
        return ar;
    }

    /**
     * Dialog results are not acted on; the dialogs only inform.
     */
    @Override
    public void onResult(int requestId, int resultVal) {
    }

    /**
     * On API 24+ uses the flag-taking Html.fromHtml; older devices fall back to the one-argument
     * form.
     */
    @SuppressWarnings("deprecation")
    void setHtmlText(TextView tv, String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else
            tv.setText(Html.fromHtml(html));
    }

    /**
     * On API 30+ super hands the press to the dispatcher, where the callback registered in
     * onCreate checks canNavigateBack. Older versions check here first, so following is stopped
     * without closing the screen.
     */
    @Override
    public void onBackPressed() {

        if (Build.VERSION.SDK_INT >= 30)
            super.onBackPressed();
        else {
            if (canNavigateBack())
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // The static lists are reset on each creation so the first list reply compares against an
        // empty label list.
        spinnerLabels = new ArrayList<>();
        vehiclePositions = new ArrayList<>();
        mapUpdatePending = false;
        animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        setContentView(R.layout.activity_mov_pan);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Once closing is allowed, the callback disables itself so the re-entrant
                // onBackPressed reaches the default handling and finishes the activity instead of
                // looping back here.
                if (canNavigateBack()) {
                    setEnabled(false);
                    onBackPressed();
                }
            }
        });

        idlePanel = findViewById(R.id.idlePanel);
        trackingPanel = findViewById(R.id.trackPanel);
        selectorPanel = findViewById(R.id.selectorPanel);
        idlePanel.setVisibility(View.VISIBLE);
        trackingPanel.setVisibility(View.GONE);
        vehicleSpinner = findViewById(R.id.spinnerVehicles);
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user choice remembers the label, frames the device and that vehicle, and opens
                // its info window. position indexes all three parallel lists.
                if (!ignoreSelection) {
                    selectedId = (String) spinnerLabels.get(position);
                    fitBounds((GeoPoint) vehiclePositions.get(position));
                    Marker marker = findOverlayById((String) vehicleIds.get(position));
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                }
                ignoreSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        messageView = findViewById(R.id.messageView);
        messageView.setText("Consultando al sistema, espere...");
        selectorPanel.setVisibility(View.GONE);
        titleView = findViewById(R.id.titleView);
        dataView = findViewById(R.id.dataView);
        followButton = findViewById(R.id.buttonFollow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ArrayAdapter uses the position as the item id, so idx is the selected index, or
                // -1 when the spinner has no selection, for example when it has no items.
                long idx = vehicleSpinner.getSelectedItemId();
                if (idx == -1) {
                    showMessage(0, "Debe seleccionar un móvil", "Seleccione el móvil a seguir.");
                    return;
                }
                startTracking((String) vehicleIds.get((int) idx));
            }
        });

        slideConfirm = findViewById(R.id.slideConf);
        slideConfirm.setOnSlideCompleteListener(
                new SlideView.OnSlideCompleteListener() {
                    @Override
                    public void onSlideComplete(SlideView slideView) {
                        // Completing the slide is an external stop, so the list is requested again
                        // right away.
                        stopTracking(false);
                    }
                });

        setupExtras();
        setupMap();
        tracking = false;
        initialized = false;
        listenForBroadcasts();
        // gpsFixed is true while this screen is created or resumed, and false after pause or
        // destroy.
        NetService2.gpsFixed = true;
        // followedVehicle is static in NetService2 and can outlive this activity, so a recreated
        // screen resumes following that vehicle.
        if (!NetService2.followedVehicle.isEmpty()) {
            startTracking(NetService2.followedVehicle);
        }

    }

    @Override
    public void onDestroy() {
        // Internal stop, so no list request is sent from a screen that is going away.
        stopTracking(true);
        stopListening();
        // With the map released, any broadcast still delivered returns early at the mapView null
        // check.
        mapView = null;
        tracking = false;
        NetService2.trackRequestPending = false;
        NetService2.gpsFixed = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        NetService2.gpsFixed = false;
        // Stops polling and broadcast handling while the screen is not visible.
        stopListening();
        if (mapView != null) mapView.onPause();   // also stops the location overlay's updates
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts polling and the receiver, and forceRefresh makes the next list reply rebuild
        // the spinner.
        listenForBroadcasts();
        if (mapView != null) mapView.onResume();
        forceRefresh = true;
        NetService2.gpsFixed = true;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
