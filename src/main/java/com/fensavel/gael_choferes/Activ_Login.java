/*
 * Runs the login screen of a driver app, where the user enters a vehicle ("movil") number, a
 * username and a password. onCreate fills the fields from the "MainActivity" shared preferences or
 * from intent extras, and sets up the username autocomplete and the two remember checkboxes.
 * iniciarSesion checks the input, pads the vehicle number, and passes the values to NetService2.
 * It also writes them back to the same preferences and then replaces this screen with
 * MainActivity. Known usernames live in those preferences as an indexed list, "usuario0" to
 * "usuarioN-1", with the count N under "cant_usuarios".
 */
package com.fensavel.gael_choferes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Locale;

public class Activ_Login extends AppCompatActivity  implements MessageDialog.ResultListener {

    Context context = this;
    TextView logoText;
    ImageView logoImage;
    EditText movilInput;
    EditText passwordInput;
    InstantAutoComplete userInput;
    CheckBox rememberUserCheck;
    CheckBox rememberPasswordCheck;
    boolean rememberUser;
    boolean rememberPassword;
    SharedPreferences prefs;
    ArrayList users;

    /**
     * Reads the stored count and then each indexed key in order. A count of 0 gives an empty list,
     * and a missing key within the count gives "".
     */
    private ArrayList loadUsers(){
        ArrayList listUsers;
        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        listUsers = new ArrayList();
        int cantUsuarios = prefs.getInt("cant_usuarios", 0);

        int i=0;
        while(i<cantUsuarios) {
            listUsers.add(prefs.getString("usuario" + i, ""));
            i++;
        }

        return listUsers;
    }

    /**
     * Trims the name and compares it with each stored entry, ignoring case under the default
     * locale. On a match it returns without writing anything. Otherwise it appends to the list
     * passed in and rewrites the count and every entry. Example: with ["ana"], " ANA " matches and
     * nothing changes, while "luis" sets the count to 2 and writes usuario0="ana" and
     * usuario1="luis".
     */
    private void saveUser(String user, ArrayList listaUsers) {
        int i;
        user = user.trim();
        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        i = listaUsers.size();
        int j=0;
        while (j<i) {
            if(((String) listaUsers.get(j)).toUpperCase(Locale.getDefault()).equals(user.toUpperCase(Locale.getDefault()))) return;
            j++;
        }
        listaUsers.add(user);
        i++;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("cant_usuarios", i);
        j=0;
        while (j<i){
            editor.putString("usuario" + j, (String) listaUsers.get(j));
            j++;
        }
        editor.apply();

    }

    /**
     * Shows a non-cancelable information dialog (is_question false) whose arguments are the title,
     * the message and the id.
     */
    public void showMessage(int id, String titulo, String mensaje){
        MessageDialog confirmacion= new MessageDialog();
        Bundle bundle= new Bundle();
        bundle.putBoolean("is_question",false);
        bundle.putString("title", titulo);
        bundle.putString("message", mensaje);
        bundle.putInt("id", id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag depends on the id, so a dialog already showing with the same id is dismissed
        // first.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
        if (prev != null) {
            ((DialogFragment)prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        confirmacion.setArguments(bundle);
        confirmacion.setCancelable(false);
        confirmacion.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    /**
     * Colours the whole decor view, so the colour shows behind the layout.
     */
    public void setWindowBackground(int color) {
        final Window window = getWindow();
        final View contentView = window.getDecorView();
        contentView.setBackgroundColor(color);
    }

    /**
     * Closes the screen without saving anything.
     */
    public void cancelarSesion(View v){
        finish();
    }

    /**
     * Dialog results lead to no action on this screen.
     */
    @Override
    public void onResult(int id, int result ){

    }

    /**
     * Checks run in this order: connection, vehicle number, then username. An empty password is
     * accepted.
     */
    public void iniciarSesion(View v){

        if (! NetService2.isConnected()) {
            Toast.makeText(this, "¡No hay conexión al sistema! Verifique la conexión a Internet.", Toast.LENGTH_LONG).show();
            return;
        }

        String stUser = userInput.getText().toString();
        String stPassword = passwordInput.getText().toString();
        String stMovil = movilInput.getText().toString();

        String stUser2 = stUser.trim();
        String stPassword2 = stPassword.trim();
        String stMovil2 = stMovil.trim();

        if (stMovil2.length() < 1) {
            Toast.makeText(this, "Especifique el número de móvil en el que va a trabajar.", Toast.LENGTH_LONG).show();
            return;
        }

        if (stUser2.length() < 1) {
            Toast.makeText(this, "Especifique su número de documento o el nombre de usuario a utilizar.", Toast.LENGTH_LONG).show();
            return;
        }

        // The editor is only applied after padding, so the stored MOVIL is the padded value. For
        // example, "42" becomes "0042", and four or more characters are left unchanged.
        SharedPreferences.Editor editor = prefs.edit();

        // Pad the vehicle number with leading zeros to four digits
        while (stMovil2.length()<4) stMovil2="0"+ stMovil2;

        // The trip address is cleared before the new session's vehicle and credentials are set.
        NetService2.setTripAddress("");

        NetService2.setMovil(context, stMovil2);
        NetService2.setUsername(stUser2);
        NetService2.setPassword(stPassword2);

        editor.putString("MOVIL", stMovil2);
        editor.putString("USERNAME", stUser2);
        // The password is kept only when both boxes are ticked. Otherwise "" overwrites any saved
        // password.
        editor.putString("PASSWORD", rememberUserCheck.isChecked() && rememberPasswordCheck.isChecked() ? stPassword2 : "");

        editor.putBoolean("REMEMBER_USER", rememberUserCheck.isChecked());
        editor.putBoolean("REMEMBER_PASSWORD", rememberPasswordCheck.isChecked());
        editor.apply();

        // The username joins the autocomplete history only when remember-user is ticked.
        if (rememberUserCheck.isChecked()) saveUser(stUser2,users);

        // The session state is reset to 0 before MainActivity starts. Finishing here means Back
        // from MainActivity does not return to this screen.
        NetService2.sessionState=0;
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
        return;

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NetService2.ensureRunning is called when the session state is 1 or there is no
        // connection.
        if (NetService2.sessionState == 1 || !NetService2.isConnected()) NetService2.ensureRunning(this);


        setContentView(R.layout.activ_login);

        setWindowBackground(Color.BLACK);

        logoImage=(ImageView) findViewById(R.id.id_login_logo);
        logoText= (TextView) findViewById(R.id.id_login_logo_text);

        // The logo image and text show only in portrait.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
            logoImage.setVisibility(View.GONE);
            logoText.setVisibility(View.GONE);

        }
        else {
            logoImage.setVisibility(View.VISIBLE);
            logoText.setVisibility(View.VISIBLE);

        }

        movilInput =  (EditText) findViewById(R.id.login_input_movil);
        passwordInput =  (EditText) findViewById(R.id.login_input_password);
        userInput = (InstantAutoComplete) findViewById(R.id.login_input_user);

        movilInput.setSelectAllOnFocus(true);

        // The adapter shows the stored usernames. A threshold of 0 lets the list drop down even
        // when the field is empty.
        users = loadUsers();
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.custom_list_item_1, users);
        userInput.setAdapter(adapter);
        userInput.setSelectAllOnFocus(true);
        userInput.setThreshold(0);
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Nothing happens while the window is not visible. Otherwise, gaining focus opens
                // the suggestion list and losing focus closes it.
                if (v.getWindowVisibility() != View.VISIBLE) return;
                if (hasFocus) {
                    userInput.setSelectAllOnFocus(true);
                    userInput.showDropDown();
                } else {
                    userInput.dismissDropDown();
                }
            }
        });

