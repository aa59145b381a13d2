/*
 * Shows a searchable list of localities read from an XML file in the app's files directory, and
 * opens a map app at a locality's coordinates when it is tapped. onCreate connects the list to
 * LocalityAdapter and hooks the search box to the adapter's filter. It then calls loadLocalities,
 * which parses the file through parseLocalityXml and addLocality into the static localities list.
 * The adapter, its filter and the click handler all read that one shared static list. Filtering
 * swaps it for a subset, while allLocalities keeps the full set.
 */
package com.fensavel.gael_choferes;

import app.ui.GeoPoint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Activ_Localidades extends AppCompatActivity implements MessageDialog.ResultListener {
    /**
     * Plain record for one parsed locality; latitude and longitude stay 0 when the file gives no
     * parseable value, and a pair of zeros stops the entry from opening a map.
     */
    public class LocalityEntry {
        public String code;
        public String description;
        public String name;
        public long latitude;
        public long longitude;
    }

    /**
     * Renders rows straight from the outer class's static localities list rather than from a copy
     * of its own, so a change to that list shows after notifyDataSetChanged.
     */
    private static class LocalityAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;

        public LocalityAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Activ_Localidades.localities.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Returns the position itself, boxed, not the LocalityEntry; code that needs the entry
         * indexes localities directly, as onItemClick does.
         */
        @Override
        public Object getItem(int i) {
            return Integer.valueOf(i);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList newvalues = new ArrayList();
                    // The first filter run after a load snapshots the full list into
                    // allLocalities, so later queries search every entry even after localities has
                    // been replaced by a subset.
                    if(Activ_Localidades.allLocalities==null) {
                        Activ_Localidades.allLocalities = Activ_Localidades.localities;
                    }
                    if (constraint != null) {
                        if (Activ_Localidades.allLocalities!=null && Activ_Localidades.allLocalities.size()>0) {
                            for(LocalityEntry p : (List<LocalityEntry>) Activ_Localidades.allLocalities) {
                                // Case-insensitive substring match on the name only: typing "SAN"
                                // keeps an entry named "San Pedro", but not one where only the
                                // code or description holds it.
                                if (p.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    newvalues.add(p);
                                }
                            }
                        }
                        results.values = newvalues;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shared list with the filtered one, so getCount, getView and
                    // item clicks see only the matches until the next filter run.
                    Activ_Localidades.localities = (ArrayList<LocalityEntry>) results.values;
                    LocalityAdapter.this.notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.fila_localidades, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.l_nombre);
                viewHolder.codeView = (TextView) view.findViewById(R.id.l_key);
                viewHolder.detailView = (TextView) view.findViewById(R.id.l_detalle);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Positions past the end of the current list get blank rows, which covers a row being
            // requested just after filtering shrank the list.
            if (i >= Activ_Localidades.localities.size()) {
                viewHolder.nameView.setText("");
                viewHolder.codeView.setText("");
                viewHolder.detailView.setText("");
            } else {
                LocalityEntry p = (LocalityEntry) Activ_Localidades.localities.get(i);
                viewHolder.nameView.setText(p.name);
                viewHolder.codeView.setText(p.code);
                viewHolder.detailView.setText(p.description);
            }
            return view;
        }

        static class ViewHolder {
            TextView codeView;
            TextView detailView;
            TextView nameView;
        }
    }

    @Override
    public void onResult(int id, int result) {
    }

    Context context = this;
    /**
     * Entries currently shown; static so the static adapter class can reach it without an activity
     * reference.
     */
    static List localities = new ArrayList();
    /**
     * Full unfiltered list, null until the first filter run after a load.
     */
    static List allLocalities;
    ListView listView;
    float mapZoom = 0.0f;

    void addLocality(String name, String key, String detail, String lat, String lon) {
        LocalityEntry f = new LocalityEntry();
        // An entry is kept only when name, key and detail are all non-empty; otherwise it is
        // dropped without notice.
        if (name.length() > 0 && key.length() > 0 && detail.length() > 0) {
            f.name = name;
            f.code = key;
            f.description = detail;
            f.latitude = 0;
            f.longitude = 0;
            // Coordinates are parsed in order, so a bad latitude leaves both at 0, while a good
            // latitude followed by a bad longitude keeps the latitude and leaves the longitude at
            // 0; an empty attribute fails Long.parseLong and counts as bad.
            try {
                if (lat != null) {
                    f.latitude = Long.parseLong(lat);
                }
                if (lon != null) {
                    f.longitude = Long.parseLong(lon);
                }
            } catch (Exception e) {
            }
            localities.add(f);
        }
    }

    public void showMessage(int id, String title, String message) {
        MessageDialog msg = new MessageDialog();
        Bundle arg = new Bundle();
        arg.putBoolean("is_question", false);
        arg.putString("title", title);
        arg.putString("message", message);
        arg.putInt("id", id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A dialog already shown under the same id tag is dismissed first, so repeated calls with
        // one id do not stack dialogs.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        msg.setArguments(arg);
        msg.setCancelable(false);
        msg.show(getSupportFragmentManager(), "msg_id_" + id);
    }

    public void parseLocalityXml(XmlPullParser xml) {
        try {
            int eventType = xml.getEventType();
            String lastName = "";
            String lastCode = "";
            String lastDetails = "";
            String lastLat = "";
            String lastLon = "";
            // Walks the pull events once. A start tag e records its k, p, la and lo attributes,
            // and text events record the latest text as the name. The matching end tag passes all
            // five to addLocality and resets them for the next entry.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xml.getName();
                // Element names are compared only for tag events, because getName returns null for
                // text events.
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("d")) {
                        // A d element sets mapZoom from its p attribute; a missing or non-numeric
                        // value throws and ends the parse.
                        mapZoom = Float.parseFloat(xml.getAttributeValue(null, "p"));
                    } else if (name.equals("e")) {
                        lastCode = xml.getAttributeValue(null, "k");
                        lastDetails = xml.getAttributeValue(null, "p");
                        lastLat = xml.getAttributeValue(null, "la");
                        lastLon = xml.getAttributeValue(null, "lo");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (name.equals("e")) {
                        addLocality(lastName, lastCode, lastDetails, lastLat, lastLon);
                        lastCode = "";
                        lastDetails = "";
                        lastLat = "";
                        lastLon = "";
                        lastName = "";
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    lastName = xml.getText();
                }
                eventType = xml.next();
            }
        } catch (Exception th) {
            th.printStackTrace();
        }
    }

    void loadLocalities(final String xmlPath) {
        // Parsing runs on the UI thread, the same thread on which the filter publishes its
        // results, so the list is not replaced and refilled at the same time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(xmlPath);
                    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                    xml.setInput(fis, null);
                    // Resetting allLocalities makes the next filter run snapshot the freshly
                    // loaded list instead of searching the old one.
                    allLocalities = null;
                    Activ_Localidades.localities.clear();
                    parseLocalityXml(xml);
                    fis.close();
                } catch (Exception th) {
                    th.printStackTrace();
                }
            }
        });
    }

    public void setWindowBackground(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.localidades);
        setWindowBackground(Color.BLACK);
        this.listView = (ListView) findViewById(R.id.l_lista);
        final LocalityAdapter adapter = new LocalityAdapter(this);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                LocalityEntry entry = (LocalityEntry) localities.get(position);
                // Entries with both coordinates at 0 ignore taps, since that pair means no
                // position was parsed.
                if (entry.latitude != 0 || entry.longitude != 0) {
                    try {
                        GeoPoint gp = new GeoPoint();
                        gp.set(entry.latitude, entry.longitude);
                        float cLat = gp.getLatitude();
                        float cLon = gp.getLongitude();
                        // The geo URI repeats the point as the query and adds the URI-encoded name
                        // as the pin label, for example geo:lat,lon?q=lat,lon(San%20Pedro).
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("geo:" + cLat + "," + cLon + "?q=" + cLat + "," + cLon + "(" + Uri.encode(entry.name) + ")"));
                        startActivity(intent);
                    } catch (Exception e) {
                        showMessage(0, "¡No hay aplicaciones de mapas!", "¡Necesita instalar al menos una aplicación de mapas en este dispositivo!");
                    }
                }
            }
        });
        ((EditText) findViewById(R.id.l_buscar)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit refilters the list with the full current text of the search box.
                adapter.getFilter().filter(editable.toString());
            }
        });
        // The locality data is read from loc_data.xml in the app's private files directory; a
        // missing file is caught in loadLocalities and leaves the list empty.
        loadLocalities(this.context.getFilesDir().toString() + "/loc_data.xml");
    }
}
