/*
 * Supplies autocomplete suggestions of DriverItem rows for a text field. When the filter runs with
 * typed text, it sends that text through NetService2.sendSuSurvey and then starts ItemLoadTask,
 * blocking on its result. The task polls NetService2.suState until it leaves 255 and copies
 * NetService2.vrOfferList. publishResults swaps in the found list, which getCount, getItem and
 * getView then read.
 */
package com.fensavel.gael_choferes;

import model.DriverItem;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {
    /**
     * Current suggestions; the shown code only ever replaces this list as a whole and never edits
     * it in place.
     */
    private ArrayList<DriverItem> items;

    public SuggestionAdapter(Context context, int layout) {
        super(context, layout);
        items = new ArrayList<>();
    }

    /**
     * Out-of-range positions return a fresh empty DriverItem instead of throwing, e.g. position 3
     * with two items.
     */
    public DriverItem getItem(int position) {
        DriverItem item = new DriverItem();

        if (position >= this.items.size()) {
            return item;
        }

        item = this.items.get(position);

        return item;
    }

    public int getCount() {
        return this.items.size();
    }

    public Filter getFilter() {
        Filter filter = new Filter() {
            protected FilterResults performFiltering(CharSequence chars) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count zero, so publishResults keeps the
                // old list and invalidates the view.
                if (chars != null) {
                    // Filled here, off the main thread; the adapter's list changes in publishResults
                    ArrayList<DriverItem> found = new ArrayList<>();
                    try {
                        String param = chars.toString();
                        NetService2.sendSuSurvey(param);
                        ItemLoadTask task = new ItemLoadTask();
                        // get() waits for the task to finish; any exception here leaves found as
                        // the empty list above, reporting zero results.
                        found = task.execute(param).get();
                    } catch (Exception e) { }
                    filterResults.values = found;
                    filterResults.count = found.size();
                }

                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only non-null values replace items; a zero count invalidates the view instead of
                // refreshing it.
                if (results != null && results.values != null) items = (ArrayList<DriverItem>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call, and convertView is not reused.
        rowView = inflater.inflate(R.layout.suggestion_layout, parent, false);

        if (position < this.items.size()) {
            DriverItem item = this.items.get(position);

            TextView itemText = (TextView) rowView.findViewById(R.id.item_name);
            ImageView photo = (ImageView)rowView.findViewById(R.id.photo);
            if (item.isFlagged()) {
                photo.setImageResource(R.drawable.user_png);
            }
            else {
                photo.setImageResource(R.drawable.user_icon);
            }
            String text = item.getName();
            // Detail is appended in parentheses only when non-empty, e.g. name "Driver" with
            // detail "12" shows "Driver (12)".
            if (item.getDetail().length() > 0) {
                text += (" (" + item.getDetail() + ")");
            }
            itemText.setText(text);
        }

        return rowView;
    }

    private static class ItemLoadTask extends AsyncTask<Object, Void, ArrayList<DriverItem>> {
        @Override
        protected ArrayList<DriverItem> doInBackground(Object... params) {
            try {
                ArrayList<DriverItem> fullList = new ArrayList<DriverItem>();
                int timeOut = 0;
                // Wait (up to about a minute) while the service still reports the waiting state
                while (NetService2.suState == 255) {
                    timeOut ++;
                    Thread.sleep(20);
                    // 3000 iterations of 20 ms sleeps give 60 seconds before giving up.
                    if (timeOut >= 3000){
                        break;
                    }
                }
                // After a timeout suState is still 255, so the empty list is returned without
                // reading vrOfferList.
                if (NetService2.suState != 255) {
                    try {
                        for (int i=0;i<NetService2.vrOfferList.size(); i++) {
                                fullList.add((DriverItem) NetService2.vrOfferList.get(i));
                        }
                    }
                    catch (Exception x) { }
                }
                return fullList;
            }
            catch(Exception x) { }
            // Reached only if the waiting loop throws, such as when the sleep is interrupted.
            return null;
        }
    }
}
