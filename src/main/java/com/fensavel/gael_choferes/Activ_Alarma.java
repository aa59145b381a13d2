package com.fensavel.gael_choferes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ng.max.slideview.SlideView;

public class Activ_Alarma extends AppCompatActivity {

    //region === Elementos ===

    private BroadcastReceiver receiver = null;

    int blinkCounter = 0;

    Handler handler = new Handler();

    PowerManager powerManager = null;

    PowerManager.WakeLock wakeLock = null;

    boolean canVibrate; //<- Define si detectó que el equipo está en 'Modo silencioso' para activar la vibración

    Vibrator vibrator; //<- El objeto para controlar la vibración

    Button dismissButton;

    SlideView slideView;

    TextView messageText;

    //Tintineo cada 500 milisegundos
    private Runnable blinkRunnable = new Runnable(){
        public void run() {

            if (blinkCounter % 4 == 1){
                if (canVibrate)vibrator.vibrate(150);
                if (NetService2.tariffLevel == 0) slideView.setBackgroundResource(R.drawable.button_highlight); else dismissButton.setBackgroundResource(R.drawable.button_highlight);
            }
            else if (blinkCounter % 4 == 3){
                if (canVibrate)vibrator.vibrate(300);
                if (NetService2.tariffLevel == 0) slideView.setBackgroundResource(R.drawable.button_highlight_alt); else dismissButton.setBackgroundResource(R.drawable.button_highlight_alt);
            }
            else {
                dismissButton.setBackgroundResource(R.drawable.button_normal);
                slideView.setBackgroundResource(R.drawable.button_normal);
            }

            blinkCounter++;

            handler.postDelayed(this, 500);    // se repite cada 0.5 segundos
        }
    };

    //endregion === Elementos ===

    // ======== Rutina que detecta si el equipo está en modo 'Silencioso' o 'Vibración' =========

    boolean isSilentMode(){
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
        }
        return false;
    }

    //region === Rutina responsable de asignar el color de fondo de la ventana ===
    public void setWindowColor(int newColor){
        getWindow().getDecorView().setBackgroundColor(newColor);
    }
    //endregion === Rutina responsable de asignar el color de fondo de la ventana ===

    void dismissAlarm(Context context){
        NetService2.alarmCode = "";
        NetService2.alarmLoopFlag = 0;
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(1006);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    //region === Eventos del ciclo de vida ===

    //> ============== onCreate =============

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setWindowColor(Color.WHITE);
        setContentView(R.layout.activity_alarma);

        //region === Para mostrar la ventana, aunque el celular esté bloqueado ===

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "com.fensavel.gael_choferes.Activ_Alarma:__alarma_wakelock__");
        wakeLock.acquire(60000); //<- IMPORTANTE: No olvidar liberarlo con el evento onDestroy()
        //<- NOTA: En caso de que algo salga mal, está limitado a 60 segundos

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        dismissButton = findViewById(R.id.dismissalarmButton);
        slideView = findViewById(R.id.slideView);
        if (NetService2.tariffLevel == 0) {
            dismissButton.setVisibility(View.GONE);
            slideView.setVisibility(View.VISIBLE);
        }
        else {
            dismissButton.setVisibility(View.VISIBLE);
            slideView.setVisibility(View.GONE);
        }
        messageText = findViewById(R.id.alarma_mensaje);
        if (NetService2.alarmCode.length() == 0) NetService2.alarmCode = "¡Ha recibido una alarma desde la central!";
        messageText.setText(NetService2.alarmCode);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlarm(Activ_Alarma.this);
            }
        });
        slideView.setOnSlideCompleteListener(new SlideView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideView slideView) {
                dismissAlarm(Activ_Alarma.this);
            }
        });
        //endregion

        //region === Para hacer vibrar el equipo ===
        blinkCounter = 0;
        this.handler.removeCallbacks(this.blinkRunnable); //<- Cancela el llamado anterior a blinkRunnable
        //Detecta cuando el celular está en modo 'Silencioso'
        if (canVibrate = isSilentMode()){
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        //Inicia el tintineo
        this.handler.postDelayed(this.blinkRunnable, 0);
        //endregion
    }

    //> ========= onDestroy =========

    @Override
    public void onDestroy() {
        super.onDestroy();
        //IMPORTANTE: Liberar el wakelock para no agotar la batería.
        if (wakeLock != null && wakeLock.isHeld())    wakeLock.release();
        wakeLock = null;
        if (canVibrate){
            vibrator.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    //Para desactivar el botón de regreso
    @Override
    public void onBackPressed() {

    }

}
