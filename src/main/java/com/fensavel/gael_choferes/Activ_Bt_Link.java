/*
 * Screen that restarts Bluetooth linking with the supervisor and the vehicle diagnostic device,
 * and shows progress as dialogs. When the connect button is pressed, a worker thread closes both
 * NetService2 sockets and waits for their connected flags to clear. It then clears the stored
 * vehicle code and OBD address and starts the supervisor and automatic pairing. Progress comes
 * back as local broadcasts whose actions are registered in onCreate. The receiver turns each one
 * into a spinner message, an error dialog or an enable-Bluetooth request; on success it resets the
 * login state and closes the screen. All steps share one progressDialog field, which is created on
 * demand and reused until it is dismissed.
 */
package com.fensavel.gael_choferes;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_Bt_Link
        extends AppCompatActivity
        implements MessageDialog.ResultListener {


    /**
     * Dialogs raised on this screen are plain messages with is_question false, so their results
     * are ignored.
     */
    @Override
    public void onResult(int id, int result) {
    }

    Button connectButton;
    TextView notesView;


    /**
     * Runtime permissions that onCreate asks for with request code 0, only on Android 12 (API S)
     * and above.
     */
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };


    /**
     * Does nothing when no dialog exists. Nulling the field makes the next showProgress build a
     * fresh dialog.
     */
    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Shows a non-cancelable informational MessageDialog tagged msg_id_<id>. A dialog already
     * under that tag is dismissed and removed first, so two with the same id never stack. Every
     * caller here passes id 0, so a new error replaces the one on screen.
     */
    public void showMessage(int id, String messageTitle, String message) {
        MessageDialog frg;
        frg = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", messageTitle);
        args.putString("message", message);
        args.putInt("id", id);
        args.putInt("icon",icon);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        frg.setArguments(args);
        frg.setCancelable(false);
        frg.show(getSupportFragmentManager(), "msg_id_" + id);
        // icon is read once for this dialog and reset, so a value set before one call affects only
        // that call.
        icon = 0;
    }

    public void setWindowBackground(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older versions use
     * the single-argument form.
     */
    void setHtmlText(TextView textView, String text) {
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Shared spinner for every progress broadcast; null means none is showing.
     */
    ProgressDialog progressDialog = null;

    /**
     * Reuses the existing dialog, so repeated progress broadcasts change its message instead of
     * opening new dialogs. Callers call setMessage right after and rely on the field being
     * non-null on return.
     */
    void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Realizando vinculación automática");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    String pendingTitle = "";
    String pendingMessage = "";
    /**
     * Icon resource handed to the next showMessage, which resets it to 0 after use.
     */
    int icon = 0;

    Context context;

    BroadcastReceiver receiver;
    IntentFilter filter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dismissProgress();
        super.onCreate(savedInstanceState);
        // Kept so the receiver can check permissions against the activity rather than its own
        // context parameter.
        context = this;
        setContentView(R.layout.bt_activity);

        notesView = findViewById(R.id.notetext);

        setWindowBackground(Color.BLACK);

        setHtmlText(
                notesView, "<b><u>Notas:</u></b><br>" +
                "1- Si hay otro equipo conectado al dispositivo en este momento, desconéctelo antes de continuar. (Ej: Si su compañero tiene el teléfono aún conectado, solícitele que se desconecte antes de continuar). " +
                "<br> 2- Si el equipo le solicita confirmar la vinculación, acéptela tan pronto vea la notificación. " +
                "<br> 3- Si durante la conexión se solicita una contraseña para vincular, especifique <b>1234</b> para que el proceso finalice correctamente.");

        connectButton = findViewById(R.id.buttonConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polling for the sockets to close would block, so the whole sequence runs on a
                // named worker thread.
                new Thread(() -> {
                    NetService2.closePrimarySocket();
                    NetService2.closeSecondarySocket();
                    // Wait until both connections report closed, off the main thread so the screen keeps responding
                    while (NetService2.primaryConnected) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception err) {

                        }

                    }
                    // Checked only after the primary flag is false. Each loop sleeps 100 ms and
                    // keeps waiting while its flag stays true, so pairing starts only after both
                    // report closed.
                    while (NetService2.secondaryConnected) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception err) {

                        }
                    }
                    // Forgets the previous vehicle code and OBD address before the supervisor and
                    // auto-pairing start.
                    NetService2.activeVehicleCode = "";
                    NetService2.btMacObd = "";

                    NetService2.startBtSupervisor(Activ_Bt_Link.this);
                    NetService2.startAutoPair(Activ_Bt_Link.this);
                }, "Activ_Bt_Link-connect").start();
            }
        });

        // The receiver only gets actions added here. A new action string must be registered here
        // as well as handled below.
        filter.addAction("act.bt.scan.error.unsupported");
        filter.addAction("act.bt.uienable");
        filter.addAction("act.bt.scan.start");
        filter.addAction("act.bt.enabling.start");
        filter.addAction("act.bt.enabling.timeout");
        filter.addAction("act.bt.scan.scanning");
        filter.addAction("act.bt.notfound.c");
        filter.addAction("act.bt.notfound.o");
        filter.addAction("act.bt.device.pair.start");
        filter.addAction("act.bt.device.pair.failed");
        filter.addAction("act.bt.scan.success");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                // Each intent carries a single action, so at most one of these independent checks
                // matches.
                if (actionName.equals("act.bt.scan.error.unsupported")) {
                    showMessage(0, "No se pudo iniciar Bluetooth", "No ha sido posible realizar la vinculación. El equipo no posee Bluetooth o el adaptador no se encuentra disponible.");
                }
                if (actionName.equals("act.bt.scan.start")) {
                    // showProgress must come first because it creates the dialog when none exists.
                    showProgress();
                    progressDialog.setMessage("Iniciando búsqueda...");
                }
                if (actionName.equals("act.bt.enabling.start")) {
                    showProgress();
                    progressDialog.setMessage("Activando Bluetooth...");
                }
                if (actionName.equals("act.bt.uienable")) {
                    Intent enableBtIntent =
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // The enable request is launched only when BLUETOOTH_CONNECT is granted;
                    // otherwise this broadcast has no visible effect.
                    if (ContextCompat.checkSelfPermission(Activ_Bt_Link.this.context, Manifest.permission.BLUETOOTH_CONNECT) ==
                            PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(enableBtIntent, 1);
                    }
                }
                if (actionName.equals("act.bt.enabling.timeout")) {
                    dismissProgress();
                    showMessage(0, "No se pudo activar Bluetooth", "Un problema en el equipo impide activar el adaptador de Bluetooth. Apague su equipo, enciéndalo e inténtelo de nuevo.");
                }
                if (actionName.equals("act.bt.scan.scanning")) {
                    showProgress();
                    progressDialog.setMessage("Buscando los dispositivos requeridos por el sistema...");
                }
                if (actionName.equals("act.bt.notfound.o")) {
                    dismissProgress();
                    showMessage(0, "¡No se pudo encontrar el dispositivo de diagnóstico!", "No se ha podido encontrar el dispositivo de diagnóstico vehicular requerido. Asegúrese de encontrarse dentro del vehículo, y que el dispositivo esté funcionando e instalado.");
                }
                if (actionName.equals("act.bt.notfound.c")) {
                    dismissProgress();
                    showMessage(0, "¡No se pudo encontrar el supervisor!", "No se ha podido encontrar el supervisor requerido. Asegúrese de encontrarse dentro del vehículo, que no haya otro teléfono conectado a la unidad y vuelva a intentarlo.");
                }
                if (actionName.equals("act.bt.device.pair.start")) {
                    // Extra t picks the wording: 0 is the supervisor, 1 the diagnostic unit, and 2
                    // the name in extra tn. A missing extra gives -1, which falls back to a
                    // generic phrase. For example, t=2 with tn "OBD" shows "Vinculando con OBD
                    // ...".
                    int type = intent.getIntExtra("t", -1);

                    String typeName = "";

                    if (type == 0) typeName = "el supervisor";
                    if (type == 1) typeName = "la unidad de diagnóstico";
                    if (type == 2) typeName = intent.getStringExtra("tn") + " ";

                    if (typeName.isEmpty()) typeName = "(el dispositivo";

                    showProgress();
                    progressDialog.setMessage("Vinculando con " + typeName + "...");
                }
                if (actionName.equals("act.bt.device.pair.failed")) {

                    int type = intent.getIntExtra("t", -1);

                    String typeName = "";

                    // Each name ends with a space because the message joins it directly before "ha
                    // fallado".
                    if (type == 0) typeName = "el supervisor ";
                    if (type == 1) typeName = "la unidad de diagnóstico ";
                    if (type == 2) typeName = intent.getStringExtra("tn") + " ";

                    if (typeName.isEmpty()) typeName = " el dispositivo ";

                    String finalMessage = "La vinculación con " + typeName + "ha fallado. Intente nuevamente realizar la vinculacion, asegurándose de escribir la contraseña de vinculación (Normalmente \"1234\") así la vinculación se realiza correctamente.";

                    dismissProgress();
                    showMessage(0, "¡No se pudo vincular!", finalMessage);
                }
                // Success closes the spinner, sets NetService2.loginState to 0 and finishes this
                // screen.
                if (actionName.equals("act.bt.scan.success")) {
                    dismissProgress();
                    NetService2.loginState = 0;
                    finish();
                }
            }
        };
        // Registered once here and removed in onDestroy, so broadcasts are handled even while the
        // screen is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // API 31 is where BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist as runtime permissions, so
        // older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    0
            );
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and the reset after unregistering keep a second pass from unregistering
        // the same receiver twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        receiver = null;
        super.onDestroy();
    }

    /**
     * Pausing and stopping leave the receiver registered; only onDestroy removes it.
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
