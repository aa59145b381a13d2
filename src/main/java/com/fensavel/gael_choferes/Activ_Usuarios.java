/*
 * Settings screen for drivers. It lists the user names kept in the "MainActivity" preferences and
 * lets one be deleted. Checkboxes and spinners are bound to flags held in preferences and in
 * static fields of NetService2. The user can pick a paired Bluetooth printer, whose name and
 * address go to the "NetService2" preferences. Printing first passes through
 * requestBluetoothPermissions, which asks one permission at a time and re-enters itself from
 * onRequestPermissionsResult, and then through requestBluetoothEnable, which re-enters from
 * onActivityResult. While the screen is started, a handler checks NetService2.lastDriverText every
 * 500 ms and shows any pending print error.
 */
package com.fensavel.gael_choferes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Also receives MessageDialog results through onResult, keyed by the same id given to showMessage.
 */
public class Activ_Usuarios extends AppCompatActivity implements MessageDialog.ResultListener {
    /**
     * Run by requestBluetoothPermissions only after every permission checked for the running API
     * level is granted.
     */
    public interface PermissionReadyCallback {
        void onPermissionsGranted();
    }
    /**
     * Run by requestBluetoothEnable once the adapter reports enabled, either at once or after the
     * system enable prompt returns.
     */
    public interface BluetoothReadyCallback {
        void onBluetoothReady();
    }
    /**
     * Static so that the positive button of the delete dialog reads the row position recorded when
     * the dialog was opened; -1 until a delete icon is tapped.
     */
    static int selectedUserIndex = -1;
    /**
     * Request codes used only by onResult; onRequestPermissionsResult ignores them because it
     * continues only for codes 1 to 4.
     */
    public static int storagePermissionRequest = 2324, mediaPermissionRequest = 2323;

    CheckBox alertSoundCheck, autoStartCheck, extraOptionCheck, pdfTicketCheck,
            largeStopLettersCheck, adjustVolumeCheck,
            askMapCheck, customRingtoneCheck;
    ListView userList;
    /**
     * Filled by loadUsers in refreshUserList; its indices equal the cursor row ids and ListView
     * positions, which delete depends on to map a tapped row to a name.
     */
    ArrayList userNames;
    AlertDialog.Builder deleteDialogBuilder = null;
    AlertDialog deleteDialog = null;
    /**
     * Set again in onCreate and used for preference access, dialogs and toasts, including from
     * ReprintTicketListener.
     */
    Context context = this;
    SimpleCursorAdapter userAdapter;
    /**
     * Replaced with a new Handler in onStart; onStop removes all callbacks and
     * messages from whichever handler the field holds at that time.
     */
    Handler handler;
    TextView printerNameText;
    Button reprintTicketButton, choosePrinterButton, previewRingtoneButton, testRingtoneButton, settingsButton;
    Spinner silentModeSpinner, keepScreenOnSpinner;
    LinearLayout optionsLayout;
    public BluetoothReadyCallback bluetoothCallback;
    public PermissionReadyCallback permissionCallback;
    /**
     * Toggled by the checkbox in the printer dialog; when true every bonded device is listed
     * whatever its class. Lives only as long as this activity instance.
     */
    boolean showAllDevices = false;
    /**
     * Shows a nonempty driver error once under dialog id 1106 and clears it so the same text is
     * not shown again, then reschedules itself 500 ms later through the handler field.
     */
    private Runnable printerPoller = new Runnable() {
        public void run() {
            if (NetService2.lastDriverText.length() > 0) {
                showMessage(1106, "Problema para imprimir", NetService2.lastDriverText);
                NetService2.lastDriverText = "";
            }
            handler.postDelayed(this, 500);
        }
    };


