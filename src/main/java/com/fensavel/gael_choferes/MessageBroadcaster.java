/*
 * Sends a text message to registered listeners through one shared instance, which getInstance
 * creates on its first call. Listeners are held by WeakReference, so registering one does not keep
 * it alive. A listener with no other strong reference can be collected and then stops getting
 * messages without being unregistered. Cleared references are pruned lazily, during
 * notifyListeners and removeListener.
 */
package com.fensavel.gael_choferes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageBroadcaster {
    private static MessageBroadcaster instance;
    private List<WeakReference<MessageListener>> listeners = new ArrayList<>();

    public static MessageBroadcaster getInstance() {
        if (instance == null) {
            instance = new MessageBroadcaster();
        }
        return instance;
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    /**
     * There is no duplicate check, so adding the same listener twice makes it receive each message
     * twice.
     */
    public void addListener(MessageListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(MessageListener listener) {
        // Elimina el listener indicado y las referencias ya liberadas
        Iterator<WeakReference<MessageListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<MessageListener> ref = iterator.next();
            MessageListener l = ref.get();
            // Comparison is by identity, so every copy of that listener is removed, not just the
            // first.
            if (l == null || l == listener) {
                iterator.remove();
            }
        }
    }

    public void notifyListeners(String message) {
        // Over a copy: a listener may remove itself from inside onMessage.
        Iterator<WeakReference<MessageListener>> iterator = new ArrayList<>(listeners).iterator();
        while (iterator.hasNext()) {
            WeakReference<MessageListener> ref = iterator.next();
            MessageListener listener = ref.get();
            if (listener != null) {
                listener.onMessage(message);
            } else {
                listeners.remove(ref);
            }
        }
    }
}
