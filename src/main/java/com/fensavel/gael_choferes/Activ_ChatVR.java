/*
 * Runs the driver's chat screen with the passenger: it shows the shared message store held in
 * NetService2 through a ChatMessageAdapter, sends typed text, and builds quick-reply buttons from
 * a configuration string. Sent messages go to both the adapter and NetService2.addMessageQZVR, and
 * local broadcasts trigger the list refreshes. A "G" metadata broadcast opens a map app at
 * coordinates sent by the passenger. Clearing the chat runs through a question dialog whose answer
 * comes back through onResult. The lifecycle callbacks keep NetService2.passengerChatVisible true
 * only while the screen is started or resumed, and the receiver uses that flag to decide whether
 * incoming messages still count as pending.
 */
package com.fensavel.gael_choferes;

import app.ui.GeoPoint;
import app.ui.ChatMessageAdapter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives MessageDialog results through onResult, which is how the clear-chat confirmation
 * reaches this screen.
 */
public class Activ_ChatVR extends AppCompatActivity implements MessageDialog.ResultListener{

    /**
     * One quick-reply button parsed from configuration; viewId is the id of the Button created for
     * it, which is how a click finds its entry. In flags, bit 1 means a tap only shows a hint, and
     * bit 2 means the text goes into the input box instead of being sent.
     */
    public class ChatOption {
        public String label = "", text = "";
        public int viewId = 0, flags = 0;
    }

    public IntentFilter filter = new IntentFilter();
    BroadcastReceiver receiver;

    private ListView chatList;
    private EditText messageInput;
    private ImageButton sendButton;
    private ChatMessageAdapter adapter;

    boolean busy = false;
    /**
     * Holds only ChatOption objects; buildOptionButtons clears and refills it, and findOptionById
     * searches it.
     */
    ArrayList optionEntries = new ArrayList();
    /**
     * Template taken from a configuration entry that starts with "!"; while it is empty, a long
     * press sends " "+text trimmed, which is just the option text.
     */
    String quickPrefix = "";
    Context context = this;

    /**
     * Linear search by view id; returns null when no option owns the id, and callers then ignore
     * the click.
     */
    public ChatOption findOptionById(int id) {
        for (Object element : optionEntries) {
            ChatOption o = (ChatOption) element;
            if (o.viewId == id) return o;
        }
        return null;
    }


    void sendOrInsert(String text, int flags) {
        // Blank or whitespace-only text is neither sent nor inserted.
        if (text.trim().isEmpty()) return;
        // With bit 2 set, for example flags 3, the trimmed text plus one space replaces the input
        // contents, so the driver can finish the sentence before sending.
        if ((flags & 2) != 0) {
            String spaced = text.trim() + " ";
            messageInput.setText(spaced);
        } else {
            sendMessage(text);
        }
    }

    void sendMessage(String text) {
        String uuid="";
        // When the store has entries, the getMessage() value of its last entry is passed along as
        // the third argument; on an empty store it stays "".
        if (NetService2.chatStoreVRList.size()>0) {
            uuid=((ChatMessage) NetService2.chatStoreVRList.get(NetService2.chatStoreVRList.size()-1)).getMessage();
        }
        // The text is stored with a leading "T", and the same "T"-prefixed value goes to
        // addMessageQZVR, whose index argument is the store's last position after the adapter
        // call.
        ChatMessage message = new ChatMessage("T"+text, true,uuid);
        adapter.addMessage(message);
        NetService2.addMessageQZVR(context,NetService2.chatStoreVRList.size()-1,"T",uuid,"T"+text);
        // Scrolls to the new last row so the sent message stays in view.
        chatList.setSelection(chatList.getCount() - 1);
    }

    @Override
    public void onResult(int requestCode, int resultCode) {
        // 8998 is the id used by confirmClear; only a result code of 1 re-initialises the VR store
        // and redraws the list.
        if (requestCode==8998 && resultCode==1) {
            NetService2.initChatStoresVr(context);
            adapter.refresh();
        }
    }

