/*
 * Drives the update screen: a tap downloads the update package in the background, shows live
 * progress, and on success opens the system package installer on the saved file. The status field
 * chooses which of four layouts bindViews shows. download() sets status to 1, starts a
 * DownloadTask that reports success or failure as local broadcasts, and starts a thread that sends
 * a progress tick every 50 ms while status stays 1. The receiver set up in registerStatusReceiver
 * turns those broadcasts into status changes and redraws. Status survives recreation through the
 * saved instance state.
 */
package com.fensavel.gael_choferes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import download.FileDownloader;

public class Activ_Actualizar extends AppCompatActivity {

    //region === Elementos ===

    BroadcastReceiver miReceiver;

    /**
     * Declared volatile because the progress thread's loop reads it while the receiver changes it
     * on the main thread; that loop ends once status leaves 1.
     */
    volatile int status = 0; //<- 0: Sin progreso. 1: Descargando. 2: Terminó de descargar. 3: Error.
    private Handler handler = new Handler();
    Context miContext = this;
    public IntentFilter intentFilter = new IntentFilter();
    /**
     * Prevents a second registration of miReceiver, since registration is attempted in both
     * onCreate and onResume; onDestroy clears it.
     */
    boolean receiverRegistered = false;
    Button updateButton, installButton;
    ProgressBar progressBar;
    TextView downloadTitleText, percentText, progressCountText, titleText, messageText;


    //endregion === Elementos ===

    //region === Rutinas de interface visual ===

    void refresh(){
        bindViews();
        // Progress text is only updated during a download; the other states keep what bindViews
        // set.
        if (status == 1) updateProgressText();
    }

