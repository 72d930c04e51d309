/*
 * Lists the user's courses from a JSON array cached in AppGlobal. On first view creation it uses
 * the cached array if present and requests "lms/courses" otherwise. When the user is not logged
 * in, getData logs in first; the login response stores the decoded user data and calls getData
 * again. updateAdapter copies the cached array into the adapter's list, passes the matching course
 * to the open ModuloFragment if any, and asks the home fragment to refresh.
 */
package br.com.ixrenor.EADIM.Curso;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursoFragment extends CustomFragment implements WebService.WebServiceListener {

    private View rootView;

    /**
     * The adapter holds this same instance, so it is refilled in place.
     */
    private ArrayList<JSONObject> list = new ArrayList<>();

    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;
    private ListView lv;
    private CursoListAdapter cursoListAdapter;

    /**
     * Module screen registered through setCursoAberto; it is shown a progress state while loading
     * and gets its course's fresh data afterwards. Null when none is registered.
     */
    private ModuloFragment cursoModuloAberto = null;

    public void setCursoAberto(ModuloFragment curso) {
        cursoModuloAberto = curso;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_curso, container, false);

        loadObjectsView();
        loadObjectsEvents();

        // A cached array from earlier skips the request entirely.
        if (AppGlobal.getInstance().getCursosArray() == null) {
            getData(true);
        } else {
            updateAdapter();
        }

        return rootView;
    }

    private void loadObjectsView() {
        activityIndicator = rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        lv = rootView.findViewById(R.id.listView);
        // Starts hidden; updateAdapter fades it in once data is present.
        lv.setAlpha(0.0f);
        cursoListAdapter = new CursoListAdapter(getActivity(), list, 1);
        lv.setAdapter(cursoListAdapter);

        // Gerenciando o refresh do scroll
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeColors(Color.rgb(190, 18, 33));
    }

    private void loadObjectsEvents() {
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
    }

    public void updateAdapter() {
        // The adapter exists only after onCreateView, so calls made before it return without
        // touching the cache.
        if (cursoListAdapter == null)
            return;

        list.clear();

        try {
            JSONArray cursosArray = AppGlobal.getInstance().getCursosArray();

            for (int i = 0; i < cursosArray.length(); i++) {
                list.add(cursosArray.getJSONObject(i));
            }

            cursoListAdapter.notifyDataSetChanged();
            lv.animate().alpha(1.0f);
            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0.0f);

            // atualiza os dados do curso aberto
            if (cursoModuloAberto != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Ids are compared as strings, so a numeric id and its string form match.
                    if (cursoModuloAberto.getDetalhe().getString("id").equalsIgnoreCase(list.get(i).getString("id"))) {
                        cursoModuloAberto.setDetalhe(list.get(i));
                        cursoModuloAberto.update();
                        break;
                    }
                }
            }

            // atualiza o inicio
            AppGlobal.getInstance().getMainActivity().getInicioFragment().updateAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getData(Boolean showIndicator) {
        lv.animate().alpha(0.0f);

        if (cursoModuloAberto != null) {
            cursoModuloAberto.mostraProgresso();
        }
        if (showIndicator) {
            activityIndicator.animate().alpha(1.0f);
        }

        // The login response comes back to this fragment's onWebServiceReturn tagged
        // RETURN_DATA_LOGIN.
        if (AppGlobal.getInstance().getLogged()) {
            WebService ws = new WebService(this, "lms/courses", "&pgl=0", "GET", 0);
            ws.execute();
        } else {
            AppGlobal.getInstance().login(this);
        }
    }

    @Override
    public void onWebServiceReturn(JSONObject jsonObject, String webserviceMethod, int returnTag) throws JSONException {
        if (jsonObject.getString("success").equals("true")) {
            if (returnTag == AppGlobal.RETURN_DATA_LOGIN) {
                // Atualiza os dados do usuário
                JSONObject decodedJson = AppGlobal.getInstance().decodeToken(getActivity(), jsonObject.getString("access_token"));
                // When decoding yields null the stored user data stays unchanged, but the user is
                // still marked logged in.
                if (decodedJson != null) {
                    AppGlobal.getInstance().setUserJson(decodedJson);
                }

                AppGlobal.getInstance().setLogged(true);
                // Now that the user is logged in this retry goes straight to the courses request.
                getData(false);
            } else {
                // The cache is set first because updateAdapter reads from it, not from the
                // response.
                AppGlobal.getInstance().setCursosArray(jsonObject.getJSONArray("data"));
                updateAdapter();
            }
        } else {
            AppGlobal.getInstance().showAlert(rootView.getContext(), jsonObject.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0.0f);
            // The open module screen shows its unchanged data again, without the progress getData
            // put on it.
            if (cursoModuloAberto != null) {
                cursoModuloAberto.update();
            }
        }
    }
}
