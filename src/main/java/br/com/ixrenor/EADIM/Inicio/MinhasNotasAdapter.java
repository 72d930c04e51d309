/*
 * Renders the grades screen as one flat RecyclerView list in which course header rows and module
 * rows are interleaved. Rows are told apart by each object's "cellType": 0 for a course, 1 for a
 * module. Course rows show the name and average grade. Module rows show the name, the grade, an
 * indicator icon chosen from grade bands when the module is completed, a progress icon and an
 * alternating background stripe. Grade text comes from AppGlobal.formataNota, and every field is
 * read from the JSON objects at bind time.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MinhasNotasAdapter extends RecyclerView.Adapter<MinhasNotasAdapter.ViewHolder> {

    private Context context;
    private List<JSONObject> data;

    private static final int TYPE_COURSE = 0;
    private static final int TYPE_MODULE = 1;

    public MinhasNotasAdapter(Context context, List<JSONObject> data) {
        this.context = context;
        this.data = data;
    }

    // Classe para o ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Only the fields matching the row's view type are looked up. The others stay null and are
         * not touched for that type in onBindViewHolder.
         */
        private TextView tvCurso;
        private TextView tvMedia;
        private ImageView ivProgressoModulo;
        private TextView tvModulo;
        private TextView tvMediaModulo;
        private ImageView ivIndicadorSatisfacao;
        private LinearLayout llLinhaModulo;

        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_COURSE:
                    tvCurso = itemView.findViewById(R.id.tvCurso);
                    tvMedia = itemView.findViewById(R.id.tvMedia);
                    break;
                case TYPE_MODULE:
                    llLinhaModulo = itemView.findViewById(R.id.llLinhaModulo);
                    ivProgressoModulo = itemView.findViewById(R.id.ivProgressoModulo);
                    tvModulo = itemView.findViewById(R.id.tvModulo);
                    tvMediaModulo = itemView.findViewById(R.id.tvMediaModulo);
                    ivIndicadorSatisfacao = itemView.findViewById(R.id.ivIndicadorSatisfacao);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            return data.get(position).getInt("cellType");
        } catch (JSONException e) {
            // Objects without a readable integer cellType are shown as course rows.
            return TYPE_COURSE;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case TYPE_COURSE:
                view = LayoutInflater.from(context).inflate(R.layout.cell_minhas_notas, parent, false);
                viewHolder = new ViewHolder(view, TYPE_COURSE);
                break;
            case TYPE_MODULE:
                view = LayoutInflater.from(context).inflate(R.layout.cell_minhas_notas_modulo, parent, false);
                viewHolder = new ViewHolder(view, TYPE_MODULE);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // Every row, course or module, must carry a numeric "grade". Without it the exception
            // skips all binding for that row.
            final double grade = data.get(position).getDouble("grade");
            switch (getItemViewType(position)) {
                case TYPE_COURSE:
                    holder.tvCurso.setText(data.get(position).getString("name"));
                    holder.tvMedia.setText(String.format("Nota média: %s", AppGlobal.formataNota(grade)));
                    break;
                case TYPE_MODULE:
                    holder.tvModulo.setText(data.get(position).getString("name"));
                    holder.tvMediaModulo.setText(AppGlobal.formataNota(grade));
                    // A module that is not completed shows ic_sem_nota, whatever its grade.
                    if (data.get(position).getBoolean("is_completed")) {
                        // Each band includes its upper bound. Up to 3.0 gives ic_triste, above 3.0
                        // up to 4.0 gives ic_pouco_satisfeito, up to 5.0 gives
                        // ic_consegue_melhorar, up to 7.0 gives ic_satisfeito, and above 7.0 gives
                        // ic_muito_satisfeito. A grade of 4.5 therefore gets ic_consegue_melhorar.
                        if (grade <= 3.0) {
                            holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_triste);
                        } else if (grade > 3.0 && grade <= 4.0) {
                            holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_pouco_satisfeito);
                        } else if (grade > 4.0 && grade <= 5.0) {
                            holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_consegue_melhorar);
                        } else if (grade > 5.0 && grade <= 7.0) {
                            holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_satisfeito);
                        } else {
                            holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_muito_satisfeito);
                        }
                    } else {
                        holder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_sem_nota);
                    }
                    // Parity uses the adapter position, which also counts course header rows. The
                    // stripes therefore follow the absolute row index, not the module's index
                    // within its course.
                    if (position % 2 != 0) {
                        holder.llLinhaModulo.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
                    } else {
                        holder.llLinhaModulo.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                    }
                    // Only exactly 100 selects ic_curso_100. Any positive value below that, such
                    // as 99.9, gives ic_curso_50, and zero or a negative value gives ic_curso_0.
                    if (data.get(position).getDouble("progress") == 100d) {
                        holder.ivProgressoModulo.setImageResource(R.drawable.ic_curso_100);
                    } else if (data.get(position).getDouble("progress") > 0d) {
                        holder.ivProgressoModulo.setImageResource(R.drawable.ic_curso_50);
                    } else {
                        holder.ivProgressoModulo.setImageResource(R.drawable.ic_curso_0);
                    }
                    break;
            }
        } catch (JSONException e) {
            // Fields set before the failing read keep their new values. Later fields keep whatever
            // the recycled holder showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
