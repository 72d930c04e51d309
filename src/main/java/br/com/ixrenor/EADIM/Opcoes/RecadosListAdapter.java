/*
 * Renders each JSON scrap as a row showing its DataInsert, NomeInstrutor and Recado fields. items
 * is the caller's own list, so getCount and getItem follow whatever the owning activity puts in it
 * once notifyDataSetChanged is called. getView recycles row views through a ViewHolder kept in
 * each view's tag.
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

public class RecadosListAdapter extends ArrayAdapter<JSONObject> {
    private List<JSONObject> items = new ArrayList<>();
    private LayoutInflater layoutInflater;

    public RecadosListAdapter(Context context, List<JSONObject> objects){
        super(context, 0, objects);

        // Same reference as the caller's list, not a copy.
        this.items = objects;

        layoutInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its
        // TextViews are looked up once.
        if (convertView == null)
        {
            holder = new ViewHolder();

            // Inflating without a parent means the root layout parameters of list_recados_item are
            // not applied.
            convertView = layoutInflater.inflate(R.layout.list_recados_item, null);
            holder.viewHolder = convertView;

            holder.tvDataHora = convertView.findViewById(R.id.tvDataHora);
            holder.tvNome = convertView.findViewById(R.id.tvNome);
            holder.tvMensagem = convertView.findViewById(R.id.tvMensagem);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.object = getItem(position);
        // A missing field throws at that line, so that TextView and any later ones keep whatever
        // text a recycled row showed before.
        try {
            holder.tvDataHora.setText(holder.object.getString("DataInsert"));
            holder.tvNome.setText(holder.object.getString("NomeInstrutor"));
            holder.tvMensagem.setText(holder.object.getString("Recado"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the looked-up row views, stored as the row's tag so recycling skips findViewById.
     */
    public class ViewHolder {

        public JSONObject object;
        public Integer position;

        public View viewHolder;

        public TextView tvDataHora;
        public TextView tvNome;
        public TextView tvMensagem;
    }
}
