// Stand-in for the ESC/POS thermal-printer library com.dantsu.escposprinter, which no registry
// serves: the Java charset the text is encoded with and the printer's code page number (ESC t n).
package com.dantsu.escposprinter;

public class EscPosCharsetEncoding {
    private final String charsetName;
    private final int charsetId;

    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.charsetId = escPosCharsetId;
    }

    public String getName() { return this.charsetName; }

    /** ESC t n: select the printer's code page. */
    public byte[] getCommand() { return new byte[]{0x1B, 0x74, (byte) this.charsetId}; }
}
