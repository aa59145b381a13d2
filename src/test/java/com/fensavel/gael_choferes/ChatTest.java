package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Exercises the driver's chat over the connection to the dispatch server that StandInTest sets up.
 * It covers messages sent to the central, messages from the central and their unread count, quick
 * replies to the passenger with greeting placeholders filled in, and the notice board filled by
 * BOARD lines. Each test starts with both chat stores initialised and a fresh connection. It then
 * drives a screen and waits on the server's received lines or on NetService2's static fields,
 * because answers arrive asynchronously.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }


    /**
     * Chat text travels Base64-encoded as UTF-8 without line breaks, so expected server lines are
     * built the same way.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Before
    public void setUp() throws Exception {
        // Both stores are initialised before connecting, because the tests read index 0 of
        // pendingItems and chatStoreVRList as the message they just caused.
        NetService2.initChatStores(context);
        NetService2.initChatStoresVr(context);
        connect();
    }


    @Test
    public void aMessageSentToTheCentralIsMarkedAsTheServerAnswers() throws Exception {
        Activ_Chat chat = open(Activ_Chat.class);
        ((EditText) chat.findViewById(R.id.stringInput)).setText("Estoy libre");
        chat.findViewById(R.id.btnSend).performClick();

        // Only the end of the line is checked: channel C, a 0 field, an empty field and the
        // encoded text. The leading fields vary between runs.
        String line = server.waitFor("CHAT", 5000);
        assertNotNull(line);
        assertTrue(line, line.endsWith(",CHAT,C,0,," + b64("Estoy libre")));
        ChatMessage sent = NetService2.pendingItems.get(0);
        // The sent message's duration field becomes 2 once the server has answered, so the test
        // waits for that change instead of sleeping for a fixed time.
        assertTrue(await(() -> sent.getDuration() == 2));
        assertEquals(1, ((ListView) chat.findViewById(R.id.messagesView)).getCount());
    }

    @Test
    public void aMessageFromTheCentralIsListedUnreadUntilTheChatOpens() throws Exception {
        server.send("CHAT,C,101," + b64("Diríjase a la base") + ",");
        // The count is read before the server's message lands, and only an increase of one is
        // required, so older unread messages do not matter.
        long unread = NetService2.getUnreadMessageCount(context);
        assertTrue(await(() -> NetService2.getUnreadMessageCount(context) == unread + 1));
        assertEquals("Diríjase a la base", NetService2.pendingItems.get(0).getTitle());
        assertFalse(NetService2.pendingItems.get(0).isVisible());

        // Opening the chat must list the message, bring the unread count to 0 and make the app
        // send a CHATREAD line.
        Activ_Chat chat = open(Activ_Chat.class);
        assertEquals(1, ((ListView) chat.findViewById(R.id.messagesView)).getCount());
        assertEquals(0, NetService2.getUnreadMessageCount(context));
        assertNotNull(server.waitFor("CHATREAD", 5000));
    }

    @Test
    public void aQuickReplyToThePassengerSendsItsTextWithTheFilledGreeting() throws Exception {
        // The part before the bar is the greeting template; going by the expected text, %buenas%
        // becomes the lowercase greeting, %nombrepila% becomes driverFirstName and %movil% becomes
        // mvLabel, and the leading ! is dropped. The part after the bar holds the button's fields
        // separated by &.
        NetService2.chatButtonText2 = "!%buenas%, soy %nombrepila%, móvil %movil%.|Llegué&Ya estoy en la puerta&1";
        NetService2.driverFirstName = "Juan";
        NetService2.mvLabel = "12";
        Activ_ChatVR chat = open(Activ_ChatVR.class);
        View button = ((LinearLayout) chat.findViewById(R.id.fronthandler)).getChildAt(0);

        // A plain click must send nothing and add nothing to chatStoreVRList; only the long click
        // sends the quick reply.
        button.performClick();
        assertTrue(NetService2.chatStoreVRList.isEmpty());
        button.performLongClick();

        String line = server.waitFor("CHAT", 5000);
        assertNotNull(line);
        String text = Crypto.getGreeting().toLowerCase() + ", soy Juan, móvil 12. Ya estoy en la puerta";
        // Passenger messages use channel P, and the payload is the letter T followed by the filled
        // greeting, a space and the button's text.
        assertTrue(line, line.endsWith(",CHAT,P,0,," + b64("T" + text)));
    }

    @Test
    public void noticesFromTheServerAreListedNewestFirstAndMarkedRead() throws Exception {
        // Four small values packed into one int by shifts, sent as the last field of the second
        // notice.
        int dos = (46 << 25) | (12 << 21) | (18 << 16) | (9 << 11);
        // The payload holds two notices with quoted titles and bodies, the second body in markup.
        // Once stored, "elem" must be 2 and "leida" false.
        server.send("BOARD," + b64("3,3,\"Primero\",\"Uno\",0,9,3,\"Segundo\",\"<b>Dos</b>\"," + dos));
        SharedPreferences board = context.getSharedPreferences("cartelera", Context.MODE_PRIVATE);
        assertTrue(await(() -> board.getInt("elem", 0) == 2));
        assertFalse(board.getBoolean("leida", true));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Storing new notices must also post the notification with id 1902.
        assertNotNull(shadowOf(nm).getNotification(1902));

        Activ_Cartelera cartelera = open(Activ_Cartelera.class);
        ListView list = cartelera.findViewById(R.id.riskListView);
        // Row 0 must be the second notice, with its markup reduced to the plain word and hourText
        // visible. Opening the screen must set "leida" and cancel notification 1902.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Segundo", ((TextView) first.findViewById(R.id.clockText)).getText().toString());
        assertEquals("Dos", ((TextView) first.findViewById(R.id.cfText)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.hourText).getVisibility());
        assertEquals("Primero", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.clockText)).getText().toString());
        assertTrue(board.getBoolean("leida", false));
        assertNull(shadowOf(nm).getNotification(1902));
    }
}
