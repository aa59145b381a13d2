/*
 * Runs the driver's main screen. It mirrors state held in static NetService2 fields onto buttons,
 * slides and text, and turns taps into calls back into NetService2. A 500 ms Handler loop started
 * by refreshUi calls updateDisplay, which polls those fields, blinks highlighted controls and
 * opens one-shot dialogs; onStop removes that loop. initializeScreen, run from every onStart,
 * binds views and listeners and registers a local BroadcastReceiver that onStop and onDestroy
 * unregister. Confirm and question dialogs are keyed by a numeric id whose answer comes back
 * through onResult, while tickets are built as ESC/POS markup and either queued for printing
 * or sent as PDF requests.
 */
package com.fensavel.gael_choferes;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import org.osmdroid.config.Configuration;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ng.max.slideview.SlideView;

import ui.BatteryHelper;
import app.ui.ConfirmDialogFragment;
import app.ui.GeoPoint;
import ui.PrinterHelper;

/**
 * Receives the answers of every MessageDialog opened by showMessageDialog, showQuestionDialog,
 * showPanicDialog and showTripStartedDialog through onResult, where the id given when
 * opening selects the follow-up. Trip progress is read from NetService2.tripStage. At stage 0 the
 * claim and start slides show. At stage 1 the meter is running and the run slide reads "Cobrar".
 * Stage 2 is the charging step, where the run slide reads "Terminar" and a ticket can be printed.
 */
public class MainActivity extends AppCompatActivity implements MessageDialog.ResultListener
{
    /**
     * Request code for the system overlay-permission screen; handleActivityResultCode compares
     * against it to record whether drawing over other apps was granted.
     */
    static public int overlayRequestCode = 2323;

    // Estado del indicador de GPS (compartido entre instancias)
    static int lastGpsState = -1;
    /**
     * Never a real value at -1, so the first updateDisplay after resetGpsState always repaints the
     * GPS area. Set to 0 once the "GPS desactivado" view has been drawn for a missing locator, and
     * to 1 once the locator view has been set up.
     */
    static int gpsUiState = -1;
    /**
     * Counts 0 to 3 and wraps, so updateDisplay checks provider availability only on the ticks
     * where it is 0, once every four ticks, which is about every 2 s at the 500 ms period.
     */
    static int gpsTick;
    /**
     * Phase for the session-button blink in updateSessionButtonBlink: 0 after the default
     * background has been restored, 1 after the highlighted half of the cycle.
     */
    static int sessionBlinkState = -1;
    /**
     * Alternated by toggleBlinkPhase on every call; starting from -1, the first call yields 0 and
     * the next yields 1.
     */
    static int togglePhase = -1;
    /**
     * Caches the free flag (1 free, 0 busy) that the position button background was last chosen
     * for, so the background resource is only reset when that flag changes. updateDisplay sets it
     * back to -1 whenever the GPS detail text changes, because the choice also depends on that
     * text.
     */
    static int positionButtonState = -1;
    /**
     * String sentinels for the last texts written to the two GPS TextViews. No status text equals
     * "-1", so the first comparison after a reset always writes the view.
     */
    static String lastGpsStatusText = "-1";
    static String lastGpsDetailText = "-1";

    Button exitButton;
    Button chargeButton;
    Button panicButton;
    /**
     * Kept across the asynchronous permission prompt so onRequestPermissionsResult can resume the
     * chain with the same callback.
     */
    public PermissionCallback permissionCallback;
    Button claimButton;
    /**
     * Kept so that, when the system Bluetooth-enable screen (request 1980) returns,
     * handleActivityResultCode can call requestBluetoothThen again with the same callback.
     */
    public Activ_Usuarios.BluetoothReadyCallback bluetoothCallback;
    Button sessionButton;
    Button carteleraButton;
    Button messageButton;
    Button budgetButton;
    Button positionButton;
    Button statusButton;
    Button stopsButton;
    RelativeLayout gpsLayout;
    RelativeLayout mainLayout;
    LinearLayout infoLayout;
    LinearLayout statusView;
    LinearLayout amountLayout;
    ProgressDialog exitProgressDialog;
    LinearLayout claimLayout;
    LinearLayout tripTicker;
    TextView gpsStatusText;
    TextView gpsDetailText;
    TextView commentsText;
    TextView extraText;
    TextView fareText;
    TextView fareDetailText;
    TextView tripTicker2;
    ImageView zoneIcon;
    ImageView alertIcon;
    ImageView supportIcon;
    ImageView chatIcon;
    CheckBox gpsCheckbox;
    /**
     * Created in initializeScreen and registered with LocalBroadcastManager. onStop and onDestroy
     * unregister it and then null it, so the second of those calls finds nothing to unregister.
     */
    BroadcastReceiver receiver;
    MessageStore messageBoard;
    /**
     * Set false in onCreate and true in onDestroy. The rating listener reads it because
     * MessageBroadcaster can still call that listener after this activity has ended.
     */
    boolean destroyed;
    SlideView runSlide;
    SlideView startSlide;
    SlideView extraSlide;

    boolean hasMessages = false;
    boolean carteleraBlinkPhase = true;
    boolean hasUnreadMessages = false;
    boolean messageBlinkPhase = true;
    boolean hasPendingTrip = false;
    boolean pendBlinkPhase = true;

    /**
     * Alias of this that the anonymous listeners and lambdas below pass wherever a Context is
     * needed.
     */
    Context context = this;

    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that builds the activity, the main thread; updateRunnable therefore
     * runs there.
     */
    Handler handler = new Handler();
    boolean highlightButtons = true;

    ProgressDialog progressDialog = null;

    public IntentFilter actionFilter = new IntentFilter();

    AlertDialog activeDialog = null;

    /**
     * Only one rating listener is registered at a time. checkRatingForTrip removes the previous
     * one before adding a new one, the listener removes itself after a final reply, and onDestroy
     * removes whatever is left.
     */
    private MessageBroadcaster.MessageListener ratingListener = null;

    /**
     * Created lazily by acquireWakeLock. wakeLock stays non-null from acquireWakeLock until
     * releaseWakeLock sets it back to null.
     */
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Limits the "allow all the time" prompt in checkLocationPermissions to one showing.
     * updateDisplay clears this flag each time 300 s have passed since lastPermissionCheck, so the
     * prompt can return at most every five minutes.
     */
    boolean backgroundLocationAsked = false;
    long lastPermissionCheck = 0L;
    boolean overlayCheckEnabled = true;
    /**
     * Starts at 0 so the first checkBatteryOptimization call in each activity instance is never
     * throttled.
     */
    long lastBatteryCheck = 0L;
    /**
     * 255 is outside the 0 to 3 codes that updateDisplay computes, so the first tick always calls
     * updateStatusButton. alertIconState -1 does the same for the alert icon, and lastTripStage -1
     * does it for the stage layout in updateStateViews.
     */
    int lastStatusState = 255;
    int alertIconState = -1;
    int spareCounter = 0;
    int lastTripStage = -1;
    /**
     * Remembers that alarm state 3 left the alternate alert image on screen, so that image can be
     * replaced once the state changes. The phase flags below alternate once per tick.
     */
    boolean alertIconFlash = false;
    boolean alertBlinkPhase = false;
    boolean batchBlinkPhase = false;
    boolean spareFlag = false;
    boolean chatBlinkPhase = false;

    // Refresco periódico de la pantalla
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateDisplay();

            // NetService2 only raises exitRequested. Turning it into the "act.salir" broadcast
            // here lets the receiver dismiss the exit progress dialog and finish the activity.
            // Clearing the flag first keeps this to one broadcast per request.
            if (NetService2.exitRequested)
            {
                NetService2.exitRequested = false;
                Intent exitIntent = new Intent("act.salir");
                sendLocalBroadcast(exitIntent);
            }

