/*
 * Shows one course's modules as a list, fed by the course JSON handed in through setDetalhe, which
 * must be set before the view is created because the request URL and the list rows are built from
 * it. On first creation the fragment shows a spinner and fetches the course; the response sets the
 * attachment and minimum-grade flags, builds the adapter and calls update. update rebuilds the
 * rows from detalhe, marking which modules may be opened. goBack clears the course opened in the
 * course fragment before leaving.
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

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuloFragment extends CustomFragment {

    private View rootView;
    private ListView lv;

    private ArrayList<JSONObject> list = new ArrayList<>();
    private CursoListAdapter cursoListAdapter;
    private boolean hasAttachments;
    private boolean isMinimumGradeRequired;
    private JSONObject detalhe;

    private ProgressBar activityIndicator;

    public void setDetalhe(JSONObject detalhe) {
        this.detalhe = detalhe;
    }

    public JSONObject getDetalhe() {
        return detalhe;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the list as it was and avoids a second inflate and a
        // second request when the fragment is shown again.
        if (rootView != null) {
            return rootView;
        }

        ((MainActivity)getActivity()).setFragmentTitle("Módulos");
        rootView = inflater.inflate(R.layout.fragment_modulo, container, false);
        loadObjectsView();

        return rootView;
    }

    private void loadObjectsView() {
        try {

            activityIndicator = rootView.findViewById(R.id.activityIndicator);
            activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);
            activityIndicator.setVisibility(View.VISIBLE);

            // With a course id of 7, the path requested is "lms/courses/7".
            new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject resposta, final String url, int tag) throws JSONException {
                    // The flags are reset on every response, so a reply that is not successful, or
                    // that lacks a key, leaves no attachments and a required minimum grade.
                    hasAttachments = false;
                    isMinimumGradeRequired = true;
                    if (resposta.getString("success").equals("true")) {
                        if (resposta.getJSONObject("data").has("has_attachments")) {
                            hasAttachments = resposta.getJSONObject("data").getBoolean("has_attachments");
                        }
                        if (resposta.getJSONObject("data").has("is_minimum_grade_required")) {
                            isMinimumGradeRequired = resposta.getJSONObject("data").getBoolean("is_minimum_grade_required");
                        }
                    }
                    // The adapter shares the same list object that update refills, so
                    // notifyDataSetChanged is enough to show new rows.
                    cursoListAdapter = new CursoListAdapter(getActivity(), list, 2, hasAttachments);
                    lv = rootView.findViewById(R.id.listView);
                    lv.setAdapter(cursoListAdapter);

                    update();

                    activityIndicator.setVisibility(View.GONE);

                }
            }, String.format("lms/courses/%d", detalhe.getInt("id")), "&pgl=1", "GET", 0).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the list out while work is pending; update restores the alpha. It relies on lv, which
     * is assigned only after the first response arrives.
     */
    public void mostraProgresso() {
        activityIndicator.setVisibility(View.VISIBLE);
        lv.animate().alpha(0);
    }

    public void update() {
        // The spinner is assigned only in loadObjectsView, so a call before the view exists does
        // nothing.
        if (activityIndicator == null) return;

        activityIndicator.setVisibility(View.GONE);

        list.clear();
        // The course itself is always the first row, with the modules after it.
        list.add(detalhe);
        JSONObject modulo;
        try {
            for (int i = 0; i < detalhe.getJSONArray("modules").length(); i++) {
                modulo = detalhe.getJSONArray("modules").getJSONObject(i);
                // These puts change the module objects inside detalhe's own array, so the added
                // keys stay in detalhe between calls.
                modulo.put("idCourse", detalhe.getInt("id"));
                modulo.put("descriptionCourse", detalhe.getString("description"));
                modulo.put("permiteIniciar", false);
                modulo.put("is_minimum_grade_required", isMinimumGradeRequired);

                // Modules up to the pointer's index can be opened; without a pointer, all of them
                if (!detalhe.getJSONObject("pointer").getString("module_index").equalsIgnoreCase("null")) {
                    int indexModulePointer = detalhe.getJSONObject("pointer").getInt("module_index");
                    if (i == indexModulePointer) {
                        if (modulo.getDouble("progress") > 0)
                            modulo.put("started", true);
                        else
                            modulo.put("started", false);
                        modulo.put("permiteIniciar", true);
                    } else if (i > indexModulePointer) {
                        modulo.put("started", false);
                        modulo.put("permiteIniciar", false);
                    }
                }else{
                    modulo.put("started", true);
                    modulo.put("permiteIniciar", true);
                }

                list.add(modulo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cursoListAdapter != null)
            cursoListAdapter.notifyDataSetChanged();

        if (lv != null) {
            lv.animate().alpha(1);
        }
    }

    @Override
    public void goBack() {
        try {
            // A NullPointerException anywhere in the global chain is caught, so leaving still goes
            // ahead through super.goBack.
            if (AppGlobal.getInstance().getMainActivity().getCursoFragment() != null)
                AppGlobal.getInstance().getMainActivity().getCursoFragment().setCursoAberto(null);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }

        super.goBack();
    }
}
