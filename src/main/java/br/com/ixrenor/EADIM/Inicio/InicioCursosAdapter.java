/*
 * Binds a JSON array of courses to list cells that show a course's name, its short name and an
 * icon chosen by its progress value. The array passed to the constructor is read by index at bind
 * time, so its length sets getItemCount. Changes to the array show only after the owner notifies
 * the adapter.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.R;

import org.json.JSONArray;
import org.json.JSONException;

public class InicioCursosAdapter extends RecyclerView.Adapter<InicioCursosAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivCurso;
        private TextView tvNomeCurso;
        private TextView tvSiglaCurso;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivCurso = itemView.findViewById(R.id.ivCurso);
            tvNomeCurso = itemView.findViewById(R.id.tvNomeCurso);
            tvSiglaCurso = itemView.findViewById(R.id.tvSiglaCurso);
        }
    }

    private Context context;
    /**
     * Each element must be a JSON object. name is required, while short_name and progress are
     * optional.
     */
    private JSONArray data;

    public InicioCursosAdapter(Context context, JSONArray data){
        this.context = context;
        this.data = data;
    }

    @Override
    public void onBindViewHolder(@NonNull InicioCursosAdapter.ViewHolder holder, int position) {

        try {
            // A missing name throws JSONException, which is caught below, so a recycled cell keeps
            // the name, short name and icon from its previous binding.
            holder.tvNomeCurso.setText(data.getJSONObject(position).getString("name"));
            // optString gives an empty string when short_name is absent, so the cell is still
            // cleared of older text.
            holder.tvSiglaCurso.setText(data.getJSONObject(position).optString("short_name"));

            // Progress exactly 100 is complete, anything above 0 is partial, and 0, negative or
            // missing shows the empty icon.
            if (data.getJSONObject(position).optDouble("progress", 0) == 100){
                // For example, progress 99.5 fails this test and gets the partial icon below.
                holder.ivCurso.setImageResource(R.drawable.ic_curso_100);
            }
            else if (data.getJSONObject(position).optDouble("progress", 0) > 0){
                holder.ivCurso.setImageResource(R.drawable.ic_curso_50);
            }
            else {
                holder.ivCurso.setImageResource(R.drawable.ic_curso_0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public InicioCursosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the constructor's context, attaching to the parent only for layout
        // parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.cell_dashboard_cursos, parent, false);
        return new InicioCursosAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.data.length();
    }
}
