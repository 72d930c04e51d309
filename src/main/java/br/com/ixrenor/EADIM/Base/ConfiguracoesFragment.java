/*
 * Settings screen fragment. It inflates its layout, sets the title through MainActivity, tints the
 * loading spinner grey and gives the list a vertical layout. Once the view exists, it attaches the
 * fixed ConfiguracoesAdapter and hides the spinner at once, because the list needs no loading.
 */
package br.com.ixrenor.EADIM.Base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

public class ConfiguracoesFragment extends CustomFragment {

    private View rootView;
    private ProgressBar activityIndicator;
    private RecyclerView recycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_configuracoes, container, false);

        ((MainActivity) getActivity()).setFragmentTitle("Configurações");

        // Views must be looked up before events are wired, and loadData later depends on the
        // recycler found here.
        loadObjectsView();
        loadObjectsEvents();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the recycler and spinner fields are already set.
        loadData();
    }

    private void loadObjectsView() {
        this.activityIndicator = this.rootView.findViewById(R.id.activityIndicator);
        // SRC_IN replaces the spinner drawable's colour with light grey while keeping its shape.
        this.activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        this.recycler = this.rootView.findViewById(R.id.recycler);
        this.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void loadObjectsEvents() {
    }

    private void loadData() {
        // The activity serves both as context and as the activity that the adapter starts screens
        // for result on.
        ConfiguracoesAdapter adapter = new ConfiguracoesAdapter(getActivity(), getActivity());
        this.recycler.setAdapter(adapter);

        // The rows are fixed, so the spinner is hidden as soon as the adapter is attached.
        this.activityIndicator.setVisibility(View.GONE);
    }

    @Override
    public void goBack() {
        super.goBack();
    }
}
