/*
 * Binds the rows built by FinancasFragment: each row is a JSONObject whose cellType picks either
 * the bill card layout or the message cell. For a bill, it fills in text from the server fields
 * and then shapes the card from the flags the fragment set (topo, primeiro, temProximo, total). It
 * adjusts margins and corner rounding so that consecutive bills paid on one date look like a
 * single card with a shared date bar and, at its end, a total. Unpaid bills show their due date
 * and, when a boleto_url is present, a button that opens it in MaterialApoioActivity. Views are
 * recycled through a ViewHolder stored in each view's tag.
 */
package br.com.ixrenor.EADIM.Financas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;
import br.com.ixrenor.EADIM.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancasListAdapter extends ArrayAdapter<Object> {

    private static final int TYPE_FINANCE = 1;
    private static final int TYPE_MESSAGE = 2;
    private LayoutInflater layoutInflater;
    /**
     * Points at the list the fragment passed in, which is the same list given to the superclass,
     * so getCount and getItem see the fragment's later changes to it.
     */
    private List<Object> items = new ArrayList<Object>();

    public FinancasListAdapter(Context context, List<Object> itens) {
        super(context,0, itens);
        this.items = itens;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // ListView hands back a convertView only from a row of the same view type, so the tag of a
        // reused view holds a holder set up for the right layout.
        if (convertView == null) {

            holder = new ViewHolder();

            if(getItemViewType(position) == TYPE_FINANCE) {
            convertView = layoutInflater.inflate(R.layout.list_financas_item, null);

                holder.viewHolder = convertView;

                holder.rlTopo = convertView.findViewById(R.id.rlTopo);
                holder.rlFundo = convertView.findViewById(R.id.rlFundo);
                holder.tvTitulo = convertView.findViewById(R.id.tvTitulo);
                holder.tvInvestimentoValor = convertView.findViewById(R.id.tvInvestimentoValor);
                holder.tvFormaValor = convertView.findViewById(R.id.tvFormaValor);
                holder.tvData = convertView.findViewById(R.id.tvData);
                holder.llData = convertView.findViewById(R.id.llData);
                holder.rlTotal = convertView.findViewById(R.id.rlTotal);
                holder.tvTotalValor = convertView.findViewById(R.id.tvTotalValor);
                holder.tvLine = convertView.findViewById(R.id.tvLine);
                holder.ivIco = convertView.findViewById(R.id.ivIco);
                holder.btnBoleto = convertView.findViewById(R.id.btnBoleto);

            } else {
                // Message rows get a holder with only the root view, since nothing on them is
                // bound below.
                convertView = layoutInflater.inflate(R.layout.cell_message, null);
                holder.viewHolder = convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(getItemViewType(position) == TYPE_FINANCE) {

            // The row's object is kept on the holder, so the boleto click handler reads whichever
            // bill the recycled view shows at click time.
            holder.object = (JSONObject)getItem(position);
            try {

                // Hidden first because a recycled view may still show the button from an unpaid
                // bill; only the unpaid branch turns it back on.
                holder.btnBoleto.setVisibility(View.GONE);

                // A payment_date that is missing, empty or the text "null" counts as unpaid. Dates
                // are parsed as yyyy-MM-dd and shown as dd/MM/yyyy. Paid rows show amount_paid,
                // and unpaid rows show amount.
                if(holder.object.has("payment_date") && holder.object.getString("payment_date") != null && !holder.object.getString("payment_date").equalsIgnoreCase("") && !holder.object.getString("payment_date").equalsIgnoreCase("null")) {
                    Date data = new SimpleDateFormat("yyyy-MM-dd").parse(holder.object.getString("payment_date"));
                    SimpleDateFormat outputFmt = new SimpleDateFormat("dd/MM/yyyy");
                    holder.tvData.setText("Data de pagamento " + outputFmt.format(data));
                    holder.ivIco.setVisibility(View.VISIBLE);
                    holder.tvInvestimentoValor.setText("R$ " + holder.object.getString("amount_paid"));
                    holder.llData.setBackgroundColor(getContext().getResources().getColor(R.color.colorFinanceiroPagto));
                } else {
                    Date data = new SimpleDateFormat("yyyy-MM-dd").parse(holder.object.getString("due_date"));
                    SimpleDateFormat outputFmt = new SimpleDateFormat("dd/MM/yyyy");
                    holder.tvData.setText("Em aberto " + outputFmt.format(data));
                    holder.ivIco.setVisibility(View.GONE);
                    holder.tvInvestimentoValor.setText("R$ " + holder.object.getString("amount"));
                    holder.llData.setBackgroundColor(getContext().getResources().getColor(R.color.colorFinanceiroAberto));
                    // The boleto button needs a boleto_url that is non-empty and not the text
                    // "null". Its listener is replaced on each bind that shows the button, so a
                    // reused view does not keep the earlier row's handler.
                    if(holder.object.has("boleto_url") && holder.object.getString("boleto_url") != null && !holder.object.getString("boleto_url").equalsIgnoreCase("") && !holder.object.getString("boleto_url").equalsIgnoreCase("null")) {
                        holder.btnBoleto.setVisibility(View.VISIBLE);
                        holder.btnBoleto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // A quick fade from transparent gives tap feedback before the
                                    // activity opens.
                                    view.setAlpha(0f);
                                    view.animate().alpha(1f);
                                    // Opens the boleto URL in MaterialApoioActivity with web-view
                                    // loading, printing, copying and sharing allowed and
                                    // downloading off; the digitable line goes in otherData. It
                                    // launches from AppGlobal's main activity rather than from
                                    // this adapter's context.
                                    Intent myIntent = new Intent(AppGlobal.getInstance().getMainActivity(), MaterialApoioActivity.class);
                                    myIntent.putExtra("title", "Boleto");
                                    myIntent.putExtra("resource", holder.object.getString("boleto_url"));
                                    myIntent.putExtra("canDownload", false);
                                    myIntent.putExtra("canPrint", true);
                                    myIntent.putExtra("canCopy", true);
                                    myIntent.putExtra("canShare", true);
                                    myIntent.putExtra("webviewLoad", true);
                                    myIntent.putExtra("otherData", holder.object.getString("boleto_digitable_line"));
                                    AppGlobal.getInstance().getMainActivity().startActivity(myIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                holder.tvTitulo.setText(holder.object.getString("description"));
                holder.tvFormaValor.setText(holder.object.getString("payment_method"));

                // Margins below are written in dp and multiplied by density to get pixels; at
                // density 2.0, a 70 dp top margin becomes 140 px.
                float scale = getContext().getResources().getDisplayMetrics().density;

                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;

                // There are three layouts. The list's first row shows the header area rlTopo with
                // a 70 dp gap. A group's first row shows its date bar with a 40 dp gap. A
                // continuation row hides the date bar, shows the divider line and sits flush under
                // the row above. Each branch sets all four margins on the existing layout params
                // to overwrite whatever a recycled view carried.
                if(holder.object.getString("topo").equalsIgnoreCase("S")) {
                    holder.llData.setVisibility(View.VISIBLE);
                    holder.tvLine.setVisibility(View.GONE);
                    holder.rlTopo.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlFundo.getLayoutParams();
                    top = (int) (70 * scale);
                    left = (int) (27 * scale);
                    right = (int) (27 * scale);
                    bottom = 0;

                    layoutParams.setMargins(left, top, right, bottom);

                    left = (int) (20 * scale);
                    top = (int) (36 * scale);
                    right = (int) (40 * scale);
                    bottom = 0;

                    ViewGroup.MarginLayoutParams tituloParams = (ViewGroup.MarginLayoutParams) holder.tvTitulo.getLayoutParams();
                    tituloParams.setMargins(left, top, right, bottom);

                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.WHITE);
                    // GradientDrawable takes four radius pairs in pixels (top-left, top-right,
                    // bottom-right, bottom-left), so this rounds only the top corners; the bottom
                    // ones are settled by the total check further down.
                    shape.setCornerRadii(new float[] { 10, 10, 10, 10, 0, 0, 0, 0 });

                    holder.rlFundo.setBackground(shape);
                } else {

                    holder.rlTopo.setVisibility(View.GONE);

                    if(holder.object.getString("primeiro").equalsIgnoreCase("S")) {
                        holder.llData.setVisibility(View.VISIBLE);
                        holder.tvLine.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlFundo.getLayoutParams();

                        left = (int) (27 * scale);
                        top = (int) (40 * scale);
                        right = (int) (27 * scale);
                        bottom = 0;

                        layoutParams.setMargins(left, top, right, bottom);
                        left = (int) (20 * scale);
                        top = (int) (36 * scale);
                        right = (int) (40 * scale);
                        bottom = 0;

                        ViewGroup.MarginLayoutParams tituloParams = (ViewGroup.MarginLayoutParams) holder.tvTitulo.getLayoutParams();
                        tituloParams.setMargins(left, top, right, bottom);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.WHITE);
                        shape.setCornerRadii(new float[] { 10, 10, 10, 10, 0, 0, 0, 0 });

                        holder.rlFundo.setBackground(shape);

                    } else {

                        holder.tvLine.setVisibility(View.VISIBLE);
                        holder.llData.setVisibility(View.GONE);
                        // Square corners unless the group's end below rounds them.
                        holder.rlFundo.setBackgroundColor(Color.WHITE);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rlFundo.getLayoutParams();

                        left = (int) (27 * scale);
                        top = 0;
                        right = (int) (27 * scale);
                        bottom = 0;

                        layoutParams.setMargins(left, top, right, bottom);

                        left = (int) (20 * scale);
                        top = (int) (20 * scale);
                        right = (int) (40 * scale);
                        bottom = 0;

                        ViewGroup.MarginLayoutParams tituloParams = (ViewGroup.MarginLayoutParams) holder.tvTitulo.getLayoutParams();
                        tituloParams.setMargins(left, top, right, bottom);
                    }
                }
                // A total of "0" means the fragment put no group total on this row. If the row
                // also has no successor, the card ends here, so all four corners are rounded,
                // replacing the shape chosen above. With a successor, the earlier shape stays so
                // the card joins the next row.
                if(holder.object.getString("total").equalsIgnoreCase("0")) {
                    holder.rlTotal.setVisibility(View.GONE);
                    if(holder.object.getString("temProximo").equalsIgnoreCase("N")) {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.WHITE);
                        shape.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });

                        holder.rlFundo.setBackground(shape);
                    }

                } else {
                    // A total other than "0" marks the end of a group: the total bar is shown and
                    // only the bottom corners are rounded, replacing any top rounding chosen
                    // above. A stored total of 150.0 is read back as the string "150.0" and passed
                    // to formatAdd with the pattern.
                    holder.rlTotal.setVisibility(View.VISIBLE);
                    holder.tvTotalValor.setText("R$ " + AppGlobal.getInstance().formatAdd(holder.object.getString("total"), "#,###,##0.00"));

                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.WHITE);
                    shape.setCornerRadii(new float[] { 0, 0, 0, 0, 10, 10, 10, 10 });

                    holder.rlFundo.setBackground(shape);
                }

            } catch (JSONException e) {
                // A JSON or date parse failure stops binding at that point, leaving the rest of a
                // recycled row's views as they were for its previous item.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views and its current JSONObject; for message rows, only viewHolder
     * is set.
     */
    public class ViewHolder {

        public View viewHolder;
        public JSONObject object;
        public Integer position;

        public RelativeLayout rlTopo;
        public RelativeLayout rlFundo;
        public TextView tvTitulo;
        public TextView tvInvestimentoValor;
        public TextView tvFormaValor;
        public TextView tvData;
        public LinearLayout llData;
        public RelativeLayout rlTotal;
        public TextView tvTotalValor;
        public TextView tvLine;
        public ImageView ivIco;
        public Button btnBoleto;
    }

    @Override
    public int getCount() {
        // The count and items come from the shared list rather than from ArrayAdapter's own
        // storage.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Covers the values getItemViewType returns (TYPE_FINANCE 1, TYPE_MESSAGE 2).
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // The fragment sets cellType to 1 for bills and 2 for the message row.
            return ((JSONObject)items.get(position)).getInt("cellType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A row without a readable cellType falls back to the bill layout.
        return TYPE_FINANCE;
    }
}
