/*
 * A spinner-like view that shows the chosen entry's label and, when tapped, opens a dialog with a
 * filter field above a list. The entries are ContentValues read through the "dataValue" and
 * "displayValue" keys. The data field is shared by setDataValue, the filter watcher and
 * SpinnerFilterAdapter. Filtering swaps data for a new filtered list and keeps the full list in
 * dataOriginal. Picking a row updates the label, notifies SpinnerPopupListener with the tag and
 * closes the dialog, and closing refills data from dataOriginal. setData must be called before
 * setDataValue or a tap.
 */
package br.com.ixrenor.EADIM.Base;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerPopup extends RelativeLayout implements View.OnClickListener {

    public interface SpinnerPopupListener {
        void onItemSelectedListener(int tag, String dataValue);
    }

    private SpinnerPopupListener listener;
    private AppCompatDialog dialog;
    private View rootView;
    private TextView tvSpinnerTitle;

    /**
     * data is what the adapter and setDataValue read at call time; dataOriginal is null until the
     * first keystroke in the filter.
     */
    private List<ContentValues> data;
    private List<ContentValues> dataOriginal;
    private RecyclerView recycler;
    private EditText edtFilter;
    /**
     * Echoed to the listener so one listener can serve several spinners.
     */
    private int tag;

    /**
     * Holds the picked entry's dataValue, or "" when setDataValue found no match.
     */
    private String dataValueSelected;

    public SpinnerPopup(Context context) {
        super(context);
        initControl();
    }

    public SpinnerPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SpinnerPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    private void initControl() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.spinner_component, this);
        tvSpinnerTitle = v.findViewById(R.id.tvTitle);

        // The whole view is clickable, and each tap builds and shows a new dialog.
        setOnClickListener(this);
    }

    public void setHint(String hint) {
        tvSpinnerTitle.setHint(hint);
    }

    /**
     * color is a color resource id that is resolved here, not a color value.
     */
    public void setTextColor(int color) {
        tvSpinnerTitle.setTextColor(getContext().getResources().getColor(color));
    }

    @Override
    public void onClick(View view) {
        openPopup();
    }

    public void setSpinnerPopupListener(SpinnerPopupListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference, not copied; filtering later replaces the field and restores
     * the contents on dismiss. A snapshot of an earlier list is dropped, so the next filter takes
     * this one.
     */
    public void setData(int tag, List<ContentValues> data) {
        this.tag = tag;
        this.data = data;
        this.dataOriginal = null;
    }

    /**
     * Linear search by dataValue in the current list: the first match sets both the selection and
     * the shown label, and no match clears both to "".
     */
    public void setDataValue(String dataValue) {
        String displayValue = "";

        dataValueSelected = "";
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getAsString("dataValue").equals(dataValue)) {
                dataValueSelected = dataValue;
                displayValue = data.get(i).getAsString("displayValue");
                break;
            }
        }

        tvSpinnerTitle.setText(displayValue);
    }

    private void openPopup() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup view, filter field and recycler are recreated on every open, so these fields
        // always refer to the most recent dialog.
        rootView = layoutInflater.inflate(R.layout.spinner_popup, null);
        edtFilter = rootView.findViewById(R.id.edtFilter);
        recycler = rootView.findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(new SpinnerFilterAdapter());

        edtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The unfiltered list is snapshotted on the first keystroke and kept until
                // setData hands over a new list.
                if (dataOriginal == null) {
                    dataOriginal = new ArrayList<>();
                    dataOriginal.addAll(data);
                }

                String filter = s.toString();
                if (filter == null)
                    filter = "";

                // A new list is assigned instead of clearing the old one, so the list passed to
                // setData is never changed by filtering.
                data = new ArrayList<>();

                // A filter made only of spaces counts as empty and shows every entry again.
                if (filter.trim().equals(""))
                    data.addAll(dataOriginal);
                else {
                    for (int i = 0; i < dataOriginal.size(); i++) {
                        ContentValues values = dataOriginal.get(i);

                        // The match is case-insensitive and on any substring of displayValue, so
                        // "ria" matches "Maria" and "Vitória"; the filter is used untrimmed, so
                        // leading spaces must match too.
                        if (values.getAsString("displayValue").toUpperCase().contains(filter.toUpperCase())) {
                            data.add(values);
                        }
                    }
                }

                // update recycler
                recycler.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // largura do diálogo conforme a largura da tela
        WindowManager mWinMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWinMgr.getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);

        dialog = new AppCompatDialog(getContext());
        dialog.setContentView(rootView);
        // The dialog spans the screen width and is 450 dp tall, converted to pixels.
        dialog.getWindow().setLayout(size.x, AppGlobal.getInstance().getPixelFromDips(450.0f));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close, including after a pick, so the next open shows the full
                // list. data is still the filtered list object at this point, and it is refilled
                // in place.
                if (dataOriginal != null) {
                    data.clear();
                    data.addAll(dataOriginal);
                }
            }
        });
        dialog.show();
    }

    public String getSelectedDataValue() {
        return dataValueSelected;
    }

    private class SpinnerFilterAdapter extends RecyclerView.Adapter<SpinnerFilterAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.cell_spinner_popup, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // The label comes from data at bind time, which is the filtered list while a filter is
            // active.
            holder.tvTitle.setText(data.get(position).getAsString("displayValue"));

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the bind-time position within the filtered list. setDataValue
                    // then finds the same entry, because that entry is still in data.
                    dataValueSelected = data.get(position).getAsString("dataValue");
                    setDataValue(dataValueSelected);

                    if (edtFilter != null) {
                        InputMethodManager imm =  (InputMethodManager) edtFilter.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard opened by the filter field is hidden before the dialog
                        // closes.
                        imm.hideSoftInputFromWindow(edtFilter.getWindowToken(), 0);
                    }

                    if (listener != null) {
                        listener.onItemSelectedListener(tag, dataValueSelected);
                    }
                    // Dismissing triggers the dismiss listener, which restores data to the full
                    // list.
                    dialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tvTitle;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }
}
