package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's service side against the dispatch-server stand-in: the assigned trip, availability, claims. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTripTest {

    private DispatchServer server;
    private ServiceController<NetService2> service;
    private final List<Intent> broadcasts = new ArrayList<>();

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter("act.direccion");
        filter.addAction("act.libre.cambio");
        filter.addAction("act.reclamo");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue("HELLO", await(NetService2::isConnected));
        assertTrue(server.waitForApp(5000));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    private boolean received(String action) {
        for (Intent i : broadcasts) if (i.getAction().equals(action)) return true;
        return false;
    }

    @Test
    public void pushedTripFillsTheTripFieldsAndTellsTheMainScreen() throws Exception {
        NetService2.free = true;
        server.send("TRIP,1234," + DispatchServer.b64("Av. Corrientes 1234") + "," + DispatchServer.b64("Timbre 3B") + ",14:35,"
                + DispatchServer.b64("PAGO=Efectivo") + ",-34603700,-58381600," + DispatchServer.b64("Av. Santa Fe 2000")
                + ",-34.5955,-58.394,2500,4321,1");
        assertTrue(await(() -> received("act.direccion")));
        assertEquals("Av. Corrientes 1234", NetService2.getSessionToken());
        assertEquals("1234", NetService2.tripNumber);
        assertEquals("Timbre 3B", NetService2.getStatus());
        assertEquals("PAGO=Efectivo", NetService2.getVehicleId());
        assertEquals(-34603700L, NetService2.point.getLatRaw());
        assertEquals(-58.394, NetService2.destinationLng, 1e-9);
        assertEquals("4321", NetService2.startCode);
        assertTrue(NetService2.chatCenterFlag && NetService2.newTripPending);
        Intent direccion = null;
        for (Intent i : broadcasts) if (i.getAction().equals("act.direccion")) direccion = i;
        assertEquals("Av. Corrientes 1234", direccion.getStringExtra("direccion"));
        assertEquals(-58381600L, RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getLong("ABSLONG", 0));
        // The stand-in assigns the trip: its STATUS makes the driver busy.
        assertTrue(await(() -> !NetService2.free));
    }

    @Test
    public void statusReachesTheServerWhoseStatusAnswersSetTheFreeFlag() throws Exception {
        NetService2.free = true;
        NetService2.busyWithRoute = true;
        NetService2.setFreeState(RuntimeEnvironment.getApplication(), false, false);
        NetService2.sendStatus();
        String state = server.waitFor("STATE", 5000);
        assertNotNull(state);
        assertTrue(state, state.matches("\\d+,[^,]*,STATE,0,1,.*"));
        // The position request is answered with STATUS, which carries the state the server holds.
        NetService2.free = true;
        NetService2.busyWithRoute = false;
        NetService2.sendCurrentPosition(RuntimeEnvironment.getApplication());
        assertNotNull(server.waitFor("POS", 5000));
        assertTrue(await(() -> !NetService2.free && NetService2.busyWithRoute && NetService2.positionRequestTime == 0));
        assertTrue(received("act.libre.cambio"));
    }

    @Test
    public void claimReachesTheServerAndItsAnswerClosesIt() throws Exception {
        NetService2.tripNumber = "77";
        NetService2.sendClaim(2, "No encuentro el número");
        String claim = server.waitFor("CLAIM", 5000);
        assertNotNull(claim);
        assertTrue(claim, claim.endsWith(",CLAIM,77,2," + DispatchServer.b64("No encuentro el número")));
        assertTrue(await(() -> NetService2.tripDetailPending && NetService2.claimState == 0));
        assertEquals(2, NetService2.claimLevel);
        assertTrue(NetService2.lastDetailText.contains("reclamo"));
        assertTrue(received("act.reclamo"));
    }
}
