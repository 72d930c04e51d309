/*
 * Lists the support material of a course or a module in a RecyclerView and reloads it each time
 * the fragment starts or the user pulls to refresh. The owner sets type and idObject before the
 * fragment starts, because getData builds the request path from them. The data list is handed to
 * MaterialApoioAdapter once and is refilled in place when the web service replies, after which the
 * adapter is notified.
 */
package br.com.ixrenor.EADIM.Curso;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialApoioFragment extends CustomFragment implements WebService.WebServiceListener {

    /**
     * Values for type; any other value, including the default 0, also loads the course
     * attachments.
     */
    public static final int
            TYPE_COURSE = 1,
            TYPE_MODULE = 2;

    private ArrayList<JSONObject> data = new ArrayList<>();
    private int type, idObject;

    private View rootView;
    private RecyclerView recycler;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a later call returns the same hierarchy and skips the
        // title, view setup and listeners.
        if (rootView != null) {
            return rootView;
        }

        ((MainActivity) this.getActivity()).setFragmentTitle("Material de apoio");

        rootView = inflater.inflate(R.layout.fragment_material_apoio, container, false);

        loadObjectsView();
        loadObjectsEvents();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this fragment refetches the list; only this call
        // shows the central indicator.
        getData(true);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIdObject() {
        return idObject;
    }

    public void setIdObject(int idObject) {
        this.idObject = idObject;
    }

    private void loadObjectsView(){
        activityIndicator = rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);
        activityIndicator.setVisibility(View.GONE);

        recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getActivity().getResources().getDrawable(R.drawable.divider));
        recycler.addItemDecoration(itemDecor);
        // The adapter receives this fragment's list object, so the in-place refill in
        // onWebServiceReturn reaches it.
        recycler.setAdapter(new MaterialApoioAdapter(getActivity(), data));

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
    }

    private void loadObjectsEvents(){
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // false keeps the central indicator hidden, since the swipe spinner already shows
                // progress.
                getData(false);
            }
        });
    }

    /**
     * Sends GET courses/{id}/attachments or modules/{id}/attachments; for example, TYPE_MODULE
     * with idObject 7 gives modules/7/attachments. The reply arrives in onWebServiceReturn.
     */
    private void getData(boolean showActivity){
        if(showActivity){
            activityIndicator.setVisibility(View.VISIBLE);
            // The indicator is hidden only by fading alpha to 0 after a reply and stays VISIBLE,
            // so each show must restore alpha 1.
            activityIndicator.animate().alpha(1);
        }

        String url = "";
        switch (type){
            case TYPE_MODULE:{
                url = String.format("modules/%d/attachments", idObject);
                break;
            }
            case TYPE_COURSE:{
                url = String.format("courses/%d/attachments", idObject);
                break;
            }
            default:{
                url = String.format("courses/%d/attachments", idObject);
                break;
            }
        }

        new WebService(this, url, "", "GET", 0).execute();
    }

    @Override
    public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
        // Both the indicator and the swipe spinner stop before success is checked, so neither
        // keeps running after a failed reply.
        activityIndicator.animate().alpha(0);
        swipeContainer.setRefreshing(false);
        if(json.getString("success").equals("true")){
            // Cleared here, in the same step as the notify, so the shown rows never outrun the
            // list and a second reply replaces the first instead of adding to it.
            this.data.clear();
            JSONArray dt = json.getJSONArray("data");
            for(int i = 0; i < dt.length(); i++){
                this.data.add(dt.getJSONObject(i));
            }
            recycler.getAdapter().notifyDataSetChanged();
        }else{
            // On failure the current list is left unchanged and the server's message is shown.
            AppGlobal.getInstance().showAlert(rootView.getContext(), json.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
        }
    }

    @Override
    public void goBack() {
        super.goBack();
    }
}
