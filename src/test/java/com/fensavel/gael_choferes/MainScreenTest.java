/*
 * Exercises MainActivity's buttons, dialogs and menu against a running NetService2 and
 * DispatchServer: lines pushed with server.send must reach the screen, and clicks must produce the
 * expected lines at the server. setUp clears trip and session statics, grants location, connects,
 * logs in as movil 0034 and waits for "Libre", so every test starts from a logged-in, free driver.
 * Lines are comma-separated and read with NetService2.csvField, where field 2 is the command and
 * later fields its arguments; text arguments are wrapped with DispatchServer.b64. Some tests call
 * NetService2.handleLine or set statics directly to reach a state without a network round trip.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen against the dispatch-server stand-in: availability, the assigned trip, claim, panic, position, the service's questions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private DispatchServer server;
    private ServiceController<NetService2> service;
    private ActivityController<MainActivity> main;
    private MainActivity act;

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.awaitClock(condition);
    }

    @Before
    public void setUp() throws Exception {
        // A BYE close line ends any session an earlier test left; the statics below put the driver
        // back to free, with no route, trip stage or tariff.
        NetService2.handleLine("0,,BYE,close");
        NetService2.free = true;
        NetService2.busyWithRoute = false;
        NetService2.tripStage = 0;
        NetService2.tariffActive = false;
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service starts so its location code has permission from the
        // beginning; positionButtonSendsTheAskedPosition revokes them to check the other order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(server.waitForApp(5000));
        assertTrue(await(NetService2::isConnected));
        NetService2.setMovil(app, "0034");
        NetService2.setUsername("maria");
        NetService2.setPassword("clave");
        // With credentials stored, sessionState 0 makes the service log in by itself; the await
        // covers both the login and the STATUS that turns the button to "Libre".
        NetService2.sessionState = 0;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        act = main.get();
        assertTrue(await(() -> NetService2.loginState == 1 && text(R.id.statusbtn).equals("Libre")));
    }

    @After
    public void tearDown() {
        // Each controller may be null if setUp failed partway; the screen is torn down first, then
        // the service, then the server.
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.destroy();
        server.stop();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The message or question dialog with that id (ConfirmDialog contract: tag msg_id_<id>). */
    private AlertDialog dialog(int id) {
        // Returns null when no fragment with that tag exists yet, which lets await poll until a
        // dialog appears.
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        // Idling runs what the click posted on the main looper, such as showing a dialog, before
        // the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Free and noDisp of the last STATE the stand-in received. */
    private String lastState() {
        String last = "";
        // Keeps fields 3 and 4 of the last STATE seen, so "10" means free, "00" busy and "01" not
        // available, as the status test expects.
        for (String l : server.received()) if (NetService2.csvField(l, 2).equals("STATE")) last = NetService2.csvField(l, 3) + NetService2.csvField(l, 4);
        return last;
    }

    /** The next ANSWER the stand-in receives, without its header (the service answers on its 1 s tick). */
    private String answerSent() throws InterruptedException {
        String a = null;
        // Up to 40 rounds of 500 ms looper time plus a 100 ms wait, about 20 s of tick time, push
        // the service's 1 s tick until an ANSWER arrives.
        for (int i = 0; i < 40 && a == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            a = server.waitFor("ANSWER", 100);
        }
        // Cuts after "ANSWER,", seven characters, so a line ending "ANSWER,B,1200,1" gives
        // "B,1200,1".
        return a.substring(a.indexOf("ANSWER,") + 7);
    }

    private void pushTrip() throws InterruptedException {
        // Trip 1234 with pickup text, note, time "14:35", payment text and pickup
        // -34603700,-58381600, coordinates scaled by a million, as POSITION later shows when
        // -34603700 becomes -34.6037.
        server.send("TRIP,1234," + DispatchServer.b64("Av. Corrientes 1234") + "," + DispatchServer.b64("Timbre 3B") + ",14:35,"
                + DispatchServer.b64("PAGO=Efectivo") + ",-34603700,-58381600,,,,0,,0");
        // speedbar1 showing the address confirms the screen has taken the trip.
        assertTrue(await(() -> text(R.id.speedbar1).equals("Av. Corrientes 1234")));
    }

    @Test
    public void statusButtonTogglesFreeAndBusyAndLongPressMakesNotAvailable() throws Exception {
        click(R.id.statusbtn);
        // From free, the first click sends STATE "00" and shows "Ocupado"; the second sends "10"
        // and shows "Libre".
        assertTrue(await(() -> lastState().equals("00") && text(R.id.statusbtn).equals("Ocupado") && !NetService2.free));
        click(R.id.statusbtn);
        assertTrue(await(() -> lastState().equals("10") && text(R.id.statusbtn).equals("Libre") && NetService2.free));
        // A long press sends "01" and shows "No disponible".
        act.findViewById(R.id.statusbtn).performLongClick();
        assertTrue(await(() -> lastState().equals("01") && text(R.id.statusbtn).equals("No disponible") && !NetService2.free));
    }

    @Test
    public void statusChangeIsRefusedByItsFourGuards() throws Exception {
        // clockControlled "1" from the server stops polling; the first guard then refuses the
        // change with dialog 0.
        server.send("SET,clockControlled," + DispatchServer.b64("1"));
        assertTrue(await(() -> !NetService2.isPollingActive(null)));
        click(R.id.statusbtn);
        assertEquals("Cambio de estado no disponible", shadowOf(dialog(0)).getTitle().toString());
        answer(dialog(0), DialogInterface.BUTTON_POSITIVE);
        server.send("SET,clockControlled," + DispatchServer.b64("0"));
        // With inhibitSeconds 60 and a trip just pushed, free is forced false so the click asks to
        // go free and meets the recent-trip guard.
        server.send("SET,inhibitSeconds," + DispatchServer.b64("60"));
        pushTrip();
        NetService2.free = false;
        click(R.id.statusbtn);
        assertEquals("Tiene un viaje recién asignado", shadowOf(dialog(0)).getTitle().toString());
        answer(dialog(0), DialogInterface.BUTTON_POSITIVE);
        // handleLine applies inhibitSeconds 0 at once, clearing the second guard before the third
        // is set up.
        NetService2.handleLine("0,,SET,inhibitSeconds," + DispatchServer.b64("0"));
        NetService2.free = false;
        // claimState 1 sets up the open-claim guard; it goes back to 0 before the last case.
        NetService2.claimState = 1;
        click(R.id.statusbtn);
        assertEquals("Tiene un reclamo aún vigente", shadowOf(dialog(0)).getTitle().toString());
        answer(dialog(0), DialogInterface.BUTTON_POSITIVE);
        NetService2.claimState = 0;
        // tripStage 2 with the session closed by BYE is the tariff guard's case.
        NetService2.tripStage = 2;
        NetService2.handleLine("0,,BYE,close");
        click(R.id.statusbtn);
        assertEquals("No es posible finalizar el tarifador", shadowOf(dialog(0)).getTitle().toString());
        // After the refusal free stays false, and no STATE reaches the server within 300 ms.
        assertTrue(!NetService2.free);
        assertEquals(null, server.waitFor("STATE", 300));
    }

    @Test
    public void pushedTripShowsOnTheScreenAndItsDetailsOnATap() throws Exception {
        pushTrip();
        assertTrue(text(R.id.speedbar2).startsWith("Timbre 3B"));
        assertEquals(android.view.View.VISIBLE, act.findViewById(R.id.mapa).getVisibility());   // the pickup point came
        assertTrue(await(() -> text(R.id.statusbtn).equals("Ocupado")));   // the central's STATUS after assigning it
        click(R.id.speedbar2);
        // Tapping speedbar2 opens dialog 1006, whose text includes the pickup address.
        assertTrue(((TextView) dialog(1006).findViewById(R.id.textMessage)).getText().toString().contains("Av. Corrientes 1234"));
    }

    @Test
    public void claimSendsTheReasonAndWaitsForTheAnswer() throws Exception {
        pushTrip();
        // This STATUS line is what turns the claim button to "Espere..." in the await below.
        server.send("STATUS,0,0,1,0,0,0");
        assertTrue(await(() -> text(R.id.claimbtn).equals("Espere...")));
        click(R.id.claimbtn);
        // The reasons list is a plain AlertDialog, not a tagged fragment, so it is taken as the
        // latest alert; the radio with view id 2 is the reason sent.
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) reasons.findViewById(2)).setChecked(true);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String claim = server.waitFor("CLAIM", 5000);
        // Fields 3 and 4 of CLAIM carry the trip id 1234 and the chosen reason 2.
        assertEquals("1234,2", NetService2.csvField(claim, 3) + "," + NetService2.csvField(claim, 4));
        // Once answered, the button reads "Reclamar" again and dialog 1005 is shown.
        assertTrue(await(() -> text(R.id.claimbtn).equals("Reclamar") && dialog(1005) != null));
    }

    @Test
    public void longPressOnPanicSendsAPanicPosition() throws Exception {
        // The driver is made busy first and the test waits until the panic button is enabled.
        act.findViewById(R.id.statusbtn).performClick();
        assertTrue(await(() -> act.findViewById(R.id.panicbtn).isEnabled()));
        act.findViewById(R.id.panicbtn).performLongClick();
        // Field 8 of POS is "2" for panic; the position button's POS carries "1".
        assertEquals("2", NetService2.csvField(server.waitFor("POS", 5000), 8));
        assertTrue(await(() -> text(R.id.panicbtn).equals("OK")));
    }

    @Test
    public void positionButtonSendsTheAskedPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A locator made before the driver allows location (the first start) starts once it is allowed.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // disableGps then restoreGpsState while location is denied builds the locator in that
        // state; granting and idling 1 s lets it start.
        NetService2.disableGps(app);
        NetService2.restoreGpsState(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-58.38);
        fix.setAccuracy(8);
        // -34.6 and -58.38 are sent times a million, so the POS below must read
        // "-34600000,-58380000".
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.posbtn).performClick();
        assertEquals("Enviando...", text(R.id.posbtn));
        String pos;
        // Loops until a POS with field 8 "1", skipping other POS lines the service sends
        // meanwhile.
        do pos = server.waitFor("POS", 5000); while (pos != null && !NetService2.csvField(pos, 8).equals("1"));
        assertEquals("-34600000,-58380000", NetService2.csvField(pos, 3) + "," + NetService2.csvField(pos, 4));
        // The button goes from "Enviando..." back to "Posición" once the position is sent.
        assertTrue(await(() -> text(R.id.posbtn).equals("Posición")));
    }

    @Test
    public void stillBusyQuestionIsAnsweredToTheServer() throws Exception {
        act.findViewById(R.id.statusbtn).performClick();
        // The login's STATUS (still free) may come after the click: ask once the central has the busy STATE and its answer is in.
        assertTrue(await(() -> lastState().equals("00")));
        // The 300 ms pause gives a late STATUS time to arrive before the busy state is checked
        // again.
        Thread.sleep(300);
        assertTrue(await(() -> !NetService2.free));
        // ASK B 1200 opens question 1101; yes is answered as "B,1200,1", the kind and value with 1
        // appended, and the status stays "Ocupado".
        server.send("ASK,B,1200");
        assertTrue(await(() -> dialog(1101) != null));
        answer(dialog(1101), DialogInterface.BUTTON_POSITIVE);
        assertEquals("B,1200,1", answerSent());
        assertEquals("Ocupado", text(R.id.statusbtn));
    }

    @Test
    public void seatSensorQuestionIsAnsweredToTheServer() throws Exception {
        // seatSensorCount 1 is set first; ASK S 7 then opens dialog 1017, and the negative button
        // answers "S,7,0".
        server.send("SET,seatSensorCount," + DispatchServer.b64("1"));
        server.send("ASK,S,7");
        assertTrue(await(() -> dialog(1017) != null));
        answer(dialog(1017), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("S,7,0", answerSent());
    }

    @Test
    public void gpsBoxRefusesWhileBusyAsksBeforeTurningOffAndOffersTheSettingsWhenOff() throws Exception {
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CheckBox box = act.findViewById(R.id.checkBoxGPS);
        // Kept to show that restarting the GPS replaces the locator with a new instance.
        GpsLocator first = NetService2.locator;
        click(R.id.posbtn);
        // The position button raises question 1012; yes restarts the GPS and shows a notice titled
        // with the restart.
        answer(dialog(1012), DialogInterface.BUTTON_POSITIVE);
        assertEquals("GPS en proceso de reinicio", shadowOf(dialog(0)).getTitle().toString());
        assertNotSame(first, NetService2.locator);
        answer(dialog(0), DialogInterface.BUTTON_POSITIVE);
        assertTrue(box.isChecked());
        // While busy, the box refuses to turn off and the locator is kept.
        NetService2.free = false;
        click(R.id.checkBoxGPS);
        assertEquals("No es posible desactivar la ubicación", shadowOf(dialog(0)).getTitle().toString());
        assertTrue(box.isChecked() && NetService2.locator != null);
        answer(dialog(0), DialogInterface.BUTTON_POSITIVE);
        NetService2.free = true;
        click(R.id.checkBoxGPS);
        // When free, question 1002 confirms turning off: the box clears, the locator becomes null
        // and gpsDisabledByUser is set.
        answer(dialog(1002), DialogInterface.BUTTON_POSITIVE);
        assertTrue(!box.isChecked() && NetService2.locator == null && NetService2.gpsDisabledByUser);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, a click leaves the box off and question 1003 opens the location
        // settings screen on yes.
        click(R.id.checkBoxGPS);
        assertTrue(!box.isChecked() && NetService2.locator == null);
        answer(dialog(1003), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider back on, a click turns the box on, builds a locator and clears
        // gpsDisabledByUser.
        click(R.id.checkBoxGPS);
        assertTrue(box.isChecked() && NetService2.locator != null && !NetService2.gpsDisabledByUser);
    }

    @Test
    public void serviceTextsAreShownOnceAndCleared() throws Exception {
        // Text kinds M, N and C go to dialogs 1004, 1011 and 1103.
        server.send("TEXT,M," + DispatchServer.b64("Hola"));
        server.send("TEXT,N," + DispatchServer.b64("Aviso"));
        server.send("TEXT,C," + DispatchServer.b64("Sin red"));
        assertTrue(await(() -> dialog(1004) != null && dialog(1011) != null && dialog(1103) != null));
        assertEquals("Hola", ((TextView) dialog(1004).findViewById(R.id.textMessage)).getText().toString());
        assertEquals("Aviso", ((TextView) dialog(1011).findViewById(R.id.textMessage)).getText().toString());
        assertEquals("Sin red", ((TextView) dialog(1103).findViewById(R.id.textMessage)).getText().toString());
        for (int id : new int[]{1004, 1011, 1103}) answer(dialog(id), DialogInterface.BUTTON_POSITIVE);
        // After all three are answered, stopping and restarting the screen plus 2 s of looper time
        // must show none of them again.
        main.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog(1004) == null && dialog(1011) == null && dialog(1103) == null);
    }

    @Test
    public void deviceMenuItemsSwitchTtsShareAndShowAbout() throws Exception {
        // The TTS item first starts a voice data check; returning CHECK_VOICE_DATA_PASS turns
        // speech on, and a second click turns it off with a toast.
        shadowOf(act).clickMenuItem(R.id.menu_tts);
        Intent check = shadowOf(act).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(act).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertTrue(act.isTtsEnabled());
        shadowOf(act).clickMenuItem(R.id.menu_tts);
        assertTrue(!act.isTtsEnabled() && ShadowToast.getTextOfLatestToast().contains("desactivado"));
        shadowOf(act).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(act).clickMenuItem(R.id.menu_about);
        shadowOf(Looper.getMainLooper()).idle();
        // The About title is compared including its trailing space.
        assertEquals("Acerca de la aplicación ", shadowOf(dialog(0)).getTitle().toString());
    }

    @Test
    public void anotherDriversPanicOpensThePanicViewerAndAReceivedPositionAMap() throws Exception {
        // A PANIC line with a message and a title opens dialog 1018; yes starts Activ_MovPan and
        // clears panicAlertPending.
        server.send("PANIC,1," + DispatchServer.b64("El móvil 34 está en pánico") + "," + DispatchServer.b64("Móvil 34"));
        assertTrue(await(() -> dialog(1018) != null));
        assertEquals("El móvil 34 está en pánico", ((TextView) dialog(1018).findViewById(R.id.textMessage)).getText().toString());
        answer(dialog(1018), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activ_MovPan.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!NetService2.panicAlertPending);
        click(R.id.tripTicker);
        Intent ticker = shadowOf(act).getNextStartedActivity();
        // Class name and flags are joined into one string so a single assertEquals checks both the
        // target and FLAG_ACTIVITY_SINGLE_TOP.
        assertEquals(Activ_MovPan.class.getName() + Intent.FLAG_ACTIVITY_SINGLE_TOP, ticker.getComponent().getClassName() + ticker.getFlags());
        // POSITION -34603700,-58381600 opens question 1015; yes starts an ACTION_VIEW geo: intent.
        server.send("POSITION,-34603700,-58381600");
        assertTrue(await(() -> dialog(1015) != null));
        answer(dialog(1015), DialogInterface.BUTTON_POSITIVE);
        Intent map = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The pattern accepts either of two digits at the fourth decimal, so -34.6037 matches
        // whether it prints as -34.60369... or -34.6037....
        assertTrue(map.getDataString(), map.getDataString().matches("geo:-34\\.603[67]\\d*,-58\\.381[56]\\d*\\?.*"));
        // positionReceived is cleared once the map is opened.
        assertTrue(!NetService2.positionReceived);
    }
}
