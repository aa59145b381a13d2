/*
 * Helpers of the trip-offer screen (Activ_Pregunta): the offer's details JSON, its points, marker
 * icons and the amount, distance and time texts.
 */
package com.fensavel.gael_choferes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utilidades {

    /** Text of a b64 field such as NetService2.lastRoute ("" when empty or malformed). */
    public static String toText(String b64) {
        return NetService2.unb64(b64 == null ? "" : b64);
    }

    /** Points "latRaw lonRaw;latRaw lonRaw;..." (micro-degrees) in degrees. */
    public static List<NotifierHelper> parsePoints(String text) {
        List<NotifierHelper> list = new ArrayList<>();
        for (String p : text.split(";")) {
            String[] ll = p.trim().split("\\s+");
            if (ll.length < 2) continue;
            try {
                list.add(new NotifierHelper(Long.parseLong(ll[0]) / 1e6, Long.parseLong(ll[1]) / 1e6));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /** Map marker: 17 = start of the trip, 18 = destination. */
    public static Drawable getMarkerIcon(Context ctx, int kind) {
        return ContextCompat.getDrawable(ctx, kind == 18 ? R.drawable.icono_pin_b : R.drawable.icono_pin_a);
    }

    public static String formatMoney(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** 2500 m as "2.50 kms", 850 m as "850 mts". */
    public static String formatDistance(long metres) {
        return metres >= 1000 ? String.format(Locale.US, "%.2f kms", metres / 1000.0) : metres + " mts";
    }

    /** ms as "N min". */
    public static String formatDuration(long ms) {
        return Math.round(ms / 60000.0) + " min";
    }
}
