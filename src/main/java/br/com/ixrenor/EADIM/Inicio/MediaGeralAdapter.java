/*
 * Displays a list of JSON objects in a RecyclerView and picks each row's layout from the object's
 * integer "cellType": a course-grade cell or an image-only cell. getItemViewType reads that key,
 * and onCreateViewHolder inflates the matching layout. The ViewHolder looks up text views only for
 * course cells, and onBindViewHolder fills in the course name and its grade with one decimal. The
 * list is held by reference, so the caller's objects set both the row count and the row kinds.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.Context;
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

public class MediaGeralAdapter extends RecyclerView.Adapter<MediaGeralAdapter.ViewHolder> {

    private Context context;
    private List<JSONObject> data;

    /**
     * These values must match the "cellType" numbers written into the data: 0 for a course row, 1
     * for the image row.
     */
    private static final int TYPE_COURSE = 0;
    private static final int TYPE_IMAGE = 1;

    public MediaGeralAdapter(Context context, List<JSONObject> data) {
        this.context = context;
        this.data = data;
    }

    // Classe para o ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCurso;
        private TextView tvMedia;

        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_COURSE:
                    tvCurso = itemView.findViewById(R.id.tvCurso);
                    tvMedia = itemView.findViewById(R.id.tvMedia);
                    break;
                case TYPE_IMAGE:
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A missing or non-integer cellType falls back to a course row instead of failing.
            return data.get(position).getInt("cellType");
        } catch (JSONException e) {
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
                view = LayoutInflater.from(context).inflate(R.layout.cell_media_geral, parent, false);
                viewHolder = new ViewHolder(view, TYPE_COURSE);
                break;
            case TYPE_IMAGE:
                view = LayoutInflater.from(context).inflate(R.layout.cell_media_geral_incentivo, parent, false);
                viewHolder = new ViewHolder(view, TYPE_IMAGE);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The grade is read before the switch. An object without a numeric "grade", such as an
            // image row, throws here, and the catch then leaves the row unbound.
            final double grade = data.get(position).getDouble("grade");
            switch (getItemViewType(position)) {
                case TYPE_COURSE:
                    holder.tvCurso.setText(data.get(position).getString("name"));
                    // The format follows the default locale, so a grade of 7.25 shows as "7.3" or
                    // "7,3" depending on device settings.
                    holder.tvMedia.setText(String.format("%.1f", grade));
                    break;
                case TYPE_IMAGE:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