    /**
     * Keeps every entry whose name differs from user when both are upper-cased with the default
     * locale, so all case-insensitive duplicates go at once. Example: [Ana, ANA, Luis] minus "ana"
     * gives k = 1 and usuario0 = Luis. Only the count and keys usuario0 to usuario(k-1) are
     * rewritten; higher keys stay stored but are never read because loadUsers stops at the count.
     */
    private ArrayList removeUser(String user, ArrayList userNames) {
        SharedPreferences settings = context.getSharedPreferences("MainActivity", 0);
        int total = userNames.size();

        int k = 0;
        ArrayList newUserNames = new ArrayList();
        for (int i = 0; i < total; i++) {
            if (!((String) userNames.get(i)).toUpperCase(Locale.getDefault()).equals(user.toUpperCase(Locale.getDefault()))) {
                newUserNames.add(userNames.get(i));
                k++;
            }
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the refreshUserList call that follows in delete already reads the new list.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("cant_usuarios", k);

        for (int i = 0; i < k; i++) {
            editor.putString("usuario" + i, (String) newUserNames.get(i));
        }

        editor.apply();
        return newUserNames;
    }


    /**
     * Reads cant_usuarios names in order; a missing usuarioN key adds an empty string rather than
     * being skipped, so the list length always equals the stored count, and 0 when no count
     * exists.
     */
    private ArrayList loadUsers() {
        SharedPreferences settings = context.getSharedPreferences("MainActivity", 0);
        ArrayList names = new ArrayList();
        int total = settings.getInt("cant_usuarios", 0);
        for (int i = 0; i < total; i++) {
            names.add(settings.getString("usuario" + i, ""));
        }

        return names;
    }


    /**
     * Rebuilds the cursor and adapter from preferences on every call instead of editing the old
     * adapter. The _ID column is required by cursor adapters; the "borrar" column carries the
     * delete drawable id for the remove view.
     */
    void refreshUserList() {
        final String[] columnNames = {BaseColumns._ID,
                "usuario", "borrar"
        };

        final MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        userNames = loadUsers();

        final int total = userNames.size();
        for(int i = 0; i < total; i++) {
            // Row id is the loop index, matching the position of the name in userNames.
            matrixCursor.addRow(new Object[]{i, userNames.get(i), R.drawable.baseline_delete_24});
        }

        String[] fromColumns = {
                "usuario", "borrar"
        };
        final int[] toViews = {
                R.id.userName_textView,
                R.id.userRemove_linearLayout
        };

        userAdapter = new SimpleCursorAdapter(
                this,
                R.layout.list_usuarios,
                matrixCursor,
                fromColumns,
                toViews,
                0
        );
        // Returning false from the binder leaves every column to the adapter's default binding.
        userAdapter.setViewBinder(new NoOpViewBinder());

        userList.setAdapter(userAdapter);
    }


    /**
     * Binder that claims no view, so SimpleCursorAdapter falls back to its own handling for each
     * column.
     */
    private class NoOpViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }
    }


    /**
     * Stores the callback before anything else so that onActivityResult can call this method again
     * with it after the enable prompt started with request code 1980.
     */
    public void requestBluetoothEnable(BluetoothReadyCallback callback) {
        bluetoothCallback = callback;
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        // When the adapter is off, both enable() and the system request are issued and the
        // callback is not run here; it only runs on a later pass through this method once
        // isEnabled returns true.
        if (!bluetooth.isEnabled()) {
            bluetooth.enable();
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1980);
            return;
        }

        bluetoothCallback.onBluetoothReady();
    }


    /**
     * Checks one permission per call in a fixed order: below API 31 BLUETOOTH then
     * BLUETOOTH_ADMIN, from 31 on BLUETOOTH_CONNECT then BLUETOOTH_SCAN. The first missing one is
     * requested with code 1 to 4 and the method returns; a grant brings control back here through
     * onRequestPermissionsResult, so the chain goes on until nothing is missing. A denial ends the
     * chain and the callback never runs.
     */
    public void requestBluetoothPermissions(PermissionReadyCallback callback) {
        permissionCallback = callback;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH }, 1);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH_ADMIN }, 2);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 3);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH_SCAN }, 4);
            return;
        }

        // Reached only when both permissions for the running API level are already granted.
        permissionCallback.onPermissionsGranted();
    }


    /**
     * Lists bonded devices in a dialog with a fixed first row for no printer; a tapped row is
     * saved through savePrinter and the label and buttons are refreshed.
     */
    void showPrinterPicker() {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();

        // Sized for every bonded device plus one; only the first k slots are filled by the class
        // filter.
        BluetoothDevice[] devices = new BluetoothDevice[pairedDevices.size() + 1];
        int k = 0;
        for (BluetoothDevice bt : pairedDevices) {
            int deviceClass = bt.getBluetoothClass().getMajorDeviceClass();

            // Imaging, uncategorized and peripheral classes are taken as possible printers
            if (deviceClass == BluetoothClass.Device.Major.IMAGING
                    || deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED
                    || deviceClass == BluetoothClass.Device.Major.PERIPHERAL
                    || showAllDevices
            ) {
                devices[k++] = bt;
            }
        }

        // Display rows are shifted by one from the device array: deviceNames[i + 1] shows
        // selectedDevices[i]. Example: with printers P1 and P2 the rows are Ninguna, P1, P2, and
        // tapping row 2 saves selectedDevices[1], which is P2.
        String[] deviceNames = new String[k + 1];
        final BluetoothDevice[] selectedDevices = new BluetoothDevice[k + 1];
        deviceNames[0] = "Ninguna (No imprimir)";
        for (int i = 0; i < k; i++) {
            deviceNames[i + 1] = devices[i].getName();
            selectedDevices[i] = devices[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Seleccionar una impresora");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, deviceNames);

        View formView = getLayoutInflater().inflate(R.layout.dialog_form, null);
        TextView message = formView.findViewById(R.id.message_textView);
        CheckBox allDevices = formView.findViewById(R.id.check);
        allDevices.setVisibility(View.VISIBLE);
        allDevices.setChecked(showAllDevices);
        allDevices.setText("Mostrar todos los dispositivos vinculados, aunque no parezcan impresoras.");
        message.setText("Si la impresora no aparece en esta lista deberá vincularla primero a su equipo, luego vuelva a esta sección.");
        ListView deviceListView = formView.findViewById(R.id.list);
        deviceListView.setAdapter(adapter);

        builder.setView(formView);
        AlertDialog dialog = builder.create();

        // Changing the filter closes this dialog and builds a new one, so the device list is
        // gathered again rather than filtered in place.
        allDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showAllDevices = allDevices.isChecked();
                showPrinterPicker();
            }
        });

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.cancel();
                // A negative position saves nothing; row 0 clears the stored printer.
                if (i < 0) {
                    return;
                } else if (i == 0) {
                    savePrinter(null);
                } else {
                    savePrinter(selectedDevices[i - 1]);
                }
                // refreshPrinterLabel also sets the enabled state of both printer buttons, so it
                // must run after the new choice is saved.
                printerNameText.setText(refreshPrinterLabel());
            }
        });

        dialog.show();
    }


    /**
     * Null removes both keys; otherwise the device name and hardware address are stored. Each key
     * goes through its own editor and apply.
     */
    void savePrinter(BluetoothDevice printer) {
        SharedPreferences settings = context.getSharedPreferences("NetService2", 0);
        if (printer == null) {
            settings.edit().remove("BTPrinterName").apply();
            settings.edit().remove("BTPrinterID").apply();
            return;
        }

        settings.edit().putString("BTPrinterName", printer.getName()).apply();
        settings.edit().putString("BTPrinterID", printer.getAddress()).apply();
    }


    /**
     * Tags the dialog "msg_id_" plus id and dismisses an existing dialog with that tag first, so
     * at most one message per id is shown. The dialog is not cancelable and is flagged as a plain
     * message; its result comes back to onResult with the same id.
     */
    public void showMessage(int id, String title, String text) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(("msg_id_" + id));
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        bundle.putBoolean("is_question", false);
        bundle.putString("title", title);
        bundle.putString("message", text);
        bundle.putInt("id", id);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_" + id);
    }


    /**
     * Returns the text for the printer label and enables both printer buttons only when a printer
     * name is stored; with none stored both are disabled and "Ninguna" is returned.
     */
    String refreshPrinterLabel() {
        SharedPreferences settings = context.getSharedPreferences("NetService2", 0);
        String printerName = settings.getString("BTPrinterName", "");

        if (printerName.isEmpty()) {
            choosePrinterButton.setEnabled(false);
            reprintTicketButton.setEnabled(false);
            return "Ninguna";

        } else {
            choosePrinterButton.setEnabled(true);
            reprintTicketButton.setEnabled(true);
            return printerName;
        }
    }


    /**
     * Needs a session user code; without one it shows message 999, whose result in onResult asks
     * for storage read permission. Otherwise opens the system picker for notification sounds with
     * the request code equal to tone, with no sound preselected; only tone 1 gets a title and is
     * handled in onActivityResult.
     */
    void pickRingtone(int tone) {
        if (NetService2.userCode.length() == 0) {
            showMessage(999, "Faltan datos de sesión", "Se necesitan nuevos datos relacionados a su sesión. Por favor, cierre su sesión, vuelva a identificarse e inténtelo nuevamente. Muchas gracias.");
            return;
        }

        String title = "";

        if (tone == 1) {
            title = "Tono para geoavisos";
        }

        Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(pickerIntent, tone);
    }


    /**
     * ret is not used. Id 999 leads to a storage read request on API 23 and up, id 998 to an audio
     * media request on API 33 and up; other ids such as 0 and 1106 do nothing.
     */
    @Override
    public void onResult(int id, int ret) {
        if (id == 999 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
        }

        if (id == 998 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, mediaPermissionRequest);
        }
    }


    /**
     * Locates the row through the parent of the tapped view, so the delete view must sit directly
     * inside the row layout. The confirmed name is removed by case-insensitive match and the list
     * is rebuilt from preferences.
     */
    public void delete(View v) {
        View item = (View) v.getParent();
        int pos = userList.getPositionForView(item);
        selectedUserIndex = pos;
        // Kept in a field so onDestroy can dismiss it if the activity ends while it is open.
        deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
        deleteDialogBuilder.setTitle("¿Eliminar a \"" + userNames.get(pos) + "\"?")
                .setMessage("¿Desea realmente eliminar al usuario \"" + userNames.get(pos) + "\"?")
                .setCancelable(false)
                .setPositiveButton("Sí",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeUser((String) userNames.get(Activ_Usuarios.selectedUserIndex), userNames);
                                refreshUserList();
                            }
                        }
                ).setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        deleteDialog = deleteDialogBuilder.create();
        deleteDialog.show();
    }


    /**
     * The first parameter holds the request code and the second the result code. Request 1 with
     * RESULT_OK stores the picked sound URI; a null URI leaves the stored tone unchanged. Request
     * 1980 with any result other than cancel calls requestBluetoothEnable again, which runs the
     * stored callback once the adapter reports enabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            final Uri uri = resultIntent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");

            if (uri != null) {
                final String ringtone = uri.toString();
                NetService2.saveGeoAlertTone(context, ringtone);
            }
        }

        if (requestCode == 1980 && resultCode != Activity.RESULT_CANCELED) {
            requestBluetoothEnable(bluetoothCallback);
        }
    }


    /**
     * Fills the widgets from both preference files and NetService2 fields, wires listeners that
     * write changes back to both, then builds the user list; onStart starts printer polling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the preference reads below, which go through this field.
        context = this;
        final SharedPreferences prefs = getSharedPreferences("MainActivity", 0);
        final SharedPreferences nsPrefs = context.getSharedPreferences("NetService2", 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activ_usuarios);

        printerNameText = findViewById(R.id.printerName_textView);
        optionsLayout = findViewById(R.id.options_layout);

        // Printer and ticket options appear only when NetService2.ticketType is above zero.
        if (NetService2.ticketType > 0) {
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.GONE);
        }

        userList = findViewById(R.id.userList_listView);
        alertSoundCheck = findViewById(R.id.alert_sound_check);
        customRingtoneCheck = findViewById(R.id.custom_ringtone_check);
        autoStartCheck = findViewById(R.id.autoStart_check);
        // This checkbox mirrors NetService2.googleMapsEnabled, and extraOptionCheck below mirrors
        // NetService2.autoStart.
        autoStartCheck.setChecked(NetService2.googleMapsEnabled);

        keepScreenOnSpinner = findViewById(R.id.keepScreenOn_spinner);
        silentModeSpinner = findViewById(R.id.silentMode_spinner);

        extraOptionCheck = findViewById(R.id.extraOption_check);
        extraOptionCheck.setChecked(NetService2.autoStart);
        if (NetService2.chipEnabled) {
            extraOptionCheck.setVisibility(View.VISIBLE);
        } else {
            extraOptionCheck.setVisibility(View.GONE);
        }

        askMapCheck = findViewById(R.id.askMap_check);
        askMapCheck.setChecked(prefs.getBoolean("mapaPregunta", true));

        largeStopLettersCheck = findViewById(R.id.largeStopLetters_check);
        largeStopLettersCheck.setChecked(nsPrefs.getBoolean("LetrasGrandesListaParadas", false));

        pdfTicketCheck = findViewById(R.id.pdfTicket_check);
        pdfTicketCheck.setChecked(nsPrefs.getBoolean("ticketPDF", true));
        if (NetService2.pdfEnabled) {
            pdfTicketCheck.setVisibility(View.VISIBLE);
        } else {
            pdfTicketCheck.setVisibility(View.GONE);
        }

        adjustVolumeCheck = findViewById(R.id.adjustVolume_check);
        adjustVolumeCheck.setChecked(nsPrefs.getBoolean("ajustarVolumen", true));

        alertSoundCheck.setChecked(NetService2.alertsEnabled);
        // The custom tone checkbox and both tone buttons follow one test: a nonempty stored tone.
        customRingtoneCheck.setChecked(NetService2.geoAlertTone.length() > 0);

        previewRingtoneButton = findViewById(R.id.previewTone_button);
        testRingtoneButton = findViewById(R.id.testTone_button);

        previewRingtoneButton.setEnabled(NetService2.geoAlertTone.length() > 0);
        testRingtoneButton.setEnabled(NetService2.geoAlertTone.length() > 0);

        // The custom tone checkbox is enabled only while alerts are on; the alert listener applies
        // the same rule on each change.
        boolean enabled = alertSoundCheck.isChecked();
        customRingtoneCheck.setEnabled(enabled);

        reprintTicketButton = findViewById(R.id.reprintTicket_button);
        choosePrinterButton = findViewById(R.id.choosePrinter_button);

        // Sets the label and the printer buttons' enabled state before their listeners are
        // attached.
        printerNameText.setText(refreshPrinterLabel());
        reprintTicketButton.setOnClickListener(new ReprintTicketListener(this));
        choosePrinterButton.setOnClickListener(new PrintTestTicketListener(this));

        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new ReloadClickListener(this));

        String[] keepScreenArray = { "No", "Solo cuando estoy ocupado", "Siempre" };

        ArrayAdapter<String> keepScreenAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item_multiline, keepScreenArray);
        keepScreenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        TextView keepScreenNote = findViewById(R.id.keepScreenNote);
        keepScreenNote.setText(Crypto.formatHtml("<b>Nota:</b> Mantener la pantalla encendida hará que su batería se descargue <u>más rápido</u>. Use esta opción con precaución.", 0));

        keepScreenOnSpinner.setAdapter(keepScreenAdapter);
        // The stored int is the array index, so reordering keepScreenArray changes the meaning of
        // values already saved.
        keepScreenOnSpinner.setSelection(NetService2.keepScreenOnMode);

        // Spinners report the initial selection after layout as well, so opening the screen writes
        // the current value back once. The selected view's text is forced to black on each
        // selection.
        keepScreenOnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                int value = keepScreenOnSpinner.getSelectedItemPosition();
                ((TextView) view).setTextColor(Color.BLACK);
                prefs.edit().putInt("mantener_pantalla_encendida", value).apply();
                NetService2.keepScreenOnMode = value;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Positions 0 to 4 are what is saved under "modoSilencioso" and copied to
        // NetService2.silentMode, so entry order is part of the stored format.
        String[] silentModeArray = { "Todos (Recomendado)", "Solo texto a voz (Si está habilitado)", "Ninguno (Solo vibración)",
                "Solo cuando estoy en parada", "Solo cuando estoy libre"};

        ArrayAdapter<String> silentModeAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item_multiline, silentModeArray);
        silentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        silentModeSpinner.setAdapter(silentModeAdapter);
        silentModeSpinner.setSelection(NetService2.silentMode);

        silentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                int value = silentModeSpinner.getSelectedItemPosition();
                ((TextView) view).setTextColor(Color.BLACK);
                prefs.edit().putInt("modoSilencioso", value).apply();
                NetService2.silentMode = value;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Without a session user code it only shows message 999 and saves nothing, though the
        // checkbox keeps the state the click gave it.
        alertSoundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetService2.userCode.length() == 0) {
                    showMessage(999, "Faltan datos de sesión", "Se necesitan nuevos datos relacionados a su sesión. Por favor, cierre su sesión, vuelva a identificarse e inténtelo nuevamente. Muchas gracias.");
                } else {
                    boolean enabled = alertSoundCheck.isChecked();
                    customRingtoneCheck.setEnabled(enabled);
                    NetService2.setGeoAvisos(context, enabled);
                }
            }
        });

        askMapCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = askMapCheck.isChecked();
                askMapCheck.setChecked(enabled);
                prefs.edit().putBoolean("mapaPregunta", enabled).apply();
            }
        });

        largeStopLettersCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = context.getSharedPreferences("NetService2", 0);
                boolean enabled = largeStopLettersCheck.isChecked();
                largeStopLettersCheck.setChecked(enabled);
                settings.edit().putBoolean("LetrasGrandesListaParadas", enabled).apply();
            }
        });

        pdfTicketCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = context.getSharedPreferences("NetService2", 0);
                boolean enabled = pdfTicketCheck.isChecked();
                pdfTicketCheck.setChecked(enabled);
                settings.edit().putBoolean("ticketPDF", enabled).apply();
            }
        });

        adjustVolumeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = context.getSharedPreferences("NetService2", 0);
                boolean enabled = adjustVolumeCheck.isChecked();
                adjustVolumeCheck.setChecked(enabled);
                settings.edit().putBoolean("ajustarVolumen", enabled).apply();
            }
        });

        // Toggles from the NetService2 flag rather than from the checkbox state, then sets the
        // checkbox to the new flag, so the two end equal even if they had drifted.
        autoStartCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = NetService2.googleMapsEnabled;
                NetService2.setGoogleMapsEnabled(context, !enabled);
                autoStartCheck.setChecked(!enabled);
            }
        });

        // Same pattern for NetService2.autoStart, which is changed through setChicharra.
        extraOptionCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = NetService2.autoStart;
                NetService2.setChicharra(context, !enabled);
                extraOptionCheck.setChecked(!enabled);

            }
        });

        // Checking stores the tone bundled as raw resource emergency as a resource URI; unchecking
        // stores an empty string. Both tone buttons follow this change.
        customRingtoneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = customRingtoneCheck.isChecked();
                previewRingtoneButton.setEnabled(enabled);
                testRingtoneButton.setEnabled(enabled);

                if (enabled) {
                    NetService2.saveGeoAlertTone(context, "android.resource://" + getPackageName() + "/" + R.raw.emergency);
                } else {
                    NetService2.saveGeoAlertTone(context, "");
                }
            }
        });

        // Opens the system sound picker with request code 1 rather than playing the tone.
        previewRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRingtone(1);
            }
        });

        testRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays whatever URI is currently stored in geoAlertTone.
                NetService2.AlarmPlayer ap = new NetService2.AlarmPlayer();
                ap.playUri(context, Uri.parse(NetService2.geoAlertTone));
            }
        });


        // Needs userList, assigned above, to hold the new adapter.
        refreshUserList();
    }


    @Override
    public void onDestroy() {
        // Dismisses the delete dialog so its window does not outlive the activity.
        if (deleteDialog != null)
            deleteDialog.dismiss();

        super.onDestroy();
    }


    /**
     * Only a grant of the first requested permission for codes 1 to 4 continues the Bluetooth
     * chain; a denial or the codes 2323 and 2324 do nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
                requestBluetoothPermissions(permissionCallback);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Uses a new handler each start so that the poller scheduled here is the one onStop
        // removes.
        handler = new Handler();
        handler.postDelayed(printerPoller, 500);
    }


    @Override
    protected void onStop() {
        // Stops the poller while the screen is not visible; onStart schedules it again.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
