package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MessageBroadcasterTest {
    private final List<String> got = new ArrayList<>();
    private MessageBroadcaster.MessageListener once;

    @Test
    public void reachesEachListenerEvenWhenOneLeavesWhileNotified() {
        MessageBroadcaster bus = MessageBroadcaster.getInstance();
        once = m -> { got.add("once:" + m); bus.removeListener(once); };
        MessageBroadcaster.MessageListener always = m -> got.add("always:" + m);
        bus.addListener(once);
        bus.addListener(always);

        bus.notifyListeners("1,x,CHCAL,WOK");
        bus.notifyListeners("2");
        bus.removeListener(always);

        assertEquals(java.util.Arrays.asList("once:1,x,CHCAL,WOK", "always:1,x,CHCAL,WOK", "always:2"), got);
    }
}
