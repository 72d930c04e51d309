/*
 * Shows the logged user's notifications fetched from the server in a list, with a centre spinner
 * on first load and pull-to-refresh afterwards. getData either triggers a login or sends the list
 * request. onWebServiceReturn handles both replies by task id: a login reply stores the user and
 * calls getData again, and a list reply refills the list shared with NotificacoesListAdapter.
 * Views are shown and hidden by fading alpha rather than by visibility.
 */
package br.com.ixrenor.EADIM.Opcoes;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacoesActivity extends AppCompatActivity implements WebService.WebServiceListener {
    private ListView lv;
    private NotificacoesListAdapter listAdapter;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;
    private TextView tvVazio;
    /**
     * The adapter holds this same list, so clearing and refilling it followed by
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<JSONObject> list = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacoes);

        setTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        activityIndicator = findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        lv = findViewById(R.id.listView);
        // The list starts invisible and fades in only once a successful list reply arrives.
        lv.setAlpha(0);
        listAdapter = new NotificacoesListAdapter(this, list);
        lv.setAdapter(listAdapter);

        // Swipe Refresh Layout
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
        swipeContainer.setColorSchemeColors(Color.rgb(190, 18, 33));

        findViewById(R.id.ivFechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tvVazio = findViewById(R.id.tvVazio);


        getData(true);
    }

    /**
     * showIndicator set to true shows the centre spinner.
     */
    public void getData(Boolean showIndicator) {
        // The list fades out on every load, including swipe refreshes. Those pass false, so only
        // the swipe layout's own spinner shows.
        lv.animate().alpha(0);
        if (showIndicator)
            activityIndicator.animate().alpha(1);

        if (!AppGlobal.getInstance().getLogged()) {
            // When not logged in, the list request waits: the login reply comes back here with
            // RETURN_DATA_LOGIN, and getData(false) then runs again.
            AppGlobal.getInstance().login(this);
        }
        else {
            // The path takes the staging or production segment from getModoStage and ends with the
            // ERP user id formatted by %d, which needs an integer type. For example, id 42 outside
            // staging gives a path ending in /erp/lms/notification/42.
            String url = String.format("https://api.lms-host.example/%s/lms/notification/%d",
                    AppGlobal.getInstance().getModoStage() ? "erp-stg" : "erp", AppGlobal.getInstance().getIdUserERP());
            WebService webService = new WebService(this, url, "", "GET", 1);
            webService.execute();
        }
    }

    @Override
    public void onWebServiceReturn(JSONObject jObj, String url, int taskId) throws JSONException {
        if (jObj.getString("success").equals("true")) {
            if (taskId == AppGlobal.RETURN_DATA_LOGIN) {
                AppGlobal.getInstance().setLogged(true);
                AppGlobal.getInstance().setUserJson(jObj);
                AppGlobal.getInstance().setUserId(jObj.getString("id"));

                getData(false);
            }
            else if (taskId == 1) {
                list.clear();
                // Each element of the "data" array becomes one row; an empty array leaves the list
                // empty and fades in the tvVazio label.
                for(int i=0;i<jObj.getJSONArray("data").length();i++) {
                    list.add(jObj.getJSONArray("data").getJSONObject(i));
                }
                listAdapter.notifyDataSetChanged();

                lv.animate().alpha(1);

                swipeContainer.setRefreshing(false);
                activityIndicator.animate().alpha(0);

                if (list.size() == 0) {
                    tvVazio.animate().alpha(1);
                }
                else {
                    tvVazio.animate().alpha(0);
                }
            }

        }
        else {
            // On failure the server's message is shown and both spinners stop, while the list
            // stays at the alpha 0 set by getData.
            AppGlobal.getInstance().showAlert(this, jObj.getString("message"), "Erro", "Fechar");

            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0);
        }
    }
}
