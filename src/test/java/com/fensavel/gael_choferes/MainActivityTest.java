/*
 * Checks a cold start: MainActivity built from the launch intent asks for NetService2, and its
 * session button follows the link going up, down when the server stops, and up again when a new
 * server starts.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** The start: the launcher screen starts NetService2, which connects to the stand-in, and connects again after it restarts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.awaitClock(condition);
    }

    @Test
    public void startsConnectsAndConnectsAgainAfterTheServerRestarts() throws Exception {
        // As at a fresh start, whatever earlier tests left: no link, no session.
        NetService2.linkDown();
        // A BYE close line fed straight to the parser ends any session an earlier test left, so
        // the button can reach "Iniciar sesión" rather than a logged-in text.
        NetService2.handleLine("0,,BYE,close");
        Application app = RuntimeEnvironment.getApplication();
        DispatchServer server = StandIn.server();
        server.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Button session = main.get().findViewById(R.id.cerrsesbut);
        assertEquals("Conectando con el servidor...", session.getText().toString());
        // Robolectric only records startService; the recorded intent is used to build and start
        // the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<NetService2> service = Robolectric.buildService(NetService2.class, started).create().startCommand(0, 1);
        try {
            // Text and enabled state are both checked, since the button shows the connecting text
            // until the link is up.
            assertTrue(await(() -> session.getText().toString().equals("Iniciar sesión") && session.isEnabled()));
            server.stop();
            assertTrue(await(() -> session.getText().toString().equals("Conectando con el servidor...")));
            server = StandIn.server();
            server.start();
            assertTrue(await(() -> session.getText().toString().equals("Iniciar sesión")));
        } finally {
            // Cleanup sits in finally so the service, server socket and screen are released even
            // when an await fails.
            service.destroy();
            server.stop();
            main.pause().stop().destroy();
        }
    }
}
