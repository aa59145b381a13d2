/*
 * Drives NetService2's fare meter through its static fields. Each test first resets the tariff
 * with setField, then changes distance, waiting and tariff and checks the fare computed from them.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The tariff as the server's SET lines leave it: $500 base, $50 per 100 m or per minute of waiting; tariff 2 $700 + $70. */
    @Before
    public void tariff() {
        String[][] set = {{"baseFare", "500"}, {"unitPrice", "50"}, {"altBaseFare", "700"}, {"altUnitPrice", "70"},
                {"fareDistance", "100"}, {"fareDistanceText", ""}, {"waitUnitSeconds", "60"}, {"altTariff", "0"},
                {"tariffActive", "1"}, {"free", "1"}, {"tripStage", "0"}};
        // NetService2 keeps these in static fields, which outlast a single test, so they are set
        // again before each one.
        for (String[] f : set) NetService2.setField(f[0], f[1]);
    }

    @Test
    public void fareFollowsDistanceWaitingAndTariff() {
        NetService2.setTarifadorStage(context, 1);
        assertEquals(500, NetService2.totalFare, 0.001);

        NetService2.accumDist = 250;      // 2 whole units of 100 m
        NetService2.accumWait = 130000;   // 2 whole minutes
        NetService2.computeFare(context);
        // 500 + 2 distance units × 50 + 2 waiting units × 50 = 700.
        assertEquals(700, NetService2.totalFare, 0.001);

        NetService2.setField("fareDistanceText", "50");   // 5 units of 50 m
        NetService2.computeFare(context);
        // Now 250 m makes 5 units: 500 + (5 + 2) × 50 = 850. The empty text before this left the
        // 100 m step in force.
        assertEquals(850, NetService2.totalFare, 0.001);

        NetService2.setField("altTariff", "1");
        NetService2.saveFare(context, 10);
        // Tariff 2 prices the same 7 units: 700 + 7 × 70 = 1190. The 10 passed to saveFare lands
        // on top of that in totalFare.
        assertEquals(700 + 7 * 70, NetService2.lastCostM, 0.001);
        assertEquals(700 + 7 * 70 + 10, NetService2.totalFare, 0.001);

        NetService2.estimatedFare = 700;
        // With totalFare at 1200, an estimate of 700 returns 3 and one of 1100 returns 0.
        assertEquals(3, NetService2.checkAlarmThreshold(context));
        NetService2.estimatedFare = 1100;
        assertEquals(0, NetService2.checkAlarmThreshold(context));
    }
}
