package com.fensavel.gael_choferes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Tests against the stand-in: connect() starts it with NetService2 linked to it; after each test the screen, the service and the server end. */
abstract class StandInTest {
    DispatchServer server;
    ServiceController<NetService2> service;
    ActivityController<?> screen;

    void connect() throws Exception {
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(server.waitForApp(5000));
    }

    <T extends Activity> T open(Class<T> c) {
        ActivityController<T> a = Robolectric.buildActivity(c).setup();
        screen = a;
        return a.get();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }
}
