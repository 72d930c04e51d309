/*
 * Builds the rows of a side menu for a RecyclerView: menu rows show a label and report a menu
 * constant to MenuListener when tapped, and divider rows only show a separator layout.
 * getItemCount and onBindViewHolder both read the app_bundle string resource, so the "EADIM"
 * bundle gets 9 rows with every section and any other bundle gets 5 rows. In the 5-row build, the
 * IMCast and Finanças positions are drawn and act as Opções. getItemViewType picks the layout by
 * position, and onCreateViewHolder inflates the matching cell.
 */
package br.com.ixrenor.EADIM.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.R;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder inflates the divider layout
     * for any value other than TYPE_MENU.
     */
    private final static int TYPE_MENU = 0;
    private final static int TYPE_DIVIDER = 1;

    /**
     * Used to inflate cells and to read the app_bundle string, which is read again on every bind
     * and count rather than stored.
     */
    private Context context;
    private MenuListener listener;

    /**
     * Receives the AppGlobal menu constant of the tapped row, not the adapter position, so a
     * remapped row reports MENU_OPCOES.
     */
    public interface MenuListener {
        void onMenuSelected(int position);
    }

    public MenuAdapter(Context context, MenuListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MenuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_MENU)
            v = LayoutInflater.from(this.context).inflate(R.layout.cell_menu, parent, false);
        else
            v = LayoutInflater.from(this.context).inflate(R.layout.cell_menu_divider, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuAdapter.ViewHolder holder, int position) {
        // In any bundle other than "EADIM" (compared ignoring case), a position equal to
        // MENU_IMCAST or MENU_FINANCAS is replaced before the switch, so it is labelled and
        // handled as Opções.
        if (!context.getString(R.string.app_bundle).equalsIgnoreCase("EADIM")) {
            if (position == AppGlobal.MENU_IMCAST || position == AppGlobal.MENU_FINANCAS)
                position = AppGlobal.MENU_OPCOES;
        }

        // Positions 3, 5 and 7 have no case: they are dividers with no tvMenuOption.
        switch (position) {
            // Each case compares the adapter position with an AppGlobal constant, so a row only
            // gets a label when its position equals that constant. Each case also replaces the
            // click listener, because a recycled holder still carries the listener from its
            // previous row.
            case AppGlobal.MENU_INICIO:
                holder.tvMenuOption.setText("Início");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_INICIO);
                    }
                });
                break;
            case AppGlobal.MENU_CURSOS:
                holder.tvMenuOption.setText("Cursos");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_CURSOS);
                    }
                });
                break;
            case AppGlobal.MENU_MINHAS_NOTAS:
                holder.tvMenuOption.setText("Minhas notas");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_MINHAS_NOTAS);
                    }
                });
                break;

            case AppGlobal.MENU_FINANCAS:
                holder.tvMenuOption.setText("Finanças");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_FINANCAS);
                    }
                });
                break;

            case AppGlobal.MENU_IMCAST:
                holder.tvMenuOption.setText("IMCast");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_IMCAST);
                    }
                });
                break;

            case AppGlobal.MENU_OPCOES:
                holder.tvMenuOption.setText("Opções");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuSelected(AppGlobal.MENU_OPCOES);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With getItemViewType, the 9-row build has menu rows at 0, 1, 2, 4, 6 and 8, and the
        // 5-row build has menu rows at 0, 1, 2 and 4.
        return context.getString(R.string.app_bundle).equalsIgnoreCase("EADIM") ? 9 : 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Dividers (3, 5 and 7) are chosen by position alone, so the 5-row build still shows a
        // divider at 3 above the remapped "Opções" row.
        if (position == 3 || position == 5 || position == 7)
            return TYPE_DIVIDER;
        else
            return TYPE_MENU;
    }

    /**
     * tvMenuOption is looked up once when the cell is inflated; onBindViewHolder reads it only for
     * positions that match a menu case.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvMenuOption;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvMenuOption = itemView.findViewById(R.id.tvMenuOption);
        }
    }
}
