/*
 * Shows one vehicle's status and the fleet counters over an osmdroid map, reading from static
 * state in NetService2. While the activity is resumed, a Handler runs pollTask every 200 ms. The
 * task asks NetService2 for fresh data and sends local broadcasts. The receiver built in
 * registerReceiver turns each broadcast into a UI update: counter labels, the detail panel with
 * photo, text and map marker, or an error dialog. setupMap finishes asynchronously and sets
 * mapReady, which gates the map-related work; onResume starts polling and listening, onPause and
 * onDestroy stop both.
 */
package com.fensavel.gael_choferes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.text.Format;

import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * Implements MessageDialog.ResultListener so dialogs opened by showMessage can report back through
 * onResult.
 */
public class Activ_Control extends AppCompatActivity implements MessageDialog.ResultListener {
    Context context = this;
    TextView modelText;
    TextView statusText;
    private MapView mapView;
    /**
     * Created by updateDetailPanel the first time a position is available and reused afterwards;
     * null until then.
     */
    private Marker unitMarker = null;
    private Marker pendingMarker = null;
    /**
     * mapReady becomes true only inside setupMap's posted task. mapShown becomes true once the
     * mapa handler reads the locator without an exception; while it is false, the poll resends
     * mapa on every tick.
     */
    boolean mapReady, mapShown;
    /**
     * Duration of both zoom directions, taken from the platform's short animation time.
     */
    private int animDuration;
    /**
     * The zoom animation in progress, or null; a new zoom or a tap cancels it before starting its
     * own.
     */
    private Animator zoomAnimator;
    /**
     * Null whenever polling is stopped; registerReceiver creates it and starts pollTask only when
     * it is null, so two poll loops never run at once.
     */
    Handler handler = null;
    boolean dialogPending = false;
    BroadcastReceiver controlReceiver;
    LinearLayout topPanel, bottomPanel;

    // Polls the service state every 200 ms and triggers the matching local broadcasts
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Requests a vehicle refresh only when rideState is not busy, its timestamp is at
            // least 5 seconds old, a driver id is known and no unconsumed result is flagged by
            // active.
            if (NetService2.rideState.busy == false) {
                if (NetService2.toSeconds(NetService2.now() - NetService2.rideState.timestamp) >= 5) {
                    if (NetService2.rideState.driverId.length() > 0) {
                        if (NetService2.rideState.active == false) {
                            NetService2.requestVehicleRefresh(NetService2.rideState.driverId);
                        }
                    }
                }
            }

            if(mapShown == false){
                sendLocalBroadcast(new Intent("act.control.mapa"));
            }

            // Resends procesar while chatReady is false and chatPaused is true; the procesar
            // handler sets chatReady, so this stops once one broadcast has been handled.
            if (NetService2.chatReady == false) {
                if (NetService2.chatPaused == true) {
                    sendLocalBroadcast(new Intent("act.control.procesar"));
                }
            }

            // active flags a new result and is reset here, so detalle and procesar fire once per
            // result. The error broadcast goes out only while active2 is false and seats equals 2,
            // and its handler sets active2, which blocks repeats.
            if (NetService2.rideState.active == true) {
                NetService2.rideState.active = false;
                NetService2.stateRefreshed = true;
                if (NetService2.rideState.active2 == false) {
                    if (NetService2.rideState.seats == 2) {
                        sendLocalBroadcast(new Intent("act.control.error.nodisp"));
                    }
                }

                sendLocalBroadcast(new Intent("act.control.detalle"));
                sendLocalBroadcast(new Intent("act.control.procesar"));
            }

