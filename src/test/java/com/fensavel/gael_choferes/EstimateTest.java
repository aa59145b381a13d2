package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Base64;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the budget and map screens against a dispatch server with NetService2 connected to it. It
 * checks route estimates, fares under two tariffs, a refusal from the central, route swaps and
 * marker drags, the metre and flag-fall calculators, and the localities list. setUp sends the fare
 * settings as SET lines and waits until the service has applied the last one and written
 * loc_data.xml, so every test starts from the same tariffs. Screens opened by a test are kept in a
 * list so tearDown can close them before the session ends and the service and server stop.
 */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

    /**
     * The server the service connects to; tests send it lines and read back what the app sent.
     */
    private DispatchServer server;
    private ServiceController<NetService2> service;
    /**
     * Every screen a test opens, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        screens.add(a);
        return a.get();
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A SET line carries a field name and its value Base64-encoded. The service applies it
     * asynchronously, so callers wait on the resulting static field.
     */
    private void set(String field, String value) {
        server.send("SET," + field + "," + b64(value));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Mitre 1 and Mitre 1050 of stubs/server/streets.txt, 1050 m apart. */
    private static Intent mapIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Activ_Mapa.class)
                .putExtra("g_origen_alat", -34603700L).putExtra("g_origen_along", -58381600L)
                .putExtra("g_destino_alat", -34613146L).putExtra("g_destino_along", -58381600L);
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        server.start();
        // The service is created and started first; waitForApp then confirms it reached the server
        // before any SET is sent.
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(server.waitForApp(5000));
        set("tileUrls", "http://127.0.0.1:9/");
        set("baseFare", "50");
        set("unitPrice", "10");
        set("altBaseFare", "60");
        set("altUnitPrice", "12");
        set("fareDistance", "200");
        set("fareDistanceText", "");
        set("distThreshold", "100");
        set("distP1", "40");
        set("distF1", "5");
        set("distP2", "48");
        set("distF2", "6");
        // distF2 is the last setting sent. The test waits for it and for loc_data.xml before any
        // screen opens.
        assertTrue(await(() -> NetService2.distF2 == 6 && new File(context.getFilesDir(), "loc_data.xml").exists()));
    }

    @After
    public void tearDown() {
        // Screens close first, while the service they talk to is still running.
        for (ActivityController<?> a : screens) a.pause().stop().destroy();
        NetService2.handleLine("0,,BYE,close");   // no session left for the next test's link
        service.destroy();
        server.stop();
    }

    /** Asks the budget screen, from Mitre 1, for an estimate to Avenida Mitre 1050. */
    private Activ_Presupuesto askForMitre1050() {
        // The GPS fix is written straight into NetService2.gpsLocation, so the estimate starts
        // from Mitre 1 without a location provider.
        Location here = new Location("gps");
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        NetService2.gpsLocation = here;
        Activ_Presupuesto budget = open(Activ_Presupuesto.class, null);
        // typed without the server's suggestions (Robolectric filters on the main thread, which
        // the suggestions' answer needs)
        ((AutoCompleteTextView) budget.findViewById(R.id.activpresupuesto_automcompletetextview_calle)).setText("Avenida Mitre", false);
        ((EditText) budget.findViewById(R.id.activpresupuesto_edittext_altura)).setText("1050");
        budget.findViewById(R.id.activpresupuesto_button_buscar).performClick();
        return budget;
    }

    @Test
    public void anEstimateToAStreetOfTheServerOpensTheMapWithRouteDistanceAndFare() throws Exception {
        Activ_Presupuesto budget = askForMitre1050();
        // The search is answered through the server, so the test waits for the started activity
        // instead of checking right after the click.
        assertTrue(await(() -> shadowOf(budget).peekNextStartedActivity() != null));
        Intent next = shadowOf(budget).getNextStartedActivity();
        assertEquals(Activ_Mapa.class.getName(), next.getComponent().getClassName());
        // Coordinates in the intent are millionths of a degree: -34613146 is -34.613146.
        assertEquals(-34613146L, next.getLongExtra("g_destino_alat", 0));
        Activ_Mapa map = open(Activ_Mapa.class, next);
        // 1050 m is shown in kilometres with two decimals, "1.05 kms".
        assertTrue(await(() -> text(map, R.id.act_nav_txt_distancia).equals("1.05 kms")));
        assertEquals("3 min", text(map, R.id.act_nav_txt_camara));
        // 1050 m in units of 200 m: 5 x 10 + 50, and 5 x 12 + 60 with the second tariff
        assertEquals("$ 100/$ 120", text(map, R.id.txt_precio_calculado));
        // Counts two-point polylines and markers on the map. The route must be a single two-point
        // line, and there must be one pin for each end.
        int line = 0, pins = 0;
        for (Overlay o : ((MapView) map.findViewById(R.id.activ_nav_map)).getOverlays()) {
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 2) line++;
            if (o instanceof Marker) pins++;
        }
        assertEquals(1, line);
        assertEquals(2, pins);
    }

    @Test
    public void anEstimateWithNoFareDistanceConfiguredStillOpensTheMap() throws Exception {
        set("fareDistance", "0");   // and fareDistanceText "", so the estimate has no distance unit
        assertTrue(await(() -> NetService2.fareDistance == 0));
        // With fareDistance 0 and an empty fareDistanceText, the estimate has no distance unit,
        // yet the map must still open.
        Activ_Presupuesto budget = askForMitre1050();
        assertTrue(await(() -> shadowOf(budget).peekNextStartedActivity() != null));
    }

    @Test
    public void aDriverWhoMayNotAskForEstimatesGetsTheCentralsReason() throws Exception {
        // Sets the test login (mobile 0099, user and password prueba) and puts sessionState back
        // to 0. The test then waits for loginState to reach 1 before asking for the estimate.
        NetService2.setMovil(context, "0099");
        NetService2.setUsername("prueba");
        NetService2.setPassword("prueba");
        NetService2.sessionState = 0;
        assertTrue(await(() -> NetService2.loginState == 1));
        Activ_Presupuesto budget = open(Activ_Presupuesto.class, null);
        ((AutoCompleteTextView) budget.findViewById(R.id.activpresupuesto_automcompletetextview_calle)).setText("Avenida Mitre", false);
        ((EditText) budget.findViewById(R.id.activpresupuesto_edittext_altura)).setText("1050");
        budget.findViewById(R.id.activpresupuesto_button_buscar).performClick();

        // The refusal arrives as a MessageDialog tagged msg_id_0 whose message argument holds the
        // central's reason, and no screen may be started.
        assertTrue(await(() -> budget.getSupportFragmentManager().findFragmentByTag("msg_id_0") != null));
        assertEquals("El usuario de prueba no puede pedir presupuestos.",
                budget.getSupportFragmentManager().findFragmentByTag("msg_id_0").requireArguments().getString("message"));
        assertTrue(shadowOf(budget).peekNextStartedActivity() == null);
    }

    @Test
    public void swappingTheRouteAndDraggingTheDestinationRecalculateThroughTheServer() throws Exception {
        Activ_Mapa map = open(Activ_Mapa.class, mapIntent());
        // The swap is triggered by calling the options handler directly with the menu item's id.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_activ_mapa_invertir_ruta));
        // the budget check first, then the route with the ends swapped
        assertTrue(await(() -> server.received().stream().anyMatch(l -> l.endsWith(",REQ,ROUTE,-34613146,-58381600,-34603700,-58381600"))));
        // waitFor with a zero timeout returns the first queued REQ line, which must be the budget
        // check sent before the route request.
        assertTrue(server.waitFor("REQ", 0).endsWith(",REQ,BUDGET"));
        // 1050 m in units of 100 m: 40 + 10 x 5, and 48 + 10 x 6
        assertTrue(await(() -> text(map, R.id.txt_precio_calculado).equals("$ 90/$ 108")));
        assertEquals("1.05 kms", text(map, R.id.act_nav_txt_distancia));

        // Finds the end marker by its title "Punto final".
        Marker end = null;
        for (Overlay o : ((MapView) map.findViewById(R.id.activ_nav_map)).getOverlays()) {
            if (o instanceof Marker && "Punto final".equals(((Marker) o).getTitle())) end = (Marker) o;
        }
        assertNotNull(end);
        // Moving the end to latitude -34.6217 gives a 951 m route. That is 9 whole units of 100 m,
        // with the leftover dropped: 40 + 9 x 5 = 85 and 48 + 9 x 6 = 102.
        end.setPosition(new org.osmdroid.util.GeoPoint(-34.6217, -58.3816));
        // The drag-end listener is read from Marker's private field by reflection and called
        // directly, so no touch drag on the map is needed.
        Field drag = Marker.class.getDeclaredField("mOnMarkerDragListener");
        drag.setAccessible(true);
        ((Marker.OnMarkerDragListener) drag.get(end)).onMarkerDragEnd(end);
        assertTrue(await(() -> text(map, R.id.act_nav_txt_distancia).equals("951 mts")));
        assertEquals("$ 85/$ 102", text(map, R.id.txt_precio_calculado));
    }

    @Test
    public void theBudgetCalculatorsPriceMetresAndFlagFallsWithBothTariffs() throws Exception {
        Activ_Presupuesto budget = open(Activ_Presupuesto.class, null);
        ((EditText) budget.findViewById(R.id.activpresupuesto_et_cantidad_metros)).setText("250");
        assertEquals("$212.50", text(budget, R.id.activpresupuesto_tv_resultado_km));
        ((EditText) budget.findViewById(R.id.activpresupuesto_et_cantidad_bandera)).setText("10");
        assertEquals("$ 100 / 120", text(budget, R.id.activpresupuesto_tv_resultado_bandera));
    }

    @Test
    public void theLocalitiesFilterAsTypedAndATapOpensAMapApp() throws Exception {
        Activ_Localidades places = open(Activ_Localidades.class, null);
        ListView list = places.findViewById(R.id.l_lista);
        // Three localities are listed before filtering. Typing SUR narrows the list to one, and
        // the test waits because filtering finishes asynchronously.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) places.findViewById(R.id.l_buscar)).setText("SUR");
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(places).getNextStartedActivity();
        // The tap starts a geo: view intent with the place's coordinates and its name,
        // URL-encoded, as the label.
        assertEquals("geo:-34.66,-58.36?q=-34.66,-58.36(Villa%20Sur)", view.getDataString());
    }
}
