/*
 * Shows NetService2.debugLog as a scrollable log on a black background and appends text carried by
 * "act.debug.supervisor" local broadcasts. The receiver lives from onCreate to onDestroy, so text
 * keeps arriving while the activity is paused or stopped.
 */
package com.fensavel.gael_choferes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_Controladora extends AppCompatActivity {
    TextView logView;
    Button clearButton;
    BroadcastReceiver logReceiver;
    IntentFilter logFilter = new IntentFilter();

    public void setWindowColor(int bgcolor){
        (Activ_Controladora.this).getWindow().getDecorView().setBackgroundColor(bgcolor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supervisor);
        setWindowColor(Color.BLACK);

        clearButton = (Button)findViewById(R.id.supervisorBorrar);
        logView = (TextView)findViewById(R.id.supervisorLog);

        // The stored log fills the view first; after that, broadcasts only append, so earlier text
        // appears only if it was kept in debugLog.
        logView.setText(NetService2.debugLog);
        logView.setMovementMethod(new ScrollingMovementMethod());

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both the shared log and the view keeps a reopened screen from showing
                // the removed text.
                NetService2.debugLog = "";
                logView.setText("");
            }
        });

        logFilter.addAction("act.debug.supervisor");
        logReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("act.debug.supervisor")) {
                    // The appended text is the "dbgSupervisor" extra of the broadcast.
                    String extra = intent.getStringExtra("dbgSupervisor");
                    logView.append(extra);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, logFilter);
    }

    @Override
    protected void onDestroy(){
        // Unregistered only here, matching the single registration in onCreate.
        if(logReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        logReceiver = null;
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }
}
