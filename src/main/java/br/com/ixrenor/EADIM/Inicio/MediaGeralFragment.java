/*
 * Builds the average-grade screen. Courses handed in through setDataCursos are copied into a row
 * list and each is tagged as a course cell. One image cell is appended when at least one course
 * has both progress and grade above zero. The list feeds a MediaGeralAdapter. Loading runs once
 * when the view is created and again on each swipe-to-refresh. setDataCursos must be called before
 * the view is created, because loadData reads the array without a null check.
 */
package br.com.ixrenor.EADIM.Inicio;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaGeralFragment extends CursoFragment {

    private View rootView;

    private ProgressBar activityIndicator;
    private RecyclerView recycler;
    private SwipeRefreshLayout swipeContainer;

    private JSONArray dataCursos;
    private List<JSONObject> data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_media_geral, container, false);
        ((MainActivity)getActivity()).setFragmentTitle("Média geral");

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
        this.activityIndicator = rootView.findViewById(R.id.activityIndicator);
        this.activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        this.recycler = rootView.findViewById(R.id.recycler);
        this.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts hidden, and loadData fades it in once an adapter has been set.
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
            boolean hasStarted = false;
            // The course objects are tagged in place, so each entry in the caller's array gains a
            // "cellType" of 0.
            for (int i = 0; i < this.dataCursos.length(); i++) {
                JSONObject object = this.dataCursos.getJSONObject(i);
                object.put("cellType", 0);
                // Example: courses with (progress 40, grade 7) and (progress 0, grade 0) give the
                // rows course, course, image. If every course has a zero or negative value in
                // either field, no image row is added.
                if (object.getDouble("progress") > 0 && object.getDouble("grade") > 0) {
                    hasStarted = true;
                }
                this.data.add(object);
            }
            if (hasStarted) {
                JSONObject object = new JSONObject();
                object.put("cellType", 1);
                this.data.add(object);
            }
            MediaGeralAdapter adapter = new MediaGeralAdapter(getActivity(), this.data);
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

    public void setDataCursos(JSONArray data) {
        this.dataCursos = data;
    }

    @Override
    public void goBack() {
        super.goBack();
    }
}
