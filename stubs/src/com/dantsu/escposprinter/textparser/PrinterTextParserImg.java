// Stand-in for the ESC/POS thermal-printer library com.dantsu.escposprinter, which no registry
// serves: turns an image into the hexadecimal text that goes between <img> and </img>.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinterSize;

public class PrinterTextParserImg {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The drawable's bitmap as <img> contents; "" when it is not a BitmapDrawable. */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return bitmapToHexadecimalString(printerSize, ((BitmapDrawable) drawable).getBitmap());
        }
        return "";
    }

    /** The GS v 0 raster of the bitmap (fitted to the printer width) as upper-case hex. */
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        byte[] bytes = printerSize.bitmapToBytes(bitmap);
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /** The bytes of a hex string written by bitmapToHexadecimalString. */
    public static byte[] hexadecimalStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
