/*
 * Static helpers shared by the screens: Base64 for the server payloads, ticket markup for the
 * ESC/POS printer (escaped text, padded rows, text rendered to printer-width bitmaps), HTML text,
 * navigation URIs, lenient number parsing and small string helpers.
 */
package com.fensavel.gael_choferes;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Calendar;

public class Crypto {

    // 48 mm at 203 dpi: the printable width in dots of the tickets' EscPosPrinter(null, 203, 48f, 32)
    static final int PRINT_WIDTH = 384;

    // Alignment of the text blocks rendered by renderHtmlText
    public static final Layout.Alignment blockAlign = Layout.Alignment.ALIGN_CENTER;

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    // Server text as ticket markup: its "\n" (real or written as two characters) end lines, and
    // brackets are made round so they can't open a [L]/[C]/[R] column or a <tag>. Non-empty text
    // ends with a line break, so what follows starts a new printed line.
    public static String escapeForPrint(String text) {
        if (text == null || text.isEmpty()) return "";
        String s = text.replace("\\n", "\n").replace("\r", "")
                .replace('[', '(').replace(']', ')').replace('<', '(').replace('>', ')');
        return s.endsWith("\n") ? s : s + "\n";
    }

    // One ticket row: label on the left, value pushed to the right so the row is width characters
    // long (the width counts the label's markup, e.g. 7 for <b></b>).
    public static String formatRow(String label, String value, int width) {
        String v = value.trim();
        StringBuilder row = new StringBuilder(label);
        int pad = Math.max(1, width - label.length() - v.length());
        for (int i = 0; i < pad; i++) row.append(' ');
        return row.append(v).toString();
    }

    // One line of text drawn black on white across the printer width, shrunk to fit if needed.
    public static Bitmap renderAlignedText(String text, Paint.Align align, float size, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        float w = paint.measureText(text);
        if (w > PRINT_WIDTH) paint.setTextSize(size * PRINT_WIDTH / w);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        Bitmap bitmap = Bitmap.createBitmap(PRINT_WIDTH, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float x = align == Paint.Align.LEFT ? 0 : align == Paint.Align.RIGHT ? PRINT_WIDTH : PRINT_WIDTH / 2f;
        canvas.drawText(text, x, -fm.ascent, paint);
        return bitmap;
    }

    // HTML text (line breaks kept) wrapped across the printer width, black on white.
    public static Bitmap renderHtmlText(String html, Layout.Alignment align, float size, Typeface typeface) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(formatHtml(html.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY), paint,
                PRINT_WIDTH, align, 1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(PRINT_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    public static ProgressDialog createProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    // A geo: URI that map and navigation apps open at the point, labelled when a label is given.
    public static String buildNavigationUri(Context context, double latitude, double longitude, String label) {
        String point = latitude + "," + longitude;
        if (label == null || label.isEmpty()) return "geo:" + point + "?q=" + point;
        return "geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")";
    }

    public static Spanned formatHtml(String html, int flags) {
        return HtmlCompat.fromHtml(html, flags);
    }

    public static void setHtmlText(TextView view, String html) {
        view.setText(formatHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    public static float parseFloatOr(String text, float def) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // The value of key in a trip's extras ("KEY=VALUE&KEY2=VALUE2"), or "" when absent.
    public static String extraOrDefault(String extras, String key) {
        if (extras == null) return "";
        for (String pair : extras.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) return pair.substring(eq + 1).trim();
        }
        return "";
    }

    // The index-th piece of text split by the regex, or "" when there is none.
    public static String splitField(String regex, String text, int index) {
        if (text == null) return "";
        String[] parts = text.split(regex);
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    public static String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour < 12) return "Buenos días";
        if (hour >= 12 && hour < 20) return "Buenas tardes";
        return "Buenas noches";
    }
}