    void bindViews(){

        // Views are looked up again on every call, so the view fields are filled before any branch
        // uses them.
        findViewsAndApply();

        // Each branch sets the visibility of the progress views for its own state; a status
        // outside 0 to 3 only resets the button backgrounds.
        if (status == 0){
            //region • Ventana para comenzar la descarga
            progressBar.setVisibility(View.GONE);
            downloadTitleText.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            progressCountText.setVisibility(View.GONE);
            installButton.setVisibility(View.GONE);
            updateButton.setEnabled(true);

            titleText.setText("Iniciar actualización");

            messageText.setText("Presione el botón Actualizar para poder iniciar la actualización del sistema. " +
                    "Si llega a tener inconvenientes para que la actualización se descargue a través de la red de datos móviles, " +
                    "le recomendamos intentarlo nuevamente conectando su equipo a Wi-Fi.\n\n" +
                    "NOTA: Si el sistema le solicita permisos para hacer esta actualización, por favor otórguelos (No se preocupe, la instalación de la aplicación es totalmente segura).");
            //endregion
        }
        else

        if (status == 1){
            //region • Ventana para cuando ya se inició la descarga de la actualización
            progressBar.setVisibility(View.VISIBLE);
            // Seeds the bar from the shared FileDownloader counters; updateProgressText keeps them
            // current on each progress tick.
            progressBar.setMax(FileDownloader.total);
            progressBar.setProgress(FileDownloader.progress);
            installButton.setVisibility(View.GONE);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openInstaller();
                }
            });
            downloadTitleText.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            progressCountText.setVisibility(View.VISIBLE);
            titleText.setText("Descargando...");
            messageText.setText("Se está realizando la actualización. Dependiendo de la velocidad de su conexión, este proceso " +
                    "suele durar unos segundos. Espere...");
            titleText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(false);
            //endregion
        }
        else

        if (status == 2){
            //region • Ventana para cuando ya terminó la descarga y comenzó la instalación
            progressBar.setVisibility(View.GONE);
            downloadTitleText.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            progressCountText.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            installButton.setVisibility(View.VISIBLE);
            // In the finished state the install button reopens the installer, so the user can
            // retry after allowing unknown sources.
            installButton.setOnClickListener(view -> openInstaller());
            titleText.setText("¿Tiene problemas para instalar?");
            messageText.setText("Toque el boton \"Instalar\" para instalar la actualización. " +
                    "Si su equipo le informa que la instalación está bloqueada, active la opción \"Orígenes desconocidos\" " +
                    "(O \"Fuentes desconocidas\") en su equipo así permite que la aplicación sea instalada. " +
                    "Siga los procedimientos indicados por su equipo para activar la opción.");
            //endregion
        }
        else

        if (status == 3){
            //region • Ventana de error
            progressBar.setVisibility(View.GONE);
            downloadTitleText.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            progressCountText.setVisibility(View.GONE);
            installButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            titleText.setText("Descarga fallida.");
            messageText.setText("No se pudo descargar la actualización. Verifique su conexión a Internet e inténtelo nuevamente.");
            //endregion
        }

        // Backgrounds are reset after every redraw, whichever branch ran.
        setButtonBackground(updateButton);
        setButtonBackground(installButton);
    }

    void findViewsAndApply(){
        progressBar = findViewById(R.id.progressBar);
        titleText = findViewById(R.id.activity_update_title2);
        messageText = findViewById(R.id.activity_update_mensaje);
        downloadTitleText = findViewById(R.id.actualizar_title);
        percentText = findViewById(R.id.actualizar_porcentaje);
        progressCountText = findViewById(R.id.actualizar_count);
        updateButton = findViewById(R.id.actualizar_button);
        installButton = findViewById(R.id.instalar_button);
    }

    public void updateProgressText(){

        findViewsAndApply();

        if (status == 1) downloadTitleText.setText("Descargando actualización...");

        if (FileDownloader.total > 0){
            // Integer division truncates, so 512 of 2048 shows 25%; with a total of 0, the
            // percentage is left as it was and only the raw count is shown.
            percentText.setText((FileDownloader.progress * 100 / FileDownloader.total) + "%");
        }
        if (FileDownloader.total > 0){
            progressCountText.setText(FileDownloader.progress + "/" + FileDownloader.total);
        }
        else {
            progressCountText.setText(String.valueOf(FileDownloader.progress));
        }
        progressBar.setMax(FileDownloader.total);
        progressBar.setProgress(FileDownloader.progress);
    }

    void setButtonBackground(Button button){
        button.setBackgroundResource(R.drawable.button_normal);
    }

    public void setWindowColor(int newColor){
        getWindow().getDecorView().setBackgroundColor(newColor);
    }

    //endregion === Rutinas de interface visual ===

    //region === Rutinas de intercambio de mensajes ===

    void registerStatusReceiver(){

        // Returning early keeps repeated lifecycle calls from adding the filter's actions again or
        // registering a second receiver.
        if (receiverRegistered) return;
        intentFilter.setPriority(1000);
        intentFilter.addAction("act.actual.cambio");
        intentFilter.addAction("act.actual.completa");
        intentFilter.addAction("act.actual.fallida");
        miReceiver = new BroadcastReceiver() {

            @Override public void onReceive(Context context, Intent intent) {
                try {
                    // LocalBroadcastManager delivers on the main thread, so refresh and
                    // openInstaller can touch views here even though the broadcasts are sent from
                    // worker threads.
                    String action = intent.getAction();

                    // The three actions are tested independently: cambio only redraws, while
                    // completa and fallida also set the final status.
                    if (action.equals("act.actual.cambio")) {
                        refresh();
                    }

                    if (action.equals("act.actual.completa")) {
                        // Status is set to 2 before refreshing, so the install layout is already
                        // showing behind the installer when it opens.
                        status = 2;
                        refresh();
                        openInstaller();
                    }

                    if (action.equals("act.actual.fallida")) {
                        status = 3;
                        refresh();
                    }

                } catch (Exception e) { e.printStackTrace(); };
            }
        };
        // Registered with the in-process manager, so only broadcasts sent through broadcastIntent
        // in this app reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(miReceiver, intentFilter);
        receiverRegistered = true;
    }

    void broadcastIntent(Intent intent){
        // Called from the download task and the progress thread; sendBroadcast queues the intent
        // and returns without waiting for the receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //endregion === Rutinas de intercambio de mensajes ===

    //region === Eventos y procedimientos ===

    public void openInstaller(){
        //Para Android 7 + se debe usar FileProvider para generar el Uri.
        File archivo = new File(miContext.getFilesDir() + "/gael_choferes.apk");
        // Expects the downloaded package as gael_choferes.apk in the app's internal files
        // directory, the file name that download() passes to the task.
        Intent intent;
        Uri fileUri;
        if ((Build.VERSION.SDK_INT>=24)){
            // The authority string must match the FileProvider declared for this app; the read-URI
            // grant lets the installer open the private file.
            fileUri = FileProvider.getUriForFile(this, "com.fensavel.gael_choferes.fileprovider", archivo);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Older versions accept a plain file URI and start the installer in a new task.
            fileUri = Uri.fromFile(archivo);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // If starting the installer throws, a short toast reports that it could not start, and
            // the screen stays as it is.
            startActivity(intent);
        }
        catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                        Toast.makeText(Activ_Actualizar.this, "¡No se pudo iniciar el instalador!", Toast.LENGTH_SHORT).show();
                 }
            });
        }

    }

    //endregion === Eventos y procedimientos ===

    //region === Descarga ===

    public void download(View view) {

        // From Android 8, the app needs the user's permission to install packages. Without it,
        // this opens that settings page for this package and returns, so the download starts only
        // on a later tap.
        if (Build.VERSION.SDK_INT >= 26) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s",
                                getPackageName()))), 1234);

                return;
            }
        }

        // An empty update URL in NetService2 makes the tap do nothing.
        if (NetService2.updateUrl.length() == 0) return;

        // Status must be 1 before the progress thread starts, or its loop would exit at once.
        status = 1;
        bindViews();

        // Clears the shared cancel flag, which an earlier download may have left set, before the
        // new one begins.
        FileDownloader.cancelled = false;
        // Passes the URL and the file name that openInstaller later looks for.
        new Activ_Actualizar.DownloadTask().execute(NetService2.updateUrl, "gael_choferes.apk");
        //Avisa el avance cada 50 ms mientras dura la descarga
        Thread progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Exits as soon as the receiver moves status to 2 or 3; the extra tick after the
                // loop gives one last redraw with the final counters.
                while (status == 1){
                    Intent intent = new Intent("act.actual.cambio");
                    broadcastIntent(intent);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent("act.actual.cambio");
                broadcastIntent(intent);
            }
        });

        progressThread.start();
    }

    private class DownloadTask extends AsyncTask<String, Integer, Void> {

        protected Void downloadApk(String... s){

            // Runs on the AsyncTask worker thread; the boolean result becomes a completa or
            // fallida broadcast instead of touching views here.
            if (FileDownloader.download(s[0], s[1], Activ_Actualizar.this)) {
                Intent intent = new Intent("act.actual.completa");
                broadcastIntent(intent);
            }
            else {
                Intent intent = new Intent("act.actual.fallida");
                broadcastIntent(intent);
            }
            return null;
        }

        @Override protected Void doInBackground(String... params) {
            return downloadApk(params);
        }

    }

    //endregion === Descarga ===

    //region === Eventos del ciclo de vida =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before refresh, which looks up its views.
        setContentView(R.layout.activity_actualizacion);

        setWindowColor(Color.BLACK);

        refresh();

        registerStatusReceiver();
    }

    @Override
    protected void onStop() {
        // Redraws for the current status as the screen leaves the foreground.
        refresh();
        super.onStop();
    }

    @Override
    protected void onPause() {
        refresh();
        super.onPause();
    }

    // The receiver stays registered while the screen is away, so a download that ends meanwhile still opens the installer
    @Override
    protected void onDestroy() {
        // Unregisters only if the receiver was registered, and clears the flag so a later
        // registerStatusReceiver call registers afresh.
        if (receiverRegistered) LocalBroadcastManager.getInstance(this).unregisterReceiver(miReceiver);
        receiverRegistered = false;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves status so a recreated screen shows the same state; FileDownloader's counters are
        // static and need no saving.
        outState.putInt("status", status);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, which is the start state.
            status = savedInstanceState.getInt("status");
            refresh();
        }
    }

    @Override
    protected void onResume() {
        // Usually does nothing because the flag is already set; it only matters if the receiver
        // was unregistered earlier.
        registerStatusReceiver();
        refresh();
        super.onResume();
    }

    //endregion === Eventos del ciclo de vida ===

}
