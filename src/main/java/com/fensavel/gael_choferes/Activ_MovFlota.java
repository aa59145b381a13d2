/*
 * Shows live fleet positions on an osmdroid map by polling for data and turning each broadcast
 * reply into markers. setupMap builds the map, its location and attribution overlays and a custom
 * tile source, then posts centering followed by EnableRunnable, which sets mapReady. pollTask runs
 * every 500 ms on the handler and calls NetService2.requestFleetMap once mapReady is set, no
 * request is pending and at least 10 seconds have passed. The receiver clears requestPending,
 * decodes the reply and adds, replaces or prunes markers by id. registerReceiver and
 * unregisterReceiver start and stop both the receiver and the poll loop, following the activity
 * lifecycle.
 */
package com.fensavel.gael_choferes;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Marker;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import org.osmdroid.config.Configuration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_MovFlota extends AppCompatActivity implements MessageDialog.ResultListener{

    BroadcastReceiver receiver;
    Handler handler;
    /**
     * Time of the last fleet request, from NetService2.now(). Starting at 0 makes the first
     * elapsed-time check pass at once.
     */
    long lastRequest;
    Context context;
    private int animationTime;
    private MapView mapView;
    private Marker marker = null;
    private Marker tempMarker = null;
    boolean active = false;
    private MyLocationNewOverlay myLocation = null;
    /**
     * Stays false until EnableRunnable runs after the map is centered. Both polling and marker
     * updates wait on it.
     */
    boolean mapReady;
    boolean pendingStart;
    /**
     * Set when a request is sent and cleared by any data broadcast, so one unanswered request
     * blocks further polling.
     */
    boolean requestPending;


    public Activ_MovFlota(){
        lastRequest = 0;
        handler = null;
        // The activity serves as context for the osmdroid configuration, location provider and
        // marker icons.
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestPending = false;

        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        setContentView(R.layout.activ_movflota);
        setTitle(NetService2.fleetMapLabel);
        prepareUi();
        setupMap();
        FrameLayout choicesContainer = findViewById(R.id.choices_fragCont);
        mapReady = false;
        pendingStart = false;
        // onResume calls this again on first start. The handler is then non-null, so only the
        // receiver is replaced and the poll loop is not posted twice.
        registerReceiver();
    }

    void prepareUi(){

    }

    @Override
    public void onResult(int requestId, int resultVal) {

    }

    @Override
    public void onDestroy(){
        unregisterReceiver();
        mapView = null;
        mapReady = false;
        super.onDestroy();
    }

    @Override
    public void onPause(){
        // Removing the handler callbacks here also stops polling, so no requests go out while
        // paused.
        unregisterReceiver();
        if (mapView != null) mapView.onPause();   // also stops the location overlay's updates
        super.onPause();
    }

    @Override
    public void onResume(){
        registerReceiver();
        if (mapView != null) mapView.onResume();
        super.onResume();
    }

    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    void registerReceiver(){

        // Cleared so a request can be sent after resume even if the earlier reply arrived while no
        // receiver was registered.
        requestPending = false;

        // The handler is null only on first start or after unregisterReceiver, so each
        // registration posts the poll loop once. A delay of 0 runs it on the next pass of the main
        // looper.
        if(handler == null){
            handler = new Handler();
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 0);
        }

        // onCreate and onResume both register; drop the previous receiver so it does not leak
        if(receiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("act.movflota.data");
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("act.movflota.data") == false)
                    return;

                String data = intent.getStringExtra("data");
                requestPending = false;
                // A reply of "?" clears the pending flag but leaves the markers as they are.
                if(data.equals("?"))
                    return;
                if(mapReady == false)
                    return;
                if(mapView == null)
                    return;
                // The reply is base64 text of a JSON object whose "mov" array holds entries with
                // id, la, lo, tipo and an optional leyenda that is also base64.
                data = new String(Crypto.decodeBase64(data));
                JSONObject jsonData = null;
                int cnt;
                try {
                    jsonData = new JSONObject(data);
                    JSONArray flota = jsonData.getJSONArray("mov");
                    List<String> ids = new ArrayList<String>();
                    for(cnt = 0; cnt < flota.length(); cnt++){
                        jsonData = flota.getJSONObject(cnt);
                        app.ui.GeoPoint geoPoint = new app.ui.GeoPoint();
                        geoPoint.set(jsonData.optLong("la", 0),
                                jsonData.optLong("lo", 0));
                        String id = jsonData.optString("id");
                        String leyenda = jsonData.optString("leyenda", "");
                        // Any marker with the same id is removed and rebuilt, so each reply
                        // refreshes its position, snippet and icon. ids collects what is kept for
                        // the pruning pass.
                        Marker markerOverlay = findMarker(id);
                        if(markerOverlay != null){
                            mapView.getOverlays().remove(markerOverlay);
                        }
                        markerOverlay = new Marker(mapView);
                        ids.add(id);
                        markerOverlay.setId(id);
                        markerOverlay.setPosition(new GeoPoint(
                                geoPoint.getLatitude(), geoPoint.getLongitude()));
                        if(leyenda.length() > 0)
                            markerOverlay.setSnippet(new String(Crypto.decodeBase64(leyenda)));
                        else
                            markerOverlay.setSubDescription(null);
                        // A missing tipo defaults to -1 before Activ_MovPan.iconForType picks the
                        // icon.
                        markerOverlay.setIcon(Activ_MovPan.iconForType(Activ_MovFlota.this.context, jsonData.optInt("tipo", -1)));
                        mapView.getOverlays().add(markerOverlay);

                    }
                    // drop markers that are no longer in the received list
                    for(cnt = 0; cnt < mapView.getOverlays().size(); cnt++){
                        Overlay overlay = mapView.getOverlays().get(cnt);
                        if((overlay instanceof Marker) == false)
                            continue;
                        String id = ((Marker)overlay).getId();
                        boolean found = false;
                        for(int cnt2 = 0; cnt2 < ids.size(); cnt2++){
                            if(ids.get(cnt2).equals(id)){
                                found = true;
                                break;
                            }
                        }
                        if(found == false){
                            mapView.getOverlays().remove(overlay);
                            cnt--;   // the next overlay moved into this index
                        }
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }
                mapView.invalidate();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    void unregisterReceiver(){

        if(handler != null){
            // A null token removes every pending pollTask run, which ends the poll loop.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        if(receiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }

    }

    void setupMap(){

        mapReady = false;
        mapView = (MapView)findViewById(R.id.mapView);
        // Loads the osmdroid settings before any tile source or overlay is created.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_choferes");
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMinZoomLevel(10D);
        mapView.setMultiTouchControls(true);
        myLocation = new MyLocationNewOverlay(new GpsMyLocationProvider(context), mapView);
        myLocation.enableMyLocation();
        mapView.getOverlays().add(myLocation);
        // Replaces the default source set above with tiles for zoom 1 to 19 at 256 px, using base
        // URLs from NetService2.getOsmConfigParts.
        XYTileSource tileSource = new XYTileSource("ghot", 1, 19, 256, ".png",
               NetService2.getOsmConfigParts(context), "© Colaboradores de OpenStreetMap");
        mapView.setTileSource(tileSource);
        CopyrightOverlay attributionOverlay = new CopyrightOverlay(this);
        attributionOverlay.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        attributionOverlay.setTextSize(10);
        mapView.getOverlays().add(attributionOverlay);

        // Posted so zoom and center are applied after layout. EnableRunnable is posted from
        // inside, so mapReady turns true only after centering.
        mapView.post(()->{
            mapView.getController().setZoom(13.0D);
            mapView.getController().setCenter(new GeoPoint(NetService2.getDefaultLat(context),
                    NetService2.getDefaultLon(context)));
            mapView.post(new EnableRunnable(this));
        });

    }

    /**
     * Scans every overlay and returns the first Marker whose id equals key, or null if none
     * matches.
     */
    Marker findMarker(String key){
        int cnt;
        for(cnt = 0; cnt < mapView.getOverlays().size(); cnt++){
            Overlay overlay = mapView.getOverlays().get(cnt);
            if((overlay instanceof Marker) == false)
                continue;
            Marker markerOverlay = (Marker)overlay;
            if(markerOverlay.getId().equals(key))
                return markerOverlay;
        }
        return null;
    }

    // asks for fleet positions every 10 seconds while no answer is pending
    private Runnable pollTask = new Runnable(){
        // If a request goes out at t=0 and its reply arrives at t=2, the next request is sent at
        // the first 500 ms tick once 10 seconds have passed, about t=10.
        public void run(){

            if(mapReady && requestPending == false) {
                if (NetService2.toSeconds(NetService2.now() - lastRequest) >= 10) {
                    lastRequest = NetService2.now();
                    NetService2.requestFleetMap();
                    requestPending = true;
                }
            }
            // Always reschedules itself until unregisterReceiver removes the callbacks.
            handler.postDelayed(this, 500);
        }
    };
}
