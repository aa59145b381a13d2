package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    @Test
    public void parseKeepsNewNoticesAndDropsDeletedOnes() {
        Context context = RuntimeEnvironment.getApplication();
        MessageStore store = new MessageStore(context);
        store.parse("5,3,\"Aviso\",\"Texto uno\",0,6,3,\"Otro\",\"Texto dos\",0");
        store.parse("5,0");

        MessageStore restored = new MessageStore(context);
        assertEquals(6, store.getId(0));
        restored.restore();
        assertEquals(1, restored.size());
        assertEquals(6, restored.getId(0));
        assertEquals("Otro", restored.getTitle(0));
        assertEquals("Texto dos", restored.getMessage(0));
    }
}
