// Stand-in for the ESC/POS thermal-printer library com.dantsu.escposprinter, which no registry
// serves: lays out the ticket markup in the printer's columns and writes it as ESC/POS bytes.
// Markup, one printed line per "\n": [L] [C] [R] start a left / centred / right column (the
// columns of a line share its characters), <b>, <u>, <u type='double'>,
// <font size='normal|wide|tall|big|big-2..big-6' color='bg-black'>, and alone on a line
// <img>hex from PrinterTextParserImg</img> or <qrcode>text</qrcode>.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the ticket markup into ESC/POS bytes and hands them to the connection in one write and
 * send, after resetting the printer and selecting its code page. Each line is split into aligned
 * columns, and parse turns each column into characters that carry style bits. The columns get
 * widths and are wrapped into rows. setStyle then emits only the commands for styles that change
 * between characters.
 */
public class EscPosPrinter extends EscPosPrinterSize {
    private static final Pattern COLUMN = Pattern.compile("\\[([LCR])\\]");
    /**
     * Only b, u and font are recognised, so a barcode tag, which the library prints as a barcode,
     * comes out here as its literal characters.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(b|u|font)((?:\\s+[a-z-]+\\s*=\\s*['\"][^'\"]*['\"])*)\\s*>");
    private static final Pattern ATTR = Pattern.compile("([a-z-]+)\\s*=\\s*['\"]([^'\"]*)['\"]");
    private static final Pattern IMAGE = Pattern.compile("\\s*<img>([0-9A-Fa-f]*)</img>\\s*");
    /**
     * Attributes of the qrcode tag, such as size, are matched but ignored, and the code is always
     * printed with module size 6, whereas the library honours a size attribute.
     */
    private static final Pattern QR = Pattern.compile("\\s*<qrcode[^>]*>(.*)</qrcode>\\s*");
    // A character's style: GS ! size in the low byte, then bold, underline, double underline, reversed.
    private static final int BOLD = 0x100, UNDERLINE = 0x200, UNDERLINE_DOUBLE = 0x400, REVERSE = 0x800;

