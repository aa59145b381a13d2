/*
 * Drives the login screen, the main screen and NetService2 against a DispatchServer from
 * StandIn.server(), checking both the lines the server receives and what the screens show. setUp
 * resets the login statics of NetService2, starts the server and the service, and waits until the
 * service is connected, so every test goes through the real socket path. The helpers cover shared
 * steps: typing credentials and pressing start, logging in through the service alone, accepting a
 * msg_id_<id> question, and finding the Activ_Login intent among started activities. tearDown
 * destroys the service before stopping the server.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private DispatchServer server;
    private ServiceController<NetService2> service;

    /**
     * All waiting goes through StandIn.awaitClock, so each test in the class waits on
     * service-driven conditions in the same way.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.awaitClock(condition);
    }

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so each test starts from the same session and login
        // values instead of whatever the previous test left.
        NetService2.sessionState = 2;
        NetService2.loginState = 0;
        NetService2.loginError = "";
        server = StandIn.server();
        server.start();
        // Robolectric does not run a service on its own; create and startCommand(0, 1) start it
        // here so it connects to the server just started.
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        // Both waits must pass before any test runs: the server has seen the app connect, and the
        // service reports the link up.
        assertTrue(server.waitForApp(5000));
        assertTrue(await(NetService2::isConnected));
    }

    @After
    public void tearDown() {
        // The null check covers a setUp that failed before the service was built.
        if (service != null) service.destroy();
        server.stop();
    }

    /**
     * Fills the three fields of a freshly set-up Activ_Login and presses start, returning the
     * screen so callers can check whether it finished; the main looper is not idled here.
     */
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
        // PASSWORD is read from the "MainActivity" preferences, the same store
        // rememberedUserAndPasswordComeBack fills when the box is checked.
        assertEquals("", a.getSharedPreferences("MainActivity", 0).getString("PASSWORD", ""));   // not asked to remember it
        String sent = server.waitFor("LOGIN", 5000);
        assertNotNull(sent);
        // The movil typed as "12" goes out zero-padded to four digits, "0012", followed by the
        // user.
        assertTrue(sent, sent.contains(",LOGIN,0012,20123456,"));
        assertTrue(await(() -> NetService2.loginState == 1));

        server.stop();   // the link drops: the open session logs in again once it is back
        assertTrue(await(() -> !NetService2.isConnected()));
        server = StandIn.server();
        server.start();
        assertTrue(await(NetService2::isConnected));
        // A second LOGIN on the new server shows the service sends the stored credentials again
        // without the login screen.
        assertNotNull(server.waitFor("LOGIN", 5000));
        assertTrue(await(() -> NetService2.loginState == 1));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        login("12", "20123456", "mala");
        assertNotNull(server.waitFor("LOGIN", 5000));
        // loginState 2 is the value awaited after a rejected password, where a good login waits
        // for 1.
        assertTrue(await(() -> NetService2.loginState == 2));

        // act.login makes the main screen open the login again, which shows the reason
        Activ_Login again = Robolectric.buildActivity(Activ_Login.class).setup().get();
        // Idling lets the dialog fragment commit so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("msg_id_0")).getDialog();
        assertEquals("Usuario o contraseña incorrectos", ((TextView) shown.findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void emptyMovilSendsNothing() throws Exception {
        Activ_Login a = login("", "20123456", "1234");
        assertEquals("Especifique el número de móvil en el que va a trabajar.", ShadowToast.getTextOfLatestToast());
        // Waiting 1500 ms and getting no LOGIN shows that nothing left the app after the toast.
        assertNull(server.waitFor("LOGIN", 1500));
        assertTrue(!a.isFinishing());
    }

    /** Logged in through the service (as after a good login) and the main screen shown. */
    private ActivityController<MainActivity> loggedInMain() throws Exception {
        // With movil, user and password stored, setting sessionState to 0 makes the service log in
        // by itself; the await on loginState 1 confirms that before the main screen is built.
        NetService2.setMovil(RuntimeEnvironment.getApplication(), "0012");
        NetService2.setUsername("20123456");
        NetService2.setPassword("1234");
        NetService2.sessionState = 0;
        assertTrue(await(() -> NetService2.loginState == 1));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idles first so the fragment tagged msg_id_<question> is committed, presses its positive
     * button, then idles again so work the click posts runs before the caller checks.
     */
    private static void answerYes(MainActivity main, int question) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("msg_id_" + question);
        ((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the recorded started activities, skipping any with no component or for another class,
     * until an Activ_Login intent turns up; if the queue runs out, assertNotNull fails.
     */
    private static Intent startedLogin(MainActivity main) {
        Intent i;
        do i = shadowOf(main).getNextStartedActivity();
        while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(Activ_Login.class.getName())));
        assertNotNull(i);
        return i;
    }

    @Test
    public void sessionButtonLogsOut() throws Exception {
        ActivityController<MainActivity> main = loggedInMain();
        Button session = main.get().findViewById(R.id.cerrsesbut);
        // Once logged in, the session button carries the padded movil, e.g. "Cerrar sesión
        // (0012)".
        assertEquals("Cerrar sesión (0012)", session.getText().toString());
        session.performClick();
        // 1009 is the question this click raises; answering yes launches Activ_Login, which is
        // then built from that intent.
        answerYes(main.get(), 1009);
        // the login screen opened to close the session ends it
        Robolectric.buildActivity(Activ_Login.class, startedLogin(main.get())).setup();
        String sent = server.waitFor("LOGOUT", 5000);
        assertNotNull(sent);
        // This path's LOGOUT ends with "close"; the exit button's ends with "exit".
        assertTrue(sent, sent.endsWith(",LOGOUT,close"));
        assertTrue(await(() -> session.getText().toString().equals("Iniciar sesión")));
        main.pause().stop().destroy();
    }

    @Test
    public void exitButtonLogsOutStopsTheServiceAndFinishes() throws Exception {
        ActivityController<MainActivity> main = loggedInMain();
        main.get().findViewById(R.id.salirbtn).performClick();
        answerYes(main.get(), 1001);
        String sent = server.waitFor("LOGOUT", 5000);
        assertNotNull(sent);
        assertTrue(sent, sent.endsWith(",LOGOUT,exit"));
        assertTrue(await(() -> main.get().isFinishing()));
        // Robolectric records stopService calls; the next stopped service must be NetService2.
        assertEquals(NetService2.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        main.pause().stop().destroy();
    }

    @Test
    public void loginCommandOpensTheLoginScreenFilledIn() throws Exception {
        // MainActivity is singleTop: the command reaches the running screen as a new intent
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent cmd = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("cmd", "login").putExtra("movil", "7").putExtra("usuario", "30111222");
        main.pause().newIntent(cmd).resume();
        Activ_Login a = Robolectric.buildActivity(Activ_Login.class, startedLogin(main.get())).setup().get();
        // The movil extra "7" is shown padded to four digits, "0007".
        assertEquals("0007", ((EditText) a.findViewById(R.id.login_input_movil)).getText().toString());
        assertEquals("30111222", ((EditText) a.findViewById(R.id.login_input_user)).getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void rememberedUserAndPasswordComeBack() throws Exception {
        Activ_Login first = Robolectric.buildActivity(Activ_Login.class).setup().get();
        ((EditText) first.findViewById(R.id.login_input_movil)).setText("12");
        ((EditText) first.findViewById(R.id.login_input_user)).setText("20123456");
        ((EditText) first.findViewById(R.id.login_input_password)).setText("1234");
        ((CheckBox) first.findViewById(R.id.id_cb_auto_enter)).setChecked(true);
        // With the box checked, pressing start stores movil, user and password for the next login
        // screen.
        first.findViewById(R.id.login_button_iniciar).performClick();

        Activ_Login next = Robolectric.buildActivity(Activ_Login.class).setup().get();
        assertEquals("0012", ((EditText) next.findViewById(R.id.login_input_movil)).getText().toString());
        assertEquals("20123456", ((EditText) next.findViewById(R.id.login_input_user)).getText().toString());
        assertEquals("1234", ((EditText) next.findViewById(R.id.login_input_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.id_cb_auto_enter)).isChecked());
        // The user field is an InstantAutoComplete whose list holds the remembered user as its
        // first item.
        assertEquals("20123456", ((InstantAutoComplete) next.findViewById(R.id.login_input_user)).getAdapter().getItem(0));
    }
}
