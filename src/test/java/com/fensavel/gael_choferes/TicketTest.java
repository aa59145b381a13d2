package com.fensavel.gael_choferes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ng.max.slideview.SlideView;

/** Tickets at the end of a trip: printed on the chosen printer (the stand-in's printer-out.txt), or sent as a PDF. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NetService2", 0);
    /**
     * The printed paper, read back by paper(); tests delete it first so text left by an earlier
     * test cannot pass a check.
     */
    private final File paper = new File(app.getFilesDir(), "printer-out.txt");
    private ActivityController<MainActivity> main;
    private DispatchServer server;
    private ServiceController<NetService2> service;

    /**
     * Uses the clock-advancing wait, up to 200 steps of 100 ms of looper time, so timers the
     * screens post can fire while the test waits.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.awaitClock(condition);
    }

    /**
     * A missing or unreadable file reads as "", so callers can use contains() directly and pass
     * the text as the assertion message.
     */
    private String paper() {
        try {
            return paper.exists() ? new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** A trip charged by the meter (stage 2) with tickets enabled, on the driver's main screen. */
    @Before
    public void chargedTrip() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These are static fields that outlive a single test, so each one the ticket shows is set
        // explicitly rather than relying on defaults.
        NetService2.ticketType = 1;
        NetService2.pdfEnabled = false;
        NetService2.driverFullName = "Juan Pérez";
        NetService2.vehicleModel = "Fiat Siena";
        NetService2.vehiclePlate = "AB123CD";
        NetService2.mvLabel = "12";
        NetService2.lastDriverText = "";
        NetService2.setTarifadorStage(app, 1);
        NetService2.totalFare = 1850;
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Static trip state is reset here because the next test class in the same JVM would otherwise
     * inherit stage 1 or 2 and a trip number.
     */
    @After
    public void tearDown() {
        main.pause().stop().destroy();
        if (service != null) service.destroy();
        if (server != null) server.stop();
        NetService2.setTarifadorStage(app, 0);
        NetService2.tripNumber = "";
    }

    /**
     * Drags the slideExtra slider: down at x=1, then move and up at twice the view's width, so the
     * drag runs past the slider's end; all three events share the down time t and are 50 ms apart.
     */
    private void slideTicket() {
        SlideView slide = main.get().findViewById(R.id.slideExtra);
        long t = System.currentTimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slide.getWidth() * 2, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slide.getWidth() * 2, 10, 0));
    }

    @Test
    public void theChargedTripsTicketIsPrintedOnTheChosenPrinter() throws Exception {
        // The chosen printer address is also the one paired device, so this is the case where
        // printing can proceed.
        prefs.edit().putString("BTPrinterID", "00:11:22:33:44:55").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        paper.delete();

        main.get().advanceTripStatus();

        // Waits for "A PAGAR" first; the content checks below only run once the whole ticket is on
        // paper.
        assertTrue(paper(), await(() -> paper().contains("A PAGAR")));
        String printed = paper();
        // The fare of 1850 is expected with two decimals, "$ 1850.00".
        assertTrue(printed, printed.contains("$ 1850.00") && printed.contains("Juan Pérez")
                && printed.contains("Fiat Siena") && printed.contains("AB123CD"));
        assertTrue(await(() -> !NetService2.hasPendingWork()));
    }

    @Test
    public void printingWithoutAPairedPrinterShowsTheProblem() throws Exception {
        paper.delete();
        // Stage 2 comes before the loop because both cases slide for the ticket from the charged
        // stage.
        NetService2.setTarifadorStage(app, 2);
        // None chosen; then one chosen that is not paired with the phone.
        for (String[] printer : new String[][]{{"", "impresora"}, {"00:11:22:33:44:55", "no está vinculada"}}) {
            // A saved ticket is stored under ultTicket so there is something to print; only the
            // printer setting changes between the two rounds.
            prefs.edit().putString("BTPrinterID", printer[0]).putString("ultTicket", "[C]Ticket guardado").commit();

            slideTicket();

            assertTrue(await(() -> {
                androidx.fragment.app.Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("msg_id_0");
                return f != null && "Problema para imprimir".equals(f.getArguments().getString("title"))
                        && f.getArguments().getString("message").contains(printer[1]);
            }));
        }
        // Neither round may reach the paper.
        assertTrue(paper().isEmpty());
    }

    @Test
    public void thePdfRequestReachesTheServerAndItsAnswerIsShown() throws Exception {
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        assertTrue(await(NetService2::isConnected));
        NetService2.pdfEnabled = true;
        // Removing BTPrinterID means no printer is chosen, so the ticket slide has to take the PDF
        // path.
        prefs.edit().remove("BTPrinterID").putBoolean("ticketPDF", true).commit();
        NetService2.tripNumber = "T77";
        NetService2.accumDist = 1200;
        NetService2.setTarifadorStage(app, 2);

        slideTicket();

        String sent = server.waitFor("TICKET", 5000);
        assertNotNull(sent);
        // The fourth comma-separated field of the TICKET line is expected to be CUR.
        assertTrue(sent, sent.split(",")[3].equals("CUR"));
        assertTrue(await(() -> main.get().getSupportFragmentManager().findFragmentByTag("ticket_impreso") != null));
        String pdf = main.get().getSupportFragmentManager().findFragmentByTag("ticket_impreso").requireArguments().getString("message");
        assertTrue(pdf, pdf.contains("Viaje: T77\nDistancia: 1200 m") && pdf.contains("Importe: $ 1850.00"));   // the trip the last STATE told
    }
}
