/*
 * Sends question and alarm lines from the server and opens the screens the app would show for
 * them. It then checks what those screens display and the ANSWER line that sliding each one sends
 * back. The server and screen fields come from the base class, and each test stores the controller
 * it builds in screen. idleFor on the main looper lets timed and posted work in the screens run
 * before the next check.
 */
package com.fensavel.gael_choferes;

import static com.fensavel.gael_choferes.OffersTest.await;
import static com.fensavel.gael_choferes.OffersTest.b64;
import static com.fensavel.gael_choferes.OffersTest.slide;
import static com.fensavel.gael_choferes.OffersTest.waitForLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The offer and alarm screens; they need MainActivity in the build (pom testExcludes until then). */
@RunWith(RobolectricTestRunner.class)
public class OffersScreensTest extends StandInTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each starts with the link that server.send and waitForLine
        // use.
        connect();
    }


    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: room for the map under the slides
    public void anOfferShowsItsDetailsAndRouteAndAcceptingSendsTheAnswer() throws Exception {
        // v, d and t feed the amount and length lines checked below; the two point lists end up as
        // the markers and route on the map.
        String json = "{\"al\":\"-34603700 -58381600;-34615000 -58400000\",\"ap\":\"-34603700 -58381600;-34609000 -58390000;"
                + "-34615000 -58400000\",\"v\":2500,\"d\":3200,\"t\":540,\"eadr\":\"Terminal\"}";
        // 41 is the question id that the ANSWER line repeats at its end.
        server.send("QUESTION,41,20,1,0,,0," + b64("¿Toma el viaje?") + "," + b64(json));
        assertTrue(await(() -> NetService2.questionPending));
        Location here = new Location("gps");
        here.setLatitude(-34.6);
        here.setLongitude(-58.38);
        NetService2.locator.onLocationChanged(here);
        ActivityController<Activ_Pregunta> c = Robolectric.buildActivity(Activ_Pregunta.class).setup();
        screen = c;
        Activ_Pregunta pregunta = c.get();
        assertEquals("¿Toma el viaje?", ((TextView) pregunta.findViewById(R.id.pendingMesage2)).getText().toString());
        // 2500 / 3.2 km = 781.25 per km.
        assertEquals("Importe: $ 2500.00 ($ 781.25 / km)", ((TextView) pregunta.findViewById(R.id.T7)).getText().toString());
        // d of 3200 m prints as 3.20 kms, and t of 540 s prints as 9 min.
        assertEquals("Longitud del trayecto: 3.20 kms en 9 min", ((TextView) pregunta.findViewById(R.id.T9)).getText().toString());
        MapView map = pregunta.findViewById(R.id.mapa2);
        // 400 ms of looper time lets the map finish loading, which sets cargue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(pregunta.cargue);
        // Two markers and a single route line.
        assertEquals(2, map.getOverlays().stream().filter(o -> o instanceof Marker).count());
        assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());

        slide(pregunta.findViewById(R.id.slideViewForSY));
        // The slide finishes the screen at once; the ANSWER line is awaited after a second of
        // looper time.
        assertTrue(pregunta.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ends in the question id 41 and 1 for taking the trip.
        assertNotNull(waitForLine(server, "ANSWER", ",ANSWER,Q,41,1"));
    }

    @Test
    public void theAlarmsSlideStopsItAndTellsTheServer() throws Exception {
        server.send("ALARM," + b64("Comuníquese con la base") + ",0");
        // The sound, the started screen and notification 1006 are checked only after alarmLoopFlag
        // reaches 1.
        assertTrue(await(() -> NetService2.alarmLoopFlag == 1));
        assertTrue(NetService2.alarmSounding);
        assertEquals("com.fensavel.gael_choferes.Activ_Alarma", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1006));
        // Robolectric only records the started Intent above, so the screen is built here.
        ActivityController<Activ_Alarma> c = Robolectric.buildActivity(Activ_Alarma.class).setup();
        screen = c;
        Activ_Alarma alarma = c.get();
        assertEquals("Comuníquese con la base", ((TextView) alarma.findViewById(R.id.alarma_mensaje)).getText().toString());
        View slideView = alarma.findViewById(R.id.slideView);

        slide(slideView);
        assertTrue(alarma.isFinishing());
        // The slide removes notification 1006 as well as finishing the screen.
        assertNull(shadowOf(nm).getNotification(1006));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // By the time this line arrives, alarmSounding is expected to be false.
        assertNotNull(waitForLine(server, "ANSWER", ",ANSWER,A,0,1"));
        assertFalse(NetService2.alarmSounding);
    }
}
