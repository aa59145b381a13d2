package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.ui.ChatMessageAdapter;

/**
 * Checks that ChatMessageAdapter shows a message whose text starts with "G|" as a location row
 * with a fixed label instead of the raw numbers. It also checks that tapping the row sends a local
 * broadcast on act.chatVR.metadata carrying the type letter and the untouched original text. The
 * receiver registered first collects every such broadcast, so the number sent can be counted.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageAdapterTest {
    @Test
    public void aLocationRowShowsItsLabelAndTellsTheScreenWhenTapped() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { sent.add(intent); }
        }, new IntentFilter("act.chatVR.metadata"));
        ChatMessageAdapter adapter = new ChatMessageAdapter(context);
        // The text is a type letter and two integers separated by bars; the false flag and "u1"
        // are passed as they stand.
        adapter.addMessage(new ChatMessage("G|-345000000|-585000000", false, "u1"));

        View row = adapter.getView(adapter.getCount() - 1, null, new FrameLayout(context));
        assertEquals("\uD83D\uDCCD Ubicación enviada por el cliente",
                ((TextView) row.findViewById(R.id.message)).getText().toString());
        // Idling the main looper after the click lets any broadcast posted by the tap reach the
        // receiver before the list is checked.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast is expected, so a single tap must not send the intent twice.
        assertEquals(1, sent.size());
        assertEquals("G", sent.get(0).getStringExtra("tipo"));
        assertEquals("G|-345000000|-585000000", sent.get(0).getStringExtra("cad_original"));
    }
}
