/*
 * Renders each notification JSONObject as a row with its insertion date, title and body. It keeps
 * a reference to the list it was given, so getCount and getItem read whatever the owning activity
 * puts into that list.
 */
package br.com.ixrenor.EADIM.Opcoes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacoesListAdapter  extends ArrayAdapter<JSONObject> {
    private LayoutInflater layoutInflater;
    private List<JSONObject> items = new ArrayList<JSONObject>();

    public NotificacoesListAdapter(Context context, List<JSONObject> items) {
        super(context, 0, items);
        this.items = items;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches the row's text views so a recycled row skips the findViewById lookups; it is stored
     * as the row view's tag.
     */
    public class ViewHolder {
        public JSONObject object;
        public Integer position;
        public View viewHolder;
        public TextView tvDataHora;
        public TextView tvNome;
        public TextView tvMensagem;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the row layout's own layout parameters are not
            // resolved against the list.
            view = layoutInflater.inflate(R.layout.list_recados_item, null);
            holder.viewHolder = view;
            holder.tvDataHora = view.findViewById(R.id.tvDataHora);
            holder.tvNome = view.findViewById(R.id.tvNome);
            holder.tvMensagem = view.findViewById(R.id.tvMensagem);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.object = getItem(position);

        try {
            // Keys are case-sensitive and read in order. A missing key throws and is printed,
            // which leaves that field and the ones after it with whatever a recycled row last
            // showed.
            holder.tvDataHora.setText(holder.object.getString("dataInsert"));
            holder.tvNome.setText(holder.object.getString("Title"));
            holder.tvMensagem.setText(holder.object.getString("Body"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }
}
