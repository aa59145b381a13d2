/*
 * Shows a driver's stored trips for one day or for a chosen date-time range as a trip table and a
 * totals table. Opening a trip lets the driver enter its amount, print or send a ticket, rate it
 * or delete it, and buildPrintText renders the same listing as tagged text for printing.
 * refreshView picks day or range mode from selectedDate, rangeStart, rangeEnd and rangeActive, and
 * populateTables reads the trips from tripRepository, groups and sorts them and fills both
 * containers; every change of date, range, amount or data ends in refreshView. Range state is
 * saved in onPause and restored in onCreate, while onResume starts a 200 ms poll for print errors
 * and registers a local ticket-result receiver, both undone in onPause.
 */
package com.fensavel.gael_choferes;

import ui.PrinterHelper;
import app.ui.ConfirmDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the listing state that all methods share. Bluetooth and storage permission steps are
 * chained through request codes, which onActivityResult and onRequestPermissionsResult match to
 * continue the chain.
 */
public class Activ_ListaViajes extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Trip store opened in onCreate for NetService2.driverNumber; listings, the print text and
     * deletions all go through it, while the amount edit in showTripDialog opens its own instance
     * with the same arguments.
     */
    private RecordDatabaseHelper tripRepository;
    /**
     * Receives the trip table; populateTables clears it before each rebuild, so rows never pile up
     * across refreshes.
     */
    private LinearLayout dayContainer;
    /**
     * Receives the totals table, cleared and refilled together with dayContainer on every refresh.
     */
    private LinearLayout totalsContainer;
    private ScrollView scrollView;
    /**
     * Shows the current day or range and, in day mode, opens the date picker when tapped.
     */
    private TextView dateLabel;
    /**
     * The previous-day and next-day buttons are visible only in day mode; refreshView toggles
     * them.
     */
    private Button previousDayButton;
    private Button nextDayButton;
    /**
     * Opens RangePickerDialog; the reset button is shown only while a range is active.
     */
    private Button rangeButton;
    private Button resetButton;
    private Button shareButton;

    /**
     * Day shown in single-day mode; only its calendar day matters, because populateTables and
     * buildPrintText widen it to 00:00:00.000 through 23:59:59.999 of that day.
     */
    private Date selectedDate;
    /**
     * Range bounds; they apply only while rangeActive is true and both are non-null, otherwise day
     * mode with selectedDate is used.
     */
    private Date rangeStart;
    private Date rangeEnd;
    /**
     * Saved under "isRangeActive" in onPause and read back in onCreate, so range mode survives
     * leaving the screen.
     */
    private boolean rangeActive;

    /**
     * Used by refreshView for the header: day only in day mode, day plus time for each range
     * bound.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /**
     * Gets its single action "act.ticket.res" in onCreate before registerReceiver first uses it.
     */
    public IntentFilter receiverFilter = new IntentFilter();

    /**
     * Null while unregistered; registerReceiver returns early when it is set, so the calls from
     * onCreate and onResume register only once, and onPause clears it after unregistering.
     */
    BroadcastReceiver receiver = null;
    Context appContext = this;
    /**
     * Rating reply listener added to MessageBroadcaster when the rating button is pressed; kept in
     * a field so a later trip dialog, a final reply or onDestroy can remove it.
     */
    private MessageBroadcaster.MessageListener ratingListener = null;
    /**
     * Set in onDestroy; the rating listener ignores replies once it is true.
     */
    boolean destroyed;

    /**
     * Runs refreshTask on the thread that created the activity.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask;

    /**
     * Builds the printable listing as one string with alignment tags such as [C], [L] and [R] and
     * inline tags such as <b>, <u>, <font>, <fg> and <bg>, left for whoever consumes the text. It
     * repeats the query, grouping and totals of populateTables, adds driver name, vehicle label
     * and print time, and shortens long addresses only in day mode. The fetched list is sorted in
     * place.
     */
    final String buildPrintText()
    {
        StringBuilder sb = new StringBuilder();
        // Sum in milliseconds of the waits of trips whose own wait is at least 10000 ms.
        long totalWait = 0;
        List<RecordDatabaseHelper.TripRecord> trips;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Estilo general para encabezados de columna y totales
        String headerStyle = "<fg color=\"#FFFFFF\"><bg color=\"#0288D1\">"; // Fondo azul, texto blanco para encabezados
        String totalStyle = "<fg color=\"#212121\"><bg color=\"#B3E5FC\">";   // Fondo azul claro, texto negro para totales

        sb.append("[C]<font size=\"big\"><u>Impresión de mis viajes</u></font>");
        sb.append("\n\n");

        // A range header prints both bounds with their times; a day header prints only the day.
        if (rangeActive && rangeStart != null && rangeEnd != null) {
            sb.append("[L]Fecha del listado: [R]<b>").append(sdfDateTime.format(rangeStart)).append(" a ").append(sdfDateTime.format(rangeEnd)).append("</b>\n");
        } else {
            sb.append("[L]Fecha del listado: [R]<b>").append(sdfDay.format(selectedDate)).append("</b>\n");
        }

        sb.append("[L]Chofer: ");
        sb.append("[R]<b>").append(NetService2.driverFullName).append("</b>");
        sb.append("\n");
        sb.append("[L]Móvil: ");
        sb.append("[R]<b>").append(NetService2.mvLabel).append("</b>");
        sb.append("\n");
        sb.append("[L]Fecha de impresión: ");
        sb.append("[R]<b>").append(sdfDateTime.format(new Date())).append("</b>");
        sb.append("\n\n");

        // Range mode passes the bounds unchanged; day mode widens selectedDate to the whole local
        // day, so any moment of a day becomes 00:00:00.000 to 23:59:59.999 of that day.
        if (rangeActive && rangeStart != null && rangeEnd != null) {
            trips = tripRepository.getRecordsBetween(rangeStart, rangeEnd);
        } else {
            cal.setTime(selectedDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date start = cal.getTime();

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Date end = cal.getTime();

            trips = tripRepository.getRecordsBetween(start, end);
        }

        double total = 0;
        double totalDistance = 0.0;
        // Every fetched trip adds its amount, but distance counts only above 10 and wait only from
        // 10000 ms. Example: amounts 1500 and 800, distances 4200 and 5, waits 0 and 45000 give
        // total 2300, totalDistance 4200 and totalWait 45000.
        for (RecordDatabaseHelper.TripRecord trip : trips) {
            total += trip.amount;
            if (trip.distance > 10.0) totalDistance += trip.distance;
            if (trip.waitMillis >= 10000L) totalWait += trip.waitMillis;
        }

        // Trips are bucketed under the dd/MM/yyyy text of enteredAt, so each falls on the day it
        // was entered even though its line shows the start time.
        if (rangeActive) {
            Map<String, List<RecordDatabaseHelper.TripRecord>> tripsByDay = new HashMap<>();
            for (RecordDatabaseHelper.TripRecord trip : trips) {
                String day = sdfDay.format(trip.enteredAt);
                tripsByDay.computeIfAbsent(day, k -> new ArrayList<>()).add(trip);
            }

            ArrayList<String> sortedDays = new ArrayList<>(tripsByDay.keySet());
            // Keys are parsed back to dates because plain string order compares the day of month
            // first and would put day 02 of a later month ahead of day 15 of an earlier one; if
            // parsing fails the comparator falls back to string order.
            Collections.sort(sortedDays, (d1, d2) -> {
                try {
                    Date date1 = sdfDay.parse(d1);
                    Date date2 = sdfDay.parse(d2);
                    return date1.compareTo(date2);
                } catch (Exception e) {
                    return d1.compareTo(d2);
                }
            });

            for (String day : sortedDays) {
                // Títulos de días con color de fondo y texto blanco, negrita
                sb.append("[L]<fg color=\"#FFFFFF\"><bg color=\"#0288D1\"><b>").append(day).append("</b></bg></fg>\n");
                // Encabezados de columna con estilo
                sb.append("[L]").append(headerStyle).append("Dirección</bg></fg>[R]").append(headerStyle).append("Importe</bg></fg>\n");

                List<RecordDatabaseHelper.TripRecord> dayTrips = tripsByDay.get(day);
                // Inside a day, trips run by enteredAt ascending.
                Collections.sort(dayTrips, (t1, t2) -> t1.enteredAt.compareTo(t2.enteredAt));

                // Range lines keep the full address; only day mode shortens it.
                for (RecordDatabaseHelper.TripRecord trip : dayTrips) {
                    // An empty address prints as "Viaje de calle", and a zero or negative amount
                    // leaves the amount column blank.
                    String address = trip.address.isEmpty() ? "Viaje de calle" : trip.address;
                    // Two decimals in US locale, then a ".00" is removed, so 1500.0 prints "$
                    // 1500" while 12.5 prints "$ 12.50".
                    String amount = trip.amount > 0 ? String.format(Locale.US, "$ %.2f", trip.amount).replace(".00",""): "";
                    String time = timeFormat.format(trip.startedAt);
                    sb.append("[L]").append(time).append(" ").append(address).append("[R]").append(amount).append("\n");
                }
                sb.append("\n");
            }
        } else {
            sb.append("[L]").append(headerStyle).append("Dirección</bg></fg>[R]").append(headerStyle).append("Importe</bg></fg>\n");

            // Day mode prints one header and keeps one running count over the whole list.
            Collections.sort(trips, (t1, t2) -> t1.enteredAt.compareTo(t2.enteredAt));
            int count = 0;
            for (RecordDatabaseHelper.TripRecord trip : trips) {
                String address = trip.address.isEmpty() ? "Viaje de calle" : trip.address;
                String amount = trip.amount > 0 ? String.format(Locale.US, "$ %.2f", trip.amount).replace(".00",""): "";
                String time = timeFormat.format(trip.startedAt);
                // count is 1 for the first trip, so the second, fourth and other even rows get the
                // light background and the first row stays plain.
                count++;

                sb.append("[L]");
                // Aplicar fondo zebra si es par
                if (count % 2 == 0) sb.append("<bg color=\"#E1F5FE\">"); // Fondo azul muy claro
                // The width limit is the measured width of 25 'M' characters at text size 16 with
                // a default Paint; wider addresses are cut.
                Paint paint = new Paint();
                paint.setTextSize(16.0F);
                float maxWidth = paint.measureText("MMMMMMMMMMMMMMMMMMMMMMMMM"); // aprox. 25 caracteres
                if (paint.measureText(address)>maxWidth)
                {
                    // Tries the longest prefix first and drops one character at a time until the
                    // prefix plus "..." fits; a 40-character address whose longest fitting prefix
                    // is 22 characters prints those 22 followed by "...", and if nothing fits the
                    // loop stops at 0 and only "..." remains.
                    int keptChars = address.length();
                    for (; keptChars > 0; keptChars--)
                    {
                        String truncated = address.substring(0, keptChars) + "...";
                        if (paint.measureText(truncated)<=maxWidth)
                            break;
                    }
                    address = address.substring(0, keptChars) + "...";
                }
                sb.append(time).append(" ").append(address).append("[R]").append(amount);
                // Closes the background tag only on rows where it was opened.
                if (count % 2 == 0) sb.append("</bg>");

                sb.append("\n");
            }
            sb.append("\n");
        }

        // Totales con estilo de fondo y texto en negrita
        sb.append("[L]").append(totalStyle).append("<b>Total:</b>[R]<b> $ ").append(String.format(Locale.US, "%.2f", total).replace(".00","")).append("</b></bg></fg>\n");

        // formatDistance returns an empty string below 100, so this threshold keeps an empty
        // distance line out of the print.
        if (totalDistance >= 100) {
            sb.append("[L]").append(totalStyle);
            sb.append("<b>Total distancia:</b>[R] ");
            sb.append("<b>" + formatDistance(totalDistance) + "</b>");
            sb.append("</bg></fg>\n");
        }

        // Each counted trip adds at least 10000 ms, so this line appears whenever any trip had a
        // counted wait.
        if (totalWait>=100)
        {
            sb.append("[L]").append(totalStyle);
            sb.append("<b>Total espera:</b>[R] ");
            sb.append("<b>" + formatWaitLong(totalWait) + "</b>");
            sb.append("</bg></fg>\n");
        }

        return sb.toString();
    }


    /**
     * Rebuilds both containers for the range start to end when end is non-null, or for the whole
     * day containing start when end is null. Every row is inflated from trip_row and reached
     * through TripRowHolder, and each trip row opens showTripDialog on click. Totals use the same
     * filters as buildPrintText: amount always, distance above 10, wait from 10000 ms.
     */
    private void populateTables(Date start, Date end) {
        // Clearing first makes each call replace the listing instead of appending to it.
        dayContainer.removeAllViews();
        totalsContainer.removeAllViews();

        TableLayout listTable = new TableLayout(this);
        listTable.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TableLayout totalTable = new TableLayout(this);
        totalTable.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        LayoutInflater inflater = LayoutInflater.from(this);

        List<RecordDatabaseHelper.TripRecord> trips;
        double total = 0;
        double totalDistance = 0;
        long totalWait = 0;

        // Range bounds go to the store as given; a null end means the whole day of start.
        if (end != null) {
            trips = tripRepository.getRecordsBetween(start, end);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date dayStart = cal.getTime();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Date dayEnd = cal.getTime();

            trips = tripRepository.getRecordsBetween(dayStart, dayEnd);
        }

        // Fila de encabezado
        TableRow headerRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
        // The header reuses the trip_row layout with fixed captions and colours.
        TripRowHolder headerHolder = new TripRowHolder(headerRow);
        headerHolder.label.setText("Dirección");
        headerHolder.amount.setText("Importe");
        headerHolder.label.setTextColor(Color.parseColor("#FFFFFF"));
        headerHolder.amount.setTextColor(Color.parseColor("#FFFFFF"));
        headerRow.setBackgroundColor(Color.parseColor("#0277BD"));
        listTable.addView(headerRow);

        // Range mode adds one coloured day row per day, followed by that day's trips.
        if (end != null) {
            Map<String, List<RecordDatabaseHelper.TripRecord>> tripsByDay = new HashMap<>();

            for (RecordDatabaseHelper.TripRecord trip : trips) {
                String day = dayFormat.format(trip.enteredAt);
                tripsByDay.computeIfAbsent(day, k -> new ArrayList<>()).add(trip);
            }

            ArrayList<String> sortedDays = new ArrayList<>(tripsByDay.keySet());
            // Parsed dates give calendar order; string order would compare day of month first.
            Collections.sort(sortedDays, (d1, d2) -> {
                try {
                    Date date1 = dayFormat.parse(d1);
                    Date date2 = dayFormat.parse(d2);
                    return date1.compareTo(date2);
                } catch (Exception e) {
                    return d1.compareTo(d2);
                }
            });

            for (String day : sortedDays) {
                TableRow dayRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
                TripRowHolder dayHolder = new TripRowHolder(dayRow);
                dayHolder.label.setText(day);
                dayHolder.amount.setText("");
                dayHolder.label.setTextColor(Color.parseColor("#FFFFFF"));
                dayHolder.label.setTypeface(null, Typeface.BOLD);
                dayRow.setBackgroundColor(Color.parseColor("#0288D1"));
                listTable.addView(dayRow);

                List<RecordDatabaseHelper.TripRecord> dayTrips = tripsByDay.get(day);
                Collections.sort(dayTrips, (t1, t2) -> t1.enteredAt.compareTo(t2.enteredAt));

                // i restarts at 0 for each day, so the first trip of every day is white and the
                // zebra pattern restarts under each day row.
                for (int i = 0; i < dayTrips.size(); i++) {
                    RecordDatabaseHelper.TripRecord trip = dayTrips.get(i);
                    String address = trip.address.isEmpty() ? "Viaje de calle" : trip.address;
                    String amount = trip.amount > 0
                            ? String.format(Locale.US, "$ %.2f", trip.amount).replace(".00", "")
                            : "";
                    String time = timeFormat.format(trip.startedAt);

                    TableRow tripRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
                    TripRowHolder holder = new TripRowHolder(tripRow);
                    holder.label.setText(time + " " + address);
                    holder.amount.setText(amount);
                    holder.label.setTextColor(Color.parseColor("#212121"));
                    holder.amount.setTextColor(Color.parseColor("#212121"));
                    int backgroundColor = (i % 2 == 0) ? Color.WHITE : Color.parseColor("#E1F5FE");
                    tripRow.setBackgroundColor(backgroundColor);
                    // Each lambda captures its own trip; parentDialog is null because the detail
                    // dialog opens straight from the list.
                    tripRow.setOnClickListener(v -> showTripDialog(trip, null));
                    listTable.addView(tripRow);
                    // Totals accumulate while rows are built, so they cover exactly the rows
                    // shown.
                    total += trip.amount;

                    if (trip.distance > 10.0) {
                        totalDistance += trip.distance;
                    }
                    if (trip.waitMillis >= 10000L) {
                        totalWait += trip.waitMillis;
                    }
                }
            }
        } else {
            // Day mode has one list sorted by enteredAt, white on even index and light on odd.
            Collections.sort(trips, (t1, t2) -> t1.enteredAt.compareTo(t2.enteredAt));

            for (int i = 0; i < trips.size(); i++) {
                RecordDatabaseHelper.TripRecord trip = trips.get(i);
                String address = trip.address.isEmpty() ? "Viaje de calle" : trip.address;
                String amount = trip.amount > 0
                        ? String.format(Locale.US, "$ %.2f", trip.amount).replace(".00", "")
                        : "";
                String time = timeFormat.format(trip.startedAt);

                TableRow tripRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
                TripRowHolder holder = new TripRowHolder(tripRow);
                holder.label.setText(time + " " + address);
                holder.amount.setText(amount);
                holder.label.setTextColor(Color.parseColor("#212121"));
                holder.amount.setTextColor(Color.parseColor("#212121"));
                int backgroundColor = (i % 2 == 0) ? Color.WHITE : Color.parseColor("#E1F5FE");
                tripRow.setBackgroundColor(backgroundColor);
                tripRow.setOnClickListener(v -> showTripDialog(trip, null));
                listTable.addView(tripRow);
                total += trip.amount;

                if (trip.distance > 10.0) {
                    totalDistance += trip.distance;
                }
                if (trip.waitMillis >= 10000L) {
                    totalWait += trip.waitMillis;
                }
            }
        }

        // Fila de totales
        TableRow totalRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
        TripRowHolder totalHolder = new TripRowHolder(totalRow);
        totalHolder.label.setText("Total");
        // The total row always appears; a zero total reads "$ 0" once ".00" is removed.
        totalHolder.amount.setText(String.format(Locale.US, "$ %.2f", total).replace(".00",""));
        totalHolder.label.setTypeface(null, Typeface.BOLD);
        totalHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        totalHolder.amount.setTypeface(null, Typeface.BOLD);
        totalHolder.amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        totalHolder.label.setTextColor(Color.parseColor("#212121"));
        totalHolder.amount.setTextColor(Color.parseColor("#212121"));
        totalRow.setBackgroundColor(Color.parseColor("#B3E5FC"));
        totalTable.addView(totalRow);

        // The threshold matches the per-trip filter, so a single counted wait shows this row;
        // formatWaitShort returns an empty string for exactly 10000, leaving that cell blank.
        if (totalWait >= 10000L) {
            TableRow totalWaitRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
            TripRowHolder totalWaitHolder = new TripRowHolder(totalWaitRow);
            totalWaitHolder.label.setText("Total espera");
            totalWaitHolder.amount.setText(formatWaitShort(totalWait));
            totalWaitHolder.label.setTypeface(null, Typeface.BOLD);
            totalWaitHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            totalWaitHolder.amount.setTypeface(null, Typeface.BOLD);
            totalWaitHolder.amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            totalWaitHolder.label.setTextColor(Color.parseColor("#212121"));
            totalWaitHolder.amount.setTextColor(Color.parseColor("#212121"));
            totalWaitRow.setBackgroundColor(Color.parseColor("#B3E5FC"));
            totalTable.addView(totalWaitRow);
        }

        // Here the wait row comes before the distance row, while buildPrintText prints distance
        // first.
        if (totalDistance >= 100.0) {
            TableRow totalDistanceRow = (TableRow) inflater.inflate(R.layout.trip_row, null);
            TripRowHolder totalDistanceHolder = new TripRowHolder(totalDistanceRow);
            totalDistanceHolder.label.setText("Total distancia");
            totalDistanceHolder.amount.setText(formatDistance(totalDistance));
            totalDistanceHolder.label.setTypeface(null, Typeface.BOLD);
            totalDistanceHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            totalDistanceHolder.amount.setTypeface(null, Typeface.BOLD);
            totalDistanceHolder.amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            totalDistanceHolder.label.setTextColor(Color.parseColor("#212121"));
            totalDistanceHolder.amount.setTextColor(Color.parseColor("#212121"));
            totalDistanceRow.setBackgroundColor(Color.parseColor("#B3E5FC"));
            totalTable.addView(totalDistanceRow);
        }

        // Tables are attached only after they are fully built.
        dayContainer.addView(listTable);
        totalsContainer.addView(totalTable);
    }

    /**
     * Opens a detail dialog for one trip and turns on optional buttons by condition: amount entry,
     * ticket printing and rating, with close and delete always present. parentDialog, when given,
     * is dismissed together with this dialog after an amount is saved or the trip is deleted; the
     * calls in this class pass null.
     */
    private void showTripDialog(RecordDatabaseHelper.TripRecord trip, Dialog parentDialog) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_trip_detail);
        // Follows setContentView and stretches the dialog to the screen width.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        TextView timeField = dialog.findViewById(R.id.dialog_time);
        TextView addressField = dialog.findViewById(R.id.dialog_address);
        TextView amountField = dialog.findViewById(R.id.dialog_amount);
        TextView distanceField = dialog.findViewById(R.id.dialog_distance);
        TextView waitingField = dialog.findViewById(R.id.dialog_waiting);

        timeField.setText(timeFormat.format(trip.startedAt));
        // An empty address shows "Viaje de calle" in grey italics.
        String address = trip.address.isEmpty() ? "Viaje de calle" : trip.address;
        addressField.setText(address);
        if (trip.address.isEmpty()) {
            addressField.setTypeface(null, Typeface.ITALIC);
            addressField.setTextColor(Color.parseColor("#757575"));
        }
        // The amount field is hidden unless the amount is positive.
        if (trip.amount > 0)
            amountField.setText(String.format(Locale.US, "$ %.2f", trip.amount).replace(".00",""));
        else
            amountField.setVisibility(View.GONE);
        // The distance field stays visible only above 10 and then shows formatDistance's text.
        distanceField.setText(trip.distance > 10 ? formatDistance(trip.distance) : "No disponible");
        if (trip.distance <= 10.0) {
            distanceField.setTextColor(Color.parseColor("#757575"));
            distanceField.setVisibility(View.GONE);
        }
        // The wait field is shown from 10000 ms and hidden below.
        if (trip.waitMillis >= 10000L)
            waitingField.setText(formatWaitLong(trip.waitMillis));
        else
            waitingField.setVisibility(View.GONE);

        // Separated buttons section
        if ((trip.amount==0)||((NetService2.editPrint&3)==1)) if (!trip.tripId.isEmpty()) {
            // The amount button needs a non-empty tripId plus either a zero amount or the low two
            // bits of NetService2.editPrint equal to 1; editPrint 5 (binary 101) qualifies, 6
            // (binary 110) does not.
            View adjustButton = dialog.findViewById(R.id.printTicket);
            adjustButton.setVisibility(View.VISIBLE);
            adjustButton.setOnClickListener(v -> {
                // The trip's row id is stored in the "NetService2" preferences under "VRRecordQ_E"
                // before the amount dialog opens; the callback reads it back, treats -1 as nothing
                // pending and resets it to -1 after saving.
                getSharedPreferences("NetService2", Context.MODE_PRIVATE).edit().putLong("VRRecordQ_E", trip.id).apply();
                AmountDialog dialog2 = new AmountDialog();
                dialog2.setListener((newAmount, printTicket) -> {
                    SharedPreferences sp2 = getSharedPreferences("NetService2", Context.MODE_PRIVATE);
                    // A non-positive amount leaves the trip and both dialogs untouched.
                    if (newAmount > 0) {
                        dialog.dismiss();
                        if (parentDialog != null) {
                            parentDialog.dismiss();
                        }
                        long tripId = sp2.getLong("VRRecordQ_E", -1L);
                        if (tripId != -1L) {
                            // Sets the new amount on the trip object, writes it under the stored
                            // id and redraws through refreshView, so the list and totals show it
                            // at once.
                            RecordDatabaseHelper repository = new RecordDatabaseHelper(appContext, NetService2.driverNumber);
                            trip.amount = newAmount;
                            repository.updateRecord(tripId, trip);
                            refreshView();
                            sp2.edit().putLong("VRRecordQ_E", -1L).apply();
                            if (newAmount>0) {
                                    String ticketPayload = trip.tripId + "|" + newAmount + "|" + NetService2.toDosTime(trip.startedAt.getTime()) + "|" + NetService2.toDosTime(trip.chargedAt.getTime()) + "|" + trip.tripId + "|";
                                    if (printTicket)
                                        ticketPayload += "1";
                                    else
                                        ticketPayload += "0";
                                    if (printTicket) {
                                        // The last two arguments are the negations of "printer
                                        // configured" and "PDF tickets enabled";
                                        // ReceiptPrintCallback gets the trip and payload to act on
                                        // the choice, while without a ticket the payload goes out
                                        // through sendTicketHistory.
                                        ChoiceDialogFragment choiceDialog = ChoiceDialogFragment.newInstance("¿Cómo desea imprimir el ticket?", "Usar la impresora térmica",
                                                "Enviar un PDF al pasajero", !hasBluetoothPrinter(appContext), !NetService2.isTicketPdfEnabled(appContext));
                                        choiceDialog.setListener(new ReceiptPrintCallback(this, trip, ticketPayload));
                                        choiceDialog.show(getSupportFragmentManager(), "dialog_ticket_viaje_terminado");
                                    }
                                    else
                                    {
                                        NetService2.sendTicketHistory(appContext, ticketPayload);
                                    }
                            }
                        }
                    }
                });
                // The ticket option needs ticketType above 0 and either a configured printer or
                // PDF tickets enabled.
                dialog2.showTicketOption = (NetService2.isTicketPdfEnabled(this)||hasBluetoothPrinter(appContext)) && NetService2.ticketType>0;
                dialog2.message = "¿Cuál es el importe de este viaje de calle?";
                // The question names the address when there is one.
                if (!trip.address.isEmpty())
                    dialog2.message = "¿Cuál es el importe del viaje de " + trip.address + "?";
                dialog2.show(getSupportFragmentManager(), "AmountDialog");
            });
        }

        // The print button needs a non-empty tripId, a positive amount, ticketType above 0 and
        // either a configured printer or PDF tickets enabled.
        if (!trip.tripId.isEmpty()) if (((NetService2.isTicketPdfEnabled(this) || hasBluetoothPrinter(this)) && (NetService2.ticketType>0) && (trip.amount>0))) {
            View printButton = dialog.findViewById(R.id.print);
            printButton.setVisibility(View.VISIBLE);
            printButton.setOnClickListener(v -> {
                ChoiceDialogFragment choiceDialog = ChoiceDialogFragment.newInstance("¿Cómo desea imprimir el ticket?", "Usar la impresora térmica",
                        "Enviar un PDF al pasajero", !hasBluetoothPrinter(appContext), !NetService2.isTicketPdfEnabled(appContext));
                // ReceiptSendCallback gets only the trip; no payload is built for this path.
                choiceDialog.setListener(new ReceiptSendCallback(this, trip));
                choiceDialog.show(getSupportFragmentManager(), "dialog_ticket_viaje_terminado");
            });
        }

        // Separated rating button
        if (!trip.address.isEmpty()) {
            // Rating needs an address, an extras value "NOCALIF" other than "1", and
            // NetService2.calibrationEnabled.
            if (!Crypto.extraOrDefault(trip.extras, "NOCALIF").equals("1")) {
                if (NetService2.calibrationEnabled) {
                    // Drops a listener left from an earlier rating, so at most one listens at a
                    // time.
                    if (ratingListener != null) {
                        MessageBroadcaster.getInstance().removeListener(ratingListener);
                    }
                    View rateButton = dialog.findViewById(R.id.calification);
                    rateButton.setVisibility(View.VISIBLE);
                    rateButton.setOnClickListener(v -> {
                        RatingDialogFragment ratingDialog = new RatingDialogFragment();
                        ratingDialog.setListener((rating, comment) -> {
                            // A submitted rating goes out as tripId, a comma, the rating, '|' and
                            // the base64 of the comment bytes in the default charset; trip "A1"
                            // rated 4 sends "A1,4|" plus the encoded comment.
                            String msg = trip.tripId + "," + rating + "|" + Crypto.encodeBase64(comment.getBytes());
                            NetService2.sendCalibrationCommand(appContext, msg);
                        });
                        ratingDialog.show(getSupportFragmentManager(), "RatingDialog");
                        ratingDialog.setTitle("Calificar este viaje");
                        ratingDialog.setSubtitle("¿Cómo evalúa el viaje de " + trip.address + "?");
                        // Acts only while the activity is alive and only on replies whose csvField
                        // 2 is "CHCAL"; csvField 3 carries the status and csvField 4 its data.
                        ratingListener = (value) -> {
                            if ((!isFinishing()) && (!destroyed)) if (NetService2.csvField(value, 2).equals("CHCAL")) {
                                // INTERR and ERR both close the rating dialog, show the
                                // base64-decoded text from field 4, remove the listener and stop.
                                if (NetService2.csvField(value, 3).equals("INTERR")) {
                                    RatingDialogFragment rd = (RatingDialogFragment) getSupportFragmentManager().findFragmentByTag("RatingDialog");
                                    if (rd != null) {
                                        rd.dismiss();
                                    }
                                    ConfirmDialogFragment.newInstance("¡No se pudo consultar la calificación!",
                                            new String(Crypto.decodeBase64(NetService2.csvField(value, 4))), true)
                                            .show(getSupportFragmentManager(), "custom_dialog");
                                    MessageBroadcaster.getInstance().removeListener(ratingListener);
                                    return;
                                }
                                if (NetService2.csvField(value, 3).equals("ERR")) {
                                    RatingDialogFragment rd = (RatingDialogFragment) getSupportFragmentManager().findFragmentByTag("RatingDialog");
                                    if (rd != null) {
                                        rd.dismiss();
                                    }
                                    ConfirmDialogFragment.newInstance("No es posible calificar este pedido",
                                            new String(Crypto.decodeBase64(NetService2.csvField(value, 4))), true)
                                            .show(getSupportFragmentManager(), "custom_dialog");
                                    MessageBroadcaster.getInstance().removeListener(ratingListener);
                                    return;
                                }
                                // WOK confirms a stored rating; the toast goes through
                                // runOnUiThread so it runs on the main thread whatever thread
                                // delivers the reply.
                                if (NetService2.csvField(value, 3).equals("WOK")) {
                                    RatingDialogFragment rd = (RatingDialogFragment) getSupportFragmentManager().findFragmentByTag("RatingDialog");
                                    if (rd != null) {
                                        rd.dismiss();
                                    }
                                    MessageBroadcaster.getInstance().removeListener(ratingListener);
                                    runOnUiThread(() -> Toast.makeText(appContext,
                                            "Se registró la calificación.", Toast.LENGTH_LONG).show());
                                }
                                // RCV and ROK report an existing rating, and only ROK carries
                                // data: field 4 is split on '|' into a rating (0 if unparsable)
                                // and a base64 comment. RCV passes ok false, rating 0 and an empty
                                // comment, and the listener stays registered after either.
                                if (NetService2.csvField(value, 3).equals("RCV") || NetService2.csvField(value, 3).equals("ROK")) {
                                    boolean ok = NetService2.csvField(value, 3).equals("ROK");
                                    int rating = 0;
                                    String comment = "";
                                    if (ok) {
                                        String info = NetService2.csvField(value, 4);
                                        rating = Crypto.toInt(Crypto.splitField("\\|", info, 0), 0);
                                        comment = new String(Crypto.decodeBase64(Crypto.splitField("\\|", info, 1)));
                                    }
                                    RatingDialogFragment rd = (RatingDialogFragment) getSupportFragmentManager().findFragmentByTag("RatingDialog");
                                    if (rd != null) {
                                        rd.applyRatingDataIfAttached(ok, rating, comment);
                                    }
                                }
                            }
                        };
                        // The listener is added before the bare tripId query is sent, so it is in
                        // place when the reply arrives.
                        MessageBroadcaster.getInstance().addListener(ratingListener);
                        NetService2.sendCalibrationCommand(appContext, trip.tripId);
                    });
                }
            }
        }

        Button closeButton = dialog.findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(v -> dialog.dismiss());

        Button eraseButton = dialog.findViewById(R.id.dialog_erase);
        // Deletion goes through a confirmation and afterwards dismisses this dialog and
        // parentDialog.
        eraseButton.setOnClickListener(v -> confirmDelete(trip.id, dialog, parentDialog));

        dialog.show();
    }


    /**
     * Range mode shows both bounds, hides the day-step buttons and shows reset; day mode shows the
     * day with stepping on. Both then rebuild the tables through populateTables.
     */
    private void refreshView() {
        if (rangeActive && rangeStart != null && rangeEnd != null) {
            dateLabel.setText(dateTimeFormat.format(rangeStart) + " - " + dateTimeFormat.format(rangeEnd));
            previousDayButton.setVisibility(View.GONE);
            nextDayButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
            populateTables(rangeStart, rangeEnd);
        } else {
            dateLabel.setText(dayFormat.format(selectedDate));
            previousDayButton.setVisibility(View.VISIBLE);
            nextDayButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
            populateTables(selectedDate, null);
        }
    }

    /**
     * Wraps one id in a list so single and batch deletion share showConfirmDialog.
     */
    private void confirmDelete(long tripId, Dialog tripDialog, Dialog summaryDialog) {
        List<Long> ids = new ArrayList<>();
        ids.add(tripId);
        showConfirmDialog(ids, "¿Está seguro de que desea eliminar este registro?", tripDialog, summaryDialog);
    }

    /**
     * "Sí" deletes every id, redraws, closes the given dialogs (either may be null) and shows a
     * toast; "No" only closes the alert.
     */
    private void showConfirmDialog(List<Long> ids, String message, Dialog tripDialog, Dialog summaryDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("Sí", (dialog, which) -> {
            for (Long id : ids) {
                tripRepository.deleteRecord(id);
            }
            refreshView();
            if (tripDialog != null) tripDialog.dismiss();
            if (summaryDialog != null) summaryDialog.dismiss();
            Toast.makeText(this, "Registros eliminados", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
        // The message view and buttons exist only after show(), so recolouring must follow it; the
        // null checks cover views that are absent.
        TextView alertMessage = alert.findViewById(android.R.id.message);
        if (alertMessage != null) alertMessage.setTextColor(Color.BLACK);
        TextView positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setTextColor(Color.BLACK);
        TextView negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) negative.setTextColor(Color.BLACK);
    }

    /**
     * Caches the label and amount views of one inflated trip_row; header, day, trip and total rows
     * all use it.
     */
    private static class TripRowHolder {
        TextView label;
        TextView amount;

        TripRowHolder(TableRow row) {
            label = row.findViewById(R.id.label);
            amount = row.findViewById(R.id.amount);
        }
    }

    /**
     * Day picker for day mode that opens on today's date rather than on selectedDate.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment {
        private DateSetListener dateListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), R.style.BlueDatePickerDialogTheme, (view, y, m, d) -> {
                // y, m and d go to the listener unchanged, month zero-based, which is what
                // Calendar.set in onCreate expects.
                if (dateListener != null) dateListener.onDateSet(y, m, d);
            }, year, month, day);
        }

        public void setDateListener(DateSetListener listener) {
            this.dateListener = listener;
        }

        public interface DateSetListener {
            void onDateSet(int year, int month, int day);
        }
    }

    /**
     * Lets the user pick start and end dates and type HH:mm times; confirm applies the typed times
     * to both dates and reports them through rangeListener. The order of the two bounds is checked
     * by the caller in onCreate.
     */
    public static class RangePickerDialog extends androidx.fragment.app.DialogFragment {
        private TextView startDateField;
        private EditText startTimeField;
        private TextView endDateField;
        private EditText endTimeField;

        private Date startDate;
        private Date endDate;
        private RangeSelectedListener rangeListener;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        public interface RangeSelectedListener {
            void onRangeSelected(Date startDate, Date endDate);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_range_picker, null);

            startDateField = view.findViewById(R.id.start_date);
            startTimeField = view.findViewById(R.id.start_time);
            endDateField = view.findViewById(R.id.end_date);
            endTimeField = view.findViewById(R.id.end_time);
            Button confirmButton = view.findViewById(R.id.dialog_confirm);
            Button cancelButton = view.findViewById(R.id.dialog_cancel);

            // Both bounds start at now; the start field shows 00:00, but startDate keeps the
            // current time until applyTime runs on a date pick or on confirm.
            Calendar calendar = Calendar.getInstance();
            startDate = calendar.getTime();
            endDate = calendar.getTime();

            // Inicializar campos
            startDateField.setText(dateFormat.format(startDate));
            startTimeField.setText("00:00");
            endDateField.setText(dateFormat.format(endDate));
            endTimeField.setText(timeFormat.format(endDate));

            // Campos de hora: solo números, el ':' se inserta automáticamente
            startTimeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            endTimeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            startTimeField.addTextChangedListener(new TimeTextWatcher(startTimeField));
            endTimeField.addTextChangedListener(new TimeTextWatcher(endTimeField));

            startDateField.setOnClickListener(v -> {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // The new day is set on a copy of startDate that keeps its time, then the typed
                // time is applied again; picking a day while the field reads "08:30" gives that
                // day at 08:30:00.
                DatePickerDialog picker = new DatePickerDialog(getActivity(), R.style.BlueDatePickerDialogTheme, (datePicker, y, m, d) -> {
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(startDate);
                    tempCal.set(y, m, d);
                    startDate = tempCal.getTime();
                    startDateField.setText(dateFormat.format(startDate));
                    applyTime(startDate, startTimeField.getText().toString(), true);
                }, year, month, day);
                picker.show();
            });

            endDateField.setOnClickListener(v -> {
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // Same steps for the end bound, with the end time field.
                DatePickerDialog picker = new DatePickerDialog(getActivity(), R.style.BlueDatePickerDialogTheme, (datePicker, y, m, d) -> {
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(endDate);
                    tempCal.set(y, m, d);
                    endDate = tempCal.getTime();
                    endDateField.setText(dateFormat.format(endDate));
                    applyTime(endDate, endTimeField.getText().toString(), false);
                }, year, month, day);
                picker.show();
            });

            // Times are applied again at confirm, so edits to a time field made after picking a
            // date still count.
            confirmButton.setOnClickListener(v -> {
                applyTime(startDate, startTimeField.getText().toString(), true);
                applyTime(endDate, endTimeField.getText().toString(), false);
                if (rangeListener != null) rangeListener.onRangeSelected(startDate, endDate);
                dismiss();
            });

            cancelButton.setOnClickListener(v -> dismiss());

            builder.setView(view);
            return builder.create();
        }

        /**
         * Keeps a numeric time field in HH:MM shape while the user types.
         */
        private class TimeTextWatcher implements TextWatcher {
            private EditText editText;
            private int colonPosition;
            private boolean isUpdating;
            private boolean shouldProcessColon;

            public TimeTextWatcher(EditText editText) {
                this.editText = editText;
                // The colon goes before the third digit typed.
                this.colonPosition = 2; // Posición del ':' en "HH:MM"
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Detectar si se está borrando el ':'
                if (count > 0 && s.charAt(start) == ':') {
                    shouldProcessColon = true;
                } else {
                    shouldProcessColon = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No hacemos nada aquí
            }

            /**
             * Keeps only digits, inserts ':' before the third and drops anything past four, so
             * "12345" becomes "12:34". Backspacing "12:3" leaves "12:", whose digits rebuild to
             * "12", so the colon goes with the digit after it.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Writing the text back fires this method again; isUpdating stops that nested call
                // from reformatting.
                if (isUpdating) return;
                isUpdating = true;

                String text = s.toString().replaceAll("[^0-9]", "");
                StringBuilder formatted = new StringBuilder();

                for (int i = 0; i < text.length(); i++) {
                    if (i == colonPosition) {
                        formatted.append(':');
                    }
                    if (i < 4) { // Limitar a 4 dígitos (HHMM)
                        formatted.append(text.charAt(i));
                    }
                }

                String result = formatted.toString();
                // Writes back only on a change, to avoid extra change events, and puts the cursor
                // at the end.
                if (!result.equals(s.toString())) {
                    editText.setText(result);
                    editText.setSelection(Math.min(result.length(), editText.getText().length()));
                }

                isUpdating = false;
            }
        }

        /**
         * Parses "H:M", clamps hour to 0-23 and minute to 0-59 and sets them, seconds 0, on date's
         * day, storing the result in startDate or endDate by isStart. "25:75" gives 23:59 and "7"
         * gives 07:00. Empty text makes parseInt throw; the field then resets to "00:00" and the
         * date keeps its previous time.
         */
        private void applyTime(Date date, String timeStr, boolean isStart) {
            try {
                String[] parts = timeStr.split(":");
                int hour = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
                int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                hour = Math.max(0, Math.min(23, hour));
                minute = Math.max(0, Math.min(59, minute));

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);

                if (isStart) {
                    startDate = cal.getTime();
                } else {
                    endDate = cal.getTime();
                }
            } catch (NumberFormatException e) {
                if (isStart) {
                    startTimeField.setText("00:00");
                } else {
                    endTimeField.setText("00:00");
                }
            }
        }

        /**
         * Must be set before confirm; with no listener the choice is dropped.
         */
        public void setRangeListener(RangeSelectedListener listener) {
            this.rangeListener = listener;
        }
    }

    // Check if Bluetooth printer is configured
    boolean hasBluetoothPrinter(Context context)
    {
        // A printer counts as configured when "BTPrinterID" in the "NetService2" preferences is
        // non-empty; no connection is tried here.
        SharedPreferences settings = context.getSharedPreferences("NetService2", Context.MODE_PRIVATE);
        String printerAddress = settings.getString("BTPrinterID", "");
        return !printerAddress.isEmpty();
    }

    // Define interface for permission callback
    public interface PermissionGrantCallback {
        /**
         * Called by requestBluetoothPermissions once every Bluetooth permission it checks is
         * granted.
         */
        void onGranted();
    }

    public interface BluetoothReadyCallback {
        /**
         * Called by requestBluetooth once the adapter is enabled.
         */
        void onReady();
    }

    public interface StorageGrantCallback {
        /**
         * Called by StoragePermissionRequester when storage writing is allowed or needs no
         * permission.
         */
        void onGranted();
    }

    void registerReceiver()
    {
        // One receiver at a time; onPause unregisters it and sets it back to null.
        if (receiver!=null) return;
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Handles only ticket results and clears NetService2.ticketMessage. "OK" decodes
                // base64, turns each literal backslash-n into a line break and shows the ticket
                // through PrinterHelper; "MSG" decodes the same way and shows the text in a
                // dialog.
                if (intent.getAction().equals("act.ticket.res"))
                {
                    Bundle data = intent.getExtras();
                    if (data != null)
                    {
                        NetService2.ticketMessage = "";
                        String res = data.getString("res");
                        String param = data.getString("param");
                        if (res.equals("OK"))
                        {
                            param = new String(Crypto.decodeBase64(param));
                            param = param.replace("\\n", "\n");
                            PrinterHelper.showPrintedTicket(getSupportFragmentManager(),Activ_ListaViajes.this,param);
                        }
                        if (res.equals("MSG"))
                        {
                            param = new String(Crypto.decodeBase64(param));
                            param = param.replace("\\n", "\n");
                            ConfirmDialogFragment.newInstance("Atención", param, true).show(getSupportFragmentManager(), "custom_dialog");
                        }
                    }
                }
            }};
        // Listens for local broadcasts only.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);
    }

    /**
     * Inner class, so it checks permission through the activity's appContext and requests it
     * through the given activity with request code 200.
     */
    public class StoragePermissionRequester {
        private Activity activity;
        private StorageGrantCallback callback;

        public StoragePermissionRequester(Activity activity) {
            this.activity = activity;
        }

        // Verifica si ya tiene permiso de almacenamiento
        private boolean hasStoragePermission() {
            return androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        // Solicita el permiso de almacenamiento
        private void requestStoragePermission() {
            // The result for code 200 is handled in onRequestPermissionsResult, which runs a new
            // PdfSendCallback.
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200
            );
        }

        // Ejecuta `onGranted` si no hace falta el permiso o ya se tiene; si no, lo solicita
        public void withStoragePermission(StorageGrantCallback callback) {
            this.callback = callback;

            // En Android 10 o superior no se solicita este permiso
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                callback.onGranted();
                return;
            }

            if (hasStoragePermission()) {
                callback.onGranted();
            } else {
                requestStoragePermission();
            }
        }
    }

    /**
     * Restores the saved range state, binds views and listeners, draws the first listing and
     * registers the ticket receiver; polling starts only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_viajes);

        destroyed = false;
        // Muestra cada 200 ms el último error de impresión pendiente
        refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                // A pending print error is shown once and then cleared so the next run does not
                // show it again; the task reschedules itself until onPause removes it.
                if (!NetService2.lastDriverText.isEmpty())
                {
                    ConfirmDialogFragment.newInstance("No se pudo imprimir", NetService2.lastDriverText, true).show(getSupportFragmentManager(), "custom_dialog_btprint");
                    NetService2.lastDriverText = "";
                }
                handler.postDelayed(this, 200);
            }
        };

        tripRepository = new RecordDatabaseHelper(this, NetService2.driverNumber);
        dayContainer = findViewById(R.id.day_container);
        totalsContainer = findViewById(R.id.totals_container);
        scrollView = findViewById(R.id.scroll_view);
        dateLabel = findViewById(R.id.date_label);
        previousDayButton = findViewById(R.id.previous_day);
        nextDayButton = findViewById(R.id.next_day);
        rangeButton = findViewById(R.id.range_button);
        resetButton = findViewById(R.id.reset_button);

        // Range state comes from "ListaViajesPrefs"; the bounds are restored only when both were
        // saved, and day mode starts on today.
        SharedPreferences sp = getSharedPreferences("ListaViajesPrefs", MODE_PRIVATE);
        rangeActive = sp.getBoolean("isRangeActive", false);
        long startTime = sp.getLong("startDate", -1L);
        long endTime = sp.getLong("endDate", -1L);
        if (startTime != -1L && endTime != -1L) {
            rangeStart = new Date(startTime);
            rangeEnd = new Date(endTime);
        }
        if (!rangeActive) selectedDate = new Date();

        // First draw, before any listener is attached.
        refreshView();

        // Tapping the label opens the picker only in day mode.
        dateLabel.setOnClickListener(v -> {
            if (!rangeActive) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setDateListener((year, month, day) -> {
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);
                    selectedDate = c.getTime();
                    refreshView();
                });
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        // Calendar.add moves one calendar day and crosses month and year boundaries.
        previousDayButton.setOnClickListener(v -> {
            if (!rangeActive) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                cal.add(Calendar.DATE, -1);
                selectedDate = cal.getTime();
                refreshView();
            }
        });

        nextDayButton.setOnClickListener(v -> {
            if (!rangeActive) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                cal.add(Calendar.DATE, 1);
                selectedDate = cal.getTime();
                refreshView();
            }
        });

        rangeButton.setOnClickListener(v -> {
            RangePickerDialog dialog = new RangePickerDialog();
            dialog.setRangeListener((startDate, endDate) -> {
                // A start after the end is rejected with a toast and the state is unchanged; equal
                // bounds are accepted.
                if (startDate.after(endDate)) {
                    Toast.makeText(this, "La fecha y hora iniciales deben ser anteriores o iguales a las finales", Toast.LENGTH_SHORT).show();
                    return;
                }
                rangeActive = true;
                rangeStart = startDate;
                rangeEnd = endDate;
                refreshView();
            });
            dialog.show(getSupportFragmentManager(), "rangePicker");
        });

        // Reset returns to day mode on today.
        resetButton.setOnClickListener(v -> {
            rangeActive = false;
            rangeStart = null;
            rangeEnd = null;
            selectedDate = new Date();
            refreshView();
        });

        shareButton = findViewById(R.id.share_button);
        // Share first gets storage permission (granted at once on Android 10 and later), then runs
        // PdfSendCallback.
        shareButton.setOnClickListener(v -> new StoragePermissionRequester(this).withStoragePermission(new PdfSendCallback(this)));

        // The action is added before the first registration so the filter is not empty.
        receiverFilter.addAction("act.ticket.res");
        registerReceiver();
    }

    /**
     * Removes the rating listener; the destroyed flag makes later replies ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ratingListener != null) {
            MessageBroadcaster.getInstance().removeListener(ratingListener);
        }
        destroyed = true;
    }

    /**
     * Stops polling, saves range state (clearing the bounds when not in range mode) and
     * unregisters the receiver; onResume restarts polling and registration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
        SharedPreferences.Editor editor = getSharedPreferences("ListaViajesPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("isRangeActive", rangeActive);
        if (rangeActive && rangeStart != null && rangeEnd != null) {
            editor.putLong("startDate", rangeStart.getTime());
            editor.putLong("endDate", rangeEnd.getTime());
        } else {
            editor.remove("startDate");
            editor.remove("endDate");
        }
        editor.apply();
        if (receiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, final int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        // 1980 is the code requestBluetooth starts the enable request with; any result except
        // cancel reruns requestBluetooth with the stored callback, which reaches onReady if the
        // adapter is now enabled.
        if (reqCode == 1980) // Bluetooth solicitando activación.
        {
            if (resultCode != Activity.RESULT_CANCELED)
            {
                requestBluetooth(bluetoothCallback);
            }
        }
    }

    // Handle permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. Codes 1-4 come from requestBluetoothPermissions and
        // rerun it to ask for the next missing permission, so they are granted one at a time until
        // permissionCallback.onGranted; a denial ends the chain.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                requestBluetoothPermissions(permissionCallback); // Re-check all permissions
            }
            // 200 is the storage request from StoragePermissionRequester.
            if (requestCode == 200) new PdfSendCallback(this).onGranted();
        }
    }

    /**
     * Starts polling and re-registers the receiver dropped in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refreshTask);
        registerReceiver();
    }

    /**
     * Stored so the result handlers can continue the chain started by requestBluetoothPermissions
     * and requestBluetooth.
     */
    public PermissionGrantCallback permissionCallback;
    public BluetoothReadyCallback bluetoothCallback;

    /**
     * Stores the callback, then either calls onReady at once or, with the adapter off, calls
     * enable and launches the system enable request with code 1980 for onActivityResult to
     * continue.
     */
    public void requestBluetooth(BluetoothReadyCallback callback)
    {
        bluetoothCallback = callback;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) // BT no habilitado
        {
            bluetoothAdapter.enable();
            Intent enableBtIntent = new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1980);
        }
        else
        {
            bluetoothCallback.onReady();
        }
    }

    // Method to check and request permissions
    public void requestBluetoothPermissions(PermissionGrantCallback callback) {
        // Before Android 12 (S) asks BLUETOOTH then BLUETOOTH_ADMIN with codes 1 and 2; from S on
        // asks BLUETOOTH_CONNECT then BLUETOOTH_SCAN with codes 3 and 4. Each call requests only
        // the first missing one.
        permissionCallback = callback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 1);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 2);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 3);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 4);
        } else {
            permissionCallback.onGranted();
        }
    }

    /**
     * Below 100 returns an empty string. From 100 to 999 rounds to the nearest 10 with " mts": 345
     * gives 350 since Math.round rounds .5 up, 994 gives 990, 996 gives 1000. From 1000 divides by
     * 1000 with two decimals in US locale and drops ".00": 2500 gives "2.50 kms", 3000 gives "3
     * kms".
     */
    String formatDistance(double distloc)
    {
        if (distloc>=100.0)
        {
            DecimalFormat dfc = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(Locale.US));
            if (distloc < 1000)    // Metros
            {
                double dl = Math.round(distloc / 10.0);
                return (long) dl * 10 + " mts";
            } else
                return dfc.format(distloc/1000).replace(".00","") + " kms";
        }
        else
            return "";
    }

    /**
     * Returns an empty string up to 10000 ms. Under a minute, seconds are cut down to a multiple
     * of 10, so 45000 gives "40 seg". From 60000 it prints minutes and leftover seconds cut to
     * tens, padded to two digits, so 95000 gives "1:30 min" and 125000 gives "2:00 min".
     */
    String formatWaitLong(long wt)
    {
        if (wt>10000)
        {
            if (wt < 60000)
            {
                return wt / 10000 * 10 + " seg";
            } else
            {
                DecimalFormat df = new DecimalFormat("00");
                df.setMaximumFractionDigits(2);
                long mm = wt/60000;
                return mm + ":" + df.format(wt%60000 / 10000 * 10) + " min";
            }
        }
        else
            return "";
    }

    /**
     * Same arithmetic as formatWaitLong with the short suffixes "s" and "m": 45000 gives "40s",
     * 95000 gives "1:30m".
     */
    String formatWaitShort(long wt)
    {
        if (wt>10000)
        {
            if (wt < 60000)
            {
                return wt / 10000 * 10 + "s";
            } else
            {
                DecimalFormat df = new DecimalFormat("00");
                df.setMaximumFractionDigits(2);
                long mm = wt/60000;
                return mm + ":" + df.format(wt%60000 / 10000 * 10) + "m";
            }
        }
        else
            return "";
    }
    
}
