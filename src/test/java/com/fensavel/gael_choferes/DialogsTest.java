package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each dialog fragment inside DialogHostActivity, drives its buttons and checks what reaches
 * the host or the listener set on the fragment. The show helper idles the main looper after show()
 * because the fragment transaction is committed on it; until then getDialog() would return null.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * setup() takes the activity to resumed so it can host fragments. Its lastId and lastResult
     * fields record MessageDialog's answer.
     */
    private final DialogHostActivity host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
    private final List<String> got = new ArrayList<>();

    private Dialog show(androidx.fragment.app.DialogFragment f, String tag) {
        f.show(host.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return f.getDialog();
    }

    @Test
    public void questionReportsYesWithTheTickedBoxToTheHost() {
        // MessageDialog reads its whole setup from these argument keys: a question, a tick box
        // with its text, and request id 1018.
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("message", "¿Seguro?");
        args.putInt("id", 1018);
        args.putBoolean("checker", true);
        args.putString("checker_msg", "No volver a mostrar este mensaje.");
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        AlertDialog shown = (AlertDialog) show(dialog, "msg_id_1018");

        ((CheckBox) shown.findViewById(R.id.checkHere)).setChecked(true);
        // Pressing yes with the box ticked must reach the host's onResult with id 1018 and result
        // value 257.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1018, host.lastId);
        assertEquals(257, host.lastResult);
    }

    @Test
    public void choiceWithOneOptionDisabledPicksTheOther() {
        // With the flags true and false, the dialog is expected to call onSecondOption as soon as
        // it is shown, without any click.
        ChoiceDialogFragment choice = ChoiceDialogFragment.newInstance("¿Cómo desea imprimir el ticket?",
                "Usar la impresora térmica", "Enviar un PDF al pasajero", true, false);
        choice.setListener(new ChoiceDialogFragment.ChoiceListener() {
            public void onFirstOption() { got.add("printer"); }
            public void onSecondOption() { got.add("pdf"); }
        });
        show(choice, "dialog_ticket_viaje_terminado");

        // Nothing was clicked, so showing the dialog alone must have picked the PDF option, and
        // only once.
        assertEquals(java.util.Arrays.asList("pdf"), got);
    }

    @Test
    public void ratingShowsTheLoadedDataAndSubmitsIt() {
        RatingDialogFragment rating = new RatingDialogFragment();
        rating.setListener((stars, comment) -> got.add(stars + ":" + comment));
        // Data restored before show() must appear in the dialog: the comment box visible and
        // filled. Submitting passes the stars and comment to the listener as "4:Muy bien".
        rating.restoreRatingData(true, 4, "Muy bien");
        Dialog shown = show(rating, "RatingDialog");

        EditText comment = shown.findViewById(R.id.rating_comment);
        assertEquals(View.VISIBLE, comment.getVisibility());
        assertEquals("Muy bien", comment.getText().toString());
        shown.findViewById(R.id.rating_submit).performClick();

        assertEquals(java.util.Arrays.asList("4:Muy bien"), got);
    }

    @Test
    public void amountRefusesAnEmptyAmountThenReportsTheTypedOne() {
        AmountDialog amount = new AmountDialog();
        amount.showTicketOption = true;
        amount.message = "¿Cuál es el importe de este viaje de calle?";
        amount.setListener((value, ticket) -> got.add(value + ":" + ticket));
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) show(amount, "AmountDialog");

        // With an empty amount, pressing OK must keep the dialog open and leave the listener
        // uncalled, so the dialog handles the positive button itself instead of dismissing.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown.isShowing());
        assertTrue(got.isEmpty());

        View content = shown.getWindow().getDecorView();
        // The amount field and the ticket box are found by type in the dialog's view tree rather
        // than by id.
        EditText input = findFirst(content, EditText.class);
        input.setText("1500.5");
        findFirst(content, CheckBox.class).setChecked(true);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The listener receives the typed text and the ticket flag, and the dialog then closes.
        assertEquals(java.util.Arrays.asList("1500.5:true"), got);
        assertFalse(shown.isShowing());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included. It
     * returns null when none is found.
     */
    private static <T extends View> T findFirst(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
