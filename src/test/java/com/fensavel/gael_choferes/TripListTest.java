package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TripListTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86 400 000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final RecordDatabaseHelper db = new RecordDatabaseHelper(RuntimeEnvironment.getApplication(), NetService2.driverNumber);
    private DispatchServer server;
    private ServiceController<NetService2> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    /** A finished trip as the meter stores it: entered/started/charged at the given time. */
    private long trip(long at, String address, double amount, String tripId) {
        Date d = new Date(at);
        return db.insertRecord(new RecordDatabaseHelper.TripRecord(d, address, d, new Date(at + 600000), 2500, 0, amount,
                tripId, "0012", NetService2.driverNumber, ""));
    }

    /**
     * Sets the hour to 12 but keeps today's minutes and seconds, then steps back whole 86 400 000
     * ms blocks rather than calendar days; noonOf(1) is about noon yesterday.
     */
    private static long noonOf(long daysAgo) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis() - daysAgo * DAY;
    }

    private static Activ_ListaViajes open() {
        return Robolectric.buildActivity(Activ_ListaViajes.class).setup().get();
    }

    /** "label|amount" of every row in a container's tables. */
    private static List<String> rows(Activ_ListaViajes a, int containerId) {
        List<String> out = new ArrayList<>();
        ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(containerId)).getChildAt(0);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            out.add(((TextView) r.findViewById(R.id.label)).getText() + "|" + ((TextView) r.findViewById(R.id.amount)).getText());
        }
        return out;
    }

    /**
     * The looper is idled after the click so the trip dialog is shown before the latest dialog is
     * taken.
     */
    private static Dialog openTrip(Activ_ListaViajes a, int row) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.day_container)).getChildAt(0)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns v itself when it already matches; returns null when no view
     * of the type exists.
     */
    private static <T extends View> T findFirst(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = findFirst(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs due main-looper work for up to 10 s without moving the looper clock forward.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }

    private void connect() throws InterruptedException {
        server = StandIn.server();
        server.start();
        service = Robolectric.buildService(NetService2.class).create().startCommand(0, 1);
        // "HELLO" is the failure message if the service does not report a connection in time.
        assertTrue("HELLO", await(NetService2::isConnected));
    }

    @Test
    public void dayListShowsTheFinishedTripsAndTheirTotal() {
        // One hour apart today, so both fall on today's list; the third trip is yesterday's and
        // must be left out.
        trip(noonOf(0), "Av. Colón 1200", 1500, "V100");
        trip(noonOf(0) + 3600000, "", 500, "C200");
        trip(noonOf(1), "Ayer 1", 999, "V99");

        Activ_ListaViajes a = open();

        List<String> list = rows(a, R.id.day_container);
        assertEquals(3, list.size());
        // Rows run oldest first: the noon trip is row 1 and the trip an hour later is row 2. The
        // empty address is expected to show as "Viaje de calle". The total is 1500 + 500 = 2000.
        assertTrue(list.get(1), list.get(1).endsWith("Av. Colón 1200|$ 1500"));
        assertTrue(list.get(2), list.get(2).endsWith("Viaje de calle|$ 500"));
        assertEquals("Total|$ 2000", rows(a, R.id.totals_container).get(0));
    }

    @Test
    public void dateRangePicksTheTripsInsideIt() {
        trip(noonOf(3), "Antes 1", 100, "V1");
        trip(noonOf(2), "Dentro 2", 200, "V2");
        trip(noonOf(1), "Dentro 3", 300, "V3");
        trip(noonOf(0), "Hoy 4", 400, "V4");
        // The saved range runs from one hour before noon two days ago to one hour after noon
        // yesterday, so only V2 and V3 fall inside it; 200 + 300 = 500.
        RuntimeEnvironment.getApplication().getSharedPreferences("ListaViajesPrefs", 0).edit().putBoolean("isRangeActive", true)
                .putLong("startDate", noonOf(2) - 3600000).putLong("endDate", noonOf(1) + 3600000).commit();

        Activ_ListaViajes a = open();

        String list = rows(a, R.id.day_container).toString();
        assertTrue(list, list.contains("Dentro 2|$ 200") && list.contains("Dentro 3|$ 300"));
        assertFalse(list, list.contains("Antes 1") || list.contains("Hoy 4"));
        assertEquals("Total|$ 500", rows(a, R.id.totals_container).get(0));
    }

    @Test
    public void adjustingTheAmountUpdatesTheTripAndErasingRemovesIt() throws Exception {
        connect();
        // An amount of 0 leaves the trip to be priced by hand through the amount dialog.
        long id = trip(noonOf(0), "", 0, "C300");
        Activ_ListaViajes a = open();

        // printTicket in the trip dialog is expected to open the amount dialog tagged
        // AmountDialog.
        openTrip(a, 1).findViewById(R.id.printTicket).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog amount = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AmountDialog")).getDialog();
        findFirst(amount.getWindow().getDecorView(), EditText.class).setText("1750");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored amount, the row and a HIST ticket line must all carry 1750. In the decoded
        // payload the amount appears as the double 1750.0 after the trip id.
        assertEquals(1750, db.getRecord(id).amount, 0.001);
        assertTrue(rows(a, R.id.day_container).get(1).endsWith("Viaje de calle|$ 1750"));
        String hist = server.waitFor("TICKET", 5000);
        assertNotNull(hist);
        String[] f = hist.split(",");
        assertEquals("HIST", f[3]);
        assertTrue(new String(Base64.decode(f[4], 0)).startsWith("C300|1750.0|"));
        // The stand-in's TICKETRES,OK comes back as act.ticket.res and the ticket is shown.
        assertTrue(await(() -> a.getSupportFragmentManager().findFragmentByTag("ticket_impreso") != null));

        // Erasing goes through a confirmation; after it the row is gone from the database and only
        // the non-trip row remains.
        openTrip(a, 1).findViewById(R.id.dialog_erase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(db.getRecord(id));
        assertEquals(1, rows(a, R.id.day_container).size());
    }

    @Test
    public void ratingReachesTheServerAndItsAnswerClosesTheDialog() throws Exception {
        connect();
        // Rating is only reachable with calibrationEnabled on, so it is switched on before the
        // list opens.
        NetService2.calibrationEnabled = true;
        trip(noonOf(0), "San Martín 55", 800, "V500");
        Activ_ListaViajes a = open();

        openTrip(a, 1).findViewById(R.id.calification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The regex strips the first two comma fields, leaving the command and its payload for the
        // comparison.
        assertEquals("RATE,VjUwMA==", server.waitFor("RATE", 5000).replaceFirst("^\\d+,[^,]*,", ""));
        RatingDialogFragment rating = (RatingDialogFragment) a.getSupportFragmentManager().findFragmentByTag("RatingDialog");
        Dialog shown = rating.getDialog();
        // The stand-in's CHCAL,RCV (no rating yet) opens the form.
        assertTrue(await(() -> shown.findViewById(R.id.rating_form).getVisibility() == View.VISIBLE));
        // Four stars and a comment are chosen. The sent payload is "V500,4|" followed by the
        // comment in Base64 without line wraps.
        shown.findViewById(R.id.rating_star_4).performClick();
        ((EditText) shown.findViewById(R.id.rating_comment)).setText("Bien");
        shown.findViewById(R.id.rating_submit).performClick();

        String sent = new String(Base64.decode(server.waitFor("RATE", 5000).split(",")[3], 0));
        assertEquals("V500,4|" + Base64.encodeToString("Bien".getBytes(), Base64.NO_WRAP), sent);
        assertTrue(await(() -> "Se registró la calificación.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(shown.isShowing());
    }
}
