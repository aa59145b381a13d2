package com.fensavel.gael_choferes;

import static com.fensavel.gael_choferes.OffersTest.slide;
import static com.fensavel.gael_choferes.OffersTest.waitForLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The meter on the main screen: start, amount, charge, finish; then the rating and the street-trip amount. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TripMeterScreenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("NetService2", Context.MODE_PRIVATE);
    private DispatchServer server;
    private ServiceController<NetService2> service;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    /**
     * Waits up to 200 steps, each moving the looper clock 100 ms, so timers posted by the screen
     * can fire during the wait.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.awaitClock(condition);
    }

    /**
     * Runs the main-looper work due within the next 600 ms of looper time, including delayed posts
     * from the screen.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Logged in at the stand-in, busy with a central trip at stage 0, the tariff $500 + $50 per 100 m; the main screen open. */
    @Before
    public void setUp() throws Exception {
        // Passes a BYE,close line to NetService2 directly, before any server or service exists for
        // this test.
        NetService2.handleLine("0,,BYE,close");
        // -1 stands for "no record" in both keys. The finishing test expects VRRecordC back at -1
        // after rating, and the street-trip test expects VRRecordQ to hold a real id.
        prefs.edit().putLong("VRRecordC", -1).putLong("VRRecordQ", -1).apply();
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(await(NetService2::isConnected));
        NetService2.setMovil(context, "0012");
        NetService2.setUsername("20123456");
        NetService2.setPassword("1234");
        NetService2.sessionState = 0;
        assertTrue(await(() -> NetService2.loginState == 1));
        // With 60 s per waiting unit and stage 0, the trip starts with no charge beyond the base
        // fare.
        String[][] set = {{"baseFare", "500"}, {"unitPrice", "50"}, {"fareDistance", "100"}, {"fareDistanceText", ""},
                {"waitUnitSeconds", "60"}, {"altTariff", "0"}, {"tariffActive", "1"}, {"tripStage", "0"}};
        for (String[] f : set) NetService2.setField(f[0], f[1]);
        NetService2.free = false;
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // After onCreate, which restores the trip the screen kept last.
        NetService2.tripNumber = "V88";
        NetService2.startCode = "";
        NetService2.setTripAddress("Mitre 1200");
        tick();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        service.destroy();
        server.stop();
        NetService2.requireAddressArrival = NetService2.enabledRating = NetService2.seatsTaken = false;
        NetService2.seatSensorCount = NetService2.ticketType = 0;
        NetService2.tripNumber = NetService2.startCode = "";
        NetService2.tripStage = 0;
        NetService2.intermediateEnabled = NetService2.manualAmountEnabled = NetService2.intermediatePending = false;
        NetService2.groupId = NetService2.notifyType = 0;
        NetService2.extraClaimOption = "";
        NetService2.estimatedFare = 0;
    }

    /**
     * The looper is idled first so a dialog that is only posted is already shown when it is
     * fetched.
     */
    private static android.app.AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the texts into the latest plain dialog's fields, in order (null leaves one as it is), and presses its positive button. */
    private static void answer(String... texts) {
        android.app.AlertDialog d = latestDialog();
        ViewGroup form = (ViewGroup) findEdit((ViewGroup) d.getWindow().getDecorView()).getParent();
        for (int i = 0, k = 0; i < form.getChildCount() && k < texts.length; i++) {
            if (!(form.getChildAt(i) instanceof EditText)) continue;
            if (texts[k] != null) ((EditText) form.getChildAt(i)).setText(texts[k]);
            k++;
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a radio option in the latest plain dialog and presses its positive button. */
    private static void choose(int option) {
        android.app.AlertDialog d = latestDialog();
        ((android.widget.RadioButton) d.findViewById(option)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the first child of the slide's view group, where the slide's caption is expected.
     */
    private String label(int slideId) {
        return ((TextView) ((ViewGroup) main.findViewById(slideId)).getChildAt(0)).getText().toString();
    }

    private String messageTitle() {
        return messageTitle(0);
    }

    /**
     * Idles first so a message posted just before is present; returns "" when no fragment has the
     * tag msg_id_<id>.
     */
    private String messageTitle(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        return f == null ? "" : f.requireArguments().getString("title");
    }

    /**
     * Always passes through stage 1. Only a stage of 2 goes on to 2; any other value stops at 1.
     */
    private void toStage(int stage) {
        NetService2.setTarifadorStage(context, 1);
        if (stage == 2) NetService2.setTarifadorStage(context, 2);
        tick();
    }

    @Test
    public void theStartSlideStartsTheMeterAfterTheArrivalAndTheCode() {
        // With arrival required and the domd flag false, the slide must be refused with a message
        // and the stage kept at 0.
        NetService2.requireAddressArrival = true;
        prefs.edit().putBoolean("domd", false).apply();
        slide(main.findViewById(R.id.slideInmm));
        assertEquals("Inicio de tarifador no habilitado", messageTitle());
        assertEquals(0, NetService2.tripStage);
        prefs.edit().putBoolean("domd", true).apply();   // at the pickup now
        slide(main.findViewById(R.id.slideInmm));
        assertEquals(1, NetService2.tripStage);

        NetService2.tripStage = 0;
        tick();
        // Once a start code is set, the slide opens a code dialog. "42" is rejected even though it
        // is the same number, so the code is compared as typed, and "0042" starts the meter and
        // closes the dialog.
        NetService2.startCode = "0042";
        slide(main.findViewById(R.id.slideInmm));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
        EditText typed = findEdit((ViewGroup) code.getWindow().getDecorView());
        typed.setText("42");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Código incorrecto", messageTitle());
        assertEquals(0, NetService2.tripStage);
        typed.setText("0042");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, NetService2.tripStage);
        assertFalse(code.isShowing());
    }

    /**
     * Checks only the children of g, depth-first, returning the first EditText; returns null when
     * there is none.
     */
    private static EditText findEdit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof EditText) return (EditText) g.getChildAt(i);
            if (g.getChildAt(i) instanceof ViewGroup) {
                EditText e = findEdit((ViewGroup) g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void aMovingCarRaisesTheAmountShown() {
        toStage(1);
        long t = System.currentTimeMillis();
        // Fixes 0–3 move north about 101 m each, about 303 m in all. Fixes 4–6 repeat fix 3's
        // spot, giving three 10 s gaps, 30 000 ms of waiting. The expected $650 equals 500 plus
        // three 50 units for the distance; the 30 s of waiting stays under the 60 s unit.
        for (int i = 0; i <= 6; i++) {   // ~101 m every 10 s, then stopped 30 s: waiting, not distance
            Location l = new Location("gps");
            l.setLatitude(-34.6 + Math.min(i, 3) * 0.00091);
            l.setLongitude(-58.4);
            // Each fix is stamped 10 s after the previous one, starting 10 s after now.
            l.setTime(t += 10000);
            NetService2.locator.onLocationChanged(l);
        }
        tick();
        assertEquals(30000, NetService2.accumWait);
        assertEquals("$ 650.00", ((TextView) main.findViewById(R.id.fecha)).getText().toString());
    }

    @Test
    public void theRunSlideChargesAndBuildsTheTicket() {
        NetService2.ticketType = 1;
        // ultTicket is cleared so the check below can only pass on a ticket built by this charge.
        prefs.edit().putString("ultTicket", "").apply();
        toStage(1);
        assertEquals("Cobrar", label(R.id.slideRun));

        slide(main.findViewById(R.id.slideRun));
        tick();
        assertEquals(2, NetService2.tripStage);
        assertEquals("Terminar", label(R.id.slideRun));
        // With no distance driven, the ticket carries the base fare as 500.00.
        assertTrue(prefs.getString("ultTicket", ""), prefs.getString("ultTicket", "").contains("500.00"));
    }

    @Test
    public void finishingKeepsTheTripAndItsRatingReachesTheServer() throws Exception {
        NetService2.enabledRating = true;
        // One seat sensor reported taken must block finishing with a message, leaving the trip at
        // stage 2.
        NetService2.seatSensorCount = 1;
        NetService2.seatsTaken = true;
        toStage(2);
        slide(main.findViewById(R.id.slideRun));
        assertEquals("Libere el sensor de asientos", messageTitle());
        assertEquals(2, NetService2.tripStage);

        NetService2.seatsTaken = false;
        NetService2.setTripDate("14:35");
        slide(main.findViewById(R.id.slideRun));
        // The END event carries trip V88 and an empty Base64 payload. After it the car is free,
        // the stage is 0, and the stored record keeps the trip id, the address and the 500 fare.
        assertNotNull(waitForLine(server, "TRIPEVT", ",TRIPEVT,V88,END," + Base64.encodeToString(new byte[0], Base64.NO_WRAP)));
        assertTrue(NetService2.free);
        assertEquals(0, NetService2.tripStage);
        RecordDatabaseHelper.TripRecord r = new RecordDatabaseHelper(context, NetService2.driverNumber).getRecord(prefs.getLong("VRRecordC", -1));
        assertEquals("V88", r.tripId);
        assertEquals("Mitre 1200", r.address);
        assertEquals(500, r.amount, 0.001);

        tick();
        assertEquals("", ((TextView) main.findViewById(R.id.speedbar3)).getText().toString());   // the panel is empty
        RatingDialogFragment rating = (RatingDialogFragment) main.getSupportFragmentManager().findFragmentByTag("RatingDialog");
        assertNotNull(rating);
        Dialog shown = rating.getDialog();
        // Five stars with no comment are expected to go out as "V88,5|". After the server's
        // answer, a toast shows, the dialog closes and VRRecordC returns to -1.
        shown.findViewById(R.id.rating_star_5).performClick();
        shown.findViewById(R.id.rating_submit).performClick();
        String sent = new String(Base64.decode(server.waitFor("RATE", 5000).split(",")[3], 0));
        assertEquals("V88,5|", sent);
        assertTrue(await(() -> "Se registró la calificación.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(shown.isShowing());
        assertEquals(-1, prefs.getLong("VRRecordC", -1));
    }

    @Test
    public void aStreetTripWithoutMeterAsksForItsAmount() throws Exception {
        // With the tariff off and no central trip, toggling the status button twice makes a street
        // trip. Its record id lands in VRRecordQ.
        NetService2.setField("tariffActive", "0");
        NetService2.tripNumber = "";
        NetService2.setTripAddress("");
        NetService2.free = true;
        main.findViewById(R.id.statusbtn).performClick();   // busy: a street trip
        assertFalse(NetService2.free);
        main.findViewById(R.id.statusbtn).performClick();   // free again: the trip ends
        long id = prefs.getLong("VRRecordQ", -1);
        assertTrue(id != -1);

        tick();
        AlertDialog amount = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AmountDialog")).getDialog();
        findEdit((ViewGroup) amount.getWindow().getDecorView()).setText("1200");
        // The amount typed for the street trip is saved to its record, VRRecordQ is cleared, and a
        // HIST ticket line with the trip id and 1200.0 reaches the server.
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecordDatabaseHelper.TripRecord r = new RecordDatabaseHelper(context, NetService2.driverNumber).getRecord(id);
        assertEquals(1200, r.amount, 0.001);
        assertEquals(-1, prefs.getLong("VRRecordQ", -1));
        String hist = waitForLine(server, "TICKET", "");
        assertNotNull(hist);
        assertEquals("HIST", hist.split(",")[3]);
        assertTrue(new String(Base64.decode(hist.split(",")[4], 0)).startsWith(r.tripId + "|1200.0|"));
    }

    @Test
    public void theIntermediatePointWaitsForTheServersAnswer() throws Exception {
        NetService2.intermediateEnabled = true;
        toStage(1);
        assertEquals("Intermedio", label(R.id.slideExtra));
        // Sliding Intermedio first shows a confirmation, the message fragment tagged msg_id_1105,
        // which the positive button accepts.
        slide(main.findViewById(R.id.slideExtra));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("msg_id_1105")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the server has not answered, the slide shows "Espere..." and stays disabled; once
        // intermediatePending clears, the caption and the slide come back, and the stage stays 1.
        assertEquals("Espere...", label(R.id.slideExtra));
        assertFalse(main.findViewById(R.id.slideExtra).isEnabled());
        assertNotNull(waitForLine(server, "TRIPEVT", ",TRIPEVT,V88,INTERMEDIO," + Base64.encodeToString(new byte[0], Base64.NO_WRAP)));
        assertTrue(await(() -> !NetService2.intermediatePending));
        tick();
        assertEquals("Intermedio", label(R.id.slideExtra));
        assertTrue(main.findViewById(R.id.slideExtra).isEnabled());
        assertEquals(1, NetService2.tripStage);
    }

    @Test
    public void tappingTheAmountAdjustsItAndGroupOneNeverLowersIt() {
        // Group 1 raises to 700 as typed; typing 400 afterwards leaves the fare at 500, the base
        // fare with no distance, rather than 400 or the earlier 700.
        NetService2.groupId = 1;
        toStage(1);
        main.findViewById(R.id.viewAmount).performClick();
        answer("700");
        assertEquals(700, NetService2.totalFare, 0.001);
        main.findViewById(R.id.viewAmount).performClick();
        answer("400");
        assertEquals(500, NetService2.totalFare, 0.001);
    }

    @Test
    public void chargingAsksAboutAShortTripAndAFareFarFromTheEstimate() throws Exception {
        // notifyType 1 makes charging ask about a short trip first. Option 1 passes the trip on
        // with a REDESPACHO event and leaves the meter at stage 1.
        NetService2.extraClaimOption = "1";
        NetService2.notifyType = 1;
        toStage(1);
        slide(main.findViewById(R.id.slideRun));
        choose(1);   // too short: pass the trip on
        assertNotNull(waitForLine(server, "TRIPEVT", ",TRIPEVT,V88,REDESPACHO," + Base64.encodeToString(new byte[0], Base64.NO_WRAP)));
        assertEquals(1, NetService2.tripStage);

        NetService2.notifyType = 0;
        // 500 against an estimate of 300 is about 1.67 times the estimate. The dialog is expected
        // to disable option 2, and option 1 charges 300.
        NetService2.estimatedFare = 300;   // $500 metered: over by more than half
        slide(main.findViewById(R.id.slideRun));
        assertFalse(latestDialog().findViewById(2).isEnabled());   // charging the metered fare is not allowed
        choose(1);   // charge the estimate
        assertEquals(2, NetService2.tripStage);
        assertEquals(300, NetService2.totalFare, 0.001);

        slide(main.findViewById(R.id.slideRun));
        String end = waitForLine(server, "TRIPEVT", "");
        assertTrue(end, end.contains(",END,"));
        // The END line's sixth field is Base64 of the metered and estimated amounts together with
        // the other parameters shown.
        assertEquals("avt=1&imp=500.0&pres=300.0&t=0", new String(Base64.decode(end.split(",")[5], 0)));
    }

    @Test
    public void aManualAmountGoesToTheServerWhichAnswers() throws Exception {
        NetService2.manualAmountEnabled = true;
        // A RoboMenu built and prepared by the activity itself shows whether item 9002 is visible
        // when manual amounts are enabled.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(9002).isVisible());
        main.onOptionsItemSelected(menu.findItem(9002));
        // The comma decimal is sent as typed; the server's answer is expected as the "Importe
        // recibido" message.
        answer("1500,50");
        assertTrue(await(() -> "Importe recibido".equals(messageTitle())));
        assertEquals("1500,50", new String(Base64.decode(server.waitFor("REQ", 5000).split(",")[4], 0)));
    }

    @Test
    public void theDeviceVerificationGoesToTheServerAndAFailureReopensTheForm() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_verify);
        // The code 99 must fail: the failure arrives as message 1104 and the request goes out as a
        // REQ line whose fourth field is VERIFY.
        answer("20123456", "99");
        assertTrue(await(() -> "¡La verificación ha fallado!".equals(messageTitle(1104))));
        assertEquals("VERIFY", server.waitFor("REQ", 5000).split(",")[3]);
        ((android.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("msg_id_1104")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(null, "12");   // the form again, the identity kept
        assertTrue(await(() -> "Equipo validado".equals(messageTitle())));
    }
}
