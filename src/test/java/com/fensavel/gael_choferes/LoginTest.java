package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private DispatchServer server;
    private ServiceController<NetService2> service;

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Before
    public void setUp() throws Exception {
        NetService2.sessionState = 2;
        NetService2.loginState = 0;
        NetService2.loginError = "";
        server = new DispatchServer(org.robolectric.RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port), Path.of("stubs/server/users.txt"));
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(server.waitForApp(5000));
        assertTrue(await(NetService2::isConnected));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    private Activ_Login login(String movil, String user, String password) {
        Activ_Login a = Robolectric.buildActivity(Activ_Login.class).setup().get();
        ((EditText) a.findViewById(R.id.login_input_movil)).setText(movil);
        ((EditText) a.findViewById(R.id.login_input_user)).setText(user);
        ((EditText) a.findViewById(R.id.login_input_password)).setText(password);
        a.findViewById(R.id.login_button_iniciar).performClick();
        return a;
    }

    @Test
    public void goodLoginOpensTheSession() throws Exception {
        Activ_Login a = login("12", "20123456", "1234");
        assertTrue(a.isFinishing());
        String sent = server.waitFor("LOGIN", 5000);
        assertNotNull(sent);
        assertTrue(sent, sent.contains(",LOGIN,0012,20123456,"));
        assertTrue(await(() -> NetService2.loginState == 1));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        login("12", "20123456", "mala");
        assertNotNull(server.waitFor("LOGIN", 5000));
        assertTrue(await(() -> NetService2.loginState == 2));

        // act.login makes the main screen open the login again, which shows the reason
        Activ_Login again = Robolectric.buildActivity(Activ_Login.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("msg_id_0")).getDialog();
        assertEquals("Usuario o contraseña incorrectos", ((TextView) shown.findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void emptyMovilSendsNothing() throws Exception {
        Activ_Login a = login("", "20123456", "1234");
        assertEquals("Especifique el número de móvil en el que va a trabajar.", ShadowToast.getTextOfLatestToast());
        assertNull(server.waitFor("LOGIN", 1500));
        assertTrue(!a.isFinishing());
    }
}
