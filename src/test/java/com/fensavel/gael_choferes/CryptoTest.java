package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unit checks for Crypto's ticket-text helpers and its small decoding helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    @Test
    public void ticketRowKeepsServerTextOutOfTheMarkupAndFillsTheLine() {
        // escapeForPrint turns square and angle brackets into round ones, so server text cannot
        // open markup. formatRow then pads between label and value to 39 characters, tags
        // included: 14 + 13 spaces + 12 = 39.
        String row = Crypto.formatRow("<b>CHOFER:</b>", Crypto.escapeForPrint("Juan [R] <b>"), 39);

        assertEquals("<b>CHOFER:</b>             Juan (R) (b)", row);
        assertEquals(39, row.length());
        // A literal backslash-n becomes a real newline, and a final newline is appended.
        assertEquals("Gracias\nVuelva pronto\n", Crypto.escapeForPrint("Gracias\\nVuelva pronto"));
    }

    @Test
    public void tripExtrasAndServerTextDecode() {
        // extraOrDefault reads one key out of an &-separated key=value list. Null extras give an
        // empty string.
        assertEquals("1", Crypto.extraOrDefault("A=2&NOCALIF=1", "NOCALIF"));
        assertEquals("", Crypto.extraOrDefault(null, "NOCALIF"));
        assertEquals("¡Hola!", new String(Crypto.decodeBase64(Crypto.encodeBase64("¡Hola!".getBytes()))));
    }
}
