/*
 * Binds the answer options of one multiple-choice activity, each a JSONObject, to RecyclerView
 * rows. Each row shows the option's description with an off or on marker. The marker is on when
 * the option's id appears in the activity's "data" array. Once the activity's status is neither
 * NotStarted nor Incomplete, options flagged is_correct get green text. Taps go to the listener
 * with the option's JSON, and the adapter changes no state of its own.
 */
package br.com.ixrenor.EADIM.Curso;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AtividadeMultipleChoiceAdapter extends RecyclerView.Adapter<AtividadeMultipleChoiceAdapter.ViewHolder> {

    private Context context;
    private List<JSONObject> data;
    private AtividadeMultipleChoiceListener listener;
    /**
     * Read on every bind for its "data" id array and its "status", so changes made to it show only
     * after the adapter is notified.
     */
    private JSONObject atividadeAtual;

    public AtividadeMultipleChoiceAdapter(Context context, AtividadeMultipleChoiceListener listener, JSONObject atividadeAtual, List<JSONObject> data){
        this.context = context;
        this.listener = listener;
        this.atividadeAtual = atividadeAtual;
        this.data = data;
    }

    @NonNull
    @Override
    public AtividadeMultipleChoiceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate o layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.cell_multiplechoice, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AtividadeMultipleChoiceAdapter.ViewHolder holder, final int position) {
        // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, uses each drawable's current bounds and draws nothing useful without them.
        Drawable drawableOff = context.getResources().getDrawable(R.drawable.ic_multipla_escolha_off);
        int h = drawableOff.getIntrinsicHeight();
        int w = drawableOff.getIntrinsicWidth();
        drawableOff.setBounds(0, 0, w, h);

        Drawable drawableOn = context.getResources().getDrawable(R.drawable.ic_multipla_escolha_on);
        drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(), drawableOn.getIntrinsicHeight());

        holder.tvMultiplaEscolha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tapped TextView and the option's JSON; whatever selection logic
                // exists lives in the listener.
                listener.onTouchMultipleChoiceOption((TextView) v, data.get(position));
            }
        });

        // Color and marker are reset before the checks below because recycled rows keep what an
        // earlier option set; without this an unchosen option could show the on marker or green
        // text.
        holder.tvMultiplaEscolha.setTextColor(Color.BLACK);
        holder.tvMultiplaEscolha.setCompoundDrawables(drawableOff, null, null, null);
        try {
            holder.tvMultiplaEscolha.setText(data.get(position).getString("description"));

            if (atividadeAtual.has("data")) {
                // Example: with "data" [3, 7], the option whose id is 7 gets the on marker;
                // several options can be marked, and none is when "data" is absent.
                for (int i = 0; i < atividadeAtual.getJSONArray("data").length(); i++) {
                    int idCorrespondente = atividadeAtual.getJSONArray("data").getInt(i);

                    if (data.get(position).getInt("id") == idCorrespondente) {
                        holder.tvMultiplaEscolha.setCompoundDrawables(drawableOn, null, null, null);
                    }
                }
            }

            // Colore corretamente o texto das questoes se estiver corrigindo a prova
            if (!atividadeAtual.getString("status").equalsIgnoreCase("NotStarted")
                    && !atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")) {
                // Only correct options are recolored; wrong ones stay black even when chosen.
                if (data.get(position).getBoolean("is_correct")) {
                    holder.tvMultiplaEscolha.setTextColor(Color.rgb(76, 175, 80));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMultiplaEscolha;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvMultiplaEscolha = itemView.findViewById(R.id.tvMultiplaEscolha);

        }
    }

    public interface AtividadeMultipleChoiceListener {
        void onTouchMultipleChoiceOption(TextView tv, JSONObject jsonObject);
    }
}
