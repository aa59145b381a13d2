/*
 * Billboard screen that lists the messages held in MessageStore. refreshList restores the store,
 * marks it read and copies each entry into a MatrixCursor. It then binds the cursor through a
 * SimpleCursorAdapter, where CarteleraBinder hides empty dates and renders bodies as HTML. The
 * act.cartelera.cambio broadcast triggers the same rebuild, but only between onStart and onStop,
 * while the receiver is registered. Tapping a row shares its title and body as plain text through
 * a chooser.
 */
package com.fensavel.gael_choferes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class Activ_Cartelera
extends AppCompatActivity {

    /**
     * Built with the activity as context when the object is constructed, before onCreate.
     */
    MessageStore store = new MessageStore(this);


    // Hides an empty date and renders the message body as HTML
    private class CarteleraBinder implements    SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor c, int colIndex) {
            // Column 4 is fecha; an empty string there means the stored date was 0.
            if(colIndex==4 && c.getString(colIndex).length()==0){
                view.setVisibility(View.GONE);
                return true;
            }

            if(colIndex==4){
                // A recycled row may have been hidden before
                view.setVisibility(View.VISIBLE);
            }

            // Column 3 is textoInferior, the message body. Returning true skips the adapter's
            // plain-text binding, while other columns return false and bind normally, including
            // the image resource id.
            if(colIndex==3){
                String payload = c.getString(colIndex);
                ((TextView) view).setText(Html.fromHtml(payload));
                return true;
            }
            return false;
        }

    }


    void refreshList() {
        String[] carteleraColsList = {"_id", "imagen", "textoSuperior", "textoInferior", "fecha"};
        MatrixCursor carteleraCursor = new MatrixCursor(carteleraColsList);

        // Reloads from storage on every refresh, then marks all messages read because they are now
        // on screen.
        store.restore();
        store.setRead(true);

        int n = store.size();

        // Position i is used both as _id and as the store index, and the click handler depends on
        // this to look up the same message.
        for (int i = 0; i < n; i++) {

            long date = store.getDate(i);
            String dateText = "";
            // A date of 0 leaves the text empty, which CarteleraBinder then hides.
            if (date != 0) {
                dateText = DateUtils.formatDateTime(getApplicationContext(), date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }

            carteleraCursor.addRow(new Object[]{
                    i,
                    R.drawable.object,
                    store.getTitle(i),
                    store.getMessage(i),
                    dateText
            });
        }

        String[] fromColumns = {"imagen", "textoSuperior", "textoInferior", "fecha"};
        int[] toViews = {R.id.imageView, R.id.clockText, R.id.cfText, R.id.hourText};

        SimpleCursorAdapter carteleraAdapter;
        // Each refresh builds a new adapter over a new cursor, replacing the previous ones.
        carteleraAdapter = new SimpleCursorAdapter(this, R.layout.billboard_listitem, carteleraCursor, fromColumns, toViews, 0);

        ListView carteleraList = (ListView) findViewById(R.id.riskListView);

        carteleraAdapter.setViewBinder(new CarteleraBinder());
        carteleraList.setAdapter(carteleraAdapter);
        carteleraList.setBackgroundColor(Color.WHITE);
        carteleraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Any exception while sharing, such as no app accepting the intent, is caught and
                // ignored.
                try{

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, store.getTitle(i) + "\n\n" + store.getMessage(i));
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, "Seleccione donde compartir este mensaje"));
                }catch (Exception ee){

                }
            }
        });
    }

    BroadcastReceiver receiver;
    public IntentFilter filter = new IntentFilter();
    /**
     * Tracks registration so onStop unregisters only what onStart registered.
     */
    boolean registered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartelera);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the billboard cancels the notification posted under id 1902.
        notificationManager.cancel(1902);
        refreshList();

        filter.addAction("act.cartelera.cambio");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    String actionName = intent.getAction();
                    if (actionName.equals("act.cartelera.cambio")) {
                        // The rebuild runs inside try, so a failure during refresh is caught and
                        // dropped rather than crashing the receiver.
                        refreshList();
                    }
                }catch (Exception ee){

                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registered = true;
    }

    @Override
    protected void onStop() {
        if(registered) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        registered = false;
        super.onStop();
    }

}
