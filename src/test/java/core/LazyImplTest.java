/*
 * Checks that a Lazy serialized before its getValue is ever called deserializes into a copy whose
 * getValue still returns the supplier's result.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LazyImplTest {
    @Test
    public void aValueNotComputedYetIsSerializedAsItsValue() throws Exception {
        Lazy lazy = LazyFactory.create(() -> "calculado");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data, so the byte array read below holds the
        // complete serialized object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(lazy);
        }
        Lazy copy = (Lazy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("calculado", copy.getValue());
    }
}