    public void showInfoDialog(int id, String title, String msg){
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", msg);
        args.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // dismiss any dialog already shown under this tag
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
        // Any dialog already showing under the same tag is dismissed first, so two dialogs with
        // one id never stack.
        if(prev != null) {((DialogFragment) prev).dismiss();ft.remove(prev);}
        ft.addToBackStack(null);

        // Show DialogFragment
        dialog.setArguments(args);
        // The info dialog cannot be cancelled with back or an outside touch, unlike the question
        // dialog, which keeps the default.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    public void showQuestionDialog(int id, String title, String msg) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", msg);
        args.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // dismiss any dialog already shown under this tag
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
        if(prev != null) {((DialogFragment) prev).dismissAllowingStateLoss();ft.remove(prev);}
        ft.addToBackStack(null);

        // Show DialogFragment
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "msg_id_"+id);
    }

    void confirmClear() {
        // The id 8998 is what onResult checks to know the answer belongs to this question.
        showQuestionDialog(8998, "¿Vaciar este chat ahora?", "¿Desea realmente vaciar este chat ahora?");
    }

    void buildOptionButtons() {
        LinearLayout host = (LinearLayout) findViewById(R.id.fronthandler);
        // Kept hidden unless at least one button is added below.
        host.setVisibility(View.GONE);

        optionEntries.clear();

        if (!NetService2.chatButtonText2.isEmpty()) {
            // Converts 3 dp to pixels for the right margin between buttons, so the spacing is the
            // same on any screen density.
            int dp3 = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp3, 0);
            View.OnClickListener clickListener  = v -> {
                ChatOption o = findOptionById(v.getId());
                if (o == null) return;
                // With bit 1 set, a tap only shows a toast and a long press is needed to send.
                if ((o.flags & 1) != 0) {
                    Toast.makeText(context, "Mantenga pulsado el botón para enviar el texto.", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendOrInsert(o.text, o.flags);
            };
            View.OnLongClickListener longClickListener = v -> {
                ChatOption o = findOptionById(v.getId());
                if (o == null) return true;

                String msg = o.text;
                // the prefix is only added while the chat has no visible messages
                if (hasNoPendingMessages()){
                    String prefix = quickPrefix;   // the template stays as received for the next use
                    // Fills each placeholder from NetService2 trip and driver data; the greeting
                    // is lowercased so it can sit in the middle of a sentence.
                    prefix = prefix.replace("%buenas%",Crypto.getGreeting().toLowerCase());
                    prefix = prefix.replace("%movil%",NetService2.mvLabel);
                    prefix = prefix.replace("%nombrepila%",NetService2.driverFirstName);
                    prefix = prefix.replace("%nombre%",NetService2.driverFullName);
                    prefix = prefix.replace("%modmov%",NetService2.vehicleModel);
                    prefix = prefix.replace("%patmov%",NetService2.vehiclePlate);
                    prefix = prefix.replace("%direccion%",NetService2.getTripAddress());
                    prefix = prefix.replace("%comentarios%",NetService2.getTripComments());
                    // For example, a prefix that becomes "Hola" with option text "Ya llegué" gives
                    // "Hola Ya llegué".
                    msg= prefix+" "+o.text;
                }
                // The trim drops the leading space left when the filled prefix is empty.
                sendOrInsert(msg.trim(), o.flags);
                return true;
            };

            // label&text&flags|label&text&flags|...
            String r = Crypto.splitField("\\|", NetService2.chatButtonText2, 0);
            int i = 0, added = 0;
            // Parsing stops at the first empty entry, so an empty segment between two "|" also
            // ends the button list.
            while (!r.isEmpty()) {
                ChatOption o = new ChatOption();
                o.label = Crypto.splitField("&", r, 0);
                // An entry starting with "!" only sets the prefix template and creates no button.
                if (o.label.startsWith("!")) {//es una variable
                    quickPrefix=o.label.substring(1).trim();//quitarle el !
                    // Moves i on before continue; without this the same entry would be read again
                    // forever.
                    i++;r = Crypto.splitField("\\|", NetService2.chatButtonText2, i);
                    continue;
                }
                o.text = Crypto.splitField("&", r, 1);
                // A third field that is missing or not a number is read through Crypto.toInt with
                // 0 as the fallback, so the button sends on a tap.
                o.flags = Crypto.toInt(Crypto.splitField("&", r, 2), 0);
                // A generated id avoids clashes with ids from the layout, so findOptionById
                // matches only these buttons.
                o.viewId = ViewCompat.generateViewId();
                optionEntries.add(o);

                Button b = new Button(this);
                b.setText(o.label);
                b.setId(o.viewId);
                b.setBackgroundResource(R.drawable.bck_btn_dark);
                b.setLayoutParams(lp);
                b.setOnClickListener(clickListener );
                b.setOnLongClickListener(longClickListener );
                host.addView(b);
                added++;
                i++;r = Crypto.splitField("\\|", NetService2.chatButtonText2, i);
            }
            // For example, "!hola|Sí&Sí, voy&0" sets the prefix, adds one button and shows the
            // bar.
            if (added > 0)  host.setVisibility(View.VISIBLE);
        }
    }

    boolean hasNoPendingMessages() {
        // A null store counts as having messages, so no prefix is added.
        if (NetService2.chatStoreVRList == null) return false;
        if (NetService2.chatStoreVRList.isEmpty()) return true;
        for (ChatMessage msg : (List<ChatMessage>) NetService2.chatStoreVRList) {
            // Any visible message means the conversation has started and the prefix is skipped;
            // hidden entries are ignored.
            if (msg.isVisible()) return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_vr);

        TextView titleText = (TextView) findViewById(R.id.m_title);
        TextView locationText = (TextView) findViewById(R.id.location);
        titleText.setText("Chat con el cliente");
        String session = NetService2.getTripAddress();
        String status = NetService2.getTripComments().trim();
        // The trip comments go on a second line only when they are not blank.
        locationText.setText(status.isEmpty() ? session : session+"\n"+status);

        ImageView icBorrar = (ImageView) findViewById(R.id.button_trash_chat);
        icBorrar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {confirmClear();}
        });

        messageInput = (EditText) findViewById(R.id.editMessage);

        context = this;
        adapter = new ChatMessageAdapter(context);

        chatList = (ListView) findViewById(R.id.chatList);
        chatList.setAdapter(adapter);
        // Normal transcript mode scrolls to new rows only when the list is already at its bottom.
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        buildOptionButtons();

        // Select the last row so it will scroll into view...
        if (chatList.getCount()>0) chatList.setSelection(chatList.getCount() - 1);

        filter.setPriority(100);
        // Opening the screen marks the pending passenger messages as seen.
        NetService2.clearChatPendVR(context);
        filter.addAction("act.mensajesQZVR.recibido");
        filter.addAction("act.mensajesQZVR.update");
        filter.addAction("act.chatVR.metadata");
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String act = intent.getAction();
                    if (act.equals("act.mensajesQZVR.update")) adapter.refresh();
                    if (act.equals("act.mensajesQZVR.recibido")) {
                        // A message that arrives while the screen is visible is cleared from
                        // pending right away instead of waiting for the next open.
                        if (NetService2.passengerChatVisible) NetService2.clearChatPendVR(Activ_ChatVR.this.context);
                        adapter.refresh();
                        chatList.setSelection(chatList.getCount() - 1);
                    }
                    if (act.equals("act.chatVR.metadata")) {
                        Bundle bundle = intent.getExtras();
                        String tipo = bundle.getString("tipo");
                        // Only type "G" is handled; other types are ignored.
                        if (tipo.equals("G")) {
                            String cadOriginal = bundle.getString("cad_original");
                            String[] latlon= cadOriginal.split("\\|");
                            // Needs at least three "|" parts; parts 1 and 2 are the coordinate
                            // values.
                            if (latlon.length>2){
                                // decode the coordinates sent by the client
                                final GeoPoint inGeoPoint = new GeoPoint();
                                // A part that is not a number throws NumberFormatException, which
                                // the outer catch prints without opening anything.
                                inGeoPoint.set(Long.parseLong(latlon[1]), Long.parseLong(latlon[2]));
                                final float latitude = inGeoPoint.getLatitude();
                                final float longitude = inGeoPoint.getLongitude();

                                String text = bundle.getString("mensaje");
                                try {
                                    // ACTION_VIEW with no app able to handle the URI throws, and
                                    // that failure is turned into the info dialog below.
                                    Intent geolocation = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.buildNavigationUri(Activ_ChatVR.this.context, latitude, longitude, NetService2.getTripAddress())));
                                    startActivity(geolocation);
                                } catch (Exception e) {
                                    showInfoDialog(0, "¡No hay aplicaciones de mapas!", "¡No se pudo abrir la aplicación de mapas predeterminada!");
                                }
                            }
                        }
                    }
                } catch (Exception exc1){exc1.printStackTrace();}
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so broadcasts arrive even while
        // the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver , filter);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // sendButton is assigned further down in onCreate, before the keyboard can
                        // deliver any action.
                        sendButton.performClick();
                        return true;
                    default:
                        return false;
                }
            }
        });

        sendButton = (ImageButton) findViewById(R.id.buttonSendMessage);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //Go get message from R.id.editMessage and send it.
                if (messageInput.getText().toString().length() > 0) {
                    sendMessage(messageInput.getText().toString());
                    // The input is cleared only after the text has been handed to sendMessage.
                    messageInput.getText().clear();
                }
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.v_chat, menu);
        return true;
    }
    @Override protected void onPause() {
        // Cleared here and in onStop and onDestroy, so incoming messages stay pending while the
        // screen is not in front.
        NetService2.passengerChatVisible=false;
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        // Set in both onStart and onResume, so the flag is true whenever the screen is visible.
        NetService2.passengerChatVisible=true;
    }
    @Override protected void onStart() {
        super.onStart();
        NetService2.passengerChatVisible=true;
    }
    @Override protected void onStop() {
        NetService2.passengerChatVisible=false;
        super.onStop();
    }
    @Override protected void onDestroy() {
        NetService2.passengerChatVisible=false;
        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu trash item asks the same confirmation as the trash icon.
        if (id == R.id.m_trash) {
            confirmClear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
