/*
 * Binds a list of attachment JSON objects to rows that show each name, plus a check mark when the
 * attachment has already been started, and opens MaterialApoioActivity for a tapped row. The
 * constructor keeps the caller's list itself, so the owner can refill it and call
 * notifyDataSetChanged. A row passes idAttachment only when the attachment has not been started,
 * so the viewer reports start and end just for unopened material.
 */
package br.com.ixrenor.EADIM.Curso;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialApoioAdapter extends RecyclerView.Adapter<MaterialApoioAdapter.ViewHolder> {

    private ArrayList<JSONObject> data;
    private Context context;

    public MaterialApoioAdapter(Context context, ArrayList<JSONObject> data) {
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_material_apoio, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {

            // started_at counts as set only when it is non-empty and is not the text "null".
            // org.json's getString returns "null" for a JSON null, so {"started_at": null} leaves
            // the row unchecked. A missing key throws, which skips the rest of the binding and
            // leaves the recycled row as it was.
            final boolean checked = data.get(position).getString("started_at") != null && !data.get(position).getString("started_at").equalsIgnoreCase("") && !data.get(position).getString("started_at").equalsIgnoreCase("null");

            holder.tvTitulo.setText(data.get(position).getString("name"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(context, MaterialApoioActivity.class);
                        // Started items open without idAttachment, so the viewer sends no start or
                        // end request for them.
                        if(!checked) {
                            i.putExtra("idAttachment", data.get(position).getInt("id"));
                        }
                        i.putExtra("title", data.get(position).getString("name"));
                        i.putExtra("resource", data.get(position).getString("resource"));
                        context.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Both branches set visibility because row views are recycled and may still show the
            // previous item's check mark.
            if(checked){
                holder.ivChecked.setVisibility(View.VISIBLE);
            }else{
                holder.ivChecked.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitulo;
        private ImageView ivChecked;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            ivChecked = itemView.findViewById(R.id.ivChecked);
        }
    }
}
