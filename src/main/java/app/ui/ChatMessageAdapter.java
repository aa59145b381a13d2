/*
 * Renders the shared static list NetService2.chatStoreVRList as chat rows and reads a
 * one-character type prefix from each message title. addMessage appends, saves the chat store and
 * redraws, while refresh only redraws. getView splits off the type, picks the own or received
 * layout by the visibility flag and gives location messages a fixed label. It also attaches a
 * click listener that broadcasts the row's type and text through LocalBroadcastManager.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_choferes.ChatMessage;
import com.fensavel.gael_choferes.NetService2;
import com.fensavel.gael_choferes.R;

public class ChatMessageAdapter extends BaseAdapter {

    Context context;

    public ChatMessageAdapter(Context context) {
        super();
        this.context = context;
    }

    public void addMessage(ChatMessage message) {
        NetService2.chatStoreVRList.add(message);
        NetService2.saveChatStore(context);
        notifyDataSetChanged();
    }

    /**
     * True for every type except 'T' and 'G', which are the only two types rendered. Any other
     * prefix shows a placeholder instead of the text.
     */
    boolean isUnknownType(char mensajeTipo) {
        return (mensajeTipo != 'T' && mensajeTipo != 'G');
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return NetService2.chatStoreVRList.size();
    }

    @Override
    public Object getItem(int position) {
        return NetService2.chatStoreVRList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatMessage message = NetService2.chatStoreVRList.get(position);

        final String cadenaOriginal = message.getTitle();
        char charTipoMensaje = 'T';
        String mensaje = cadenaOriginal;
        long duracion;

        // el primer caracter indica el tipo de mensaje
        if (cadenaOriginal.length() > 1) {
            charTipoMensaje = cadenaOriginal.charAt(0);
            mensaje = cadenaOriginal.substring(1);
        }
        // Copied into final locals because the anonymous click listener can only capture
        // effectively final variables, and charTipoMensaje is reassigned above.
        final char finalCharTipoMensaje = charTipoMensaje;
        /// Generar layout segun criterio
        if (message.isVisible()) {

            // Location messages show a fixed label instead of their body, and the label differs
            // between own and received rows.
            if (charTipoMensaje == 'G') mensaje = "\uD83D\uDCCD" + " Mi ubicación";
            convertView = inflater.inflate(R.layout.chat_item_visible, null);
            holder.messageView = convertView.findViewById(R.id.message);
            holder.iconView = convertView.findViewById(R.id.icon);
            holder.timeView = convertView.findViewById(R.id.time_text);
            convertView.setTag(holder);

            // On own rows the placeholder for an unrecognised prefix asks the user to update.
            // Received rows use a shorter placeholder.
            if (isUnknownType(charTipoMensaje)) {
                holder.messageView.setText("(Tipo de mensaje desconocido ¡Actualice la aplicación!)");
            } else {
                holder.messageView.setText(mensaje);
            }
            // 0 hides the icon, 1 and 2 choose the two check icons and 255 the error icon. Other
            // values keep the layout's image.
            duracion = message.getDuration();
            if (duracion == 0L) {
                holder.iconView.setVisibility(View.GONE);
            } else {
                if (duracion == 1L) holder.iconView.setImageResource(R.drawable.ic_check_r_32);
                if (duracion == 2L) holder.iconView.setImageResource(R.drawable.ic_check_32);
                //error de envio
                if (duracion == 255L)
                    holder.iconView.setImageResource(R.drawable.ic_error_outline_r_32);
                holder.iconView.setVisibility(View.VISIBLE);
            }
        } else {
            if (charTipoMensaje == 'G' ) mensaje = "\uD83D\uDCCD" + " Ubicación enviada por el cliente";
            convertView = inflater.inflate(R.layout.chat_item_received, null);
            holder.header = convertView.findViewById(R.id.header);
            holder.messageView = convertView.findViewById(R.id.message);
            holder.timeView = convertView.findViewById(R.id.time_text);
            convertView.setTag(holder);
            holder.header.setText("");
            if (isUnknownType(charTipoMensaje)) {
                holder.messageView.setText("(Tipo de mensaje desconocido)");
            } else {
                holder.messageView.setText(mensaje);
            }
            // Forced to zero, so received rows never get the "No entregado" suffix.
            duracion = 0L;
        }

        final String finalMensaje = mensaje;
        // Clicking any row broadcasts an intent with action "act.chatVR.metadata". Its extras
        // carry the type as a one-character string, the full original title and the text after the
        // prefix. For 'G' rows that text is the fixed label rather than the body, and for unknown
        // types it is the text after the prefix, not the placeholder.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("act.chatVR.metadata");
                Bundle b = new Bundle();
                b.putString("tipo", String.valueOf(finalCharTipoMensaje));
                b.putString("cad_original", cadenaOriginal);
                b.putString("mensaje", finalMensaje);
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                  }
        });

        // Cleared so that a zero timestamp leaves the time empty.
        holder.timeView.setText("");
        // set timestamp
        long timestamp = message.getTimestamp();

        if (timestamp != 0L) {
            String timeText;

            // Messages from today show only the time. Older ones show the abbreviated month, the
            // day and the time.
            if (DateUtils.isToday(timestamp)) {
                timeText = DateUtils.formatDateTime(this.context, timestamp, DateUtils.FORMAT_SHOW_TIME);
            } else {
                timeText = DateUtils.formatDateTime(this.context, timestamp,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
            }
            // 0xFF is 255, the error-icon value, so those rows also get the not-delivered note.
            if (duracion == 0xFFL) {
                timeText = timeText + " (No entregado)";
            }
            holder.timeView.setText(timeText);
        }
        return convertView;
    }

    /**
     * Not static, so each holder keeps a reference to its adapter. It is stored as the row tag and
     * is not read back here.
     */
    class ViewHolder {
        public TextView timeView;
        public TextView messageView;
        public ImageView iconView;
        public TextView header;
    }

}
