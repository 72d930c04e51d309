/*
 * Shows a list on a pull-to-refresh screen. onCreateView builds the views once, links the swipe
 * gesture to getData, and runs a first getData with the centred spinner shown. getData fades the
 * list out, may fade the spinner in, and tells the adapter its data changed. It then fades the
 * list back in and stops the refresh animation, all within one call and without any request for
 * new data.
 */
package br.com.ixrenor.EADIM.IMCast;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.R;

public class IMCastFragment extends CustomFragment {

    private View rootView;
    private IMCastListAdapter listAdapter;

    private RecyclerView recycler;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment keeps its inflated view, so a later onCreateView returns it at once and
        // skips setup and the first getData.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_imcast, container, false);

        activityIndicator = rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts invisible, and getData fades it in.
        recycler.setAlpha(0);

        listAdapter = new IMCastListAdapter(getActivity());
        recycler.setAdapter(listAdapter);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe passes false because the swipe spinner already shows that work is
                // going on.
                getData(false);
            }
        });
        swipeContainer.setColorSchemeColors(Color.rgb(190,18,33));

        getData(true);

        return rootView;
    }

    @Override
    public void getData(Boolean showLoading) {

        // This fade-out and the fade-in below are started in the same call, with nothing awaited
        // between them.
        recycler.animate().alpha(0);
        if (showLoading)
            activityIndicator.animate().alpha(1);

        listAdapter.notifyDataSetChanged();

        recycler.animate().alpha(1);
        activityIndicator.animate().alpha(0);
        swipeContainer.setRefreshing(false);
    }
}
