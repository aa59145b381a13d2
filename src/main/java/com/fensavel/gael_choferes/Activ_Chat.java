/*
 * Chat screen that shows messages through ChatAdapter, sends typed text and can clear the
 * conversation after confirmation. Sent text is added to the adapter and passed to
 * NetService2.addMessageQZ, together with a lastId taken from the last pending item. A local
 * receiver refreshes the list on update and receive broadcasts, and clears pending marks while the
 * chat is visible. NetService2.centralChatVisible is set true in onStart and onResume and false in
 * onPause, onStop and onDestroy, so other code can tell whether the chat is in the foreground.
 */
package com.fensavel.gael_choferes;

import app.ui.ChatAdapter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Activ_Chat
extends AppCompatActivity
implements MessageDialog.ResultListener {

    /**
     * Unlike the plain message, this dialog stays cancelable and reports the answer to onResult
     * under the same id. An existing dialog with the same tag is dismissed, allowing state loss,
     * and removed first.
     */
    public void showQuestion(int id, String messageTitle, String message) {
        MessageDialog frg;
        frg = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", messageTitle);
        args.putString("message", message);
        args.putInt("id", id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        frg.setArguments(args);
        frg.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    void confirmClear(){
        // Id 8989 links this question to the matching branch in onResult.
        showQuestion(
                8989,
                "¿Vaciar chat ahora?",
                "¿Desea realmente vaciar el chat ahora?"
                );
    }

    @Override
    public void onResult(int id, int result) {
        if(id==8989) {
            // result 1 is the confirming answer. The chat stores are reinitialised first, then the
            // adapter reloads from them.
            if(result == 1) {
                NetService2.initChatStores(context);
                adapter.refresh();
            }
        }
    }

    private EditText inputField;
    private ChatAdapter adapter;
    private ListView messageList;
    private ImageButton sendButton;
    BroadcastReceiver receiver;
    public IntentFilter filter = new IntentFilter();
    /**
     * The field initialiser runs at construction, so context is the activity itself.
     */
    Context context  = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        inputField = (EditText) findViewById(R.id.stringInput);
        adapter = new ChatAdapter(this);

        messageList = (ListView) findViewById(R.id.messagesView);
        messageList.setAdapter(adapter);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Jumps to the last row so the newest message is visible on opening; an empty list is left
        // alone.
        if (messageList.getCount() > 0)
            messageList.setSelection(messageList.getCount() - 1);

        filter.setPriority(100);
        // Opening the chat clears its pending marks.
        NetService2.clearChatPend(context);

        filter.addAction("act.mensajesQZ.recibido");
        filter.addAction("act.mensajesQZ.update");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String actionName = intent.getAction();

                    if (actionName.equals("act.mensajesQZ.update")){
                        adapter.refresh();
                    }

                    if (actionName.equals("act.mensajesQZ.recibido")){
                        // Pending marks are cleared only while the screen is visible, so messages
                        // that arrive in the background stay pending.
                        if(NetService2.centralChatVisible) NetService2.clearChatPend(Activ_Chat.this.context);
                        adapter.refresh();
                        // Scrolls to the new last row after refresh so the received message is in
                        // view.
                        messageList.setSelection(messageList.getCount() - 1);
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        sendButton = (ImageButton) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored.
                if (inputField.getText().toString().length() > 0) {
                    String lastId = "";
                    // lastId is the message text of the last pending item, or empty when none is
                    // pending. It is read before the new message is added.
                    if (NetService2.pendingItems.size() > 0)
                        lastId = ((ChatMessage) NetService2.pendingItems.get(NetService2.pendingItems.size() - 1)).getMessage();
                    ChatMessage message = new ChatMessage(inputField.getText().toString(), true, lastId);
                    adapter.addMessage(message);
                        // The index is computed after adapter.addMessage, so it is
                        // pendingItems.size() - 1 at that moment.
                        NetService2.addMessageQZ(context, NetService2.pendingItems.size() - 1, "T", lastId, inputField.getText().toString());

                    // The input is cleared only after addMessageQZ has read it.
                    inputField.getText().clear();
                    messageList.setSelection(messageList.getCount() - 1);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        NetService2.centralChatVisible = false;
        // Removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear item only asks for confirmation; the clearing itself happens in onResult.
        switch (item.getItemId()){
            case R.id.clear:
            confirmClear();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // The flag is dropped before the superclass pauses, so no broadcast sees the chat as
        // visible while it is leaving.
        NetService2.centralChatVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart and onResume both raise the flag, so it is true whenever the screen is in front.
        NetService2.centralChatVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetService2.centralChatVisible = true;
    }

    @Override
    protected void onStop() {
        NetService2.centralChatVisible = false;
        super.onStop();
    }

}