            // Reposts itself, so the loop continues until onStop calls
            // removeCallbacksAndMessages(null). refreshUi removes any queued copy before posting,
            // so two loops never run side by side.
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * Run by requestBluetoothPermissionsThen once every Bluetooth permission needed at the
     * device's API level is granted.
     */
    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Asks for at most one missing permission per call and then returns. Each grant comes back
     * through onRequestPermissionsResult, which calls this again until nothing is missing and the
     * callback runs. A denial ends the chain and the callback is never called. Example on API 31
     * with BLUETOOTH_CONNECT granted and BLUETOOTH_SCAN missing: request code 4 is sent; the
     * driver grants it; onRequestPermissionsResult sees code 4 and calls back in; both checks pass
     * and onGranted runs.
     */
    public void requestBluetoothPermissionsThen(PermissionCallback callback) {
        permissionCallback = callback;

        // Request codes 1 to 4 are reserved for this chain, and onRequestPermissionsResult resumes
        // it only for those codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Android 11 (API 30) y anteriores
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 1);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 2);
                return;
            }
        } else {
            // Android 12 (API 31) en adelante
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 3);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 4);
                return;
            }
        }
        // Todos los permisos ya están concedidos
        permissionCallback.onGranted();
    }

    /**
     * Only grantResults[0] is inspected because each request in the chain asks for a single
     * permission. Location, background-location and notification requests use code 0 and are
     * ignored here, so their outcome is only noticed the next time checkLocationPermissions runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                // Seguir pidiendo los permisos restantes
                requestBluetoothPermissionsThen(permissionCallback);
            }
        }
    }

    /**
     * If the adapter is off, it both calls enable() and launches the system enable screen with
     * request code 1980. When that screen returns with anything other than RESULT_CANCELED,
     * handleActivityResultCode calls this method again; the second pass finds the adapter enabled
     * and runs onBluetoothReady. When the adapter is already on, the callback runs at once.
     */
    public void requestBluetoothThen(Activ_Usuarios.BluetoothReadyCallback callback)
    {
        bluetoothCallback = callback;
        BluetoothAdapter adpter = BluetoothAdapter.getDefaultAdapter();
        if (!adpter.isEnabled())
        {
            adpter.enable();
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1980);
        } else bluetoothCallback.onBluetoothReady();
    }

    /**
     * Throttled to one check per 12 h: 12*60*60 = 43200 s, measured with NetService2.toSeconds on
     * the now() difference. The question is shown only from API 23 and only while the app is still
     * battery-optimised. Called from both onCreate and onResume.
     */
    private void checkBatteryOptimization()
    {
        if (NetService2.toSeconds(NetService2.now() - lastBatteryCheck) >= 12*60*60)
        {
            lastBatteryCheck = NetService2.now();
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !BatteryHelper.isIgnoringOptimizations(this)) requestBatteryOptimization();
        }
    }

    /**
     * Question id 1106. A yes makes onResult call BatteryHelper.requestIgnoreOptimizations
     * with request code 1202, and handleActivityResultCode shows a warning toast if optimisation
     * is still active afterwards.
     */
    private void requestBatteryOptimization()
    {
        showQuestionDialog(1106, "Desactivar optimización de la batería", "Para evitar desconexiones mientras la aplicación está en segundo plano le recomendamos enfáticamente DESACTIVAR la optimización de batería.\n\n¿Hacer el ajuste ahora?");
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing Activ_Bt_Link instance forward instead of
     * stacking another one.
     */
    private void openBluetoothLink() {
        Intent btLinkIntent = new Intent(this, Activ_Bt_Link.class);
        btLinkIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        btLinkIntent.setAction(Intent.ACTION_MAIN);
        btLinkIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(btLinkIntent);
    }

    /**
     * A null argument leaves that extra out entirely, so Activ_Login sees a missing extra rather
     * than an empty string.
     */
    private void openLogin(String movil, String usuario) {
        Intent loginIntent = new Intent(this, Activ_Login.class);
        if (movil != null) loginIntent.putExtra("movil", movil);
        if (usuario != null) loginIntent.putExtra("usuario", usuario);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        loginIntent.setAction(Intent.ACTION_MAIN);
        loginIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(loginIntent);
    }

    /**
     * Builds a ticket from values typed by the driver rather than from the meter. The start time
     * defaults to the stored "Inicio_Ocupado" timestamp or to now, the end time to now, and the
     * origin to the current trip address. The positive button is rewired after show so that failed
     * checks keep the form open. A choice dialog then either renders ESC/POS markup and queues it
     * for the thermal printer, or sends the fields as a PDF request.
     */
    void showManualTicketDialog() {
        SimpleDateFormat E2 = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // At least one output route must exist before the form opens; the same two conditions
        // later decide which choice-dialog options are available.
        if (!hasBluetoothPrinter(this) && !NetService2.isTicketPdfEnabled(this)) {
            showMessageDialog(0, "Debe elegir una impresora (o habilitar PDF)", "Debe seleccionar primero la impresora a utilizar. Para ello, vaya a \"Opciones\" y seleccione una. O bien, permita al sistema poder imprimir tickets en PDF.");
            return;
        }

        // 0 is the default for a missing key and means no busy start was stored, in which case the
        // current time is shown instead.
        long G2 = getSharedPreferences("NetService2", Context.MODE_PRIVATE).getLong("Inicio_Ocupado", 0);

        String H2 = G2 != 0 ? E2.format(new Date(G2)) : E2.format(new Date());

        String I2 = E2.format(new Date());

        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        text.setText("Nombre del pasajero (Opcional, máx 25 caract.): ");
        linear.addView(text);

        final EditText editnm = new EditText(this);
        editnm.setHint("");
        editnm.setTextColor(Color.BLACK);
        editnm.setHintTextColor(Color.GRAY);
        editnm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        linear.addView(editnm);

        TextView textodir = new TextView(this);
        textodir.setTextColor(Color.BLACK);
        textodir.setText("Dirección de origen (Opcional, máx 25 caract.): ");
        linear.addView(textodir);

        final EditText editodir = new EditText(this);
        editodir.setHint("");
        editodir.setTextColor(Color.BLACK);
        editodir.setHintTextColor(Color.GRAY);
        editodir.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        // Prefilled with NetService2.getTripAddress(), which is the value updateTripData stores
        // as the trip address.
        editodir.setText(NetService2.getTripAddress());
        linear.addView(editodir);

        TextView text0 = new TextView(this);
        text0.setTextColor(Color.BLACK);
        text0.setText("Hora de inicio de viaje: ");
        linear.addView(text0);

        final EditText edit0 = new EditText(this);
        edit0.setHint("12:34:56");
        edit0.setTextColor(Color.BLACK);
        edit0.setHintTextColor(Color.GRAY);
        edit0.setText(H2);
        // Times are free text limited to 10 characters. They are printed, or Base64-encoded,
        // exactly as typed, without being parsed.
        edit0.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        linear.addView(edit0);

        TextView text3 = new TextView(this);
        text3.setTextColor(Color.BLACK);
        text3.setText("Hora de fin de viaje: ");
        linear.addView(text3);

        final EditText edit1 = new EditText(this);
        edit1.setHint("12:34:56");
        edit1.setTextColor(Color.BLACK);
        edit1.setHintTextColor(Color.GRAY);
        edit1.setText(I2);
        edit1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        linear.addView(edit1);

        TextView textdir = new TextView(this);
        textdir.setTextColor(Color.BLACK);
        textdir.setText("Dirección de DESTINO (Opcional, máx 25 caract.): ");
        linear.addView(textdir);

        final EditText editdir = new EditText(this);
        editdir.setHint("");
        editdir.setTextColor(Color.BLACK);
        editdir.setHintTextColor(Color.GRAY);
        editdir.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        editdir.setText("");
        linear.addView(editdir);

        TextView text2 = new TextView(this);
        text2.setTextColor(Color.BLACK);
        text2.setText("Valor del viaje (Solo el valor, sin $): ");
        linear.addView(text2);

        final EditText edit2 = new EditText(this);
        edit2.setHint("1234.56");
        edit2.setTextColor(Color.BLACK);
        edit2.setHintTextColor(Color.GRAY);
        edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        linear.addView(edit2);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(linear);

        // Null listeners still create the buttons. The real positive handler is attached in onShow
        // so that a validation failure does not dismiss the dialog, which a listener given to the
        // builder would always do.
        alert.setPositiveButton("Generar ticket", null);
        alert.setNegativeButton("Cancelar", null);

        final AlertDialog mostrado = alert.create();
        final MainActivity activity = this;

        mostrado.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button after the dialog has been shown, which is why
                // this wiring lives in the OnShowListener.
                Button button = mostrado.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // ticketType is read at click time, so a change made by the service while
                        // the form is open still blocks output.
                        if (NetService2.ticketType == 0) {
                            showMessageDialog(0, "¡No hay impresión disponible!", "La impresión está deshabilitada.");
                            return;
                        }

                        final String amountText = edit2.getText().toString().trim();

                        if (amountText.isEmpty()) {
                            showMessageDialog(0, "¡Debe escribir el importe!", "Indique el importe a imprimir.");
                            return;
                        }

                        final String startTimeText = edit0.getText().toString().trim();
                        final String endTimeText = edit1.getText().toString().trim();
                        final String passengerName = editnm.getText().toString().trim();
                        final String origin = editodir.getText().toString().trim();
                        final String destination = editdir.getText().toString().trim();

                        // The last two arguments are true when the thermal printer, or PDF tickets
                        // respectively, are not available. This repeats the entry check of the
                        // form, per route.
                        ChoiceDialogFragment choiceDialog = ChoiceDialogFragment.newInstance(
                                "¿Cómo desea imprimir el ticket?",
                                "Usar la impresora térmica",
                                "Enviar un PDF al pasajero",
                                !hasBluetoothPrinter(context),
                                !NetService2.isTicketPdfEnabled(activity));

                        choiceDialog.setListener(new ChoiceDialogFragment.ChoiceListener() {
                            @Override
                            public void onFirstOption() {
                                try {
                                    DateFormat dateFormat = new SimpleDateFormat("'Fecha: 'dd/MM/yyyy HH:mm:ss", Locale.US);

                                    // No connection is passed. This EscPosPrinter is only used to
                                    // convert bitmaps into the hexadecimal <img> payload for a 203
                                    // dpi, 48 mm, 32-character printer. The finished markup is
                                    // handed to NetService2.queueEntry for output.
                                    EscPosPrinter printer = new EscPosPrinter((DeviceConnection) null, 203, 48f, 32);

                                    // The markup uses the ESC/POS library's tags. [C], [L] and [R]
                                    // align a line, <img> carries hex bitmap data, and <b>, <u>
                                    // and <font size='big'> style the text.
                                    String labelt = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                            context.getApplicationContext().getResources().getDrawableForDensity(R.drawable.logo, DisplayMetrics.DENSITY_MEDIUM)) + "</img>" + "\n";

                                    // Each optional header block is added only when its
                                    // NetService2 text is non-empty. Two of them are rendered to
                                    // bitmaps by Crypto helpers before conversion.
                                    if (!NetService2.stopLabel.isEmpty())
                                        labelt += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderAlignedText(NetService2.stopLabel, Paint.Align.CENTER, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                                    if (!NetService2.stopPrintLabel.isEmpty())
                                        labelt += "[C]" + Crypto.escapeForPrint(NetService2.stopPrintLabel);

                                    if (!NetService2.stopHeader.isEmpty())
                                        labelt += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderHtmlText(NetService2.stopHeader, Crypto.blockAlign, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                                    labelt += "[C]<u type='double'>" + dateFormat.format(new Date()) + "</u>\n";
                                    labelt += "[C]================================\n";
                                    labelt += "[C]" + Crypto.escapeForPrint(NetService2.serviceLabel) + "\n\n";

                                    if (passengerName.length() > 0) labelt += "[L]" + Crypto.formatRow("<b>USUARIO:</b>", Crypto.escapeForPrint(passengerName), 39) + "\n";

                                    // The TIPO row appears only when pendingCount is positive. It
                                    // reads "PEDIDO REGISTRADO" when pendingCount is 1 and a trip
                                    // address is set, and "VIAJE DE CALLE" otherwise.
                                    int pendingCount = NetService2.pendingCount;
                                    if (pendingCount > 0) {
                                        String Xtip = "VIAJE DE CALLE";

                                        if ((pendingCount == 1) && (!NetService2.getTripAddress().isEmpty()))
                                            Xtip = "PEDIDO REGISTRADO";

                                        labelt += "[L]" + Crypto.formatRow("<b>" + "TIPO:" + "</b>", Crypto.escapeForPrint(Xtip), 39) + "\n";
                                    }

                                    labelt += "[L]" + Crypto.formatRow("<b>" + NetService2.vehicleCaption + ":</b>", Crypto.escapeForPrint(NetService2.mvLabel.trim()), 39) + "\n";
                                    if (!NetService2.vehicleModel.isEmpty()) labelt += "[L]" + Crypto.formatRow("<b>VEHICULO:</b>", Crypto.escapeForPrint(NetService2.vehicleModel), 39) + "\n";
                                    if (!NetService2.vehiclePlate.isEmpty()) labelt += "[L]" + Crypto.formatRow("<b>PATENTE:</b>", Crypto.escapeForPrint(NetService2.vehiclePlate), 39) + "\n";
                                    if (!NetService2.driverFullName.isEmpty()) labelt += "[L]" + Crypto.formatRow("<b>CHOFER:</b>", Crypto.escapeForPrint(NetService2.driverFullName), 39) + "\n";
                                    if (!origin.isEmpty()) labelt += "[L]" + Crypto.formatRow("<b>ORIGEN:</b>", Crypto.escapeForPrint(origin), 39) + "\n";
                                    if (!destination.isEmpty()) labelt += "[L]" + Crypto.formatRow("<b>DESTINO:</b>", Crypto.escapeForPrint(destination), 39) + "\n";

                                    SharedPreferences prefs = getSharedPreferences("NetService2", Context.MODE_PRIVATE);
                                    long startTime = prefs.getLong("Tarifador_FechaInicio", 0);

                                    // Start and end times are printed only when a meter start date
                                    // is stored. The printed values are the ones typed in the
                                    // form, not the stored timestamps.
                                    if (startTime != 0) {
                                        new SimpleDateFormat("HH:mm:ss");
                                        new Date(startTime);

                                        labelt += "[L]<b>" + "HORA INICIO:" + "</b>[R]" + startTimeText + "\n";
                                        labelt += "[L]<b>" + "HORA FIN:" + "</b>[R]" + endTimeText + "\n";
                                    }

                                    labelt += Crypto.escapeForPrint(NetService2.footerText);

                                    labelt += "[C]--------------------------------\n" +
                                            "[L]<font size='big'>" + "A PAGAR:" + "</font>\n" +
                                            "[R] <font size='big'>$ " + amountText + "</font>\n" +
                                            "[C]--------------------------------\n" +
                                            "[C]Gracias por viajar con nosotros\n" +
                                            "[C]================================";

                                    // Saved under "ultTicket" before queuing, so the Ticket slide
                                    // can later reprint exactly this text through
                                    // printSavedTicket.
                                    prefs.edit().putString("ultTicket", labelt).apply();

                                    Toast.makeText(context, "Enviando a impresora...", Toast.LENGTH_SHORT).show();
                                    NetService2.queueEntry(labelt);
                                } catch (Exception e) {
                                    Log.w("MainActivity", e);
                                }
                            }

                            @Override
                            public void onSecondOption() {

                                // The amount is inserted as typed, while every text field is
                                // Base64-encoded first. For an amount of "1500", the payload
                                // starts "IMP=1500&SFI=" followed by the encoded start time, then
                                // the end time, passenger name, origin and destination under their
                                // own keys.
                                String startText = Crypto.encodeBase64(startTimeText.getBytes()),
                                        endText = Crypto.encodeBase64(endTimeText.getBytes());

                                String ticketData =
                                        "IMP=" + amountText + "&SFI=" + startText + "&SFC=" + endText
                                                + "&NP=" + Crypto.encodeBase64(passengerName.getBytes()) + "&DO=" + Crypto.encodeBase64(origin.getBytes()) + "&DD=" + Crypto.encodeBase64(destination.getBytes());

                                NetService2.sendTicket(context, ticketData);
                            }
                        });

                        choiceDialog.show(getSupportFragmentManager(), "dialogo_ticket_manual");
                    }
                });
            }
        });

        mostrado.show();
    }

    /**
     * Shows "Enviando..." while isPositionRequestPending reports a request younger than 60 s.
     * updateDisplay calls this every tick, so the label reverts on its own.
     */
    void updatePositionButtonText() {
        if (isPositionRequestPending()) {
            positionButton.setText("Enviando...");
            return;
        }
        positionButton.setText("Posición");
    }

    /**
     * Moves the meter one stage forward through NetService2.setTarifadorStage and refreshes the
     * map icon. Reaching stage 2 (charging) prints the meter ticket with manual set to true, which
     * skips the automatic PDF send. Example: stage 1 plus one gives 2, so printTicket(true) builds
     * and stores the ESC/POS text when PDF tickets are off.
     */
    void advanceTripStatus() {
        NetService2.setTarifadorStage(context, NetService2.tripStage + 1);

        updateMapIcon();
        if (NetService2.tripStage == 2) printTicket(true);
    }

    /**
     * The navigation icon uses the "off" drawable while the driver is free, or while
     * hasValidLocation finds no declared destination for stages 1 or 2.
     */
    void updateMapIcon() {
        ImageView mapa = findViewById(R.id.mapa);
        Drawable iconNavOff = ResourcesCompat.getDrawable(getResources(), R.drawable.nav_off, null);

        Drawable iconNavOn = ResourcesCompat.getDrawable(getResources(), R.drawable.nav_on, null);

        if ((NetService2.free) || (!hasValidLocation())) {
            mapa.setImageDrawable(iconNavOff);
        }
        else {
            mapa.setImageDrawable(iconNavOn);
        }
    }

    /**
     * Puts the meter at stage 1. Reached from the start slide when no start code is needed, or
     * from showStartCodeDialog after the correct code has been entered.
     */
    void setStatusFree() {
        NetService2.setTarifadorStage(context, 1);
        updateMapIcon();
    }

    /**
     * Returns true when a dialog was opened instead of advancing, so the run slide must not
     * advance on its own. Both checks apply only to trips with an address and a non-empty
     * extraClaimOption. computeFare runs first so accumDist and the threshold check see current
     * values. Example: with notifyType 1 and accumDist 250, showPriceDifferenceDialog2 opens
     * because 250 < 300. With accumDist 450 the code falls through instead; a checkAlarmThreshold
     * result of 3, with priceCheckDone false, opens showPriceDifferenceDialog(3).
     */
    boolean checkTripRequiresDialog() {
        if (NetService2.getTripAddress().isEmpty()) return false;

        if (NetService2.extraClaimOption.isEmpty()) return false;

        NetService2.computeFare(this);

        if ((NetService2.notifyType > 0) && (NetService2.accumDist < 300.0f)) {
            showPriceDifferenceDialog2();
            return true;
        }

        int timeResult = NetService2.checkAlarmThreshold(this);

        if ((timeResult > 0) && (!NetService2.priceCheckDone)) {
            showPriceDifferenceDialog(timeResult);
            return true;
        }

        return false;
    }

    /**
     * A printer counts as configured when "BTPrinterID" in the "NetService2" preferences is
     * non-empty; the ID itself is not checked here.
     */
    boolean hasBluetoothPrinter(Context context) {
        SharedPreferences blpref = context.getSharedPreferences("NetService2", MODE_PRIVATE);
        return !(blpref.getString("BTPrinterID", "").isEmpty());
    }

    /**
     * Handles a "cmd"="login" launch extra: the login screen opens only when the requested user
     * differs from the current one. The extra is removed afterwards, so the repeated calls from
     * onCreate, onStart and onResume act on it only once.
     */
    void handleLoginCommandIntent()
    {
        if (getIntent().getStringExtra("cmd") != null)
        {
            if (getIntent().getStringExtra("cmd").equals("login")) {
                if (!NetService2.getUserName().equals(getIntent().getStringExtra("usuario"))) {
                    openLogin(getIntent().getStringExtra("movil"), getIntent().getStringExtra("usuario"));
                }
            }
            getIntent().removeExtra("cmd");
        }
    }

    /** MainActivity is singleTop: a later launch (cmd=login) comes here, and onResume handles it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * With PDF tickets enabled, only a non-manual call sends a PDF. Otherwise it builds the meter
     * ticket, stores it as "ultTicket", and queues it only when ticketType is 1 and a printer is
     * configured. Any exception while building is logged and the ticket is skipped.
     */
    void printTicket(boolean manual) {
        if (NetService2.ticketType == 0)
            return;

        try {
            if (NetService2.isTicketPdfEnabled(context)) {
                if (!manual) {
                    NetService2.sendTicket(context, "");
                }
            } else {
                // The summary is a CSV string; its fields 0 and 1 are printed below as DISTANCIA
                // and ESPERA.
                String t = NetService2.formatTariffSummary();

                DateFormat dateFormat = new SimpleDateFormat("'Fecha: 'dd/MM/yyyy HH:mm:ss", Locale.US);

                EscPosPrinter printer = new EscPosPrinter((DeviceConnection) null, 203, 48f, 32);

                String labelt = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer,
                        getApplicationContext().getResources().getDrawableForDensity(R.drawable.logo, DisplayMetrics.DENSITY_MEDIUM)) + "</img>" + "\n";

                if (!NetService2.stopLabel.isEmpty())
                    labelt += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderAlignedText(NetService2.stopLabel, Paint.Align.CENTER, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                if (!NetService2.stopPrintLabel.isEmpty())
                    labelt += "[C]" + Crypto.escapeForPrint(NetService2.stopPrintLabel);

                if (!NetService2.stopHeader.isEmpty())
                    labelt += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderHtmlText(NetService2.stopHeader, Crypto.blockAlign, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                labelt += "[C]<u type='double'>" + dateFormat.format(new Date()) + "</u>\n";
                labelt += "[C]================================\n";
                labelt += "[C]" + Crypto.escapeForPrint(NetService2.serviceLabel) + "\n\n";

                labelt += "[L]" + Crypto.formatRow("<b>" + NetService2.vehicleCaption + ":</b>", Crypto.escapeForPrint(NetService2.mvLabel), 39) + "\n";

                int pendingCount = NetService2.pendingCount;
                if (pendingCount > 0) {
                    String Xtip = "VIAJE DE CALLE",
                            nXtip = "TIPO:";

                    if ((pendingCount == 1) && (!NetService2.getTripAddress().isEmpty()))
                        Xtip = "PEDIDO REGISTRADO";

                    // When pendingCount is 2 and an address is set, the type row is replaced by a
                    // DIRECCION row carrying the address itself, in place of the "VIAJE DE CALLE"
                    // default.
                    if ((NetService2.pendingCount == 2) && (!NetService2.getTripAddress().isEmpty())) {
                        nXtip = "DIRECCION:";
                        Xtip = NetService2.getTripAddress();
                    }

                    labelt += "[L]" + Crypto.formatRow("<b>" + nXtip + "</b>", Crypto.escapeForPrint(Xtip), 39) + "\n";
                }

                if (!NetService2.vehicleModel.isEmpty())
                    labelt += "[L]" + Crypto.formatRow("<b>VEHICULO:</b>", Crypto.escapeForPrint(NetService2.vehicleModel), 39) + "\n";

                if (!NetService2.vehiclePlate.isEmpty())
                    labelt += "[L]" + Crypto.formatRow("<b>PATENTE:</b>", Crypto.escapeForPrint(NetService2.vehiclePlate), 39) + "\n";

                if (!NetService2.driverFullName.isEmpty())
                    labelt += "[L]" + Crypto.formatRow("<b>CHOFER:</b>", Crypto.escapeForPrint(NetService2.driverFullName), 39) + "\n";

                String distance = NetService2.csvField(t, 0).trim(),
                        waiting = NetService2.csvField(t, 1).trim();

                SharedPreferences prefs = getSharedPreferences("NetService2", Context.MODE_PRIVATE);
                long startTime = prefs.getLong("Tarifador_FechaInicio", 0),
                        endTime = prefs.getLong("Tarifador_FechaFinal", 0);

                // Both the start date and the final date must be stored; if either is 0, the two
                // time rows are omitted.
                if ((startTime != 0) && (endTime != 0)) {
                    DateFormat E2 = new SimpleDateFormat("HH:mm:ss");
                    String startText = E2.format(new Date(startTime)),
                            endText = E2.format(new Date(endTime));

                    labelt += "[L]<b>" + "HORA INICIO:" + "</b>[R]" + startText + "\n";
                    labelt += "[L]<b>" + "HORA FIN:" + "</b>[R]" + endText + "\n";
                }

                labelt += "[L]<b>" + "DISTANCIA:" + "</b>[R]" + distance + "\n";
                labelt += "[L]<b>" + "ESPERA:" + "</b>[R]" + waiting + "\n";
                labelt += Crypto.escapeForPrint(NetService2.footerText);

                labelt += "[C]--------------------------------\n" +
                        "[L]<font size='big'>" + "A PAGAR:" + "</font>\n" +
                        "[R] <font size='big'>" + NetService2.formatCost(context) + "</font>\n" +
                        "[C]--------------------------------\n" +
                        "[C]Gracias por viajar con nosotros\n" +
                        "[C]================================";

                prefs.edit().putString("ultTicket", labelt).apply();

                // With any ticketType other than 1, or with no printer, the ticket is only stored,
                // which still allows a later reprint from the saved text.
                if ((NetService2.ticketType == 1) && (hasBluetoothPrinter(this))) {
                    Toast.makeText(context, "Enviando a impresora...", Toast.LENGTH_SHORT).show();
                    NetService2.queueEntry(labelt);
                }
            }
        }
        catch (Exception e) {
            Log.w("MainActivity",e);
        }
    }

    /**
     * Decides NetService2.overlayState. It becomes 1 when overlays are allowed or not needed
     * (below API 23, or after an error), 2 while the permission is missing, and -1 once the driver
     * has been told or has declined, which stops further prompts. On low-RAM devices from API 29
     * the check is switched off for this instance. A missing permission opens question 999, and a
     * yes there launches the system overlay screen with overlayRequestCode.
     */
    void checkOverlayPermission() {
        if (overlayCheckEnabled) {
            ActivityManager activityManager2 = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int sdk = Build.VERSION.SDK_INT;

            if ((sdk >= Build.VERSION_CODES.KITKAT) && (activityManager2.isLowRamDevice()) && (sdk >= Build.VERSION_CODES.Q))
                overlayCheckEnabled = false;

            try {
                if (!overlayCheckEnabled) {
                    return;
                }

                if (sdk < Build.VERSION_CODES.M) {
                    overlayCheckEnabled = false;
                    NetService2.overlayState = 1;
                    return;
                }

                if (NetService2.overlayState == -1) {
                    return;
                }

                if (!(Settings.canDrawOverlays(this))) {
                    NetService2.overlayState = 2;

                    // When the system says a rationale is due, only a notice with id 0 is shown,
                    // with no follow-up action, and the state is set to -1 so this notice is not
                    // repeated.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        NetService2.overlayState = -1;
                        showQuestionDialog(0, "Debe habilitar la superposición de pantallas",
                                "La aplicación necesita habilitar la superposición de pantallas en este equipo para mostrar las consultas o alarmas mientras usted está usando otras aplicaciones.\n\nPor favor, permita la superposición de pantallas yendo a Menú >> Ajustes >> " + getString(R.string.app_name) + " y habilítela.");

                        return;
                    }

                    // Pedir el permiso
                    showQuestionDialog(999, "Por favor, habilite la superposición de pantallas", "La aplicación necesita habilitar la superposición de pantallas en este equipo para mostrar las consultas o alarmas mientras usted está usando otras aplicaciones.\n\nPor favor, permita la superposición de pantallas a continuación." +
                            " ¿Habilitar ahora?");

                    return;
                }

                NetService2.overlayState = 1;
            } catch (Exception ee)
            {
                NetService2.overlayState = 1;
            }
        }
    }

    /**
     * Runs the osmdroid Configuration setup on a single-thread executor but waits for it with
     * future.get, so the calling thread, onCreate's, is held for up to 30 s. A timeout or failure
     * is only logged. shutdown in the finally block lets the executor's thread end after the task,
     * but does not interrupt a task still running after a timeout.
     */
    void loadOsmdroidConfig()
    {
        Context appContext = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Carga en un hilo separado
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(() -> {
            try {
                Configuration.getInstance().load(appContext, prefs);
                Configuration.getInstance().setUserAgentValue("com.fensavel.gael_choferes");
            } catch (Exception e) {
                Log.e("OsmdroidConfig", "Error al cargar la configuración", e);
            }
        });

        try {
            // Espera con tiempo límite
            future.get(30, TimeUnit.SECONDS);
            Log.d("OsmdroidConfig", "Configuración cargada correctamente.");
        } catch (TimeoutException e) {
            Log.e("OsmdroidConfig", "Tiempo de espera agotado para cargar la configuración.");
        } catch (Exception e) {
            Log.e("OsmdroidConfig", "Error al cargar la configuración", e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Repeatable: the keep-screen-on flag is added only when missing, and the wake lock is created
     * and acquired only while wakeLock is null. The per-tick calls from updateDisplay therefore
     * never stack acquisitions, and the lock stays held until releaseWakeLock.
     */
    public void acquireWakeLock() {
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }

        if (wakeLock == null) {
            try {
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainActivity:___wakelockMain__");
                    wakeLock.acquire();
                }
            } catch (NullPointerException e) {
                Log.e("NetService2",Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Fills the three "speedbar" text views. The first gets the address; the second gets the
     * comments joined with the parsed details line, trimmed so an empty details value leaves no
     * trailing newline; the third gets the trip date.
     */
    public void setTopInfo(String a, String b, String c, String d)
    {
        ((TextView)findViewById(R.id.speedbar1)).setText(a);
        ((TextView)findViewById(R.id.speedbar2)).setText((b+"\n"+formatAddress(d)).trim());
        ((TextView)findViewById(R.id.speedbar3)).setText(c);
    }

    /**
     * loginState 1 is a logged-in session and 3 is a login in progress, as updateLoginState labels
     * them; both count as active here.
     */
    boolean isSessionActive() {
        return NetService2.loginState == 1 || NetService2.loginState == 3;
    }

    /**
     * Runs only when the clear-trip option is on and, while busy, only if there is no trip
     * address. With an address it clears the trip fields and the pickup point locally; without one
     * it calls NetService2.sendDisconnect.
     */
    public void refreshTripStatus() {
        if (!NetService2.clearTripEnabled || (!NetService2.free && NetService2.getTripAddress().length() > 0)) return;

        // Limpiar dirección
        if (NetService2.getTripAddress().length() > 0) {
            updateTripData("", "", "", "");
            NetService2.setTripAddress("");
            NetService2.point.set(0L, 0L);
        }
        else
            NetService2.sendDisconnect();

        updateChargeButton();
    }

    /**
     * Opens a non-question MessageDialog tagged "msg_id_" plus the id, first looking up any dialog
     * already under that tag so that one id does not stack copies. onResult branches on that
     * id. Id 0 has no branch there, so it is used for plain notices.
     */
    public void showMessageDialog(int id, String t, String tt)
    {
        MessageDialog dialogt = new MessageDialog();

        Bundle args = new Bundle();

        args.putBoolean("is_question",false);
        args.putString("title", t);
        args.putString("message", tt);
        args.putInt("id", id);

        FragmentTransaction transactionFragmentManager = getSupportFragmentManager().beginTransaction();
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);

        if (dialog !=null)
        {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
            transactionFragmentManager.remove(dialog);
        }
        transactionFragmentManager.addToBackStack(null);

        dialogt.setArguments(args);
        dialogt.setCancelable(false);
        dialogt.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    /**
     * Same as showMessageDialog but with is_question set, so the driver gives an answer;
     * onResult treats result 1 as yes.
     */
    public void showQuestionDialog(int id, String t, String tt)
    {
        MessageDialog
                dialogt = new MessageDialog();

        Bundle args = new Bundle();
        args.putBoolean("is_question",true);
        args.putString("title", t);
        args.putString("message", tt);
        args.putInt("id", id);

        FragmentTransaction transactionFragmentManager = getSupportFragmentManager().beginTransaction();
        Fragment o = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);

        if (o !=null)
        {
            DialogFragment df = (DialogFragment) o;
            df.dismissAllowingStateLoss();
            transactionFragmentManager.remove(o);
        }
        transactionFragmentManager.addToBackStack(null);

        dialogt.setArguments(args);
        dialogt.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    /**
     * Opens this app's system details page; if that screen cannot be started, manual instructions
     * are shown instead.
     */
    void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception o)
        {
            showMessageDialog(0,"¡No se pudo iniciar la sección de ajustes!", "No se pudo iniciar la sección de ajustes. Busque la aplicación yendo primero a \"Ajustes\", luego a \"Aplicaciones\" y busque esta aplicación para realizar los ajustes.");
        }
    }

    /**
     * Copies the trip fields into NetService2, persists them to the "MainActivity" preferences so
     * initializeScreen can restore the trip after a restart, and redraws the header. The map icon
     * is visible only with a non-zero raw latitude, a non-zero raw longitude and an address.
     * updateDisplay calls this every tick, so these preferences are rewritten with apply() twice a
     * second.
     */
    public void updateTripData(String address, String comments, String tripDate, String extras) {
        NetService2.setTripAddress(address);
        NetService2.setTripComments(comments);
        NetService2.setTripDate(tripDate);
        NetService2.setTripExtras(extras);

        updateChargeButton();

        ImageView mapa = findViewById(R.id.mapa);

        if ((NetService2.point.getLatRaw() != 0) && (NetService2.point.getLonRaw() != 0) && (NetService2.getTripAddress().length() > 0)) mapa.setVisibility(View.VISIBLE);
        else mapa.setVisibility(View.GONE);

        // Guardar datos del viaje
        SharedPreferences.Editor e = getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();

        e.putString("DIRECCION", NetService2.getTripAddress());
        e.putString("COMENTARIOS", NetService2.getTripComments());
        e.putString("FECHA_VIAJE", NetService2.getTripDate());
        e.putString("EXTRAS_VIAJE", NetService2.getTripExtras());
        e.putString("NUM_VIAJE", NetService2.tripNumber);
        e.putBoolean("VIAJE_ACTUAL_CHAT", NetService2.chatCenterFlag);

        e.apply();

        setTopInfo(address, comments, tripDate, extras);
    }

    /**
     * Switches between the status panel and the fare panel and sets up the three slides for the
     * current stage. Layout that depends only on the stage is redone when lastTripStage differs
     * from NetService2.tripStage. The intermediate slide, the fare text and the stage 2 blink are
     * refreshed on every call.
     */
    public void updateStateViews() {
        if (!NetService2.tariffActive) {
            if (statusView.getVisibility() == View.GONE) {
                statusView.setVisibility(View.VISIBLE);
                amountLayout.setVisibility(View.GONE);
            }

            updateMapIcon();
            return;
        }

        String beginLabel = "Espere...";

        // Evaluated on every call, outside the stage-change block, so the intermediate slide
        // follows intermediatePending as soon as that flag changes.
        if (NetService2.tripStage == 1) {
            if (NetService2.intermediateEnabled) {
                extraSlide.setVisibility(View.VISIBLE);
                if (NetService2.intermediatePending) {
                    extraSlide.setEnabled(false);
                    extraSlide.setText("Espere...");
                } else {
                    extraSlide.setEnabled(true);
                    extraSlide.setText("Intermedio");
                }
            } else extraSlide.setVisibility(View.GONE);

            runSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#007F00")));
            runSlide.setTextColor(Color.parseColor("#FFFFFF"));

            runSlide.setText("Cobrar");
        }

        // lastTripStage goes back to -1 so the next busy trip rebuilds its layout, even if it
        // starts at the same stage as the last one.
        if (NetService2.free) {
            NetService2.intermediatePending = false;

            updateMapIcon();
            fareText.setText("");
            fareDetailText.setText("");
            if (statusView.getVisibility() == View.GONE) {
                statusView.setVisibility(View.VISIBLE);
                amountLayout.setVisibility(View.GONE);
            }

            lastTripStage = -1;
            return;
        }

        if (lastTripStage != NetService2.tripStage) {
            lastTripStage = NetService2.tripStage;

            updateMapIcon();
            statusView.setVisibility(View.GONE);
            amountLayout.setVisibility(View.VISIBLE);

            if (lastTripStage == 0) {
                extraSlide.setVisibility(View.GONE);
                runSlide.setText("Reclamar");
                runSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FFCF00")));
                runSlide.setTextColor(Color.parseColor("#111111"));

                startSlide.setText("Empezar");
                startSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#007F00")));
                startSlide.setTextColor(Color.parseColor("#FFFFFF"));

                claimLayout.setVisibility(View.VISIBLE);
            }

            if (lastTripStage == 1) {
                if (NetService2.intermediateEnabled) extraSlide.setVisibility(View.VISIBLE);
                fareText.setVisibility(View.VISIBLE);

                runSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#007F00")));
                runSlide.setTextColor(Color.parseColor("#FFFFFF"));
                runSlide.setText("Cobrar");
                startSlide.setText("");
                claimLayout.setVisibility(View.GONE);
            }

            if (lastTripStage == 2) {
                runSlide.setText("Terminar");
                if ((NetService2.ticketType > 0) && ((hasBluetoothPrinter(this)) || (NetService2.isTicketPdfEnabled(context)))) {
                    extraSlide.setVisibility(View.VISIBLE);
                    extraSlide.setText("Ticket");
                } else extraSlide.setVisibility(View.GONE);

                claimLayout.setVisibility(View.GONE);
            }
        }

        if (lastTripStage == 0) {
            fareText.setText("");
        } else {
            String costLabel = NetService2.formatCost(context);
            fareText.setText(costLabel);
        }

        if (lastTripStage == 2) {
            if (NetService2.ticketType > 0) {
                // While NetService2 has pending output, the Ticket slide is disabled and reads
                // "Imprimiendo..."; printSavedTicket sets the same state when it queues a ticket.
                if (NetService2.hasPendingWork()) {
                    extraSlide.setEnabled(false);
                    extraSlide.setText("Imprimiendo...");
                } else {
                    extraSlide.setEnabled(true);
                    extraSlide.setText("Ticket");
                }
            } else {
                extraSlide.setVisibility(View.GONE);
            }

            runSlide.setText("Terminar");
            // batchBlinkPhase flips on every call. At the 500 ms tick, the run slide colours and
            // the fare text visibility therefore alternate once a second while waiting for
            // "Terminar".
            boolean previousPhase = batchBlinkPhase;
            batchBlinkPhase = !previousPhase;

            if (!previousPhase) {
                fareText.setVisibility(View.INVISIBLE);
                runSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#007F00")));
                runSlide.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                fareText.setVisibility(View.VISIBLE);
                runSlide.setSlideBackgroundColor(ColorStateList.valueOf(Color.parseColor("#e6b121")));
                runSlide.setTextColor(Color.parseColor("#000000"));
            }
        }

        String combinedText = NetService2.formatTariffSummary();

        // When the summary is empty while the meter is running, the label stays "Espere...".
        // Before the meter starts (stage below 1), the accumulated text is used even with an empty
        // summary.
        if ((!combinedText.isEmpty()) || (NetService2.tripStage < 1)) {
            String accumText = NetService2.buildAccumText(context);

            beginLabel = !accumText.isEmpty() ? combinedText + "\n" + accumText : combinedText;
        }

        fareDetailText.setText(beginLabel);
    }

    /**
     * Double.MAX_VALUE in destinationLng is the "no declared destination" value. A destination
     * only counts during stages 1 and 2.
     */
    boolean hasValidLocation() {
        int stage = NetService2.tripStage;
        return (stage == 1 || stage == 2) && NetService2.destinationLng != Double.MAX_VALUE;
    }

    /**
     * Called on every tick while panicAlertPending is set, so the tag lookup prevents a second
     * copy from opening. onResult for id 1018 clears the flag.
     */
    void showPanicDialog() {
        if (!NetService2.panicAlertPending) return;

        if (getSupportFragmentManager().findFragmentByTag("msg_id_1018") != null)
            return;

        MessageDialog dialogt = new MessageDialog();

        Bundle args = new Bundle();

        args.putBoolean("is_question", true);
        args.putString("title", "¡Hay un móvil en pánico!");
        args.putString("message", NetService2.panicMessage);
        args.putInt("id", 1018);

        getSupportFragmentManager().beginTransaction().addToBackStack(null);

        dialogt.setArguments(args);
        dialogt.setCancelable(false);
        dialogt.show(getSupportFragmentManager(), "msg_id_1018");
    }

    /**
     * Needs both a pending trip-start question and at least one seat sensor. The opened dialog is
     * stored in NetService2.tripStartedDialog. The answer (id 1017) records a rejection on result 0
     * and clears the question flags.
     */
    void showTripStartedDialog() {
        if (!NetService2.tripStartQuestion)
            return;

        if (NetService2.seatSensorCount == 0)
            return;

        MessageDialog dialogt = new MessageDialog();

        Bundle args = new Bundle();

        args.putBoolean("is_question",true);
        args.putString("title", "¿Se inició un viaje?");
        args.putString("message", "Confirme si se ha iniciado un viaje. Si es un viaje pulse SI, o pulse NO para descartarlo.");
        args.putInt("id", 1017);

        FragmentTransaction transactionFragmentManager = getSupportFragmentManager().beginTransaction();
        Fragment ii = getSupportFragmentManager().findFragmentByTag("msg_id_1017");

        if (ii !=null)
        {
            DialogFragment df = (DialogFragment) ii;
            df.dismissAllowingStateLoss();
            transactionFragmentManager.remove(ii);
        }
        transactionFragmentManager.addToBackStack(null);

        dialogt.setArguments(args);
        dialogt.setCancelable(false);
        dialogt.show(getSupportFragmentManager(), "msg_id_1017");
        NetService2.tripStartedDialog = dialogt;
    }

    /**
     * These four methods show a service-supplied text when it is non-empty. onResult ids
     * 1004, 1011, 1102 and 1103 clear the matching text, so it is not shown again.
     */
    void showPendingMessage() {
        if (NetService2.receivedMessage.length() > 0) {
            showMessageDialog(1004, "Mensaje recibido", NetService2.receivedMessage);
        }
    }

    void showPendingNotification() {
        if (NetService2.notificationText.length() > 0) {
            showMessageDialog(1011, "Notificación recibida", NetService2.notificationText);
        }
    }

    void showTtsProblem() {
        if (NetService2.ttsProblemText.length() > 0) {
            showMessageDialog(1102, "Problema con el servicio de texto a voz", NetService2.ttsProblemText);
        }
    }

    void showConnectionProblem() {
        if (NetService2.alarmText.length() > 0) {
            showMessageDialog(1103, "Problema con la conexión", NetService2.alarmText);
        }
    }

    /**
     * Runs on every onStart. It starts the service, restores the saved trip, binds every view and
     * listener, registers the broadcast receiver and opens any screen the service has pending. The
     * refreshUi call inside it starts the 500 ms loop that onStop removes.
     */
    void initializeScreen() {
        NetService2.startNetService(this);
        // mainScreenStarted stays true from here until onStop or onDestroy; updateDisplay holds the
        // wake lock only while it is true.
        NetService2.mainScreenStarted = true;

        if (NetService2.inhibitFree) dismissMessageDialog(1005);

        showTripStartedDialog();
        NetService2.inhibitFree = false;

        setWindowBackground(Color.parseColor("#00a6d6"));
        setTitle(NetService2.getLauncherLabel(this));

        if (getResources().getBoolean(R.bool.show_actionbar_logo)) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setLogo(R.drawable.logo_actionbar);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Recuperar viaje
        SharedPreferences o = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        // Screen-on mode read by updateDisplay: 0 leaves the screen alone, 1 keeps it on only
        // while busy, and 2 keeps it on always.
        NetService2.keepScreenOnMode = o.getInt("mantener_pantalla_encendida", 0);
        NetService2.chatCenterFlag = o.getBoolean("VIAJE_ACTUAL_CHAT", false);

        // Restores the trip that updateTripData persisted, so a restarted activity shows the same
        // trip.
        NetService2.setTripAddress(o.getString("DIRECCION", ""));
        NetService2.setTripComments(o.getString("COMENTARIOS", ""));
        NetService2.setTripDate(o.getString("FECHA_VIAJE", ""));
        NetService2.setTripExtras(o.getString("EXTRAS_VIAJE", ""));
        NetService2.tripNumber = o.getString("NUM_VIAJE", "");
        // ABSLAT and ABSLONG hold raw long coordinates in the form GeoPoint.set takes.
        NetService2.point.set(o.getLong("ABSLAT", 0), o.getLong("ABSLONG", 0));

        int sdk = Build.VERSION.SDK_INT;

        // Shown on devices below API 17 at most once every 4 h (4*60*60 = 14400 s), counted across
        // activity instances because lastSupportWarning lives in NetService2.
        if  ( (sdk < Build.VERSION_CODES.JELLY_BEAN_MR1) && ( (NetService2.lastSupportWarning == 0L) || (NetService2.toSeconds(NetService2.now() - NetService2.lastSupportWarning) >= 4 * 60 * 60) ) ) {
            NetService2.lastSupportWarning = NetService2.now();
            showMessageDialog(0, "Atención: Probable fin de soporte para su equipo.", "Su equipo posee una versión anticuada de Android y próximamente dejará de recibir actualizaciones para las nuevas funcionalidades que se irán implementando. Le recomendamos adquirir un equipo con una versión de Android más reciente (Mínimo: Android 4.2 o superior) a fin de que usted pueda acceder a las funciones actuales y futuras del sistema sin inconvenientes.");
        }

        fareText = findViewById(R.id.fecha);
        fareText.setSingleLine();
        fareText.setEllipsize(TextUtils.TruncateAt.END);
        fareText.setSelected(true);

        fareDetailText = findViewById(R.id.importe);
        statusView = findViewById(R.id.viewStatus);
        amountLayout = findViewById(R.id.viewAmount);

        final MainActivity activity = this;

        // Reacts only while the meter is active at stage 1 or later and formatCost gives a
        // non-empty text. Group 0 just reads the amount aloud and shows it; any other group opens
        // showAmountDialog to adjust it.
        amountLayout.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( (!NetService2.tariffActive) || (NetService2.tripStage <= 0) )
                    return;

                String linkx = NetService2.formatCost(activity);

                if (linkx.length() > 0) {
                    if (NetService2.groupId == 0) {
                        NetService2.sendTts(activity, "El importe actual es: " + linkx);
                        showMessageDialog(0, "Importe actual", linkx);
                        return;
                    }
                    showAmountDialog();
                }
            }
        });

        runSlide = findViewById(R.id.slideRun);
        extraSlide = findViewById(R.id.slideExtra);
        claimLayout = findViewById(R.id.claimLayout);

        // At stage 1 this slide marks an intermediate point after confirmation 1105. At stage 2
        // with tickets enabled, it offers both routes when a printer and PDF both exist, sends a
        // PDF when there is no printer, and otherwise reprints the saved ticket.
        extraSlide.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                if (NetService2.tripStage == 1)
                    showQuestionDialog(1105, "¿Confirmar intermedio?", "¿Desea realmente marcar el punto intermedio ahora?");

                if ((NetService2.tripStage == 2) && (NetService2.ticketType > 0)) {
                    if ((hasBluetoothPrinter(activity)) && (NetService2.isTicketPdfEnabled(activity))) {
                        ChoiceDialogFragment choiceDialog = ChoiceDialogFragment.newInstance(
                                "¿Cómo desea imprimir el ticket?",
                                "Usar la impresora térmica",
                                "Enviar un PDF al pasajero",
                                false,
                                false);

                        choiceDialog.setListener(new ChoiceDialogFragment.ChoiceListener() {
                            @Override
                            public void onSecondOption() {
                                NetService2.sendTicket(activity, "");
                            }

                            @Override
                            public void onFirstOption() {
                                printSavedTicket();
                            }
                        });

                        choiceDialog.show(getSupportFragmentManager(), "RadioOptionDialog_Impresora");
                        return;
                    }

                    if (NetService2.isTicketPdfEnabled(activity)) {
                        NetService2.sendTicket(activity, "");
                        return;
                    }

                    printSavedTicket();
                }
            }
        });

        startSlide = findViewById(R.id.slideInmm);

        startSlide.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // A central-assigned trip (non-empty tripNumber) may start only when canStartTrip
                // allows it. After that, a trip with a start code opens showStartCodeDialog, which
                // starts the meter itself on a correct code; any other trip starts the meter at
                // once.
                if ( (!NetService2.tripNumber.isEmpty()) && (!canStartTrip()) ) {
                    showMessageDialog(0, "Inicio de tarifador no habilitado", "No se permite iniciar el tarifador ahora. Posiblemente no ha llegado al domicilio asignado o no ha sido aún habilitado por el sistema para iniciar el tarifador.");
                    return;
                }

                if (requestStartCodeIfNeeded()) setStatusFree();
            }
        });

        runSlide.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                // Stage 0 shows the claim form, and clock-controlled meters refuse any change. At
                // stage 2 the trip finishes through changeTripStatus, unless a seat sensor still
                // reports taken seats. At stage 1 the meter advances to charging, unless
                // checkTripRequiresDialog opened a dialog whose own handler advances it later.
                if  (NetService2.tripStage == 0) {
                    showClaimDialog();
                    return;
                }

                if (!NetService2.isPollingActive(activity)) {
                    showMessageDialog(0, "Cambio de estado no disponible", "El sistema no permite el cambio de estado porque está siendo controlado mediante el reloj.");
                    return;
                }

                if  (NetService2.tripStage == 2)
                {
                    if ( (NetService2.hasSeatSensor()) && (NetService2.seatsTaken) ) {
                        showMessageDialog(0, "Libere el sensor de asientos", "Por favor, espere a que se liberen los asientos para finalizar.");
                        return;
                    }

                    changeTripStatus();
                    return;
                }

                if (!checkTripRequiresDialog()) advanceTripStatus();
            }
        });

        chargeButton = findViewById(R.id.viajesbtn);

        zoneIcon = findViewById(R.id.zonevendibtn);
        zoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone and chat screens need loginState 1; otherwise a notice explains why
                // they cannot open.
                if (NetService2.loginState == 1) {
                    Intent ii = new Intent(MainActivity.this, Activ_Zona.class);
                    startActivity(ii);
                    return;
                }
                showMessageDialog(0, "Aún no ha iniciado sesión", "Por favor, inicie sesión para poder especificar la zona.");
            }
        });

        chatIcon = findViewById(R.id.chatbtn);
        chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetService2.loginState == 1) {
                    Intent i = new Intent(MainActivity.this, Activ_ChatVR.class);
                    startActivity(i);
                    return;
                }
                showMessageDialog(0, "Aún no ha iniciado sesión", "Por favor, inicie sesión para poder iniciar un chat.");
            }
        });

        alertIcon = findViewById(R.id.alertbtn);
        supportIcon = findViewById(R.id.scenesbtn);

        showPendingNotification();

        tripTicker = findViewById(R.id.tripTicker);
        tripTicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tit = new Intent(MainActivity.this, Activ_MovPan.class);
                tit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(tit);
            }
        });

        tripTicker2 = findViewById(R.id.tripTicker2);

        updateTripData(NetService2.getTripAddress(), NetService2.getTripComments(), NetService2.getTripDate(), NetService2.getTripExtras());

        messageButton = findViewById(R.id.msgbtn);
        updateMessageButton();

        exitButton = findViewById(R.id.salirbtn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestionDialog(1001, "Salir de la aplicación", "¿Desea finalizar la conexión y salir ahora de la aplicación?");
            }
        });

        claimButton = findViewById(R.id.claimbtn);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClaimDialog();
            }
        });

        panicButton = findViewById(R.id.panicbtn);
        panicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "Para activar el pánico, necesita mantener presionado el botón.", Toast.LENGTH_LONG).show();
            }
        });

        // Panic is sent only on a long press; the short tap just explains how to trigger it.
        panicButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NetService2.sendPositionPing(true,false);
                return true;
            }
        });

        sessionButton = findViewById(R.id.cerrsesbut);
        sessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged in: ask first with question 1009, and a yes then opens the login screen.
                // Not logged in: refresh the controls and open the login screen directly.
                if (NetService2.loginState == 1) {
                    showQuestionDialog(1009, "¿Cerrar sesión?", String.format("¿Desea cerrar su sesión en el móvil %s ahora?", NetService2.getVehicleCode()));
                    return;
                }
                updateLoginState();
                openLogin(null, null);
            }
        });

        carteleraButton = findViewById(R.id.bcartbtn);
        // Restored from storage here and again on each "act.cartelera.cambio" broadcast;
        // updateCarteleraButton reads its count and read flag.
        messageBoard = new MessageStore(this);
        messageBoard.restore();

        carteleraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,Activ_Cartelera.class);
                startActivity(intent);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens chat when chat is enabled and the update screen otherwise,
                // matching the label and visibility set by updateMessageButton.
                if (NetService2.chatEnabled) {
                    openChat();
                    return;
                }
                openUpdateActivity();
            }
        });

        budgetButton = findViewById(R.id.budgetbtn);
        budgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent o = new Intent(MainActivity.this, Activ_Presupuesto.class);
                startActivity(o);
            }
        });

        positionButton = findViewById(R.id.posbtn);
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPosition();
            }
        });

        positionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                requestPosition();
                return true;
            }
        });

        stopsButton = findViewById(R.id.stops_button);
        stopsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetService2.stopsRefreshTime = 0L;

                Intent intent = new Intent(MainActivity.this,Activ_Paradas.class);
                startActivity(intent);
            }
        });

        statusButton = findViewById(R.id.statusbtn);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTripStatus();
            }
        });

        statusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Pasar a "No disponible"
                NetService2.busyWithRoute = true;
                // busyWithRoute, set just above, together with a non-free state is what
                // updateStatusButton renders as "No disponible"; the new status is then reported
                // through sendStatus.
                NetService2.setFreeState(activity, false, false);

                updateStatusButton();
                NetService2.sendStatus();

                return true;
            }
        });

        updateStatusButton();
        gpsCheckbox = findViewById(R.id.checkBoxGPS);

        gpsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the listener runs, the checkbox has already toggled, so isChecked is
                // the state the driver asked for. Turning on: check permissions (without location
                // permission the box reverts and the request is left alone), clear the
                // user-disabled flag, restore GPS and confirm that a provider is usable; otherwise
                // revert and offer the location settings (1003). Turning off is refused when the
                // location comes from an external source or the driver is busy. With an available
                // provider, the box is re-checked until the driver confirms question 1002.
                if (gpsCheckbox.isChecked()) {
                    if (!checkLocationPermissions()) {
                        gpsCheckbox.setChecked(false);
                        NetService2.disableGps(MainActivity.this);
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                    }

                    NetService2.gpsDisabledByUser = false;

                    NetService2.restoreGpsState(MainActivity.this);

                    GpsLocator locator = NetService2.locator;
                    boolean validProvider;

                    // A provider is valid only when the locator exists, reports its provider
                    // available, and has gpsAvailable set.
                    if (locator != null) {
                        validProvider = locator.isProviderAvailable();
                        if (!NetService2.locator.gpsAvailable) validProvider = false;
                    } else {
                        validProvider = false;
                    }

                    if (!validProvider) {
                        NetService2.gpsDisabledByUser = true;

                        NetService2.disableGps(MainActivity.this);
                        gpsCheckbox.setChecked(false);

                        showGpsOffDialog();
                    }

                    return;
                }

                if (NetService2.locator.isProviderAvailable()) {
                    gpsCheckbox.setChecked(true);

                    if (NetService2.isGpsRestricted()) {
                        showMessageDialog(0, "No es posible desactivar la ubicación", "La ubicación no puede ser desactivada porque es provista por una fuente de ubicación externa.");
                        return;
                    }

                    if (!NetService2.free) {
                        showMessageDialog(0, "No es posible desactivar la ubicación", "No se permite desactivar la ubicación mientras se encuentra \"Ocupado\".");
                        return;
                    }

                    showQuestionDialog(1002, "¿Desea realmente desactivar la ubicación?", "Atención: Una vez que desactive la ubicación, algunas funciones quedarán desactivadas y provocar que esté fuera de servicio. ¿Desea realmente desactivar la ubicación?");
                    return;
                }

                if (NetService2.isGpsRestricted()) {
                    showMessageDialog(0, "No es posible desactivar la ubicación", "La ubicación no puede ser desactivada porque la misma es provista por una fuente de ubicación externa.");
                    return;
                }

                if (!NetService2.free) {
                    showMessageDialog(0, "No es posible desactivar la ubicación", "No se permite desactivar la ubicación mientras se encuentra \"Ocupado\".");
                    return;
                }

                NetService2.gpsDisabledByUser = true;

                gpsCheckbox.setChecked(false);
                NetService2.disableGps(MainActivity.this);
            }
        });

        ImageView imageButton = findViewById(R.id.mapa);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float latitudeToUse,
                        longitudeToUse;

                // With the meter running, the target is the declared destination when
                // hasValidLocation allows it, and the pickup point otherwise. Without the meter, a
                // known destination lets the driver choose in showNavigationChoice; otherwise the
                // pickup point is used.
                if (NetService2.tariffActive) {
                    if (hasValidLocation()) {
                        latitudeToUse = (float) NetService2.destinationLat;
                        longitudeToUse = (float) NetService2.destinationLng;
                    } else {
                        latitudeToUse = NetService2.point.getLatitude();
                        longitudeToUse = NetService2.point.getLongitude();
                    }
                }
                else {
                    if (NetService2.destinationLng != Double.MAX_VALUE) {
                        showNavigationChoice();
                        return;
                    }
                    latitudeToUse = NetService2.point.getLatitude();
                    longitudeToUse = NetService2.point.getLongitude();
                }

                try {
                    // Any failure while building or launching the view intent is reported as no
                    // map app being installed.
                    Uri intentUri = Uri.parse(Crypto.buildNavigationUri(activity, latitudeToUse, longitudeToUse, NetService2.getTripAddress()));

                    Intent navIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                    startActivity(navIntent);
                } catch (Exception z) {
                    showMessageDialog(0,"¡No hay aplicaciones de mapas!","¡Necesita instalar al menos una aplicación de mapas en este dispositivo!");
                }
            }
        });

        gpsStatusText = findViewById(R.id.gps_field1val);
        gpsDetailText = findViewById(R.id.gps_field1valp2);

        TextView destinationText = findViewById(R.id.speedbar1);
        destinationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripDetails();
            }
        });

        commentsText = findViewById(R.id.speedbar2);
        commentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripDetails();
            }
        });

        extraText = findViewById(R.id.speedbar3);

        destinationText.setTextColor(Color.BLACK);
        commentsText.setTextColor(Color.BLACK);
        extraText.setTextColor(Color.BLACK);
        gpsStatusText.setTextColor(Color.BLACK);
        gpsDetailText.setTextColor(Color.BLACK);

        gpsLayout = findViewById(R.id.gps_layout);
        mainLayout = findViewById(R.id.main_layout);
        infoLayout = findViewById(R.id.info_layout);
        mainLayout.setBackgroundResource(R.drawable.main_background);

        updateButtonBackgrounds();
        updateCarteleraButton();
        updateStatusButton();
        showTripDetailMessage();
        showPendingMessage();
        showTtsProblem();
        showConnectionProblem();
        updateLoginState();

        refreshUi();
        checkOverlayPermission();

        if ((!NetService2.notificationsMuted) && (checkLocationPermissions())) NetService2.notificationsMuted = true;
        if ((!NetService2.alarmActive)) NetService2.alarmActive = true;

        // From API 33, posting notifications needs a runtime permission. The request uses code 0,
        // which onRequestPermissionsResult ignores.
        if ( (sdk >= Build.VERSION_CODES.TIRAMISU) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) )
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);

        actionFilter.setPriority(100);

        // Actions added here reach the receiver below only through LocalBroadcastManager, so only
        // broadcasts sent from inside the app arrive. An action added without a matching branch in
        // the receiver is simply ignored.
        actionFilter.addAction("act.login");
        actionFilter.addAction("act.login.update.id");
        actionFilter.addAction("act.boton.actualizar");
        actionFilter.addAction("act.alarma.sensores");
        actionFilter.addAction("act.autovincule");
        actionFilter.addAction("act.update.login.status");
        actionFilter.addAction("act.conexion.problema");
        actionFilter.addAction("act.cleanup.address");
        actionFilter.addAction("act.cartelera.cambio");
        actionFilter.addAction("act.libre.cambio");
        actionFilter.addAction("act.sistema.actualizacion");
        actionFilter.addAction("act.direccion");
        actionFilter.addAction("act.mensaje");
        actionFilter.addAction("act.pregunta.generica");
        actionFilter.addAction("act.quitar.dialogos.cancelacion");
        actionFilter.addAction("act.viaje.detalle");
        actionFilter.addAction("act.resp.si");
        actionFilter.addAction("act.resp.no");
        actionFilter.addAction("act.gps.reactivado");
        actionFilter.addAction("act.gps.poorfix");
        actionFilter.addAction("act.gps.problema");
        actionFilter.addAction("act.gps.nofix");
        actionFilter.addAction("act.estado.ocupado");
        actionFilter.addAction("act.notificacion");
        actionFilter.addAction("act.panico");
        actionFilter.addAction("act.posicion.gps.recibida");
        actionFilter.addAction("act.reclamo");
        actionFilter.addAction("act.reclamo.mostrar");
        actionFilter.addAction("act.tts.iniciando");
        actionFilter.addAction("act.tts.iniciado");
        actionFilter.addAction("act.tts.problema");
        actionFilter.addAction("act.tts.datos.faltantes");
        actionFilter.addAction("act.vec.ok");
        actionFilter.addAction("act.vec.fallo");
        actionFilter.addAction("act.impman.ok");
        actionFilter.addAction("act.impman.fallo");
        actionFilter.addAction("act.bt.uienable");
        actionFilter.addAction("act.ticket.res");
        actionFilter.addAction("act.salir");

        // LocalBroadcastManager delivers on the main thread, so the branches can touch views
        // directly. The branches are independent checks on the action. Any exception, such as one
        // from a missing extra, is caught and dropped, so one bad broadcast does not crash the
        // screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent)
            {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    String action = intent.getAction();

                    if ( action.equals("act.bt.uienable") )
                    {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The system enable screen is launched only when BLUETOOTH_CONNECT is
                        // already granted.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            startActivityForResult(enableBtIntent, 1);
                        }
                    }

                    if ( action.equals("act.ticket.res") )
                    {
                        Bundle extras = intent.getExtras();
                        if (extras != null)
                        {
                            String res = extras.getString("res"),
                                    param = extras.getString("param");

                            // The parameter is Base64 text in which line breaks arrive as the two
                            // characters backslash and n; they are turned back into newlines
                            // before the ticket is shown.
                            if (res.equals("OK"))
                            {
                                String ticketText = new String(Crypto.decodeBase64(param)).replace("\\n", "\n");

                                PrinterHelper.showPrintedTicket(getSupportFragmentManager(), activity, ticketText);
                            }
                        }
                    }

                    if (action.equals("act.login")) {
                        updateLoginState();
                        openLogin(null, null);
                    }

                    if  (action.equals("act.autovincule")) {
                        updateLoginState();
                        openBluetoothLink();
                    }

                    if (action.equals("act.login.update.id")) {
                        updateLoginState();
                    }

                    if (action.equals("act.cartelera.cambio")) {
                        messageBoard.restore();
                        updateCarteleraButton();
                    }

                    if (action.equals("act.libre.cambio")) {
                        updateStatusButton();
                    }

                    if (action.equals("act.sistema.actualizacion")) {
                        updateMessageButton();
                    }

                    if (action.equals("act.boton.actualizar")) {
                        updateMessageButton();
                    }

                    if (action.equals("act.notificacion")) {
                        showPendingNotification();
                    }

                    if (action.equals("act.update.login.status")) {
                        updateLoginState();
                    }

                    if (action.equals("act.cleanup.address")) {
                        updateTripData("", "", "", "");
                    }

                    if (action.equals("act.quitar.dialogos.cancelacion")) {
                        dismissMessageDialog(1005);
                    }

                    if (action.equals("act.viaje.detalle")) {
                        showTripDetailMessage();
                    }

                    if  (action.equals("act.alarma.sensores")) {
                        showTripStartedDialog();
                    }

                    if  (action.equals("act.direccion")) {
                        // All four values come from the broadcast extras; a missing bundle throws
                        // and is swallowed by the catch below.
                        String address = intent.getExtras().getString("direccion"),
                                comments = intent.getExtras().getString("comentarios"),
                                tripDate = intent.getExtras().getString("fecha_viaje"),
                                extras = intent.getExtras().getString("extras_viaje");

                        updateTripData(address, comments, tripDate, extras);
                    }

                    if  (action.equals("act.mensaje")) {
                        showPendingMessage();
                    }

                    if (action.equals("act.gps.reactivado")) {
                        gpsCheckbox.setChecked(true);
                    }

                    if (action.equals("act.gps.poorfix")) {
                        showGpsPoorAccuracy();
                    }

                    if (action.equals("act.gps.problema")) {
                        showGpsProblem();
                    }

                    if (action.equals("act.gps.nofix")) {
                        showGpsLost();
                    }

                    if (action.equals("act.estado.ocupado")){
                        showBusyReminder();
                    }

                    if  (action.equals("act.panico")) {
                        updatePanicButton();
                    }

                    if  (action.equals("act.posicion.gps.recibida")) {
                        checkPositionReceived();
                    }

                    if  (action.equals("act.reclamo")) {
                        updateClaimButton();
                    }

                    if  (action.equals("act.reclamo.mostrar")) {
                        showClaimDialog();
                    }

                    if  (action.equals("act.tts.iniciando")) {
                        // The progress dialog stays open until "act.tts.iniciado", onStop or
                        // onDestroy dismisses it. It is cancelable, so the driver can close it
                        // earlier.
                        progressDialog = Crypto.createProgressDialog(activity, "Iniciando texto a voz", "Iniciando el servicio de texto a voz (TTS). Espere...");
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }

                    if  (action.equals("act.tts.iniciado")) {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if  (action.equals("act.tts.datos.faltantes")) {
                        showQuestionDialog(1008, "¿Descargar e instalar los datos de voz ahora?", "El sistema no tiene los datos de voz instalados. Se necesita descargar e instalar los datos de voz para utilizar TTS. ¿Desea que el sistema descargue estos datos ahora?\n\nNota: Es recomendable realizar esta descarga cuando esté conectado a una red Wi-Fi.");
                    }

                    if  (action.equals("act.tts.problema")) {
                        showTtsProblem();
                    }

                    if  (action.equals("act.conexion.problema")) {
                        showConnectionProblem();
                    }

                    if  (action.equals("act.vec.ok")) {
                        showMessageDialog(0, "Equipo validado", "La verificación ha terminado correctamente. Este equipo se encuentra validado.");
                    }

                    if  (action.equals("act.vec.fallo")) {
                        showMessageDialog(1104, "¡La verificación ha fallado!", "El código proporcionado no fue reconocido. Tal vez el código ingresado no es correcto, se ha vencido o ya fue utilizado.\n\nVerifique que ha ingresado correctamente su identidad y el código provisto.");
                    }

                    if  (action.equals("act.impman.ok")) {
                        // "imp" carries Base64 text; an empty decoded text shows no dialog.
                        String importStr = intent.getStringExtra("imp"),
                                strt = new String(Crypto.decodeBase64(importStr));

                        if (strt.length() > 0) showMessageDialog(0, "Importe recibido", strt);
                    }

                    if  (action.equals("act.impman.fallo")) {
                        showMessageDialog(0, "Problema con el importe", "No se reconoció el importe ingresado.");
                    }

                    if  (action.equals("act.salir")) {
                        // Ends the exit sequence started by question 1001: it dismisses the
                        // progress dialog, resets the service's exit flags and finishes the
                        // activity.
                        if (exitProgressDialog != null) exitProgressDialog.dismiss();

                        NetService2.disconnectDone = false;
                        NetService2.exitRequested = false;
                        NetService2.forcedFlag = false;
                        finish();
                    }

                } catch (Exception e) {}

            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, actionFilter);

        // Screens with pending work are reopened on start. An alarm in progress takes precedence
        // over geographic notices. A pending question returns early, so the panic viewer is not
        // stacked on top of it. Otherwise, a non-empty followedVehicle opens the panic viewer.
        if (NetService2.alarmLoopFlag == 1)
        {
            Intent i = new Intent(this, Activ_Alarma.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        else if (NetService2.geoRunning && NetService2.geoResponse == 0)
        {
            Intent iy = new Intent(this, Activ_GeoAvisos.class);
            iy.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(iy);
        }

        if (NetService2.questionPending && NetService2.questionStage == 0)
        {
            Intent it = new Intent(this, Activ_Pregunta.class);
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(it);
            return;
        }

        if (NetService2.followedVehicle.length() > 0)
        {
            Intent tit = new Intent(this, Activ_MovPan.class);
            tit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(tit);
        }
    }

    /**
     * claimLevel picks the title: 2 for claimed, 1 for negative, 0 for cancelled, and any other
     * value leaves the title empty. Id 1005 makes onResult clear the text and the pending
     * flag afterwards.
     */
    void showTripDetailMessage()
    {
        if (NetService2.lastDetailText.length() > 0)
        {
            int m = NetService2.claimLevel;

            showMessageDialog(1005, (m == 2) ? "Viaje reclamado" : ( (m == 1) ? "Viaje negativo" : ( (m == 0) ? "Viaje cancelado" : "")), NetService2.lastDetailText);
        }
    }

    /**
     * Read from the "NetService2" preferences, off by default; onPrepareOptionsMenu uses it for
     * the checked state of the TTS item.
     */
    boolean isTtsEnabled() {
        SharedPreferences Q2 = getSharedPreferences("NetService2", Context.MODE_PRIVATE);
        return Q2.getBoolean("Enable_TTS", false);
    }

    /**
     * Does nothing without a trip address. Otherwise it speaks the address and details through
     * NetService2.sendTts and shows them in dialog 1006.
     */
    void showTripDetails() {
        if (NetService2.getTripAddress().length() == 0) return;

        String addr = NetService2.getTripComments() + "\n" + formatAddress(NetService2.getTripExtras()).trim();

        NetService2.sendTts(this, NetService2.getTripAddress() + " \n " + addr);

        showMessageDialog(1006, "Datos del viaje", "Dirección:\n" + NetService2.getTripAddress() + "\n\nMensaje:\n" + addr + "\n\nHora:\n" + NetService2.getTripDate());
    }

    /**
     * Routes results by request code. 9999 is the TTS data check, which starts TTS on a pass and
     * otherwise offers install question 1008. 9998 is Bluetooth for Activ_Controladora. 1980 is
     * the Bluetooth retry. overlayRequestCode records the overlay answer, and 1202 is battery
     * optimisation. Codes not listed here are ignored.
     */
    void handleActivityResultCode(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 9999) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                NetService2.startTts(this);
            }
            else
            {
                showQuestionDialog(1008, "Problema con el servicio de texto a voz", "No fue posible iniciar el servicio de texto a voz. Tal vez se encuentre desactivado o no instalado. ¿Desea instalar o activar el servicio de texto a voz de Google?\n\nNota: Si lo tiene que instalar, es preferible hacerlo cuando esté conectado a una red Wi-Fi.");
            }
        }

        if (requestCode == 9998)
        {
            if (resultCode == RESULT_OK) startActivity(new Intent(this, Activ_Controladora.class));
            if (resultCode == RESULT_CANCELED) showMessageDialog(0, "Se necesita activar Bluetooth", "No se pudo activar Bluetooth en este dispositivo. Por favor, actívelo manualmente antes de ingresar a esta sección.");
        }

        // Any result other than RESULT_CANCELED retries. The retry checks the adapter again rather
        // than relying on the result code.
        if (requestCode == 1980 && resultCode != RESULT_CANCELED) {
            requestBluetoothThen(bluetoothCallback);
        }

        if ((requestCode == overlayRequestCode) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (Settings.canDrawOverlays(this)) {
                NetService2.overlayState = 1;
            }
            else {
                // Declined: clearing overlayCheckEnabled stops checkOverlayPermission from asking
                // again in this activity instance.
                overlayCheckEnabled = false;
            }
        }

        if ((requestCode == 1202) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!BatteryHelper.isIgnoringOptimizations(this))) {
            Toast.makeText(this, "CUIDADO: La optimización de batería sigue activa", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reprints the stored "ultTicket" after the Bluetooth permission and adapter steps; with no
     * stored ticket nothing happens. The slide is disabled only once the ticket is queued, and
     * updateStateViews re-enables it when NetService2.hasPendingWork turns false.
     */
    private void printSavedTicket()
    {
        final String savedTicket = context.getSharedPreferences("NetService2", Context.MODE_PRIVATE).getString("ultTicket", "");

        if (!savedTicket.isEmpty())
        {
            requestBluetoothPermissionsThen(()-> {
                requestBluetoothThen(() -> {
                    NetService2.queueEntry(savedTicket);
                    extraSlide.setEnabled(false);
                    extraSlide.setText("Imprimiendo...");
                });
            });
        }
    }

    void openUpdateActivity() {
        Intent updateIntent = new Intent(this, Activ_Actualizar.class);
        startActivity(updateIntent);
    }

    /**
     * Releases the lock only if it is held, but always drops the reference so acquireWakeLock can
     * create a new one; the keep-screen-on window flag is cleared too.
     */
    public void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            if (lock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Enabled when the board has entries; blinking (hasMessages) happens only while some entries
     * are unread and highlighting is on.
     */
    void updateCarteleraButton() {
        carteleraButton.setEnabled(messageBoard.count > 0);

        boolean blink = false;
        if (highlightButtons) {
            if ((messageBoard.count > 0) && (!messageBoard.read)) blink = true;
        }
        hasMessages = blink;
    }

    /**
     * Returns true only when fine or coarse location is granted and, from API 29, background
     * location is also granted or has already been asked about. Otherwise it shows a notice or a
     * permission request and returns false. Example on API 30 with coarse granted and background
     * missing: the first call shows dialog 1201 and returns false. A second call returns true
     * until updateDisplay clears backgroundLocationAsked.
     */
    boolean checkLocationPermissions() {
        int sdk = Build.VERSION.SDK_INT;

        if ((sdk >= Build.VERSION_CODES.M)
                && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // A due rationale means the permission was denied before, so the driver is sent to the
            // app settings through dialog 1200 instead of getting a new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessageDialog(1200, "Se necesitan permisos actualmente denegados", "Para utilizar GPS en esta aplicación (y por ende, estar en servicio en la central) debe expresamente autorizarlo.\nA continuación, diríjase a \"Permisos\" y habilite el permiso de ubicación.\nCuando lo haya autorizado, intente volver a activar GPS.");
                return false;
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showMessageDialog(1200, "Se necesitan permisos actualmente denegados", "Para utilizar GPS en esta aplicación (y por ende, estar en servicio en la central) debe expresamente autorizarlo.\nA continuación, diríjase a \"Permisos\" y habilite el permiso de ubicación.\nCuando lo haya autorizado, intente volver a activar GPS.");
                return false;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            return false;
        }

        // Ubicación en segundo plano (Android 10+)
        if ((sdk >= Build.VERSION_CODES.Q)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && !backgroundLocationAsked) {
            // Restarting the 300 s window here delays the periodic recheck in updateDisplay that
            // would re-arm this prompt.
            lastPermissionCheck = NetService2.now();
            showMessageDialog(1201, "¡Debe dar permisos de ubicación todo el tiempo!", "Para que la aplicación pueda obtener la ubicación del equipo aunque la pantalla esté apagada o se esté usando otra aplicación (Ej: Google Maps o Waze), permita a la aplicación acceder a la ubicación todo el tiempo.\n\nDebe marcar la opción \"Permitir todo el tiempo\" que aparecerá en la próxima pantalla.");
            backgroundLocationAsked = true;
            return false;
        }

        return true;
    }

    public void boton_limpiar(View view) {
        NetService2.tripsLoaded = false;
        startActivity(new Intent(this, Activ_Viajes.class));
    }

    /**
     * Sets the status button from free, charging, tariffActive and busyWithRoute. The zone icon
     * shows only while busy, and the chat icon only while busy on a trip that allows center chat.
     * In the meter case the screen switches to the fare panel and updateStateViews finishes the
     * layout. It always ends by refreshing the panic button, whose enabled state depends on free.
     */
    void updateStatusButton() {
        if (NetService2.free) {
            zoneIcon.setVisibility(View.INVISIBLE);
            chatIcon.setVisibility(View.INVISIBLE);

            if (NetService2.isCharging()) {
                statusButton.setBackgroundResource(R.drawable.button_highlight);
                statusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_free, 0, 0, 0);
                statusButton.setText("En cobro");
            } else {
                statusButton.setBackgroundResource(R.drawable.status_free);
                statusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_free, 0, 0, 0);
                statusButton.setText("Libre");
                updateStateViews();
            }
        } else {
            zoneIcon.setVisibility(View.VISIBLE);
            if (NetService2.chatCenterFlag) {
                chatIcon.setVisibility(View.VISIBLE);
            }

            if (NetService2.tariffActive) {
                if (NetService2.busyWithRoute) {
                    statusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_unavailable, 0, 0, 0);
                    statusButton.setBackgroundResource(R.drawable.status_unavailable);
                    statusButton.setText("No disponible");
                } else {
                    if (statusView.getVisibility() == View.VISIBLE) {
                        statusView.setVisibility(View.GONE);
                        amountLayout.setVisibility(View.VISIBLE);
                    }
                    updateStateViews();
                }
            } else {
                if (statusView.getVisibility() == View.GONE) {
                    statusView.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.GONE);
                }

                statusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_busy, 0, 0, 0);

                if (NetService2.busyWithRoute) {
                    statusButton.setBackgroundResource(R.drawable.status_unavailable);
                    statusButton.setText("No disponible");
                } else {
                    statusButton.setBackgroundResource(R.drawable.status_busy);
                    statusButton.setText("Ocupado");
                }
            }
        }

        updatePanicButton();
    }

    /**
     * A request counts as pending for 60 s after NetService2.positionRequestTime, and 0 means
     * there is none. Example: with the request stored 45 s ago this returns true; at 61 s it
     * returns false.
     */
    boolean isPositionRequestPending() {
        if (NetService2.positionRequestTime == 0L) {
            return false;
        }
        return NetService2.toSeconds(NetService2.now() - NetService2.positionRequestTime) <= 60L;
    }

    /**
     * Result 1 is the affirmative answer throughout. Several dialog ids double as notification
     * ids, so the matching system notification is cancelled when the dialog is answered.
     */
    @Override
    public void onResult(int id, int result) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Question 999 is the overlay prompt. Any answer other than yes sets overlayState to -1,
        // so checkOverlayPermission stops asking.
        if (id == 999) {
            if (result != 1) {
                NetService2.overlayState = -1;
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), overlayRequestCode);
            }
        } else if (id == 1001) {
            // Exit: both buttons are disabled so a second request cannot be made, and the service
            // is stopped. The "act.salir" broadcast later finishes the activity.
            if (result == 1) {
                sessionButton.setEnabled(false);
                exitButton.setEnabled(false);
                NetService2.exitRequested = false;
                exitProgressDialog = Crypto.createProgressDialog(this, "Saliendo del sistema", "Se está finalizando el sistema. Espere...");
                exitProgressDialog.show();
                NetService2.stopService(this);
            }
        } else if (id == 1009) {
            if (result == 1) {
                updateLoginState();
                openLogin(null, null);
            }
        } else if (id == 1004) {
            notificationManager.cancel(1004);
            NetService2.receivedMessage = "";
        } else if (id == 1011) {
            notificationManager.cancel(1011);
            NetService2.notificationText = "";
        } else if (id == 1015) {
            // 1015 is the received-position prompt, and its notification uses id 1008. A no clears
            // positionReceived. A yes converts the stored raw coordinates and opens them in a map
            // app.
            notificationManager.cancel(1008);

            if (result != 1) {
                NetService2.positionReceived = false;
                return;
            }

            GeoPoint receivedPoint = new GeoPoint();
            receivedPoint.set(NetService2.receivedLat, NetService2.receivedLon);
            float latitude = receivedPoint.getLatitude();
            float longitude = receivedPoint.getLongitude();

            try {
                NetService2.positionReceived = false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.buildNavigationUri(this, latitude, longitude, ""))));
            } catch (Exception e) {
                showMessageDialog(0, "¡No hay aplicaciones de mapas!", "¡Necesita instalar al menos una aplicación de mapas en este dispositivo!");
            }
        } else if (id == 1005) {
            notificationManager.cancel(1005);
            NetService2.tripDetailPending = false;
            NetService2.lastDetailText = "";
        } else if (id == 1017) {
            if (result == 0) {
                NetService2.tripStartRejected = true;
            }
            NetService2.tripStartQuestion = false;
            NetService2.tripStartAsked = false;
        } else if (id == 1002) {
            if (result == 1) {
                NetService2.gpsDisabledByUser = true;
                NetService2.disableGps(this);
                gpsCheckbox.setChecked(false);
            }
        } else if (id == 1003) {
            if (result == 1) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else if (id == 1007) {
            if (result == 1) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else if (id == 1010) {
            if (result == 1) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 0);
            }
        } else if (id == 1100) {
            notificationManager.cancel(1100);
            NetService2.gpsNoFixAlert = false;
        } else if (id == 1101) {
            notificationManager.cancel(1101);

            // Id 1101 asks whether the driver is still busy. Any answer other than 0 confirms it;
            // 0 frees the driver through changeTripStatus if still busy.
            if (result != 0) {
                NetService2.busyConfirmed = true;
                return;
            }

            if (!NetService2.free) {
                changeTripStatus();
            }
        } else if (id == 1008) {
            // If the Play Store package is installed, a market: link is used; otherwise the web
            // address of the same listing is used.
            if (result == 1) {
                String url;

                try {
                    getPackageManager().getPackageInfo("com.android.vending", 0);
                    url = "market://details?id=" + "com.google.android.tts";
                } catch (Exception e) {
                    url = "https://play.google.com/store/apps/details?id=" + "com.google.android.tts";
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(intent);
                } catch (Exception e) {
                    showMessageDialog(0, "¡No se pudo abrir el instalador!", "No ha sido posible iniciar el instalador de paquetes. Por favor, instale el Servicio de Texto dça voz manualmente.");
                }
            }
        } else if (id == 1103) {
            NetService2.alarmText = "";
        } else if (id == 1012) {
            if (result == 1) {
                NetService2.restartGps(this);
                showMessageDialog(0, "GPS en proceso de reinicio", "Se ha generado la solicitud para reiniciar el GPS. Espere un momento hasta que la señal de GPS se active.\n\nSi GPS queda activado, intente nuevamente pulsar el botón de posición. Si no funciona, pruebe apagando su equipo y vuelva a encenderlo.");
            }
        } else if (id == 1013) {
            if (result == 1) {
                startActivity(new Intent(this, Activ_GPS_Status.class));
            }
        } else if (id == 1102) {
            notificationManager.cancel(1102);
            NetService2.ttsProblemText = "";
        } else if (id == 1104) {
            showVerificationDialog();
        } else if (id == 1105) {
            if (result == 1) {
                NetService2.intermediatePending = true;
                extraSlide.setText("Espere...");
                extraSlide.setEnabled(false);
                sendIntermediate();
            }
        } else if (id == 1200) {
            openAppSettings();
        } else if (id == 1201) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0);
        } else if (id == 1018) {
            // Panic dialog: the pending flag and text are cleared for either answer, and a yes
            // opens the panic viewer.
            NetService2.panicAlertPending = false;
            NetService2.panicMessage = "";

            if (result == 1) {
                startActivity(new Intent(this, Activ_MovPan.class));
            }
        } else if (id == 1016) {
            if (result == 1) {
                openUpdateActivity();
                return;
            }

            showMessageDialog(0, "¡No lo olvide!", "Cuando sea posible, abra el menú de la aplicación y seleccione \"Actualizar aplicación ahora\"");
        } else if (id == 1106 && result == 1) {
            BatteryHelper.requestIgnoreOptimizations(this, 1202);
        }
    }

    /**
     * panicState 0 is idle: the button is enabled always when panicAlwaysEnabled is set, and
     * otherwise only while busy. States 1 and 2 show the "OK" and "OK+" acknowledgement states
     * with the button disabled. Any other value leaves the button as it is.
     */
    void updatePanicButton() {
        View view = panicButton;
        if (view != null) {
            int state = NetService2.panicState;

            if (state == 0) {
                view.setBackgroundResource(R.drawable.button_normal);
                panicButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                panicButton.setText("¡Pánico!");

                if (NetService2.panicAlwaysEnabled) {
                    panicButton.setEnabled(true);
                } else {
                    panicButton.setEnabled(!NetService2.free);
                }

                panicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panic, 0, 0, 0);
                return;
            }

            if (state == 1) {
                view.setBackgroundResource(R.drawable.button_highlight);
                panicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panic_ok, 0, 0, 0);
                panicButton.setText("OK");
                panicButton.setEnabled(false);
                return;
            }

            if (state == 2) {
                view.setBackgroundResource(R.drawable.button_highlight);
                panicButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panic_ok_plus, 0, 0, 0);
                panicButton.setText("OK+");
                panicButton.setEnabled(false);
            }
        }
    }

    /**
     * Radio ids 1 and 2 select either the trip address with the stored pickup point, or the
     * declared destination. The positive button's handler is replaced after show, so an empty
     * selection keeps the dialog open with a notice.
     */
    void showNavigationChoice() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text1 = new TextView(contextThemeWrapper);
        text1.setTextColor(Color.BLACK);
        Crypto.setHtmlText(text1, "Seleccione si desea ir a la dirección del pedido o si desea ir al destino declarado por el cliente:");
        linear.addView(text1);

        final RadioGroup rg = new RadioGroup(contextThemeWrapper);
        RadioButton rbOrigin = new RadioButton(contextThemeWrapper);
        RadioButton rbDestination = new RadioButton(contextThemeWrapper);

        rbOrigin.setText(NetService2.getTripAddress() + " (La dirección del pedido)");
        rbOrigin.setId(1);
        rbDestination.setText(NetService2.destinationAddress + " (El destino declarado)");
        rbDestination.setId(2);

        rg.addView(rbOrigin);
        rg.addView(rbDestination);

        linear.addView(rg);

        setMargins(rbOrigin, 0, 50, 0, 20);
        setMargins(rbDestination, 0, 20, 0, 50);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("¿Adónde vamos?");
        builder.setPositiveButton("¡Vamos!", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("Mejor no", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        AlertDialog ad = builder.create();
        ad.show();

        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = rg.getCheckedRadioButtonId();

                if (selectedId < 0) {
                    showMessageDialog(0, "Debe seleccionar una opción", "Por favor, seleccione una de las opciones disponibles.");
                    return;
                }

                String address;
                float latitude;
                float longitude;

                if (selectedId == 1) {
                    address = NetService2.getTripAddress();
                    latitude = NetService2.point.getLatitude();
                    longitude = NetService2.point.getLongitude();
                } else {
                    latitude = 0.0f;
                    address = "";
                    longitude = 0.0f;
                }

                if (selectedId == 2) {
                    address = NetService2.destinationAddress;
                    latitude = (float) NetService2.destinationLat;
                    longitude = (float) NetService2.destinationLng;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.buildNavigationUri(context, latitude, longitude, address)));
                    startActivity(intent);
                } catch (Exception e) {
                    showMessageDialog(0, "¡No hay aplicaciones de mapas!", "¡Necesita instalar al menos una aplicación de mapas en este dispositivo!");
                }
            }
        });
    }

    /**
     * claimState 0 shows "Reclamar" on both the claim button and the run slide; 1 shows
     * "Espere..." while the claim awaits an answer.
     */
    void updateClaimButton() {
        View view = claimButton;
        if (view != null) {
            int state = NetService2.claimState;

            if (state == 0) {
                view.setBackgroundResource(R.drawable.button_normal);
                claimButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                claimButton.setText("Reclamar");
                runSlide.setText("Reclamar");
                return;
            }

            if (state == 1) {
                view.setBackgroundResource(R.drawable.button_highlight);
                claimButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panic_ok, 0, 0, 0);
                claimButton.setText("Espere...");
                runSlide.setText("Espere...");
            }
        }
    }

    /**
     * Called every tick and on "act.posicion.gps.recibida"; positionPromptShown keeps this to one
     * prompt per received position.
     */
    void checkPositionReceived() {
        if (NetService2.positionReceived && !NetService2.positionPromptShown) {
            NetService2.positionPromptShown = true;
            showQuestionDialog(1015, "¿Mostrar la posición recibida ahora?", "La central acaba de enviarle una posición para que pueda verla en un mapa. ¿Desea verla ahora?");
        }
    }

    /**
     * When the service sets updateAvailable, update question 1016 appears once, guarded by
     * updatePromptShown. The button then reads "Mensaje" when chat is enabled, shows the alternate
     * background when updateAvailable is set, and is hidden otherwise.
     */
    void updateMessageButton() {
        if (NetService2.updateAvailable && !NetService2.updatePromptShown)
        {
            NetService2.updatePromptShown = true;

            showQuestionDialog(1016, "Necesita actualizar esta aplicación", "Hay una nueva actualización disponible para esta aplicación. ¿Desea actualizarla ahora?");
        }

        if (NetService2.chatEnabled) {
            messageButton.setText("Mensaje");
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setBackgroundResource(R.drawable.button_normal);
            return;
        }

        if (NetService2.updateAvailable)
        {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setBackgroundResource(R.drawable.button_highlight);
            return;
        }

        messageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Request 9999 is handled in handleActivityResultCode. If no activity can answer the check,
     * install question 1008 is offered directly.
     */
    void startTtsCheck() {
        try {
            Intent checkIntent = new Intent();

            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

            startActivityForResult(checkIntent, 9999);
        } catch (Exception ex)
        {
            showQuestionDialog(1008, "Problema con el servicio TTS", "No fue posible iniciar el servicio de texto a voz. Tal vez se encuentre desactivado o no instalado. ¿Desea instalar o activar el servicio de texto a voz de Google?\n\nNota: Si lo tiene que instalar, es preferible hacerlo cuando esté conectado a una red Wi-Fi.");
        }
    }

    public void updateChargeButton() {
        chargeButton.setEnabled(NetService2.loginState == 1);
    }

    /**
     * Clears the GPS caches so the immediate updateDisplay repaints everything, then restarts the
     * 500 ms loop, removing any queued run first.
     */
    void refreshUi() {
        resetGpsState();
        updateDisplay();
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 500L);
    }

    /**
     * Toggles between free and busy after four guards. It refuses for clock-controlled meters, for
     * an open claim while busy, for a trip assigned too recently (canInhibit), and for finishing
     * stage 2 without a session. Going free is announced by voice; going busy first sets the meter
     * to stage 1.
     */
    void changeTripStatus() {
        if (!NetService2.isPollingActive(context)) {
            showMessageDialog(0, "Cambio de estado no disponible", "El sistema no permite el cambio de estado porque está siendo controlado mediante el reloj.");
            return;
        }

        if (!NetService2.free && NetService2.claimState > 0) {
            showMessageDialog(0, "Tiene un reclamo aún vigente", "Aún tiene un reclamo pendiente para contestar. Por favor, espere a que el reclamo sea contestado. Ante cualquier inconveniente, comuníquese con la central.");
            updateStatusButton();
            return;
        }

        if (!NetService2.canInhibit(context)) {
            showMessageDialog(0, "Tiene un viaje recién asignado", "Se le ha asignado recientemente un viaje y aún es muy temprano para ponerse \"Libre\".\nSi tiene un inconveniente para cubrir el viaje asignado, por favor avise en la central.");
            updateStatusButton();
            return;
        }

        if ((NetService2.tripStage == 2) && (NetService2.loginState != 1)) {
            showMessageDialog(0, "No es posible finalizar el tarifador", "No ha sido posible terminar el tarifador. Por favor, verifique su conexión y su sesión, luego vuelva a intentarlo.");
            return;
        }

        NetService2.busyWithRoute = false;

        if (!NetService2.free)
            NetService2.sendFreeTts(getApplicationContext());
        else
            NetService2.setTarifadorStage(context, 1);

        // "free ^= true" flips the static flag and passes the new value on. Example: free true
        // becomes false, so setFreeState receives false and the driver becomes busy.
        NetService2.setFreeState(context, NetService2.free ^= true, false);

        updateStatusButton();
        NetService2.sendStatus();
    }

    String formatAddress(String addr)
    {
        return NetService2.parseTripDetails(addr);
    }

    /**
     * A start code always lets the slide through, because showStartCodeDialog checks the code
     * afterwards. Otherwise, when arrival at the address is required, the "domd" preference
     * decides, and its default of false blocks the start.
     */
    boolean canStartTrip()
    {
        if (!NetService2.startCode.isEmpty()) {
            return true;
        }

        if (NetService2.requireAddressArrival) {
            return getSharedPreferences("NetService2", Context.MODE_PRIVATE).getBoolean("domd", false);
        }

        return true;
    }

    /**
     * Options 1 to 3 are fixed. Options 4 and 5 appear only when their server texts exist, and
     * option 5 also needs extraClaimEnabled. A pending choice and text kept in NetService2 are
     * restored once and then cleared. The selected radio id is the reason code sent with the
     * claim.
     */
    void showClaimDialog() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text1 = new TextView(contextThemeWrapper);
        text1.setTextColor(Color.BLACK);
        text1.setText("¿Desea reclamar el pedido asignado a " + NetService2.getTripAddress() + "? ¡Verifique que se encuentre en ese domicilio y haya esperado un tiempo mínimo!");
        linear.addView(text1);

        TextView text2 = new TextView(contextThemeWrapper);
        text2.setTextColor(Color.BLACK);
        text2.setText("Seleccione a continuación el motivo de su reclamo:");
        linear.addView(text2);

        final RadioGroup rg = new RadioGroup(contextThemeWrapper);
        RadioButton rb1 = new RadioButton(contextThemeWrapper);
        RadioButton rb2 = new RadioButton(contextThemeWrapper);
        RadioButton rb3 = new RadioButton(contextThemeWrapper);

        rb1.setText("Estoy en la dirección, no sale nadie");
        rb1.setId(1);
        rb2.setText("No encuentro la dirección");
        rb2.setId(2);
        rb3.setText("Tengo problemas para cubrir el pedido");
        rb3.setId(3);

        rg.addView(rb1);
        rg.addView(rb2);
        rg.addView(rb3);

        if (!NetService2.extraClaimOption.isEmpty()) {
            RadioButton rb4 = new RadioButton(contextThemeWrapper);
            rb4.setText(NetService2.extraClaimOption);
            rb4.setId(4);
            rg.addView(rb4);
        }

        if (!NetService2.extraClaimOption2.isEmpty() && NetService2.extraClaimEnabled) {
            RadioButton rb5 = new RadioButton(contextThemeWrapper);
            rb5.setText(NetService2.extraClaimOption2);
            rb5.setId(5);
            rg.addView(rb5);
        }

        linear.addView(rg);

        final EditText edit = new EditText(contextThemeWrapper);
        edit.setHint("Opcional: Escriba aquí un texto para agregar al reclamo");
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(Color.GRAY);
        edit.setBackgroundResource(R.drawable.edit_background);
        linear.addView(edit);

        // Restaurar la selección pendiente
        int pendingOption = NetService2.pendingClaimOption;
        if (pendingOption != -1) {
            ((RadioButton) rg.findViewById(pendingOption)).setChecked(true);
            edit.setText(NetService2.pendingClaimText);
            NetService2.pendingClaimOption = -1;
            NetService2.pendingClaimText = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("¿Reclamar este pedido?");
        builder.setPositiveButton("Enviar reclamo", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("No reclamar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog ad = builder.create();
        ad.show();

        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = rg.getCheckedRadioButtonId();

                if (selectedId < 0) {
                    showMessageDialog(0, "Debe seleccionar una opción", "Por favor, seleccione una de las opciones disponibles.");
                    return;
                }

                NetService2.sendClaim(selectedId, edit.getText().toString());
                ad.dismiss();
            }
        });
    }

    void sendLocalBroadcast(Intent o)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(o);
    }

    /**
     * Loads the record with the given number and does nothing when it is missing or has no trip
     * id. "VRRecordC" is reset to -1 before anything else, so updateDisplay stops retrying this
     * record. A rating dialog appears only for trips with an address, without the extra
     * "NOCALIF"=1, and with rating enabled. The choice is sent as "tripId,rating|" plus the
     * Base64-encoded notes, and a listener waits for the matching reply.
     */
    void checkRatingForTrip(long tripNumber) {
        RecordDatabaseHelper.TripRecord trip = null;

        try {
            trip = new RecordDatabaseHelper(context, NetService2.driverNumber).getRecord(tripNumber);
        } catch (Exception erf) {
        }

        getSharedPreferences("NetService2", Context.MODE_PRIVATE).edit().putLong("VRRecordC", -1).apply();

        if ((trip == null) || (trip.tripId.isEmpty())) return;

        if (!trip.address.isEmpty() && !Crypto.extraOrDefault(trip.extras, "NOCALIF").equals("1") && NetService2.enabledRating)
        {
            if (ratingListener != null) MessageBroadcaster.getInstance().removeListener(ratingListener);

            final MainActivity activity = this;

            final RecordDatabaseHelper.TripRecord ratedTrip = trip;
            RatingDialogFragment crf = new RatingDialogFragment();

            crf.setListener((ratingReal, notes) -> {
                // Example: trip id "A12" rated 4 gives "A12,4|" followed by the Base64 encoding of
                // the notes text.
                String torec = ratedTrip.tripId + "," + ratingReal + "|" + Crypto.encodeBase64(notes.getBytes());
                NetService2.sendCalibrationCommand(activity.context, torec);
            });

            crf.setTitle("Calificar este viaje");
            crf.setSubtitle("¿Cómo evalúa el viaje de " + trip.address + "?");
            crf.restoreRatingData(false, 0, "");
            crf.show(getSupportFragmentManager(), "RatingDialog");

            ratingListener = (messages) -> {
                // Replies are CSV strings: field 2 must be "CHCAL", field 3 is the outcome and
                // field 4 a Base64 message. The activity checks are needed because the broadcaster
                // can deliver after this screen has closed.
                if (activity.isFinishing() || activity.destroyed || !NetService2.csvField(messages, 2).equals("CHCAL")) {
                    return;
                }

                // INTERR and ERR close the rating dialog and show the decoded server message; WOK
                // closes it and confirms with a toast. Each of these removes the listener, so
                // later replies are ignored.
                if (NetService2.csvField(messages,3).equals("INTERR"))
                {
                    DialogFragment ratingDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RatingDialog");

                    if (ratingDialog != null) {
                        ratingDialog.dismiss();
                    }

                    ConfirmDialogFragment.newInstance("¡No se pudo consultar la calificación!", new String(Crypto.decodeBase64(NetService2.csvField(messages,4))), true).show(activity.getSupportFragmentManager(), "custom_dialog");

                    MessageBroadcaster.getInstance().removeListener(activity.ratingListener);
                    return;
                }

                if (NetService2.csvField(messages,3).equals("ERR"))
                {
                    DialogFragment ratingDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RatingDialog");

                    if (ratingDialog != null) {
                        ratingDialog.dismiss();
                    }

                    ConfirmDialogFragment.newInstance("No es posible calificar este pedido", new String(Crypto.decodeBase64(NetService2.csvField(messages,4))), true).show(activity.getSupportFragmentManager(), "custom_dialog");

                    MessageBroadcaster.getInstance().removeListener(activity.ratingListener);
                    return;
                }

                if (NetService2.csvField(messages,3).equals("WOK"))
                {
                    DialogFragment ratingDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RatingDialog");

                    if (ratingDialog != null) {
                        ratingDialog.dismiss();
                    }

                    MessageBroadcaster.getInstance().removeListener(activity.ratingListener);

                    // runOnUiThread makes the toast run on the main thread, whichever thread
                    // delivers the message.
                    activity.runOnUiThread(() -> Toast.makeText(activity.context, "Se registró la calificación.", Toast.LENGTH_LONG).show());
                }
            };

            MessageBroadcaster.getInstance().addListener(ratingListener);
        }
    }

    public void setWindowBackground(int color)
    {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * Sends the typed identity and numeric code through NetService2.verifyDevice. The answer
     * returns as "act.vec.ok" or "act.vec.fallo", and answering the failure notice (1104) reopens
     * this form.
     */
    void showVerificationDialog() {
        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text1 = new TextView(this);
        text1.setTextColor(Color.BLACK);
        text1.setText("Ingrese a continuación sus datos y el código provisto por la central:");
        linear.addView(text1);

        final EditText editUser = new EditText(this);
        editUser.setHint("DNI o usuario");
        editUser.setTextColor(Color.BLACK);
        editUser.setHintTextColor(Color.GRAY);
        editUser.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        // Prefilled with the last identity used, so a retry after failure only needs a new code.
        editUser.setText(NetService2.lastVerifyUser);
        linear.addView(editUser);

        final EditText editCode = new EditText(this);
        editCode.setHint("Código");
        editCode.setTextColor(Color.BLACK);
        editCode.setHintTextColor(Color.GRAY);
        editCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editCode.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        editCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        linear.addView(editCode);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(linear);

        alert.setPositiveButton("Verificar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which)
                {
                    NetService2.verifyDevice(editUser.getText().toString(), editCode.getText().toString());
                }});

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        alert.show();
    }

    /**
     * Margins apply only when the view already has MarginLayoutParams; otherwise the call does
     * nothing. requestLayout makes the change take effect.
     */
    void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Shows the clean meter amount, the amount already added and the current total. It then stores
     * the difference between the typed final amount and the clean meter amount as the added sum.
     * Example: meter 1000 and final 1200 store 200. In group 1 a non-positive difference stores 0,
     * so typing 900 stores 0 instead of -100; other groups store the negative value.
     */
    void showAmountDialog() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text1 = new TextView(contextThemeWrapper);
        text1.setTextColor(Color.BLACK);
        Crypto.setHtmlText(text1,"Importe en tarifador (limpio, sin sumar): <br><b>$ " + NetService2.formatKm(NetService2.lastCostM) + "</b>");
        linear.addView(text1);

        TextView text0 = new TextView(contextThemeWrapper);
        text0.setTextColor(Color.BLACK);
        Crypto.setHtmlText(text0,"Importe sumado a este viaje: <br><b>$ " + NetService2.formatKm(NetService2.getTarifadorCostoSuma(this)) + "</b>");
        linear.addView(text0);

        TextView text2 = new TextView(contextThemeWrapper);
        text2.setTextColor(Color.BLACK);
        Crypto.setHtmlText(text2,"Importe total actual: <br><b>= $ " + NetService2.formatKm(NetService2.totalFare) + "</b>");
        linear.addView(text2);

        final EditText finalAmountEdit = new EditText(contextThemeWrapper);
        finalAmountEdit.setHint("Escriba el importe final aquí");
        finalAmountEdit.setTextColor(Color.BLACK);
        finalAmountEdit.setHintTextColor(Color.GRAY);
        finalAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        finalAmountEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789.-"));
        finalAmountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });

        linear.addView(finalAmountEdit);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("Indicar el importe del tarifador");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog ad = builder.create();

        finalAmountEdit.requestFocus();
        ad.show();

        Button bb = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String finalAmountText = finalAmountEdit.getText().toString().trim();

                NetService2.computeFare(context);

                // parseFloatOr returns the given Float.MAX_VALUE default for unparsable input, and
                // that value is treated as an invalid amount.
                float IMPORTE = Crypto.parseFloatOr(finalAmountText,Float.MAX_VALUE);

                if (IMPORTE == Float.MAX_VALUE)
                {
                    showMessageDialog(0, "Importe incorrecto","El importe ingresado es incorrecto o no válido.");
                    return;
                }

                ad.dismiss();

                float addedAmount = IMPORTE - NetService2.lastCostM;

                if ( (NetService2.groupId == 1) && (addedAmount <= 0) )
                {
                    NetService2.saveFare(context, 0);
                    return;
                }

                NetService2.saveFare(context, addedAmount);
            }
        });
    }

    /**
     * Sends the amount read from an external meter as typed, with digits, comma and dot allowed.
     * The service's answer arrives as "act.impman.ok" with Base64 text, or as "act.impman.fallo".
     */
    void showManualAmountDialog() {
        if (NetService2.loginState != 1)
        {
            showMessageDialog(0, "Debe iniciar sesión", "Inicie sesión para poder utilizar esta sección.");
            return;
        }

        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text7 = new TextView(this);
        text7.setTextColor(Color.BLACK);
        text7.setText("Ingrese el importe marcado por el reloj:");
        linear.addView(text7);

        final EditText edit7 = new EditText(this);
        edit7.setHint("Importe");
        edit7.setTextColor(Color.BLACK);
        edit7.setHintTextColor(Color.GRAY);
        edit7.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit7.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        edit7.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        edit7.setText("");

        linear.addView(edit7);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(linear);

        alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which)
                {
                    NetService2.sendImportManifest(edit7.getText().toString());
                }});

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResultCode(requestCode, resultCode, data);
    }

    /**
     * loadOsmdroidConfig runs before the layout is inflated and can hold onCreate for up to 30 s.
     * Portrait and landscape use different layout resources, chosen once at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadOsmdroidConfig();

        destroyed = false;

        lastPermissionCheck = NetService2.now();

        if ((getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT))
            setContentView(R.layout.activity_main);
        else
            setContentView(R.layout.activity_main_land);

        handleLoginCommandIntent();
        checkBatteryOptimization();

        NetService2.adjustVolume(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Item 9002 is added hidden; onPrepareOptionsMenu makes it visible when
        // manualAmountEnabled is set.
        menu.add(0,9002,0,"Cargar importe...");
        menu.findItem(9002).setVisible(false);
        menu.add(0, 9000, 0, "Supervisor...");

        return true;
    }

    /**
     * Repeats onStop's cleanup; a receiver already nulled by onStop is not unregistered twice. It
     * also removes the rating listener and saves overlayState under "_sys_superposicion_pantalla".
     */
    @Override
    protected void onDestroy() {
        releaseWakeLock();

        destroyed = true;

        SharedPreferences o = getSharedPreferences("NetService2", Context.MODE_PRIVATE);

        if (ratingListener != null)
        {
            MessageBroadcaster.getInstance().removeListener(ratingListener);
        }

        if (null != receiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        receiver = null;

        if (null != progressDialog) {
            progressDialog.dismiss();
        }

        progressDialog = null;

        if (null != activeDialog) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        o.edit().putInt("_sys_superposicion_pantalla", NetService2.overlayState).apply();

        NetService2.mainScreenStarted = false;
        super.onDestroy();
    }

    /**
     * Menu ids are the resource ids of the inflated menu, plus 9000 to 9002 added in code;
     * unmatched items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem v) {
        switch (v.getItemId()) {
            case R.id.menu_verify:
                showVerificationDialog();
                return true;
            case 9000:
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9998);
                return true;
            case 9001:
                NetService2.rideState.clear();
                startActivity(new Intent(this, Activ_Control.class));
                return true;
            case 9002:
                showManualAmountDialog();
                return true;
            case R.id.menu_update:
                openUpdateActivity();
                return true;
            case R.id.menu_about:
            {
                // versionCode 0 marks an unknown revision and suppresses the revision line.
                int versionCode;

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                    } else {
                        versionCode = 0;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionCode = 0;
                }

                String about = NetService2.getAppName(this) + " - Dependiente del Sistema Gael";
                about += "\n\nDiseñado para Compañía Demo por Juan Pérez.\nTodos los derechos reservados.\n";

                if (versionCode != 0) about += "\n\nRevisión del sistema: " + versionCode;
                about += ".11";
                about += "\nVersión de Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";

                showMessageDialog(0, "Acerca de la aplicación ", NetService2.aboutNote.length() > 0 ? about + "\n\n*" + NetService2.aboutNote + "*\n\n" : about);
                return true;
            }
            case R.id.menu_budget:
                startActivity(new Intent(this, Activ_Presupuesto.class));
                return true;
            case R.id.menu_settings:
                openAppSettings();
                return true;
            case R.id.menu_gps_status:
                startActivity(new Intent(this, Activ_GPS_Status.class));
                return true;
            case R.id.menu_fleet_map:
                startActivity(new Intent(this, Activ_MovFlota.class));
                return true;
            case R.id.menu_follow_panic:
                startActivity(new Intent(this, Activ_MovPan.class));
                return true;
            case R.id.menu_trip_list:
                if (NetService2.loginState == 1) {
                    startActivity(new Intent(this, Activ_ListaViajes.class));
                } else {
                    showMessageDialog(0, "Debe iniciar sesión", "Inicie su sesión para poder utilizar esta sección.");
                }
                return true;
            case R.id.menu_claim:
                if (NetService2.tripNumber.length() == 0)
                {
                    showMessageDialog(0, "¡No es posible reclamar!", "Solo es posible reclamar un pedido que sea de la central y que esté vigente en pantalla.");
                }
                else showClaimDialog();

                return true;
            case R.id.menu_clear_trip:
                refreshTripStatus();
                return true;
            case R.id.menu_share:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_SUBJECT, NetService2.getAppName(this));
                    intent.putExtra(Intent.EXTRA_TEXT, "Descargue la aplicación para choferes desde la siguiente dirección:\n\nhttp://www.empresa.example/choferes");

                    startActivity(Intent.createChooser(intent, "Seleccione el destino para compartir la aplicación"));
                } catch(Exception ignored)
                {
                    showMessageDialog(0, "¡No se pudo compartir!", "Ocurrió un error mientras se intentaba mostrar las opciones." );
                }

                return true;
            case R.id.menu_manual_ticket:
                showManualTicketDialog();
                return true;
            case R.id.menu_tts:
                if (!isTtsEnabled())
                {
                    startTtsCheck();
                }
                else
                {
                    NetService2.stopTts(this);
                    Toast.makeText(this, "El servicio de TTS (texto a voz) se ha desactivado", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_options:
                if (NetService2.loginState == 1) {
                    startActivity(new Intent(this, Activ_Usuarios.class));
                } else {
                    showMessageDialog(0, "Debe iniciar sesión", "Inicie su sesión para poder utilizar esta sección.");
                }
                return true;
            default:
                return super.onOptionsItemSelected(v);
        }
    }

    /**
     * Item 9001 is added the first time cardEnabled is set; from then on it is only disabled,
     * never removed, when the flag clears. The other items' visibility and titles follow
     * NetService2 flags each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean sound = isTtsEnabled();

        if (NetService2.updateAvailable) menu.findItem(R.id.menu_update).setVisible(true);

        menu.findItem(R.id.menu_tts).setChecked(sound);

        MenuItem op = menu.findItem(9001);
        if (op == null)
        {
            if (NetService2.cardEnabled) menu.add(0, 9001, 0, "Control de choferes en flota...");
        }
        else
            if (!NetService2.cardEnabled) op.setEnabled(false);

        op = menu.findItem(R.id.menu_manual_ticket);
        if (op != null) op.setVisible(NetService2.sendEnabled);

        op = menu.findItem(R.id.menu_trip_list);
        if (op != null) op.setVisible(NetService2.autoReconnect);

        op = menu.findItem(R.id.menu_fleet_map);
        if (op != null) {
            op.setTitle(NetService2.fleetMapLabel + "...");
            op.setVisible(NetService2.connecting);
        }

        op = menu.findItem(R.id.menu_clear_trip);
        if (op != null) {
            op.setVisible(NetService2.clearTripEnabled);
            op.setTitle(NetService2.clearTripLabel);
        }

        op = menu.findItem(R.id.menu_follow_panic);
        if (op != null) {
            op.setTitle(NetService2.followPanicLabel + "...");
            op.setVisible(NetService2.alarmOn);
        }

        menu.findItem(9002).setVisible(NetService2.manualAmountEnabled);

        return true;
    }

    /**
     * The login command is handled before super.onResume. Then the loop is restarted, the
     * mainScreenStarted flag raised, and the trip header, message button and login controls refreshed.
     */
    @Override
    public void onResume()
    {
        handleLoginCommandIntent();
        super.onResume();

        NetService2.adjustVolume(this);

        checkBatteryOptimization();

        refreshUi();
        NetService2.mainScreenStarted = true;

        updateTripData(NetService2.getTripAddress(), NetService2.getTripComments(), NetService2.getTripDate(), NetService2.getTripExtras());

        updateMessageButton();
        updateLoginState();
    }

    /**
     * initializeScreen runs on every start, so the receiver registered there pairs with onStop's
     * unregister.
     */
    @Override
    protected void onStart() {
        super.onStart();

        handleLoginCommandIntent();

        initializeScreen();
    }

    /**
     * Unregisters the receiver, closes dialogs, stops the refresh loop by removing every Handler
     * callback, and drops the wake lock; the next onStart sets everything up again.
     */
    @Override
    protected void onStop() {

        if (null != receiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        receiver = null;

        if (null != progressDialog) {
            progressDialog.dismiss();
        }

        progressDialog = null;

        updateLoginState();

        if (null != activeDialog) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        handler.removeCallbacksAndMessages(null);

        NetService2.mainScreenStarted = false;

        releaseWakeLock();
        super.onStop();
    }

    /**
     * Asks for the amount of a street trip recorded under "VRRecordQ", once the meter is off and
     * the driver is logged in. It skips when the record is missing or the dialog is already
     * showing. The listener saves the amount in the record and clears "VRRecordQ". For a positive
     * amount it sends a pipe-separated history line, optionally after printing or as a PDF ticket.
     */
    void maybeShowAmountDialog() {
        if (NetService2.tariffActive) return;

        if (NetService2.loginState != 1) return;

        long q = getSharedPreferences("NetService2", Context.MODE_PRIVATE).getLong("VRRecordQ", -1);

        if (q == -1) return;

        RecordDatabaseHelper.TripRecord trip = null;

        try {
            trip = new RecordDatabaseHelper(context, NetService2.driverNumber).getRecord(q);
        } catch (Exception erf) {
        }

        if (trip == null || trip.tripId.isEmpty()) return;

        if (getSupportFragmentManager().findFragmentByTag("AmountDialog") != null) return;

        AmountDialog amountDialog = new AmountDialog();

        // The ticket option is offered only when tickets are enabled and either a PDF route or a
        // printer exists.
        amountDialog.showTicketOption = (((NetService2.isTicketPdfEnabled(this)) || (hasBluetoothPrinter(context))) && (NetService2.ticketType > 0));
        amountDialog.message = "¿Cuál es el importe de este viaje de calle?";

        amountDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmountEntered(double amount, boolean takeTicket) {
                SharedPreferences Q2 = getSharedPreferences("NetService2", Context.MODE_PRIVATE);
                long recordId = Q2.getLong("VRRecordQ", -1);

                // Re-read at answer time; -1 means the record has already been handled and nothing
                // more is done.
                if (recordId == -1) return;

                RecordDatabaseHelper repo = new RecordDatabaseHelper(context, NetService2.driverNumber);
                final RecordDatabaseHelper.TripRecord record = repo.getRecord(recordId);
                record.amount = amount;
                repo.updateRecord(recordId, record);

                Q2.edit().putLong("VRRecordQ", -1).apply();

                if (amount > 0.0) {
                    String Grec = record.tripId + "|" + amount + "|" + NetService2.toDosTime(record.startedAt.getTime()) + "|" + NetService2.toDosTime(record.chargedAt.getTime()) + "|" + record.tripId + "|";

                    if (takeTicket)
                    {
                        Grec = Grec + "1";
                    }
                    else Grec = Grec + "0";

                    if (takeTicket)
                    {
                        ChoiceDialogFragment choiceDialog = ChoiceDialogFragment.newInstance(
                                "¿Cómo desea imprimir el ticket?",
                                "Usar la impresora térmica",
                                "Enviar un PDF al pasajero",
                                !hasBluetoothPrinter(context),
                                !NetService2.isTicketPdfEnabled(context));

                        final String finalGrec = Grec;
                        choiceDialog.setListener(new ChoiceDialogFragment.ChoiceListener() {
                            @Override
                            public void onFirstOption() {
                                try {
                                    DateFormat dateFormat = new SimpleDateFormat("'Fecha: 'dd/MM/yyyy HH:mm:ss", Locale.US);
                                    DateFormat E2 = new SimpleDateFormat("HH:mm:ss");

                                    String startText = E2.format(record.startedAt), endText = E2.format(record.chargedAt);

                                    EscPosPrinter printer = new EscPosPrinter((DeviceConnection) null, 203, 48f, 32);

                                    String label3 = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer,
                                            context.getApplicationContext().getResources().getDrawableForDensity(R.drawable.logo, DisplayMetrics.DENSITY_MEDIUM)) + "</img>" + "\n";

                                    if (!NetService2.stopLabel.isEmpty())
                                        label3 += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderAlignedText(NetService2.stopLabel, Paint.Align.CENTER, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                                    if (!NetService2.stopPrintLabel.isEmpty())
                                        label3 += "[C]" + Crypto.escapeForPrint(NetService2.stopPrintLabel);

                                    if (!NetService2.stopHeader.isEmpty())
                                        label3 += "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, Crypto.renderHtmlText(NetService2.stopHeader, Crypto.blockAlign, 24, Typeface.DEFAULT_BOLD)) + "</img>" + "\n";

                                    label3 += "[C]<u type='double'>" + dateFormat.format(new Date()) + "</u>\n";
                                    label3 += "[C]================================\n";
                                    label3 += "[C]" + Crypto.escapeForPrint(NetService2.serviceLabel) + "\n\n";

                                    if (NetService2.pendingCount > 0) {
                                        // Here the type row depends on whether the record has an
                                        // address, not on the current trip.
                                        String Xtip = !record.address.isEmpty() ? "PEDIDO REGISTRADO" : "VIAJE DE CALLE";
                                        label3 += "[L]" + Crypto.formatRow("<b>" + "TIPO:" + "</b>", Crypto.escapeForPrint(Xtip), 39) + "\n";
                                    }
                                    label3 += "[L]" + Crypto.formatRow("<b>" + NetService2.vehicleCaption + ":</b>", Crypto.escapeForPrint(NetService2.mvLabel.trim()), 39) + "\n";
                                    if (!NetService2.vehicleModel.isEmpty()) label3 += "[L]" + Crypto.formatRow("<b>VEHICULO:</b>", Crypto.escapeForPrint(NetService2.vehicleModel), 39) + "\n";
                                    if (!NetService2.vehiclePlate.isEmpty()) label3 += "[L]" + Crypto.formatRow("<b>PATENTE:</b>", Crypto.escapeForPrint(NetService2.vehiclePlate), 39) + "\n";
                                    if (!NetService2.driverFullName.isEmpty()) label3 += "[L]" + Crypto.formatRow("<b>CHOFER:</b>", Crypto.escapeForPrint(NetService2.driverFullName), 39) + "\n";
                                    // The origin row uses the record's address and is printed
                                    // only for a recorded trip when pendingCount is 2.
                                    if (!record.address.isEmpty() && NetService2.pendingCount == 2) label3 += "[L]" + Crypto.formatRow("<b>ORIGEN:</b>", Crypto.escapeForPrint(record.address), 39) + "\n";

                                    SharedPreferences F = getSharedPreferences("NetService2", Context.MODE_PRIVATE);

                                    // The times come from the record, but they are printed only
                                    // when a meter start date is stored.
                                    if (F.getLong("Tarifador_FechaInicio", 0) != 0) {
                                        label3 += "[L]<b>" + "HORA INICIO:" + "</b>[R]" + startText + "\n";
                                        label3 += "[L]<b>" + "HORA FIN:" + "</b>[R]" + endText + "\n";
                                    }

                                    label3 += Crypto.escapeForPrint(NetService2.footerText);

                                    // Always two decimals, after which a trailing ".00" is
                                    // removed. With a dot separator, 1500 prints as "1500" while
                                    // 1500.5 prints as "1500.50".
                                    DecimalFormat df = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(Locale.US));
                                    df.setMaximumFractionDigits(2);
                                    df.setMinimumFractionDigits(2);

                                    label3 += "[C]--------------------------------\n" +
                                            "[L]<font size='big'>" + "A PAGAR:" + "</font>\n" +
                                            "[R] <font size='big'>$ " + df.format(record.amount).replace(".00", "") + "</font>\n" +
                                            "[C]--------------------------------\n" +
                                            "[C]Gracias por viajar con nosotros\n" +
                                            "[C]================================";

                                    F.edit().putString("ultTicket", label3).apply();

                                    Toast.makeText(context, "Enviando a impresora...", Toast.LENGTH_SHORT).show();
                                    NetService2.queueEntry(label3);
                                } catch (Exception e) {
                                    Log.w("MainActivity", e);
                                }
                            }

                            @Override
                            public void onSecondOption() {
                                // The PDF route sends the same history line, which already carries
                                // the ticket flag 1.
                                NetService2.sendTicketHistory(context, finalGrec);
                            }
                        });

                        choiceDialog.show(getSupportFragmentManager(), "dialog_ticket_viaje_terminado");
                        return;
                    }

                    NetService2.sendTicketHistory(context, Grec);
                }
            }
        });

        // Replaces the generic question when the record has an address.
        if (!trip.address.isEmpty()) amountDialog.message = "¿Cuál es el importe del viaje de " + trip.address + "?";

        amountDialog.show(getSupportFragmentManager(), "AmountDialog");
    }

    /**
     * Question 1003: a yes opens the system location settings.
     */
    public void showGpsOffDialog() {
        showQuestionDialog(1003, "GPS está apagado", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                "GPS está apagado porque el equipo no está ajustado en modo de \"Alta precisión\" ¿Desea corregir ese ajuste ahora?" :
                "No se pudo activar GPS porque está apagado. ¿Desea encenderlo ahora?");
    }

    public void pickRingtone(View v)
    {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Seleccione un tono de notificación");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE));

        startActivityForResult(intent, 5);
    }

    void showGpsPoorAccuracy() {
        if (NetService2.gpsPoorFixAlert) {
            showMessageDialog(1100, "Se está recibiendo una pobre precisión de la señal de GPS", "Por favor, coloque el equipo cerca del torpedo o parabrisas del vehículo, o de una forma que su equipo obtenga la mejor vista al cielo posible.\nRecuerde activar Wi-Fi y activar el modo de alta precisión para obtener la unicación asistida si aún no lo ha hecho.\n\nSi se ha retirado del servicio, recuerde cerrar sesión y salir del sistema.");
        }
    }

    void showGpsProblem() {
        showMessageDialog(1100, "Problema con la ubicación", "No se ha podido leer la ubicación actual del equipo. Intente apagar el GPS del equipo y vuelva a encenderlo para que el sistema verifique el estado de GPS.");
    }

    /**
     * Compares the typed digits with NetService2.startCode as strings, so leading zeros count. A
     * match closes the dialog and starts the meter with setStatusFree; a mismatch keeps the dialog
     * open.
     */
    void showStartCodeDialog() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text1 = new TextView(contextThemeWrapper);
        text1.setTextColor(Color.BLACK);
        text1.setText("Este viaje requiere un código de inicio. Solicite al pasajero dicho código e ingréselo a continuación:");
        linear.addView(text1);

        final EditText edit = new EditText(contextThemeWrapper);
        edit.setHint("Escriba el código aquí");
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(Color.GRAY);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        linear.addView(edit);

        TextView text2 = new TextView(contextThemeWrapper);
        text2.setTextColor(Color.BLACK);
        text2.setText("Nota: El pasajero puede ver el código en la lista de sus pedidos o como un mensaje de nuestros bots.");
        linear.addView(text2);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("Solicite el código de inicio al pasajero");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog ad = builder.create();
        ad.show();
        edit.requestFocus();

        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edit.getText().toString().equals(NetService2.startCode)) {
                    showMessageDialog(0, "Código incorrecto", "El código ingresado es incorrecto. Por favor, verifique lo ingresado y vuelva a intentarlo.");
                    return;
                }

                ad.dismiss();
                setStatusFree();
            }
        });
    }

    void showGpsLost() {
        if (NetService2.gpsNoFixAlert) {
            showMessageDialog(1100, "Se ha perdido la señal de GPS", "Intente colocar el equipo cerca del torpedo o parabrisas del vehículo, o de una forma que su equipo obtenga la mejor vista al cielo posible.\nSi tiene activado el ahorro de energía recuerde DESACTIVARLO ya que hará que se pierda la señal independientemente de la ubicación o posición del equipo.\n\nSi se ha retirado del servicio, recuerde cerrar sesión y salir del sistema.\n\nSi continúa con problemas, consulte en la central quienes lo asistirán con posibles soluciones.");
        }
    }

    void resetGpsState() {
        lastGpsState = -1;
        gpsUiState = -1;
        gpsTick = 0;
        lastGpsStatusText = "-1";
        lastGpsDetailText = "-1";
    }

    /**
     * The PendingIntent goes through TaskStackBuilder with MainActivity's parent stack, so opening
     * from the notification rebuilds the back stack. Notification id 1 replaces any earlier one
     * posted with the same id.
     */
    public void showNotification(View view) {
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification).setContentTitle("¡Nuevo viaje!")
                .setSound(defaultUri).setContentText("Ha recibido los datos del viaje otorgado.");

        Intent intent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder.setAutoCancel(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Shown once per service request, because busyReminderPending is cleared, and only while state
     * changes are allowed. Minutes use integer division, so 905 s shows 15.
     */
    void showBusyReminder() {
        if (NetService2.isPollingActive(context) && NetService2.busyReminderPending) {
            NetService2.busyReminderPending = false;
            showQuestionDialog(1101, "¿Aún sigue \"Ocupado\"?", "Han pasado " + NetService2.busyElapsedSeconds / 60 + " minutos desde que se puso \"Ocupado\" ¿Aún sigue en ese estado?\n\nSi contesta \"No\", el sistema lo pondrá \"Libre\".");
        }
    }

    /**
     * The per-tick body, called every 500 ms by updateRunnable and once by refreshUi. It handles
     * pending rating or amount dialogs, the screen-on mode, the panic ticker, one-shot service
     * messages, button enabling and blinking, and the alert icon. It refreshes the status button
     * on change and handles the GPS panel last, returning early when no locator exists.
     */
    void updateDisplay() {
        SharedPreferences prefs = getSharedPreferences("NetService2", Context.MODE_PRIVATE);

        // Calificación o importe pendiente del último viaje
        if (NetService2.loginState == 1) {
            // A pending rating ("VRRecordC") is handled before a pending amount ("VRRecordQ") and
            // waits while the meter is at stage 2. The amount dialog opens only when neither
            // dialog is already present.
            if (prefs.getLong("VRRecordC", -1L) != -1L) {
                if (NetService2.tripStage != 2) {
                    checkRatingForTrip(prefs.getLong("VRRecordC", -1L));
                }
            } else if (prefs.getLong("VRRecordQ", -1L) != -1L) {
                RatingDialogFragment ratingDialog = (RatingDialogFragment) getSupportFragmentManager().findFragmentByTag("RatingDialog");
                AmountDialog amountDialog = (AmountDialog) getSupportFragmentManager().findFragmentByTag("AmountDialog");

                if (ratingDialog == null && amountDialog == null) {
                    maybeShowAmountDialog();
                }
            }
        }

        updatePositionButtonText();

        // Mantener la pantalla encendida según la configuración
        if (NetService2.keepScreenOnMode > 0) {
            // Mode 1 keeps the screen on only while busy and mode 2 always. With mainScreenStarted
            // false, meaning the screen is stopped, the lock is released whatever the mode.
            if (NetService2.mainScreenStarted) {
                if (NetService2.keepScreenOnMode == 1) {
                    if (NetService2.free) {
                        releaseWakeLock();
                    } else {
                        acquireWakeLock();
                    }
                }

                if (NetService2.keepScreenOnMode == 2) {
                    acquireWakeLock();
                }
            } else {
                releaseWakeLock();
            }
        }

        if (NetService2.panicList.isEmpty()) {
            tripTicker.setVisibility(View.GONE);
        } else {
            int panicCount = NetService2.getPanicCount();
            // A single panic shows the driver's name; more than one shows the count.
            String panicText = panicCount > 1 ? "Hay " + panicCount + " móviles en pánico" : NetService2.getPanicName(0) + " está en pánico";
            tripTicker2.setText(panicText);
            tripTicker.setVisibility(View.VISIBLE);
        }

        boolean noPrintError = NetService2.lastDriverText.isEmpty();
        String detailText = "";

        // Service messages are shown once and then cleared, so the next tick does not reopen them.
        if (!noPrintError) {
            showMessageDialog(0, "Problema para imprimir", NetService2.lastDriverText);
            NetService2.lastDriverText = "";
        }

        if (!NetService2.attentionMessage.isEmpty()) {
            showMessageDialog(0, "Atención", NetService2.attentionMessage);
            NetService2.attentionMessage = "";
        }

        checkPositionReceived();

        if (NetService2.panicAlertPending) {
            showPanicDialog();
        }

        if (!NetService2.isConnected()) {
            stopsButton.setEnabled(false);
            chargeButton.setEnabled(false);
        }

        if (isSessionActive()) {
            hasPendingTrip = NetService2.pendingTripCount > 0;
        }

        updateStateViews();

        // A claim needs a connection, an active session, a busy state with a trip address, no
        // claim already open, and no panic in progress.
        boolean claimAllowed = NetService2.isConnected() && isSessionActive() && !NetService2.free && NetService2.getTripAddress().length() > 0
                && NetService2.claimState == 0 && NetService2.panicState == 0;
        claimButton.setEnabled(claimAllowed);
        startSlide.setEnabled(true);

        // While the session is active, one more call after a highlighted phase restores the
        // default background. While it is inactive, the button keeps alternating.
        if (isSessionActive() && sessionBlinkState == 1) {
            updateSessionButtonBlink();
        }

        if (!isSessionActive()) {
            updateSessionButtonBlink();
        }

        toggleBlinkPhase();

        // Every 300 s the background-location flag is cleared and permissions are checked again,
        // which may reopen a prompt.
        if (NetService2.toSeconds(NetService2.now() - lastPermissionCheck) >= 300L) {
            lastPermissionCheck = NetService2.now();
            backgroundLocationAsked = false;
            checkLocationPermissions();
        }

        updateTripData(NetService2.getTripAddress(), NetService2.getTripComments(), NetService2.getTripDate(), NetService2.getTripExtras());

        // Icono de chat con la central
        if (NetService2.getUnreadChatCount(context) > 0L) {
            // Unread center chat makes the icon alternate between two images on each tick.
            boolean previousPhase = chatBlinkPhase;
            chatBlinkPhase = !previousPhase;

            if (!previousPhase) {
                chatIcon.setImageResource(R.drawable.chat_icon_blink);
            } else {
                chatIcon.setImageResource(R.drawable.chat_icon);
            }
        } else if (NetService2.chatCenterFlag) {
            // Without unread messages, the resting image is restored if the blink left the other
            // one showing.
            chatIcon.setVisibility(View.VISIBLE);

            if (chatBlinkPhase) {
                chatIcon.setImageResource(R.drawable.chat_icon);
                chatBlinkPhase = false;
            }
        } else {
            chatIcon.setVisibility(View.GONE);
        }

        // Icono de alerta: 0 oculto, 1 parpadea, 2 fijo, 3 alarma sonando
        int newAlertState;
        if (NetService2.alertText.length() > 0) {
            if (NetService2.alertActive) {
                newAlertState = 2;
            } else {
                newAlertState = 1;
            }
        } else {
            newAlertState = 0;
        }

        // A sounding alarm overrides the text-based states.
        if (NetService2.alertActive && NetService2.alarmSounding) {
            newAlertState = 3;
        }

        // Visibility for states 0 and 2 changes only on a transition; states 1 and 3 are animated
        // on every tick below.
        if (alertIconState != newAlertState) {
            alertIconState = newAlertState;

            if (newAlertState == 0) {
                alertIcon.setVisibility(View.GONE);
            }

            if (alertIconState == 2) {
                alertIcon.setVisibility(View.VISIBLE);
            }
        }

        if (alertIconState == 1) {
            if (alertBlinkPhase) {
                alertIcon.setVisibility(View.INVISIBLE);
            } else {
                alertIcon.setVisibility(View.VISIBLE);
            }

            alertBlinkPhase ^= true;
        }

        // State 3 alternates two images. When it ends, alertIconFlash triggers a single restore of
        // the default image.
        if (alertIconState == 3) {
            alertIconFlash = alertBlinkPhase;
            alertIcon.setVisibility(View.VISIBLE);

            if (alertIconFlash) {
                alertIcon.setImageResource(R.drawable.alert_flash);
            } else {
                alertIcon.setImageResource(R.drawable.alert_icon);
            }

            alertBlinkPhase ^= true;
        } else if (alertIconFlash) {
            alertIcon.setImageResource(R.drawable.alert_icon);
            alertIconFlash = false;
        }

        // Status codes: 0 busy, 1 free, 2 busy with route, 3 charging. Later checks win, so free
        // while charging gives 3. updateStatusButton runs only when the code changes.
        int statusState = NetService2.free ? 1 : 0;

        if (NetService2.busyWithRoute) {
            statusState = 2;
        }

        if (NetService2.isCharging()) {
            statusState = 3;
        }

        if (statusState != lastStatusState) {
            updateStatusButton();
            lastStatusState = statusState;
        }

        if (NetService2.chatEnabled) {
            hasUnreadMessages = NetService2.getUnreadMessageCount(context) > 0L;
        }

        // Parpadeo de botones con novedades
        if (hasMessages) {
            // Blink pattern shared by the three buttons. With the phase true, the alternate
            // background is set and the phase flips to false, so false means the alternate is on
            // screen. When blinking stops, that case restores the default background and the phase
            // returns to true.
            if (carteleraBlinkPhase) {
                carteleraButton.setBackgroundResource(R.drawable.button_highlight);
            } else {
                carteleraButton.setBackgroundResource(R.drawable.button_normal);
            }

            carteleraBlinkPhase ^= true;
        } else {
            if (!carteleraBlinkPhase) {
                carteleraButton.setBackgroundResource(R.drawable.button_normal);
            }

            carteleraBlinkPhase = true;
        }

        if (hasUnreadMessages) {
            if (messageBlinkPhase) {
                messageButton.setBackgroundResource(R.drawable.button_highlight);
            } else {
                messageButton.setBackgroundResource(R.drawable.button_normal);
            }

            messageBlinkPhase ^= true;
        } else {
            if (!messageBlinkPhase) {
                messageButton.setBackgroundResource(R.drawable.button_normal);
            }

            messageBlinkPhase = true;
        }

        if (hasPendingTrip) {
            if (pendBlinkPhase) {
                chargeButton.setBackgroundResource(R.drawable.button_highlight);
            } else {
                chargeButton.setBackgroundResource(R.drawable.button_normal);
            }

            pendBlinkPhase ^= true;
        } else {
            if (!pendBlinkPhase) {
                chargeButton.setBackgroundResource(R.drawable.button_normal);
            }

            pendBlinkPhase = true;
        }

        // Estado del GPS
        GpsLocator locator = NetService2.locator;

        // No locator: the disabled view is drawn once, guarded by gpsUiState, and the method
        // returns, skipping everything that needs the locator.
        if (locator == null) {
            if (gpsUiState != 0) {
                gpsCheckbox.setChecked(false);
                lastGpsStatusText = "-1";
                lastGpsDetailText = "-1";
                gpsStatusText.setText("GPS desactivado");
                gpsDetailText.setText("");
                positionButton.setEnabled(false);
                stopsButton.setEnabled(false);
                gpsLayout.setBackgroundResource(R.drawable.gps_panel_off);
                gpsUiState = 0;
                lastGpsState = -1;
                gpsTick = 0;
            }

            return;
        }

        int gpsState = locator.getGpsState();

        // Only every fourth tick checks the provider; an unavailable provider is reported as state
        // 254, GPS off.
        if (gpsTick == 0 && !NetService2.locator.isProviderAvailable()) {
            gpsState = 254;
        }

        int tick = gpsTick;

        if (tick == 3) {
            gpsTick = 0;
        } else {
            gpsTick = tick + 1;
        }

        String extraInfo;

        if (NetService2.gpsExtraInfo.length() > 0) {
            extraInfo = NetService2.gpsExtraInfo;
        } else {
            extraInfo = "";
        }

        // States from 240 up are non-fix states (253 blocked, 254 off, 255 waiting), so while
        // logged in the position button is enabled only below 240.
        if (lastGpsState != gpsState && NetService2.loginState == 1) {
            positionButton.setEnabled(gpsState < 240);
        }

        String statusText;

        if (gpsState == 0) {
            statusText = "Buscando señal...";
        } else {
            statusText = "";
        }

        if (gpsState < 240 && NetService2.isConnected() && NetService2.loginState == 1) {
            int freeFlag = NetService2.free ? 1 : 0;

            if (!positionButton.isEnabled()) {
                positionButton.setEnabled(true);
            }

            if (freeFlag != positionButtonState) {
                positionButtonState = freeFlag;

                // The position button's alternate background marks a free driver with no extra GPS
                // info.
                if (NetService2.free && extraInfo.length() == 0) {
                    positionButton.setBackgroundResource(R.drawable.button_position_free);
                } else {
                    positionButton.setBackgroundResource(R.drawable.button_normal);
                }
            }
        }

        if (gpsState == 1) {
            statusText = "Ubicación asistida";
        }

        if (gpsState == 2 || gpsState == 3 || gpsState == 4) {
            statusText = gpsState == 4 ? "GPS externo activado" : "GPS activado";

            // An accuracy value of 100 or more, as reported by GpsLocator, adds "(Baja precisión)"
            // to the status text.
            if ((int) NetService2.locator.getAccuracy() >= 100) {
                statusText = statusText + " (Baja precisión)";
            }
        }

        if (gpsState == 255) {
            statusText = "Espere...";
        }

        // The blocked and off states show no detail line; every other state shows the extra info
        // text.
        if (gpsState == 253) {
            statusText = "GPS bloqueado";
        } else if (gpsState == 254) {
            if (gpsCheckbox.isChecked()) {
                gpsCheckbox.setChecked(false);

                if (NetService2.locator != null) {
                    NetService2.notifyGpsOff(this);
                }
            }

            statusText = "GPS apagado";
        } else {
            detailText = extraInfo;
        }

        // The panel background changes only on a state change. 0 (searching) gets one look, 1 to
        // 239 (a fix) another, and anything else, including 240 and up, gets the disabled look.
        if (gpsState != lastGpsState) {
            if (gpsState == 0) {
                gpsLayout.setBackgroundResource(R.drawable.gps_panel_searching);
            } else if (gpsState >= 1 && gpsState < 240) {
                gpsLayout.setBackgroundResource(R.drawable.gps_panel_fix);
            } else {
                gpsLayout.setBackgroundResource(R.drawable.gps_panel_off);
            }
        }

        // After a null-locator period (gpsUiState 0) or a reset, the checkbox and the
        // GPS-dependent buttons are switched back on once.
        if (gpsUiState != 1) {
            gpsCheckbox.setChecked(true);
            stopsButton.setEnabled(true);
            positionButton.setEnabled(true);
        }

        if (!lastGpsStatusText.equals(statusText)) {
            gpsStatusText.setText(statusText);
            lastGpsStatusText = statusText;
        }

        if (!lastGpsDetailText.equals(detailText)) {
            gpsDetailText.setText(detailText);
            lastGpsDetailText = detailText;
            // The position background depends on this text, so clearing positionButtonState forces
            // it to be chosen again on the next tick.
            positionButtonState = -1;
        }

        gpsUiState = 1;
        lastGpsState = gpsState;
    }

    public void dismissMessageDialog(int id) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (dialog != null) ((DialogFragment) dialog).dismissAllowingStateLoss();
    }

    void toggleBlinkPhase() {
        if (togglePhase != 0) {
            togglePhase = 0;
            return;
        }
        togglePhase = 1;
    }

    void sendIntermediate() {
        NetService2.sendIntermediate();
    }

    /**
     * Alternates on each call. A non-zero phase restores the default background and sets the phase
     * to 0. From 0, the highlighted background is set only when connected, without a driver code
     * and without forcedFlag, and the phase becomes 1.
     */
    void updateSessionButtonBlink() {
        if (sessionBlinkState != 0) {
            sessionButton.setBackgroundResource(R.drawable.button_normal);
            sessionBlinkState = 0;
            return;
        }

        if (NetService2.isConnected() && NetService2.getDriverCode().length() == 0 && !NetService2.forcedFlag) {
            sessionButton.setBackgroundResource(R.drawable.button_highlight_alt);
        }

        sessionBlinkState = 1;
    }

    public void openChat() {
        Intent chattention = new Intent(this, Activ_Chat.class);
        startActivity(chattention);
    }

    /**
     * Disables the session-dependent buttons, then enables them by loginState. States 0 and 2 mean
     * not logged in, and the label depends on the connection and the login token. State 3 means
     * logging in. State 1 means logged in, with the vehicle code in the label. For states 0 and 2
     * with a connection and a non-empty login token, the session label is left as it was.
     */
    public void updateLoginState() {
        Button chsesbut = findViewById(R.id.cerrsesbut);
        Button claimbtn = findViewById(R.id.claimbtn);
        Button panicbtn = findViewById(R.id.panicbtn);
        Button budgetbtn = findViewById(R.id.budgetbtn);
        Button statusbtn = findViewById(R.id.statusbtn);

        SlideView swipeHcm = findViewById(R.id.swipeHcm);
        SlideView swipeFV = findViewById(R.id.swipeFV);

        claimbtn.setEnabled(false);
        panicbtn.setEnabled(false);
        budgetbtn.setEnabled(false);
        statusbtn.setEnabled(false);

        updateChargeButton();

        if ((NetService2.loginState == 0) || (NetService2.loginState == 2)) {
            if (positionButton.isEnabled()) positionButton.setEnabled(false);
            if (stopsButton.isEnabled()) stopsButton.setEnabled(false);

            if (!NetService2.isConnected()) {
                chsesbut.setText("Conectando con el servidor...");
                chsesbut.setEnabled(false);
            } else if (NetService2.getLoginToken().length() == 0) {
                chsesbut.setEnabled(true);
                chsesbut.setText("Iniciar sesión");
            }
        }

        if (NetService2.loginState == 3) {
            chsesbut.setText("Iniciando sesión...");

            if (positionButton.isEnabled()) positionButton.setEnabled(false);
            if (stopsButton.isEnabled()) stopsButton.setEnabled(false);

            chsesbut.setEnabled(false);
        }

        if (NetService2.loginState == 1) {
            chsesbut.setText("Cerrar sesión (" + NetService2.getVehicleCode() + ")");
            chsesbut.setEnabled(true);
            budgetbtn.setEnabled(true);
            statusbtn.setEnabled(true);
            zoneIcon.setEnabled(true);
            stopsButton.setEnabled(true);
            updatePanicButton();
            updateClaimButton();
            updateStatusButton();
        }
    }

    /**
     * With a recent request still pending, it only explains the delay. States 0 (searching) and
     * 255 (waiting) offer a GPS restart (1012). Any other state sends the position, after a
     * warning for 254 (off) or 253 (blocked). Without a locator nothing happens.
     */
    void requestPosition() {
        if (isPositionRequestPending())
        {
            showMessageDialog(0,"¡Hay una solicitud de posición pendiente!", "Se está enviando la solicitud de posición pero nuestro sistema aún no la ha recibido.\nEsta operación debería durar solo un instante, pero si demora mucho más es posible que sea por problemas de conectividad de su equipo. Si está conectado a una red Wi-Fi desconéctese de ella y vuelva a intentarlo. Las redes Wi-Fi públicas no suelen tener buena señal en paradas.");
            return;
        }

        GpsLocator locator = NetService2.locator;

        if (locator != null)
        {
            int gpsState = locator.getGpsState();

            if ((gpsState != 0) && (gpsState != 255))
            {
                if  (gpsState == 254) showMessageDialog(0, "GPS está apagado", "Por favor, encienda el GPS de su equipo para enviar su posición actual.");

                if  (gpsState == 253) showMessageDialog(0, "GPS está bloqueado", "Su equipo tiene bloqueado el GPS para el sistema. Por favor, vea la sección de ajustes y permita a esta aplicación el acceso a GPS.");

                NetService2.sendCurrentPosition(this);
                updatePositionButtonText();
                return;
            }

            showQuestionDialog(1012, "¿Reiniciar GPS?", "Su GPS no está recibiendo buena señal en este momento. Si usted se encuentra llegando a una parada, sería conveniente intentar reiniciar el GPS de su equipo.\n\n¿Desea intentar reiniciar el GPS ahora? Si tiene otras aplicaciones que estén accediendo al GPS ahora (Ejemplo: Mapas), ciérrelas ahora para que esta acción se realice correctamente.\n\nNOTA: Haga esta operación si se encuentra a cielo abierto. La señal se recuperará en poco tiempo si se restableció normalmente.");
        }
    }

    /**
     * Returns true when the meter may start now. With a start code, it opens the code dialog,
     * which starts the meter itself, and returns false.
     */
    boolean requestStartCodeIfNeeded() {
        if (NetService2.startCode.isEmpty()) {
            return true;
        }

        showStartCodeDialog();
        return false;
    }

    /**
     * Puts every main button on the default background; does nothing when highlightButtons is off.
     */
    void updateButtonBackgrounds() {
        if (!highlightButtons) return;

        resetButtonBackground(chargeButton);
        resetButtonBackground(exitButton);
        resetButtonBackground(messageButton);
        resetButtonBackground(panicButton);
        resetButtonBackground(claimButton);
        resetButtonBackground(sessionButton);
        resetButtonBackground(carteleraButton);
        resetButtonBackground(budgetButton);
        resetButtonBackground(positionButton);
        resetButtonBackground(stopsButton);
    }

    /**
     * Shown when the trip was too short. Option 1 asks the service to redispatch the trip; option
     * 2 records "irr"="1" and advances the meter. The positive handler is attached after show, so
     * an empty choice keeps the dialog open.
     */
    void showPriceDifferenceDialog2() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text2 = new TextView(contextThemeWrapper);
        text2.setTextColor(Color.BLACK);
        text2.setText("La distancia o el tiempo de viaje es muy corto para que el pedido se considere válidamente cubierto. ¿Desea pasar el viaje de "+NetService2.getTripAddress()+"?");
        linear.addView(text2);

        final RadioGroup rg = new RadioGroup(contextThemeWrapper);
        final RadioButton[] rb = new RadioButton[7];

        rb[0] = new RadioButton(contextThemeWrapper);
        rb[1] = new RadioButton(contextThemeWrapper);

        rb[0].setText("Sí, quisiera pasar el viaje");
        rb[0].setId(1);
        rb[1].setText("No, mi viaje está bien, proceder a cobrarlo");
        rb[1].setId(2);

        rg.addView(rb[0]);
        rg.addView(rb[1]);

        linear.addView(rg);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("¿Necesita pasar el viaje a otro móvil?");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("No tomar acciones", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog ad1 = builder.create();
        ad1.show();

        Button bb = ad1.getButton(AlertDialog.BUTTON_POSITIVE);
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = rg.getCheckedRadioButtonId();

                if (selectedId < 0) {
                    showMessageDialog(0, "Debe seleccionar una opción", "Por favor, seleccione una de las opciones disponibles.");
                    return;
                }

                if (selectedId == 1) {
                    NetService2.sendRedespacho();
                }

                if (selectedId == 2) {
                    NetService2.addTripNote("irr", "1");

                    advanceTripStatus();
                }

                ad1.dismiss();
            }
        });
    }

    void resetButtonBackground(Button button) {
        button.setBackgroundResource(R.drawable.button_normal);
    }

    /**
     * m is the result of NetService2.checkAlarmThreshold, and 0 means no discrepancy. On confirm,
     * the decision is recorded through addTripNote under "avt", "imp", "pres", "t" and an
     * optional "msj" before the meter advances.
     */
    void showPriceDifferenceDialog(int m) {
        if (m == 0) return;

        // Con resultado 3 o 4 no se permite cobrar lo tarifado
        boolean tariffBlocked = (m == 3) || (m == 4);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

        LinearLayout linear = new LinearLayout(contextThemeWrapper);
        linear.setBackgroundColor(Color.WHITE);
        linear.setOrientation(LinearLayout.VERTICAL);

        TextView text2 = new TextView(contextThemeWrapper);
        text2.setTextColor(Color.BLACK);

        String rText = "El importe tarifado difiere significativamente del importe presupuestado. Por favor <u><b>controle</b></u> los valores y responda la acción a tomar.<br><br>";

        rText += "Origen: " + NetService2.getTripAddress() + "<br>";
        rText += "Destino declarado: " + NetService2.destinationAddress + "<br><br>";

        rText += "Importe tarifado: <b>$ " + NetService2.formatKm(NetService2.totalFare) + "</b><br>";
        rText += "Importe presupuestado: <b>$ " + NetService2.formatKm((float) NetService2.estimatedFare) + "</b><br>";

        rText += "<br>¿Cuál es la acción a tomar?";

        Crypto.setHtmlText(text2, rText);
        linear.addView(text2);

        final RadioGroup rg = new RadioGroup(contextThemeWrapper);
        final RadioButton[] rb = new RadioButton[7];

        rb[0] = new RadioButton(contextThemeWrapper);
        rb[1] = new RadioButton(contextThemeWrapper);

        String rT = "Cobrar lo presupuestado al cliente ($ " + NetService2.formatKm((float) NetService2.estimatedFare) + ")";

        rb[0].setText(rT);
        rb[0].setId(1);

        rT = "Cobrar lo tarifado ($ " + NetService2.formatKm(NetService2.totalFare) + ")";

        if (tariffBlocked) rT = "(No permitido ahora) " + rT;

        rb[1].setText(rT);
        rb[1].setId(2);

        if (tariffBlocked) rb[1].setEnabled(false);

        rg.addView(rb[0]);
        rg.addView(rb[1]);

        linear.addView(rg);

        if (!tariffBlocked) {
            TextView text3 = new TextView(contextThemeWrapper);
            text3.setTextColor(Color.BLACK);

            rText = "Tenga en cuenta que si selecciona cobrar lo tarifado, el pedido será marcado como IRREGULAR y estará sujeto a una revisión posterior que puede hacer que la empresa revierta su elección.";

            Crypto.setHtmlText(text3, rText);
            linear.addView(text3);
        }

        final EditText edit = new EditText(contextThemeWrapper);
        edit.setHint("Opcional: Escriba aquí un texto para dejar asentado el motivo de su elección.");
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(Color.GRAY);
        edit.setBackgroundResource(R.drawable.edit_background);

        linear.addView(edit);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(contextThemeWrapper);

        builder.setView(linear);

        builder.setTitle("Aviso de diferencias en importe");
        builder.setPositiveButton("Proceder con la acción", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        builder.setNegativeButton("No tomar acciones", new DialogInterface.OnClickListener()
                {@Override
                 public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog ad2;
        ad2 = builder.create();
        ad2.show();

        Button bb = ad2.getButton(AlertDialog.BUTTON_POSITIVE);
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = rg.getCheckedRadioButtonId();

                if (selectedId < 0) {
                    showMessageDialog(0, "Debe seleccionar una opción", "Por favor, seleccione una de las opciones disponibles.");
                    return;
                }

                // Registrar la decisión tomada
                NetService2.addTripNote("avt", "1");
                NetService2.addTripNote("imp", String.valueOf(NetService2.totalFare));
                NetService2.addTripNote("pres", String.valueOf(NetService2.estimatedFare));

                // Option 1 forces the fare to the estimate; option 2 keeps the metered amount and
                // only records t=1. Example: with 1800 metered, a 1200 estimate and option 1, t=0
                // is stored and saveFareForced(1200) runs.
                if (selectedId == 1) {
                    NetService2.addTripNote("t", "0");
                    NetService2.saveFareForced(context, (float) NetService2.estimatedFare);
                }

                if (selectedId == 2)
                    NetService2.addTripNote("t", "1");

                if (edit.getText().toString().trim().length() > 0)
                    NetService2.addTripNote("msj", Crypto.encodeBase64(edit.getText().toString().trim().getBytes()));

                // Advances for either option, moving the meter to charging; cancelling the dialog
                // leaves the stage unchanged.
                advanceTripStatus();

                ad2.dismiss();
            }
        });
    }
}
