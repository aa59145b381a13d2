// Stand-in for the ESC/POS thermal-printer library com.dantsu.escposprinter, which no registry
// serves: the printer's size (dpi, paper width in mm and dots, characters per line) and the
// conversion of a bitmap to the printer's GS v 0 raster.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class EscPosPrinterSize {
    protected int printerDpi;
    protected float printerWidthMM;
    protected int printerNbrCharactersPerLine;
    protected int printerWidthPx;
    protected int printerCharSizeWidthPx;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        int px = this.mmToPx(printerWidthMM);
        this.printerWidthPx = px - px % 8; // a raster row is a whole number of bytes
        this.printerCharSizeWidthPx = printerNbrCharactersPerLine > 0 ? this.printerWidthPx / printerNbrCharactersPerLine : 0;
    }

    public int getPrinterDpi() { return this.printerDpi; }

    public float getPrinterWidthMM() { return this.printerWidthMM; }

    public int getPrinterNbrCharactersPerLine() { return this.printerNbrCharactersPerLine; }

    public int getPrinterWidthPx() { return this.printerWidthPx; }

    public int getPrinterCharSizeWidthPx() { return this.printerCharSizeWidthPx; }

    public int mmToPx(float mm) {
        return Math.round(mm * this.printerDpi / 25.4f);
    }

    /**
     * The bitmap, scaled down to the printable width when wider, as a GS v 0 raster command:
     * 1D 76 30 00 xL xH yL yH followed by the rows, 8 dots a byte, most significant bit left.
     * A dot is black when it is opaque and darker than mid grey.
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap.getWidth() > this.printerWidthPx) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * this.printerWidthPx / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, this.printerWidthPx, height, true);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        out[4] = (byte) (rowBytes & 0xFF);
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) (height & 0xFF);
        out[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && grey < 128) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
