/*
 * Adapter for a RecyclerView whose list is always empty: getItemCount returns zero, and each
 * holder wraps a bare View built from the stored context.
 */
package br.com.ixrenor.EADIM.IMCast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List of IMCastFragment. Nothing gives it items or a source to load them from, so it lists none.
 */
public class IMCastListAdapter extends RecyclerView.Adapter<IMCastListAdapter.ViewHolder> {

    private Context context;

    public IMCastListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(new View(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // With zero items, RecyclerView never asks this adapter to create or bind a holder, so
        // both of those methods stay unused.
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
