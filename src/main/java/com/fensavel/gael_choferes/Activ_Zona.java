package com.fensavel.gael_choferes;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/** Zone screen (MainActivity's zone icon, while busy): the driver specifies the zone and it goes to the central. */
public class Activ_Zona extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activ_zona);
        setTitle("Especificar la zona");
        final EditText zone = findViewById(R.id.zona_nombre);
        findViewById(R.id.zona_aceptar).setOnClickListener(v -> {
            if (zone.getText().toString().trim().length() == 0) return;
            NetService2.send("ZONE", NetService2.b64(zone.getText().toString().trim()));
            finish();
        });
    }
}