            // Reschedules itself; the loop ends only when unregisterReceiver removes the handler's
            // callbacks.
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Zooms the panel R.id.controlZoom from the tapped thumbnail's bounds to the map frame's
     * bounds, then arms a tap on the panel that shrinks it back and hides it. Any zoom still
     * running is cancelled first so two animators never drive the panel at once.
     */
    private void animateImageToView(final View startView, final ImageView destinationView) {
        final RelativeLayout panel = (RelativeLayout) findViewById(R.id.controlZoom);
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        startView.getGlobalVisibleRect(startBounds);

        // Both rectangles are shifted by the map frame's on-screen origin so start and end
        // positions share one coordinate origin.
        findViewById(R.id.controlMap).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // Grows the start rectangle to the final aspect ratio so scaling stays uniform. Example:
        // final 1000x500 and start 100x100 give 2 > 1, so startScale = 100/500 = 0.2, startWidth =
        // 200 and deltaWidth = 50. The start becomes 200x100 centred on the thumbnail. The
        // compound assignments truncate the float deltas to int.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        panel.setVisibility(View.VISIBLE);
        // A top-left pivot keeps the scaled panel's corner at the animated X and Y.
        panel.setPivotX(0f);
        panel.setPivotY(0f);

        // Effectively-final copy of startScale for the reverse animation in the click listener.
        final float finalScale = startScale;
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(panel, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(panel, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(panel, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(panel, View.SCALE_Y, startScale, 1f));

        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // Both end and cancel clear zoomAnimator so the field does not keep a finished animation.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }
        });
        set.start();
        zoomAnimator = set;

        // A tap on the enlarged panel reverses the zoom to the thumbnail's adjusted bounds and
        // starting scale.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (zoomAnimator != null) {
                    zoomAnimator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                // Single-value ofFloat animates from the property's current value, so a reverse
                // started mid-zoom continues from wherever the panel is.
                set.play(ObjectAnimator.ofFloat(panel, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(panel, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(panel, View.SCALE_X, finalScale))
                        .with(ObjectAnimator.ofFloat(panel, View.SCALE_Y, finalScale));

                set.setDuration(animDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The panel is hidden on both end and cancel, so an interrupted shrink
                        // does not leave it visible half-scaled.
                        panel.setVisibility(View.GONE);
                        zoomAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        panel.setVisibility(View.GONE);
                        zoomAnimator = null;
                    }
                });
                set.start();
                zoomAnimator = set;
            }
        });
    }

    void updateLayoutSizes() {
        // Returns early until setupMap's posted task has set mapReady; only then are the panels
        // looked up and measured.
        if (mapReady == false) {
            return;
        }

        topPanel = (LinearLayout) findViewById(R.id.controlTop);
        bottomPanel = (LinearLayout) findViewById(R.id.controlBottom);

        RelativeLayout mainFrame = (RelativeLayout) findViewById(R.id.controlMain);
        int totalHeight = mainFrame.getHeight();

        int topHeight = topPanel.getHeight();
        int bottomHeight = bottomPanel.getHeight();
    }

    void updateOrientationViews() {
        LinearLayout servicePanel = (LinearLayout) findViewById(R.id.controlServicePanel);
        LinearLayout freePanel = (LinearLayout) findViewById(R.id.controlFreePanel);
        TextView singleLineText = (TextView) findViewById(R.id.controlSingleLineText);

        // Portrait shows the separate counter panels; any other orientation hides them and shows
        // the single-line text instead, matching the checks in the procesar handler.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            servicePanel.setVisibility(View.VISIBLE);
            freePanel.setVisibility(View.VISIBLE);
            singleLineText.setVisibility(View.GONE);
        } else {
            servicePanel.setVisibility(View.GONE);
            freePanel.setVisibility(View.GONE);
            singleLineText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the poll loop if it is not running and registers a new receiver for the four control
     * actions; paired with unregisterReceiver through onResume and onPause.
     */
    void registerReceiver() {
        if (handler == null) {
            handler = new Handler();
            handler.removeCallbacks(pollTask);
            // A zero delay runs the first poll on a later pass of the main loop, not inside
            // onResume.
            handler.postDelayed(pollTask, 0);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("act.control.mapa");
        filter.addAction("act.control.procesar");
        filter.addAction("act.control.detalle");
        filter.addAction("act.control.error.nodisp");

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals("act.control.mapa") == true) {
                    // The locator is read only once the map is ready; an exception leaves mapShown
                    // false, so the poll asks again on its next tick.
                    if (mapReady == true) {
                        app.ui.GeoPoint center = new app.ui.GeoPoint();
                        try {
                            center.setFromDegrees((float) NetService2.locator.getLatitude(), (float) NetService2.locator.getLongitude());
                            mapShown = true;
                        } catch (Exception ex) {
                        }
                    }
                }

                if (action.equals("act.control.procesar") == true) {
                    updateOrientationViews();

                    TextView serviceText = (TextView) findViewById(R.id.controlServiceText);
                    TextView freeText = (TextView) findViewById(R.id.controlFreeText);
                    TextView occupiedText = (TextView) findViewById(R.id.controlOccupiedText);
                    TextView calleText = (TextView) findViewById(R.id.controlCalleText);
                    TextView singleText = (TextView) findViewById(R.id.controlSingleLineText);

                    // Setting chatReady stops the poll from resending procesar.
                    NetService2.chatReady = true;
                    // In portrait, each counter goes to its own TextView and the buffer is emptied
                    // after each one. Otherwise the four pieces accumulate into one line. Example
                    // in landscape with counts 5, 3, 2 and 1: singleText gets "<b>En servicio:</b>
                    // 5 <b>Libres:</b> 3 <b>Ocupados:</b> 2 <b>Ocupados (Calle):</b> 1".
                    String labelText = "<b>En servicio:</b> " + NetService2.counters.serviceCount;

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Crypto.setHtmlText(serviceText, labelText);
                        labelText = "";
                    }

                    labelText += " <b>Libres:</b> " + NetService2.counters.freeCount;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Crypto.setHtmlText(freeText, labelText);
                        labelText = "";
                    }

                    labelText += " <b>Ocupados:</b> " + NetService2.counters.occupiedCount;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Crypto.setHtmlText(occupiedText, labelText);
                        labelText = "";
                    }

                    labelText += " <b>Ocupados (Calle):</b> " + NetService2.counters.streetCount;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Crypto.setHtmlText(calleText, labelText);
                    } else {
                        Crypto.setHtmlText(singleText, labelText);
                    }

                    updateLayoutSizes();
                }

                if (action.equals("act.control.detalle") == true) {
                    updateDetailPanel();
                }

                if (action.equals("act.control.error.nodisp") == true) {
                    // active2 is set before the dialog is shown, so repeated error broadcasts do
                    // not open it again.
                    if (NetService2.rideState.active2 == false) {
                        NetService2.rideState.active2 = true;
                        showMessage(0, "Problema con el n\u00famero de m\u00f3vil", "El n\u00famero de m\u00f3vil especificado no es correcto, o no tiene autorizaci\u00f3n de la central para consultar el mismo.");
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter);
    }

    /**
     * Builds the HTML snippet for the marker's info window. It holds the model, plate and driver,
     * a state label chosen by lastIndex, suffixes driven by capacity and lastFix, and the report
     * time when lastTime is non-zero.
     */
    String buildStatusText() {
        String statusStr = "<b>Modelo:</b> " + NetService2.rideState.model;
        statusStr += "<br><b>Patente:</b> " + NetService2.rideState.plate;
        statusStr += "<br><b>Chofer:</b> " + NetService2.rideState.driverName;
        statusStr += "<br><b>Estado:</b> ";

        // Index 2 splits on passengerCount: above 0 gives Ocupado, otherwise Ocupado (de calle).
        // Any index other than 1, 2 or 3 falls back to Ocupado.
        switch (NetService2.rideState.lastIndex) {
            case 1:
                statusStr += "Libre";
                break;
            case 2:
                if (NetService2.rideState.passengerCount > 0) {
                    statusStr += "Ocupado";
                } else {
                    statusStr += "Ocupado (de calle)";
                }
                break;
            case 3:
                statusStr += "Ocupado (Con viaje reservado)";
                break;
            default:
                statusStr += "Ocupado";
                break;
        }

        // Capacity 0 and capacity above 1 append different suffixes, while capacity 1 appends
        // none. Example: lastIndex 1 with capacity 2 gives "Libre (Sin entrada)".
        if(NetService2.rideState.capacity == 0){
            statusStr += " (Fuera de servicio)";
        }

        if(NetService2.rideState.capacity > 1){
            statusStr += " (Sin entrada)";
        }

        if(NetService2.rideState.lastFix == 254){
            statusStr += " (GPS apagado)";
        }

        // lastTime goes to Format.format; a java.text.DateFormat treats a Number there as
        // milliseconds since the epoch. The date part uses the device's date format and the time
        // part the default locale's time format.
        if (NetService2.rideState.lastTime != 0) {
            statusStr += "<br><b>Fecha reporte:</b> ";
            Format dateFormat = DateFormat.getDateFormat(getApplicationContext());
            Format timeFormat = java.text.DateFormat.getTimeInstance();
            statusStr += dateFormat.format(NetService2.rideState.lastTime) + "  " + timeFormat.format(NetService2.rideState.lastTime);
        }

        return statusStr;
    }

    void refreshService() {
        // Requests fleet counts from NetService2; called once from onCreate.
        NetService2.requestFleetCounts();
    }

    void unregisterReceiver() {
        // Drops every pending callback, which stops the poll loop, and nulls the handler so the
        // next registerReceiver restarts it. The null checks make a second call, such as onDestroy
        // after onPause, do nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (controlReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }
    }

    void setupMap() {
        mapView = findViewById(R.id.mapa);

        // osmdroid is configured from the default shared preferences and given a user agent before
        // any tile is requested.
        IConfigurationProvider conf = org.osmdroid.config.Configuration.getInstance();
        conf.load(context, PreferenceManager.getDefaultSharedPreferences(context));
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.fensavel.gael_choferes");

        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMinZoomLevel(10.0);
        mapView.setMultiTouchControls(true);

        // Replaces the default tile source with one serving zoom 1 to 19 as 256-pixel PNG tiles,
        // with base URLs from NetService2.
        final XYTileSource tileSource = new XYTileSource("ghot", 1, 19, 256, ".png", NetService2.getOsmConfigParts(context), "\u00a9 Colaboradores de OpenStreetMap");
        mapView.setTileSource(tileSource);

        CopyrightOverlay att = new CopyrightOverlay(this);
        att.setCopyrightNotice("\u00a9 Colaboradores de OpenStreetMap");
        att.setTextSize(10);
        mapView.getOverlays().add(att);

        final Activ_Control activity = this;
        // post defers the initial zoom and centre until the map view is attached and laid out.
        // Only then is mapReady set. The three broadcasts redo the detail, counter and map work
        // that was skipped while mapReady was false.
        mapView.post(() -> {
            activity.mapView.getController().setZoom(13.0);
            activity.mapView.getController().setCenter(new GeoPoint(NetService2.getDefaultLat(activity.context), NetService2.getDefaultLon(activity.context)));
            activity.mapReady = true;
            activity.sendLocalBroadcast(new Intent("act.control.detalle"));
            activity.sendLocalBroadcast(new Intent("act.control.procesar"));
            activity.sendLocalBroadcast(new Intent("act.control.mapa"));
        });
    }

    /**
     * Shows a non-cancelable, non-question MessageDialog tagged by msgId. A dialog already found
     * under the same tag is dismissed first, so one id has at most one visible dialog.
     */
    public void showMessage(int msgId, String title, String msg) {
        MessageDialog newFragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", msg);
        args.putInt("id", msgId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + msgId);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment.setArguments(args);
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "msg_id_" + msgId);
    }

    @Override
    public void onResult(int id, int result) {
    }

    void updateMarkerIcon() {
        // Requires unitMarker to be non-null; updateDetailPanel calls this only after creating or
        // moving the marker. The offline icon takes precedence when capacity is 0 or no driver
        // name is known.
        if ((NetService2.rideState.capacity == 0) || (NetService2.rideState.driverName.length() == 0)) {
            unitMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_offline));
            return;
        }

        // Index 2 splits on passengerCount as buildStatusText does; index 3 and any other value
        // get the busy icon.
        switch (NetService2.rideState.lastIndex) {
            case 1:
                unitMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_free));
                break;
            case 2:
                if (NetService2.rideState.passengerCount > 0) {
                    unitMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_busy));
                } else {
                    unitMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_street));
                }
                break;
            default:
                unitMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_busy));
                break;
        }
    }

    /**
     * Redraws the detail panel's photo and texts from rideState. Once rideState.done is set and a
     * coordinate passes the check, it also places the marker and recentres the map on it.
     */
    void updateDetailPanel() {
        ImageView photoView = (ImageView) findViewById(R.id.controlPhoto);
        if (NetService2.rideState.photo != null) {
            photoView.setImageBitmap(NetService2.rideState.photo);
        } else {
            photoView.setImageResource(R.drawable.ic_noimage);
        }

        TextView modelText = findViewById(R.id.controlModelText);
        TextView statusText = findViewById(R.id.controlStatusText);
        // Both texts are cleared first, so when done is false or the position check fails, the
        // panel shows only the photo and possibly the Sin entrada note.
        modelText.setText("");
        statusText.setText("");
        String statusStr = "";

        if (NetService2.rideState.done == true) {
            if(NetService2.rideState.capacity == 0){
                statusStr = "No est\u00e1 en servicio";
            }

            // A non-zero latitude is enough; a longitude alone also needs the map to be ready
            if ((NetService2.rideState.latitude != 0) || (NetService2.rideState.longitude != 0 && mapReady == true)) {
                // Any exception in this block is swallowed, leaving the texts as far as they were
                // set.
                try {
                    app.ui.GeoPoint pt = new app.ui.GeoPoint();
                    // Coordinates are cast to long before being handed to pt, whose getters feed
                    // the osmdroid GeoPoint.
                    pt.set((long) NetService2.rideState.latitude, (long) NetService2.rideState.longitude);
                    String markerText = NetService2.rideState.model;
                    if (NetService2.rideState.plate.length() > 0) {
                        markerText += " (" + NetService2.rideState.plate + ")";
                    }
                    modelText.setText(markerText);

                    if (NetService2.rideState.driverName.length() > 0) {
                        statusStr += NetService2.rideState.driverName;
                    }


                    if (unitMarker != null) {
                        unitMarker.setPosition(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                        unitMarker.setTitle("M\u00f3vil " + NetService2.rideState.driverId);
                        unitMarker.setSnippet(buildStatusText());
                        // Calling showInfoWindow again redraws an open bubble with the new
                        // snippet.
                        if (unitMarker.isInfoWindowShown() == true) {
                            unitMarker.showInfoWindow();
                        }
                    } else {
                        // On the first position, the marker is created and added to the map's
                        // overlays once; later updates reuse it.
                        unitMarker = new Marker(mapView);
                        unitMarker.setPosition(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                        unitMarker.setTitle("M\u00f3vil " + NetService2.rideState.driverId);
                        unitMarker.setSnippet(buildStatusText());
                        mapView.getOverlays().add(unitMarker);
                    }

                    updateMarkerIcon();

                    // Recentres on every update, so the map follows the vehicle.
                    mapView.getController().setCenter(unitMarker.getPosition());
                } catch (Exception ex) {
                }
            }
        }

        // Example: capacity 2 and seats 1 turn a status holding a driver name into that name
        // followed by " (Sin entrada)"; an empty status becomes just "Sin entrada".
        if ((NetService2.rideState.capacity == 2) && (NetService2.rideState.seats == 1)) {
            if (statusStr.length() > 0) {
                statusStr += " (Sin entrada)";
            } else {
                statusStr += "Sin entrada";
            }
        }
        statusText.setText(statusStr);
    }

    void sendLocalBroadcast(Intent intent) {
        // Local broadcasts stay within the app and are delivered on the main thread, so the
        // receiver can touch views directly.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        setContentView(R.layout.activity_control);
        // Panel visibility is set for the current orientation before the first counter update
        // arrives.
        updateOrientationViews();

        setupMap();

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.controlMain);
        // The listener removes itself on its first call, so updateLayoutSizes runs once after the
        // first layout pass.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateLayoutSizes();
                    }
                });

        Button testButton = (Button) findViewById(R.id.controlTestButton);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText dest = (EditText) findViewById(R.id.controlDestination);
                // Empty or whitespace-only input shows a dialog instead of sending a request;
                // otherwise the trimmed text is sent as the vehicle to query.
                if (dest.getText().toString().trim().length() == 0) {
                    showMessage(0, "No se especific\u00f3 un m\u00f3vil", "Debe especificar el m\u00f3vil que desee consultar.");
                    return;
                }

                NetService2.requestVehicle(dest.getText().toString().trim());
            }
        });

        final FrameLayout mapFrame = (FrameLayout) findViewById(R.id.controlMap);
        // setupMap's posted task runs only after onCreate returns on the main thread, so clearing
        // mapReady here does not undo it.
        mapReady = false;
        mapShown = false;
        modelText = findViewById(R.id.controlModelText);
        statusText = findViewById(R.id.controlStatusText);

        final View photoView = findViewById(R.id.controlPhoto);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview takes the current photo, or the placeholder, at the moment of the
                // tap, then animates from the thumbnail.
                ImageView photoPreview = (ImageView) findViewById(R.id.controlZoomImage);
                if (NetService2.rideState.photo == null) {
                    photoPreview.setImageResource(R.drawable.ic_noimage);
                } else {
                    photoPreview.setImageBitmap(NetService2.rideState.photo);
                }
                animateImageToView(photoView, photoPreview);
            }
        });
        refreshService();
        dialogPending = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling and broadcast handling stop while the activity is not in the foreground;
        // onResume restarts both.
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
