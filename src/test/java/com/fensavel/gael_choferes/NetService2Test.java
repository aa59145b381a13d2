package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetService2Test {

    private DispatchServer server;
    private ServiceController<NetService2> service;

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }

    private DispatchServer startServer() {
        DispatchServer s = StandIn.server();
        s.start();
        return s;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void connectsLogsInReconnectsAndLogsOut() throws Exception {
        server = startServer();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue("HELLO", await(NetService2::isConnected));

        NetService2.setMovil(RuntimeEnvironment.getApplication(), "0012");
        NetService2.setUsername("20123456");
        NetService2.setPassword("1234");
        NetService2.sessionState = 0;
        String login = server.waitFor("LOGIN", 5000);
        assertNotNull(login);
        assertTrue(login, login.matches("1,,LOGIN,0012,20123456,MTIzNA==,.*"));
        assertTrue(await(() -> NetService2.loginState == 1));
        assertEquals("Juan Pérez", NetService2.channelName);
        assertEquals("CH012", NetService2.getDriverCode());

        server.stop();
        assertTrue("link down", await(() -> !NetService2.isConnected()));
        server = startServer();
        assertTrue("link up again", await(NetService2::isConnected));
        assertNotNull(server.waitFor("LOGIN", 5000));
        assertTrue(await(() -> NetService2.loginState == 1));

        // The login screen opened with the session open (main screen's "Cerrar sesión") ends it.
        NetService2.ensureRunning(RuntimeEnvironment.getApplication());
        assertNotNull(server.waitFor("LOGOUT", 5000));
        assertTrue(await(() -> NetService2.loginState == 0));
    }
}
