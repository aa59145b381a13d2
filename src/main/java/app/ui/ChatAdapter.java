/*
 * Binds the shared static list NetService2.pendingItems to list rows, so every adapter instance
 * and any other code using that list see the same data. addMessage appends to the list, saves the
 * chat store and then asks the list to redraw, while refresh only redraws after the list was
 * changed elsewhere. getView builds a new row on each call and picks one of two layouts by the
 * message's visibility flag. It then fills in the text, a status icon and a formatted time.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensavel.gael_choferes.ChatMessage;
import com.fensavel.gael_choferes.NetService2;
import com.fensavel.gael_choferes.R;

public class ChatAdapter extends BaseAdapter {

    /**
     * Used to save the store, get the layout inflater and format dates.
     */
    Context context;

    public ChatAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Saves after every append so the stored chat follows each new message. The redraw should run
     * on the UI thread, like any adapter change notification.
     */
    public void addMessage(ChatMessage message) {
        NetService2.pendingItems.add(message);
        NetService2.saveChatStore(context);
        notifyDataSetChanged();
    }

    /**
     * Returns true for any type other than 'T' or 'G'. Callers treat true as the signal to replace
     * the text with a placeholder.
     */
    boolean isUnknownType(char mensajeTipo) {
        return (mensajeTipo != 'T' && mensajeTipo != 'G');
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return NetService2.pendingItems.size();
    }

    @Override
    public Object getItem(int position) {
        return NetService2.pendingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when items are inserted or removed before that
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatMessage message = NetService2.pendingItems.get(position);

        String cadenaOriginal = message.getTitle();
        // The type stays 'T' in this method, so the isUnknownType checks below are false and the
        // full title is shown unchanged.
        char charTipoMensaje = 'T';
        String mensaje = cadenaOriginal;
        long duracion;

        if (message.isVisible()) {
            convertView = inflater.inflate(R.layout.chat_item_visible, null);
            holder.messageView = convertView.findViewById(R.id.message);
            holder.iconView = convertView.findViewById(R.id.icon);
            holder.timeView = convertView.findViewById(R.id.time_text);
            convertView.setTag(holder);

            if (isUnknownType(charTipoMensaje)) {
                mensaje = "(Tipo de mensaje desconocido)";
            }
            holder.messageView.setText(mensaje);

            // adicion de icono
            duracion = message.getDuration();
            // Duration selects the icon: 0 hides it, 1 and 2 pick the two check icons and 255 the
            // error icon. Any other value leaves the layout's own image visible.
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
            // Rows using this layout get no icon and an empty header.
            convertView = inflater.inflate(R.layout.chat_item_invisible, null);
            holder.header = convertView.findViewById(R.id.header);
            holder.messageView = convertView.findViewById(R.id.message);
            holder.timeView = convertView.findViewById(R.id.time_text);
            convertView.setTag(holder);
            holder.header.setText("");
            if (isUnknownType(charTipoMensaje)) {
                mensaje = "(Tipo de mensaje desconocido)";
            }
            holder.messageView.setText(mensaje);
            // Forced to zero, so the "No entregado" suffix below can only appear on visible rows.
            duracion = 0L;
        }
        // Cleared first, so a zero timestamp shows no time at all, whatever text the layout
        // defines.
        holder.timeView.setText("");
        // set timestamp
        long timestamp = message.getTimestamp();

        if (timestamp != 0L) {
            String timeText;

            // Example: a message from earlier today shows only the time, and one from a previous
            // day shows the abbreviated month, the day and the time.
            if (DateUtils.isToday(timestamp)) {
                timeText = DateUtils.formatDateTime(this.context, timestamp, DateUtils.FORMAT_SHOW_TIME);
            } else {
                timeText = DateUtils.formatDateTime(this.context, timestamp,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
            }
            // 0xFF equals 255, the same value that selected the error icon, so those rows also get
            // the suffix after the time.
            if (duracion == 0xFFL) {
                timeText = timeText + " (No entregado)";
            }
            holder.timeView.setText(timeText);
        }
        return convertView;
    }

    /**
     * Holds the row's views. It is set as the row's tag, but getView never reads it back.
     */
    static class ViewHolder {
        public TextView timeView;
        public TextView messageView;
        public ImageView iconView;
        public TextView header;
    }

}
