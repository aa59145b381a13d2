package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ng.max.slideview.SlideView;

/**
 * Checks the fleet screens against the dispatch server from StandInTest: nearby stops and the
 * vehicles at a stop, following a vehicle in panic, the fleet map and a single-vehicle query.
 * setUp connects and reports a fixed GPS position, so the stop distances and the map centre are
 * known in advance. The screens ask the server with REQ lines, and the tests wait for the answers
 * by stepping real time and the paused main looper together.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetTest extends StandInTest {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Each step sleeps 25 ms of real time so the network threads can run, then advances the main
     * looper by the same 25 ms so posted and delayed work runs.
     */
    private static void step() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 240 steps, about 6 s, then reads the condition once more so its final
        // value is returned.
        for (int i = 0; i < 240 && !condition.getAsBoolean(); i++) step();
        return condition.getAsBoolean();
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        screens.add(a);
        return a.get();
    }

    /** Waits for the next REQ line asking for what, skipping other REQs. */
    private String awaitReq(String what) throws InterruptedException {
        for (int i = 0; i < 240; i++, step()) {
            // A zero timeout drains the REQ lines already queued. Field 3 of the comma-split line
            // is the requested item, and REQs for other items are discarded.
            for (String l; (l = server.waitFor("REQ", 0)) != null; ) if (l.split(",")[3].equals(what)) return l;
        }
        // Returns null when no matching request arrived within the 240 steps.
        return null;
    }

    @Before
    public void setUp() throws Exception {
        connect();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        here.setTime(System.currentTimeMillis());
        // The fix is dated now and handed straight to the locator's listener.
        NetService2.locator.onLocationChanged(here);
        String pos = null;
        for (int i = 0; i < 5 && pos == null; i++) {   // a writer of the previous test's link may take the first one
            NetService2.sendCurrentPosition(service.get());
            pos = server.waitFor("POS", 1000);
        }
        // The POS line shows the server has the position that the stop distances are measured
        // from.
        assertNotNull(pos);
    }

    @After
    @Override
    public void tearDown() {
        // Screens close newest first, the reverse of the order they were opened.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        service.destroy();
        server.stop();
    }

    @Test
    public void theStopsAreListedByDistanceAndATapShowsTheVehiclesAtOne() throws Exception {
        Activ_Paradas stops = open(Activ_Paradas.class, null);
        ListView list = stops.findViewById(R.id.list);
        // Three stops ordered by distance: the first at the phone's own position (0 m), the second
        // about 666 m away, within 10 m.
        assertTrue(await(() -> list.getCount() == 3));
        assertEquals("Paradas más cercanas (3):", ((TextView) stops.findViewById(R.id.subtitulo)).getText().toString());
        NetService2.ConnectionInfo first = (NetService2.ConnectionInfo) Activ_Paradas.stops.get(0);
        NetService2.ConnectionInfo second = (NetService2.ConnectionInfo) Activ_Paradas.stops.get(1);
        assertEquals("Terminal Centro", first.name);
        assertEquals(0, first.distance, 0);
        assertEquals("Plaza Moreno", second.name);
        assertEquals(666, second.distance, 10);
        // A stop's address row puts the "En cabecera" line above the street address.
        assertEquals("En cabecera: 12\nAv. Corrientes 1200",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.address)).getText().toString());

        // The tap only records an intent for Activ_Parada_Detalles, so the test opens that screen
        // from the recorded intent itself.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(stops).getNextStartedActivity();
        assertEquals(Activ_Parada_Detalles.class.getName(), next.getComponent().getClassName());
        Activ_Parada_Detalles detail = open(Activ_Parada_Detalles.class, next);
        ListView vehicles = detail.findViewById(R.id.list22);
        assertTrue(await(() -> vehicles.getCount() == 3));
        assertEquals("Detalle de los móviles en Terminal Centro:", ((TextView) detail.findViewById(R.id.titulo)).getText().toString());
        // Vehicle rows are numbered from 1 by position, so row index 1 reads "2º)".
        assertEquals("2º) Móvil 34 (De negativo)",
                ((TextView) vehicles.getAdapter().getView(1, null, vehicles).findViewById(R.id.mobileinfo)).getText().toString());
    }

    @Test
    public void aSecondStopsScreenOverTheFirstListsTheStopsToo() throws Exception {
        open(Activ_Paradas.class, null);
        // A second stops screen opened over the first must still fill its own list with the three
        // stops.
        Activ_Paradas second = open(Activ_Paradas.class, null);
        ListView list = second.findViewById(R.id.list);
        assertNotNull(list);
        assertTrue(await(() -> list.getCount() == 3));
    }

    @Test
    public void followingAVehicleInPanicAndSlidingToStopReachTheServer() throws Exception {
        Activ_MovPan pan = open(Activ_MovPan.class, null);
        Spinner spinner = pan.findViewById(R.id.spinnerVehicles);
        // Opening the screen asks for the panic list, and the spinner then fills with its two
        // vehicles.
        assertNotNull(awaitReq("PANICLIST"));
        assertTrue(await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2));

        // Idling after setSelection lets the selection listener run before Follow is pressed.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        pan.findViewById(R.id.buttonFollow).performClick();
        // Following sends PANICTRACK for vehicle 7, shows its data and sets
        // NetService2.followedVehicle to "7".
        assertTrue(awaitReq("PANICTRACK").endsWith(",REQ,PANICTRACK,7"));
        TextView title = pan.findViewById(R.id.titleView);
        assertTrue(await(() -> title.getText().toString().equals("Siguiendo a Móvil 7")));
        assertTrue(((TextView) pan.findViewById(R.id.dataView)).getText().toString().startsWith("Móvil 7\nPánico activado 14:10"));
        assertEquals("7", NetService2.followedVehicle);

        SlideView slide = pan.findViewById(R.id.slideConf);
        // A synthetic drag from the left edge to twice the slider's width completes the slide.
        // That must stop the following (followedVehicle empty) and ask for the panic list again.
        long t = SystemClock.uptimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slide.getWidth() * 2, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slide.getWidth() * 2, 10, 0));
        assertEquals("", NetService2.followedVehicle);
        assertNotNull(awaitReq("PANICLIST"));
    }

    @Test
    public void theFleetMapShowsTheFleetsVehicles() throws Exception {
        Activ_MovFlota fleet = open(Activ_MovFlota.class, null);
        MapView map = fleet.findViewById(R.id.mapView);
        assertNotNull(awaitReq("FLEETMAP"));
        // Four markers once the FLEETMAP answer is drawn. The map is centred on the phone's
        // position, not on the vehicles.
        assertTrue(await(() -> map.getOverlays().stream().filter(o -> o instanceof Marker).count() == 4));
        assertEquals(-58.3816, map.getMapCenter().getLongitude(), 1e-4);   // the phone's last position
        Marker m = (Marker) map.getOverlays().stream().filter(o -> o instanceof Marker && ((Marker) o).getId().equals("34")).findFirst().get();
        // Marker positions come from millionths of a degree, so -34610000 becomes -34.61.
        assertEquals(-34.61, m.getPosition().getLatitude(), 1e-5);
        assertTrue(m.getSnippet().startsWith("Móvil 34: Chevrolet Prisma (AC456EF)"));

        // the next answer holds only móvil 34: the other three markers, side by side, all go
        LocalBroadcastManager.getInstance(fleet).sendBroadcastSync(new Intent("act.movflota.data").putExtra("data",
                Base64.encodeToString("{\"mov\":[{\"id\":\"34\",\"la\":-34610000,\"lo\":-58390000}]}".getBytes(), Base64.NO_WRAP)));
        // sendBroadcastSync delivers at once, so the marker count can be checked without waiting.
        assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof Marker).count());
    }

    @Test
    public void queryingAVehicleShowsItsDataAndTheFleetCounters() throws Exception {
        Activ_Control control = open(Activ_Control.class, null);
        TextView model = control.findViewById(R.id.controlModelText);
        TextView status = control.findViewById(R.id.controlStatusText);
        ((EditText) control.findViewById(R.id.controlDestination)).setText("34");
        // Pressing the button sends a VEH request for the typed vehicle number, 34.
        control.findViewById(R.id.controlTestButton).performClick();

        assertTrue(awaitReq("VEH").endsWith(",REQ,VEH,34"));
        // The model, the driver's name and the two fleet counters are filled from the server's
        // answer.
        assertTrue(await(() -> model.getText().toString().equals("Chevrolet Prisma (AC456EF)")));
        assertEquals("María Gómez", status.getText().toString());
        assertEquals("En servicio: 3", ((TextView) control.findViewById(R.id.controlServiceText)).getText().toString());
        assertEquals("Ocupados (Calle): 1", ((TextView) control.findViewById(R.id.controlCalleText)).getText().toString());
    }
}
