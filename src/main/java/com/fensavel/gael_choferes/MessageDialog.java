/*
 * Builds an AlertDialog from the fragment's arguments, showing a message (plain or HTML), an
 * optional icon and an optional checkbox. Button presses are reported to the hosting activity
 * through ResultListener.onResult with the request id from the arguments.
 */
package com.fensavel.gael_choferes;

import app.ui.CustomDialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class MessageDialog extends CustomDialogFragment {

    public interface ResultListener {
        void onResult(int requestId, int resultVal);
    }

    int requestId=0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys read: is_question, title, message, id, icon, html, checker and checker_msg.
        Bundle b = getArguments();
        boolean isQuestion=false;
        String title="", message="";
        if (b!=null)
        {
            // Intentar extraer los argumentos pasados al dialogo
            isQuestion=b.getBoolean("is_question");
            title=b.getString("title");
            message=b.getString("message");
            requestId=b.getInt("id");
        } else
        {
            // With no arguments an empty Bundle stands in, so the later lookups give 0 or false
            // and no icon, HTML or checkbox is used.
            b=new Bundle();
        }


        ContextThemeWrapper themedContext;
        themedContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(title);
        if (b.getInt("icon")!=0) builder.setIcon(b.getInt("icon"));
        View v;
        v=LayoutInflater.from(getContext()).inflate(R.layout.check_dialog, null);
        builder.setView(v);
        final TextView txtMessage=(TextView) v.findViewById(R.id.textMessage);
        final CheckBox checkBox=(CheckBox) v.findViewById(R.id.checkHere);

        if (b.getBoolean("html"))
            txtMessage.setText(Html.fromHtml(message));
        else
            txtMessage.setText(message);

        if (b.getBoolean("checker")) {
            checkBox.setText(b.getString("checker_msg"));
            checkBox.setVisibility(View.VISIBLE);
        }

        // The positive label is "Sí" for questions and the platform yes string otherwise.
        builder.setPositiveButton(isQuestion? "Sí" : getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Bit 0 holds the button (1 positive, 0 negative) and bit 8 the checkbox; positive
                // with the box ticked gives 1|256 = 257.
                int resultCode=1;
                // The hosting activity must implement ResultListener, otherwise this cast throws
                // ClassCastException.
                ResultListener r=(ResultListener) getActivity();

                if (checkBox.isChecked()) {
                    resultCode |= 1 << 8;
                }

                if (r!=null)
                    r.onResult(requestId, resultCode);

            }
        });

        // Only question dialogs get a No button; the others have a single button.
        if (isQuestion)
        {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ResultListener r=(ResultListener) getActivity();

                    // Negative gives 0, or 256 when the box is ticked.
                    int resultCode=0;
                    if (checkBox.isChecked()) {
                        resultCode |= 1 << 8;
                    }

                    if (r!=null) r.onResult(requestId, resultCode);
                }
            });
        }

        return builder.create();
    }

}
