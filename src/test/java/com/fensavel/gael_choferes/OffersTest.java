/*
 * Covers offers pushed by the server: a question that opens its screen and is closed either by the
 * server or by its own timer, the trips board with an offer sent back, and a geo notice whose
 * chosen slide is answered. The static helpers await, b64, slide and waitForLine are imported by
 * OffersScreensTest, and RunApp uses slide. count adds a local-broadcast receiver that tallies one
 * action, so a test can wait for a close broadcast.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ng.max.slideview.SlideView;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends StandInTest {

    private final Application context = RuntimeEnvironment.getApplication();

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // A static copy of StandIn.await that OffersScreensTest imports.
        return StandIn.await(condition);
    }

    static String b64(String s) {
        // NO_WRAP keeps the encoded text on one line, and the Base64 alphabet has no comma, so the
        // text fits in a single comma-separated server line.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Drags the slide's thumb from its start to its end and lets go. */
    static void slide(View v) {
        // All three events share one timestamp.
        long t = SystemClock.uptimeMillis();
        // The touch runs at mid height, with x going from 1 to the view's full width. A view that
        // is not laid out has width and height 0, so the drag would go nowhere.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, v.getWidth(), y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth(), y, 0));
    }

    /** The next line the app sent whose text ends with tail (null after 5 s). */
    static String waitForLine(DispatchServer server, String kind, String tail) throws InterruptedException {
        // Each waitFor call waits up to 5000 ms. A line of the right kind with another tail is
        // skipped and the wait starts over, so null comes only when a single call times out.
        for (String l; (l = server.waitFor(kind, 5000)) != null; ) {
            if (l.endsWith(tail)) return l;
        }
        return null;
    }

    /** Counts the local broadcasts of an action. */
    AtomicInteger count(String action) {
        AtomicInteger n = new AtomicInteger();
        // The receiver is never unregistered here; it counts every broadcast of the action from
        // now on.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                n.incrementAndGet();
            }
        }, new IntentFilter(action));
        return n;
    }

    @Before
    public void setUp() throws Exception {
        connect();
    }


    @Test
    public void aPushedQuestionOpensTheOfferScreenAndTheServerCanCloseIt() throws Exception {
        AtomicInteger closed = count(".Activ_Pregunta.cerrar_pregunta");
        // 31 is the id that QCLOSE,31 names later; the last field is the JSON kept in lastRoute.
        server.send("QUESTION,31,20,1,0," + b64("Cerrar") + ",0," + b64("¿Toma el viaje?") + "," + b64("{\"v\":2500}"));
        assertTrue(await(() -> NetService2.questionPending));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.fensavel.gael_choferes.Activ_Pregunta", started.getComponent().getClassName());
        // This flag is required when an activity is started from a non-activity Context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("¿Toma el viaje?", NetService2.pendingMessage);
        assertEquals("{\"v\":2500}", Utilidades.toText(NetService2.lastRoute));

        server.send("QCLOSE,31");
        // The close reaches the screen as a local broadcast, counted exactly once.
        assertTrue(await(() -> closed.get() == 1));
        assertFalse(NetService2.questionPending);
    }

    @Test
    public void anUnansweredQuestionAnswersByItselfWhenItsTimeIsUp() throws Exception {
        AtomicInteger closed = count(".Activ_Pregunta.cerrar_pregunta");
        // The test idles 3 s of looper time after this line and expects the answer to have gone
        // out by then.
        server.send("QUESTION,32,3,0,0,,1," + b64("¿Toma el viaje?") + ",");
        assertTrue(await(() -> NetService2.questionPending));
        // idleFor advances the looper's own clock and runs the timers that fall due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, closed.get());
        // Tail 0 is the answer sent when nobody chose.
        assertNotNull(waitForLine(server, "ANSWER", ",ANSWER,Q,32,0"));
    }

    @Test
    public void theTripsBoardListsTheNearTripsAndAnOfferReachesTheServer() throws Exception {
        ActivityController<Activ_Viajes> c = Robolectric.buildActivity(Activ_Viajes.class).setup();
        screen = c;
        Activ_Viajes viajes = c.get();
        ListView list = viajes.findViewById(R.id.lVlistaViajes);
        // Opening the board sends REQ VPL 0.
        assertNotNull(waitForLine(server, "REQ", ",REQ,VPL,0"));
        // The list shows 2 trips while pendingTripCount reports 4, as the server's reply leaves
        // them.
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        assertEquals(4, NetService2.pendingTripCount);

        // Saved first to show that the offer leaves the trip number alone.
        String trip = NetService2.tripNumber;
        // performItemClick with a null view still calls the list's item listener; position 0 picks
        // V101.
        list.performItemClick(null, 0, 0);
        assertEquals("V101", NetService2.selectedTripCode);
        // Calls the result handler directly with 1 and 1.
        viajes.onResult(1, 1);
        assertNotNull(waitForLine(server, "REQ", ",REQ,VPO,V101"));
        // The board keeps both trips, with the first one marked offered.
        assertTrue(await(() -> NetService2.pendingTrips.size() == 2 && NetService2.pendingTrips.get(0).offered));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(viajes.isFinishing());   // an offer is no assigned trip
        assertEquals(trip, NetService2.tripNumber);
    }

    @Test
    public void theChosenAnswerOfAGeoNoticeReachesTheServer() throws Exception {
        // 5 is the notice id that the answer repeats. The test expects slide3 hidden with the last
        // field empty.
        server.send("GEONOTICE,5,30000," + b64("Zona de riesgo") + "," + b64("Entendido") + ",#2E7D32|#1B5E20||#FFFFFF," + b64("Salgo de la zona") + ",");
        assertTrue(await(() -> NetService2.geoRunning));
        assertEquals("com.fensavel.gael_choferes.Activ_GeoAvisos", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        ActivityController<Activ_GeoAvisos> c = Robolectric.buildActivity(Activ_GeoAvisos.class).setup();
        screen = c;
        Activ_GeoAvisos geo = c.get();
        assertEquals("Zona de riesgo", geo.getTitle().toString());
        assertEquals(View.GONE, geo.findViewById(R.id.slide3).getVisibility());
        SlideView second = geo.findViewById(R.id.slide2);

        slide(second);
        assertTrue(geo.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ends in id 5 and 2, the slide that was used.
        assertNotNull(waitForLine(server, "ANSWER", ",ANSWER,G,5,2"));
    }
}
