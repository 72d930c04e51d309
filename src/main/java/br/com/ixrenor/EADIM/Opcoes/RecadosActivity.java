/*
 * Shows the logged-in user's scraps in a pull-to-refresh list, fetched from an ERP endpoint.
 * onCreate binds the shared list to a RecadosListAdapter and calls getData, which either starts a
 * login or issues a GET with request code 1. onWebServiceReturn handles both replies: it calls
 * getData again after a successful login and refills the list in place after a data reply. The
 * list, spinner and empty-state text are faded by alpha animations rather than switched by
 * visibility.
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

public class RecadosActivity extends AppCompatActivity implements WebService.WebServiceListener  {
    private RecadosListAdapter listAdapter;
    private ListView lv;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The adapter reads this same reference, so the list must be changed in place and never
     * reassigned.
     */
    private ArrayList<JSONObject> list = new ArrayList<>();
    private TextView tvVazio;

    private ProgressBar activityIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recados);

        setTitle("");
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        activityIndicator = findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        lv = findViewById(R.id.listView);
        // Starts transparent so rows appear only by fading in once data arrives.
        lv.setAlpha(0f);

        listAdapter = new RecadosListAdapter(this, list);
        lv.setAdapter(listAdapter);

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No centred spinner on swipe, since the refresh layout shows its own indicator.
                getData(false);
            }
        });

        swipeContainer.setColorSchemeColors(Color.rgb(190,18,33));

        findViewById(R.id.ivFechar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvVazio = findViewById(R.id.tvVazio);

        getData(true);
    }

    /**
     * When hud is true, as on the first load, the centred spinner is shown. In both cases the list
     * fades out until a data reply fades it back in.
     */
    public void getData(Boolean hud){
        lv.animate().alpha(0f);
        if (hud)
            activityIndicator.animate().alpha(1f);

        // Without a session, a login is started instead. A reply carrying RETURN_DATA_LOGIN is
        // handled in onWebServiceReturn, which calls getData again.
        if (!AppGlobal.getInstance().getLogged())
            AppGlobal.getInstance().login(this);
        else {
            // %d requires getIdUserERP to return an integer type. For example, id 42 in stage mode
            // ends the path with erp-stg/lms/scraps/42.
            String url = String.format("https://api.school.example/" + (AppGlobal.getInstance().getModoStage() ? "erp-stg" : "erp") + "/lms/scraps/%d", AppGlobal.getInstance().getIdUserERP());

            WebService ws = new WebService(this, url, "", "GET", 1);
            ws.execute();
        }
    }

    @Override
    public void onWebServiceReturn(JSONObject object, String nomeFuncao, int requestCode) throws JSONException {
        if (object.getString("success").equals("true")) {
            // A login reply stores the session, the user JSON and the user id, then requests the
            // scraps with getData(false).
            if (requestCode == AppGlobal.RETURN_DATA_LOGIN) {
                AppGlobal.getInstance().setLogged(true);
                AppGlobal.getInstance().setUserJson(object);

                AppGlobal.getInstance().setUserId(object.getString("id"));

                getData(false);
            } else if (requestCode == 1) {
                // Clearing and refilling the shared list and then notifying is how the adapter
                // learns of new rows. An empty data array leaves zero rows and fades tvVazio in.
                list.clear();
                for (int x = 0 ; x < object.getJSONArray("data").length() ; x++){
                    list.add(object.getJSONArray("data").getJSONObject(x));
                }
                listAdapter.notifyDataSetChanged();

                lv.animate().alpha(1f);
                swipeContainer.setRefreshing(false);
                activityIndicator.animate().alpha(0f);

                if (list.size() == 0)
                    tvVazio.animate().alpha(1f);
                else
                    tvVazio.animate().alpha(0f);
            }
        } else {
            // On failure the list stays faded out from getData, and only the refresh indicators
            // are stopped.
            AppGlobal.getInstance().showAlert(this, object.getString("message"), "Erro", "Fechar");
            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0f);
        }
    }
}