    private DeviceConnection printerConnection;
    private final EscPosCharsetEncoding charsetEncoding;
    private final Charset charset;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this(printerConnection, printerDpi, printerWidthMM, printerNbrCharactersPerLine, null);
    }

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding) {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        this.printerConnection = printerConnection;
        this.charsetEncoding = charsetEncoding != null ? charsetEncoding : new EscPosCharsetEncoding("windows-1252", 16);
        this.charset = Charset.forName(this.charsetEncoding.getName());
    }

    public EscPosPrinter disconnectPrinter() {
        if (this.printerConnection != null) {
            this.printerConnection.disconnect();
            this.printerConnection = null;
        }
        return this;
    }

    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        return this.print(text, false);
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException {
        return this.print(text, true);
    }

    private EscPosPrinter print(String text, boolean cut) throws EscPosConnectionException {
        if (this.printerConnection == null || this.printerNbrCharactersPerLine == 0) {
            return this;
        }
        if (!this.printerConnection.isConnected()) {
            this.printerConnection.connect();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('@');
        out.write(this.charsetEncoding.getCommand(), 0, 3);
        for (String line : text.split("\n")) {
            this.printLine(out, line);
        }
        write(out, 0x1B, 'd', 4);
        if (cut) write(out, 0x1D, 'V', 65, 0);
        this.printerConnection.write(out.toByteArray());
        this.printerConnection.send();
        return this;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    private void printLine(ByteArrayOutputStream out, String line) {
        List<Character> aligns = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        Matcher m = COLUMN.matcher(line);
        int start = 0;
        char align = 'L';
        boolean tagged = false;
        while (m.find()) {
            if (m.start() > start || tagged) {
                aligns.add(align);
                texts.add(line.substring(start, m.start()));
            }
            align = m.group(1).charAt(0);
            start = m.end();
            tagged = true;
        }
        if (tagged || start < line.length() || texts.isEmpty()) {
            aligns.add(align);
            texts.add(line.substring(start));
        }

        if (texts.size() == 1) {
            int escAlign = align == 'L' ? 0 : align == 'C' ? 1 : 2;
            Matcher img = IMAGE.matcher(texts.get(0)), qr = QR.matcher(texts.get(0));
            if (img.matches()) {
                if (!img.group(1).isEmpty()) {
                    write(out, 0x1B, 'a', escAlign);
                    byte[] raster = PrinterTextParserImg.hexadecimalStringToBytes(img.group(1));
                    out.write(raster, 0, raster.length);
                    write(out, 0x1B, 'a', 0);
                }
                return;
            }
            if (qr.matches()) {
                byte[] data = qr.group(1).getBytes(this.charset);
                write(out, 0x1B, 'a', escAlign);
                write(out, 0x1D, '(', 'k', 4, 0, 0x31, 0x41, 0x32, 0);        // model 2
                write(out, 0x1D, '(', 'k', 3, 0, 0x31, 0x43, 6);               // module size
                write(out, 0x1D, '(', 'k', 3, 0, 0x31, 0x45, 0x31);            // error correction M
                write(out, 0x1D, '(', 'k', (data.length + 3) & 0xFF, (data.length + 3) >> 8, 0x31, 0x50, 0x30);
                out.write(data, 0, data.length);
                write(out, 0x1D, '(', 'k', 3, 0, 0x31, 0x51, 0x30);            // print
                write(out, 0x1B, 'a', 0);
                return;
            }
        }

        int n = texts.size(), cpl = this.printerNbrCharactersPerLine;
        List<List<int[]>> cells = new ArrayList<>();
        int[] natural = new int[n], widths = new int[n];
        int total = 0;
        boolean fits = true;
        for (int c = 0; c < n; c++) {
            cells.add(parse(texts.get(c)));
            for (int[] cell : cells.get(c)) natural[c] += cellWidth(cell[1]);
            total += natural[c];
            widths[c] = cpl / n + (c < cpl % n ? 1 : 0);
            fits &= natural[c] <= widths[c];
        }
        if (!fits && total <= cpl) {
            // A column longer than its share takes room that the others leave free.
            for (int c = 0; c < n; c++) {
                widths[c] = natural[c] + (cpl - total) / n + (c < (cpl - total) % n ? 1 : 0);
            }
        }

        List<List<List<int[]>>> rows = new ArrayList<>();
        int nbrRows = 1;
        for (int c = 0; c < n; c++) {
            List<List<int[]>> columnRows = new ArrayList<>();
            List<int[]> row = new ArrayList<>();
            int used = 0;
            for (int[] cell : cells.get(c)) {
                int w = cellWidth(cell[1]);
                if (used + w > widths[c] && !row.isEmpty()) {
                    columnRows.add(row);
                    row = new ArrayList<>();
                    used = 0;
                }
                row.add(cell);
                used += w;
            }
            columnRows.add(row);
            rows.add(columnRows);
            nbrRows = Math.max(nbrRows, columnRows.size());
        }

        for (int r = 0; r < nbrRows; r++) {
            int style = 0;
            for (int c = 0; c < n; c++) {
                List<int[]> row = r < rows.get(c).size() ? rows.get(c).get(r) : new ArrayList<int[]>();
                int used = 0;
                for (int[] cell : row) used += cellWidth(cell[1]);
                int pad = Math.max(0, widths[c] - used);
                int left = aligns.get(c) == 'L' ? 0 : aligns.get(c) == 'R' ? pad : pad / 2;
                style = this.setStyle(out, style, 0);
                for (int i = 0; i < left; i++) out.write(' ');
                for (int[] cell : row) {
                    style = this.setStyle(out, style, cell[1]);
                    byte[] bytes = String.valueOf((char) cell[0]).getBytes(this.charset);
                    out.write(bytes, 0, bytes.length);
                }
                style = this.setStyle(out, style, 0);
                if (c < n - 1) for (int i = left + used; i < widths[c]; i++) out.write(' ');
            }
            out.write('\n');
        }
    }

    private static int cellWidth(int style) {
        return ((style >> 4) & 0x07) + 1;
    }

    /** The characters of a column's markup, each as {char, style}. */
    private static List<int[]> parse(String text) {
        List<int[]> cells = new ArrayList<>();
        List<Integer> stack = new ArrayList<>();
        stack.add(0);
        Matcher m = TAG.matcher(text);
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '<' && m.find(i) && m.start() == i) {
                int style = stack.get(stack.size() - 1);
                if (!m.group(1).isEmpty()) {
                    if (stack.size() > 1) stack.remove(stack.size() - 1);
                } else {
                    String tag = m.group(2);
                    Matcher a = ATTR.matcher(m.group(3));
                    if (tag.equals("b")) style |= BOLD;
                    if (tag.equals("u")) style = (style & ~UNDERLINE_DOUBLE) | UNDERLINE;
                    while (a.find()) {
                        String name = a.group(1), value = a.group(2);
                        if (tag.equals("u") && name.equals("type") && value.equals("double")) {
                            style = (style & ~UNDERLINE) | UNDERLINE_DOUBLE;
                        } else if (tag.equals("font") && name.equals("size")) {
                            style = (style & ~0xFF) | size(value);
                        } else if (tag.equals("font") && name.equals("color")) {
                            // Any color value starting with bg- turns on reversed printing and any
                            // other value turns it off. Red and bg-red therefore print as black
                            // and reversed black here, whereas the library selects the printer's
                            // second colour for them.
                            style = value.startsWith("bg-") ? style | REVERSE : style & ~REVERSE;
                        }
                    }
                    stack.add(style);
                }
                i = m.end();
            } else {
                cells.add(new int[]{text.charAt(i), stack.get(stack.size() - 1)});
                i++;
            }
        }
        return cells;
    }

    /** GS ! n for a font size: width multiple - 1 in the high nibble, height multiple - 1 in the low. */
    private static int size(String value) {
        switch (value) {
            case "wide": return 0x10;
            case "tall": return 0x01;
            case "big": return 0x11;
            default:
                if (value.startsWith("big-")) {
                    int k = Math.max(1, Math.min(6, Integer.parseInt(value.substring(4))));
                    return k * 0x11;
                }
                return 0;
        }
    }

    private int setStyle(ByteArrayOutputStream out, int from, int to) {
        if ((from & BOLD) != (to & BOLD)) write(out, 0x1B, 'E', (to & BOLD) != 0 ? 1 : 0);
        if ((from & (UNDERLINE | UNDERLINE_DOUBLE)) != (to & (UNDERLINE | UNDERLINE_DOUBLE))) {
            write(out, 0x1B, '-', (to & UNDERLINE_DOUBLE) != 0 ? 2 : (to & UNDERLINE) != 0 ? 1 : 0);
        }
        if ((from & REVERSE) != (to & REVERSE)) write(out, 0x1D, 'B', (to & REVERSE) != 0 ? 1 : 0);
        if ((from & 0xFF) != (to & 0xFF)) write(out, 0x1D, '!', to & 0xFF);
        return to;
    }
}
