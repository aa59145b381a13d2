package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The tariff as the server's SET lines leave it: $500 base, $50 per 100 m or per minute of waiting; tariff 2 $700 + $70. */
    @Before
    public void tariff() {
        String[][] set = {{"baseFare", "500"}, {"unitPrice", "50"}, {"altBaseFare", "700"}, {"altUnitPrice", "70"},
                {"fareDistance", "100"}, {"fareDistanceText", ""}, {"waitUnitSeconds", "60"}, {"altTariff", "0"},
                {"tariffActive", "1"}, {"free", "1"}, {"tripStage", "0"}};
        for (String[] f : set) NetService2.setField(f[0], f[1]);
    }

    @Test
    public void fareFollowsDistanceWaitingAndTariff() {
        NetService2.setTarifadorStage(context, 1);
        assertEquals(500, NetService2.accumDistance, 0.001);

        NetService2.accumDist = 250;      // 2 whole units of 100 m
        NetService2.accumWait = 130000;   // 2 whole minutes
        NetService2.computeFare(context);
        assertEquals(700, NetService2.accumDistance, 0.001);

        NetService2.setField("fareDistanceText", "50");   // 5 units of 50 m
        NetService2.computeFare(context);
        assertEquals(850, NetService2.accumDistance, 0.001);

        NetService2.setField("altTariff", "1");
        NetService2.saveFare(context, 10);
        assertEquals(700 + 7 * 70, NetService2.lastCostM, 0.001);
        assertEquals(700 + 7 * 70 + 10, NetService2.accumDistance, 0.001);

        NetService2.estimatedFare = 700;
        assertEquals(3, NetService2.checkAlarmThreshold(context));
        NetService2.estimatedFare = 1100;
        assertEquals(0, NetService2.checkAlarmThreshold(context));
    }

    @Test
    public void positionsOfAMovingCarAndAStopAccumulate() {
        NetService2.setTarifadorStage(context, 1);
        NetService2.free = false;
        GpsLocator locator = new GpsLocator(context);
        long t = 1_000_000;
        for (int i = 0; i <= 5; i++) locator.onLocationChanged(fix(-34.6 + i * 0.00091, t += 10000));  // ~101 m every 10 s
        for (int i = 0; i < 3; i++) locator.onLocationChanged(fix(-34.6 + 5 * 0.00091, t += 10000));  // stopped 30 s

        assertEquals(505, NetService2.accumDist, 3);
        assertEquals(30000, NetService2.accumWait);
        assertEquals(500 + 5 * 50, NetService2.accumDistance, 0.001);
    }

    @Test
    public void aFinishedTripIsKeptAsARecord() {
        SharedPreferences prefs = context.getSharedPreferences("NetService2", Context.MODE_PRIVATE);
        prefs.edit().putLong("VRRecordC", -1).putLong("VRRecordQ", -1).apply();
        NetService2.channelDuration = 12;
        NetService2.tripNumber = "V77";
        NetService2.setSessionToken("Mitre 1200");
        NetService2.setTarifadorStage(context, 1);
        NetService2.setFreeState(context, false, false);
        NetService2.accumDist = 1000;
        NetService2.accumWait = 90000;
        NetService2.setTarifadorStage(context, 2);

        NetService2.setFreeState(context, NetService2.free ^= true, false);

        RecordDatabaseHelper.TripRecord r = new RecordDatabaseHelper(context, 12).getRecord(prefs.getLong("VRRecordC", -1));
        assertEquals("V77", r.tripId);
        assertEquals("Mitre 1200", r.address);
        assertEquals(1050, r.amount, 0.001);
        assertEquals(1000, r.distance, 0.001);
        assertEquals(90000, r.waitMinutes);   // ms, as the trip list reads it
        assertEquals(prefs.getLong("Tarifador_FechaInicio", 0), r.startedAt.getTime());
        assertEquals(prefs.getLong("Tarifador_FechaFinal", 0), r.chargedAt.getTime());
        assertEquals(-1, prefs.getLong("VRRecordQ", -1));
        assertEquals(0, NetService2.tripStage);
        assertTrue(NetService2.tripNumber.isEmpty() && NetService2.getSessionToken().isEmpty());
    }

    @Test
    public void manualAmountAnswerReachesTheScreen() {
        NetService2.startNetService(context);
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("act.impman.ok"));

        NetService2.handleLine("3,12,RESULT,IMPMAN,1," + NetService2.b64("Importe registrado"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertEquals("Importe registrado", NetService2.unb64(got.get(0).getStringExtra("imp")));
    }

    private static Location fix(double lat, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-58.4);
        l.setTime(time);
        return l;
    }
}