        // Picking a stored user clears the password field and moves focus to it.
        userInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,	View view,	int position ,long idu) {
                userInput.setSelectAllOnFocus(true);
                passwordInput.setText("");
                passwordInput.requestFocus();
            }
        });

        userInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the normal touch handling (cursor, focus) still run after
                // the list is opened.
                if (v.getWindowVisibility() != View.VISIBLE) return false;
                userInput.showDropDown();
                userInput.setSelectAllOnFocus(true);
                userInput.performClick();
                return false;
            }
        });

        rememberUserCheck= (CheckBox) findViewById(R.id.id_cb_remember_user);
        rememberPasswordCheck= (CheckBox) findViewById(R.id.id_cb_auto_enter);

        rememberUserCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password box can be used only while remember-user is ticked.
                rememberPasswordCheck.setEnabled(rememberUserCheck.isChecked());
            }
        });

        prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);

        // The saved password fills the field for now. The remember settings below may clear it
        // again.
        passwordInput.setText(prefs.getString("PASSWORD", ""));

        // Intent extras "movil" and "usuario" take priority over the saved values and move focus
        // to the next empty field.
        if (getIntent().getStringExtra("movil")!=null){
            movilInput.setText(getIntent().getStringExtra("movil"));
            userInput.requestFocus();
        }
        else {
            movilInput.setText(prefs.getString("MOVIL", ""));
        }
        if (getIntent().getStringExtra("usuario")!=null){
            userInput.setText(getIntent().getStringExtra("usuario"));
            passwordInput.requestFocus();
        }
        else {
            userInput.setText(prefs.getString("USERNAME", ""));
        }

        // Uses the same four-digit padding as iniciarSesion, but only when there is text, so an
        // empty field stays empty. Each pass adds one leading zero.
        if (movilInput.length() > 0) {
            while (movilInput.length() < 4)
                movilInput.setText("0" + movilInput.getText().toString());
        }

        movilInput.setSelection(movilInput.getText().length());
        userInput.setSelection(userInput.getText().length());
        passwordInput.setSelection(passwordInput.getText().length());

        // REMEMBER_USER counts as true when absent. When it is false, the username and password
        // fields are emptied.
        rememberUser = prefs.getBoolean("REMEMBER_USER", true);
        rememberUserCheck.setChecked(rememberUser);
        rememberPasswordCheck.setChecked(false);
        if (!rememberUserCheck.isChecked()){
            userInput.setText("");
            passwordInput.setText("");
        }

        rememberPasswordCheck.setEnabled(false) ;

        // REMEMBER_PASSWORD is read only when remember-user is set, and it counts as false when
        // absent. If remember-password ends up false, the prefilled password is cleared.
        if (rememberUser){
            rememberUserCheck.setChecked(true);
            rememberPasswordCheck.setEnabled(true);
            rememberPassword = prefs.getBoolean("REMEMBER_PASSWORD", false);
        }
        else rememberPassword=false;

        if (rememberPassword) {
            rememberPasswordCheck.setChecked(true) ;
        } else {
            passwordInput.setText("");
            rememberPasswordCheck.setChecked(false) ;
        }

        // A login error left in NetService2 is shown once and then cleared, so it does not appear
        // again the next time the screen is created.
        if (NetService2.loginError.length()>0){
            showMessage(0, "No se pudo iniciar sesión", NetService2.loginError);
            NetService2.loginError="";
        }

    }

    /**
     * Only calls the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
