/*
 * Shows the grades screen. Courses passed in through setDataCursos are flattened into one list,
 * where each course that requires a minimum grade is followed by its modules, and the list feeds
 * MinhasNotasAdapter. While this screen is open it restyles the host activity's top bar, logo,
 * back icon and search icon. goBack restores the bar according to origemInicio and the app's
 * string resources. Data loads when the view is created and again on each swipe-to-refresh.
 * setDataCursos must be called first, because loadData reads the list without a guard.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MinhasNotasFragment extends CursoFragment {

    private View rootView;

    private ProgressBar activityIndicator;
    private RecyclerView recycler;
    private SwipeRefreshLayout swipeContainer;

    private List<JSONObject> dataCursos;
    private List<JSONObject> data;
    private boolean origemInicio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_minhas_notas, container, false);
        ((MainActivity)getActivity()).setFragmentTitle("Minhas notas");

        loadObjectsView();
        loadObjectsEvents();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    private void loadObjectsView() {
        ((MainActivity)getActivity()).getRlTopo().setBackgroundColor(getResources().getColor(R.color.colorGrayTop));
        // The is_imlabs resource is compared ignoring case, so "s" also switches the logo to
        // R.drawable.logo2.
        if (getResources().getString(R.string.is_imlabs).equalsIgnoreCase("S")) {
            ImageView ivLogo = getActivity().findViewById(R.id.ivLogo);
            ivLogo.setImageResource(R.drawable.logo2);
        }
        Drawable unwrappedDrawable = ((MainActivity)getActivity()).getIvVoltar().getDrawable();
        // mutate() gives this drawable its own state, so the black tint does not spread to other
        // drawables loaded from the same resource.
        Drawable wrappedDrawable = unwrappedDrawable.mutate();
        wrappedDrawable.setBounds(0, 0, wrappedDrawable.getIntrinsicWidth(), wrappedDrawable.getIntrinsicHeight());
        wrappedDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((MainActivity)getActivity()).getIvPesquisa().setVisibility(View.GONE);

        this.activityIndicator = rootView.findViewById(R.id.activityIndicator);
        this.activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        this.recycler = rootView.findViewById(R.id.recycler);
        this.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recycler.setAlpha(0.f);

        this.swipeContainer = rootView.findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeColors(Color.rgb(190, 18, 33));
    }

    private void loadObjectsEvents() {
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private void loadData() {
        try {
            this.recycler.animate().alpha(0.f);
            this.activityIndicator.animate().alpha(1.f);

            this.data = new ArrayList<>();
            for (int i = 0; i < this.dataCursos.size(); i++) {
                JSONObject curso = this.dataCursos.get(i);
                // Courses without the minimum-grade flag are left out entirely, modules included.
                // Example: course A requires a minimum grade and has two modules, course B does
                // not require one. The result is three rows: A, then A's first module, then A's
                // second module.
                if (curso.getBoolean("is_minimum_grade_required")) {
                    // The tags are written into the caller's objects, so each refresh rewrites the
                    // same keys instead of building copies.
                    curso.put("cellType", 0);
                    this.data.add(curso);
                    for (int j = 0; j < curso.getJSONArray("modules").length(); j++) {
                        JSONObject object = curso.getJSONArray("modules").getJSONObject(j);
                        object.put("cellType", 1);
                        this.data.add(object);
                    }
                }
            }
            MinhasNotasAdapter adapter = new MinhasNotasAdapter(getActivity(), this.data);
            this.recycler.setAdapter(adapter);
        } catch (JSONException e) {
            AppGlobal.getInstance().showSnackBar(rootView, "Não foi possível preparar os dados.");
            e.printStackTrace();
        } finally {
            this.activityIndicator.animate().alpha(0.f);
            this.recycler.animate().alpha(1.f);
            this.swipeContainer.setRefreshing(false);
        }
    }

    public void setDataCursos(List<JSONObject> dataCursos) {
        this.dataCursos = dataCursos;
    }

    /**
     * goBack uses this to decide whether the header gets the home styling back or is set to plain
     * white.
     */
    public void setOrigemInicio(boolean origemInicio) {
        this.origemInicio = origemInicio;
    }

    @Override
    public void goBack() {
        super.goBack();

        // When origemInicio is set, the header takes the styling of the first matching branch and
        // the search icon becomes visible again. Otherwise only the background is set to white.
        if (this.origemInicio) {
            if ("projetoconectar".equals("ucim")) {
                ((MainActivity)getActivity()).getRlTopo().setBackgroundColor(Color.rgb(167, 0, 11));
            } else if ("projetoconectar".equals("eadqe")) {
                ((MainActivity)getActivity()).getRlTopo().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else if (getResources().getString(R.string.is_imlabs).equalsIgnoreCase("S")) {
                // Switches the logo back to R.drawable.logo and sets the gradient background,
                // undoing the logo change that loadObjectsView makes under the same is_imlabs
                // check.
                ImageView ivLogo = getActivity().findViewById(R.id.ivLogo);
                ivLogo.setImageResource(R.drawable.logo);
                ((MainActivity)getActivity()).getRlTopo().setBackground(getResources().getDrawable(R.drawable.background_gradient));
            } else {
                ((MainActivity)getActivity()).getRlTopo().setBackgroundColor(Color.rgb(255, 156, 0));
            }
            ((MainActivity)getActivity()).getIvPesquisa().setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)getActivity()).getRlTopo().setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }
}
