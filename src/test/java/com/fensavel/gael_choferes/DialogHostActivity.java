package com.fensavel.gael_choferes;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Test host for the dialogs: an AppCompat activity that records MessageDialog results.
public class DialogHostActivity extends AppCompatActivity implements MessageDialog.ResultListener {
    int lastId = -1, lastResult = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResult(int requestId, int resultVal) {
        lastId = requestId;
        lastResult = resultVal;
    }
}
