/*
 * Loads the signed-in user's bills from the account/bills web service and turns them into the row
 * list that a FinancasListAdapter draws. getData either starts a login or sends the bills request
 * with request code 1. A login reply comes back to onWebServiceReturn with
 * AppGlobal.RETURN_DATA_LOGIN, which then calls getData again. The bills reply rewrites the shared
 * list in place, tagging each bill with the flags the adapter reads to group paid bills by payment
 * date, and then notifies the adapter. The list view starts hidden and fades in only after a
 * successful bills reply.
 */
package br.com.ixrenor.EADIM.Financas;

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

import org.json.JSONException;
import org.json.JSONObject;

public class FinancasFragment extends CustomFragment implements WebService.WebServiceListener {

    private static final int TYPE_FINANCE = 1;
    private static final int TYPE_MESSAGE = 2;
    /**
     * The adapter holds this same list object, so clearing and refilling it here and then calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    private ArrayList<Object> list = new ArrayList<Object>();
    private FinancasListAdapter listAdapter;
    private View rootView;
    private ListView lv;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across calls, so coming back to the fragment reuses the
        // existing list and does not start another load.
        if (this.rootView != null) {
            return this.rootView;
        }

        this.rootView = inflater.inflate(R.layout.fragment_financas, container, false);

        activityIndicator = this.rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198,198,198), PorterDuff.Mode.SRC_IN );

        lv = this.rootView.findViewById(R.id.listView);
        // Hidden until a bills reply has been bound; getData fades it out again on every load.
        lv.setAlpha(0);
        listAdapter = new FinancasListAdapter(this.getActivity(), list);
        lv.setAdapter(listAdapter);

        // pull-to-refresh reloads without showing the progress indicator
        swipeContainer = this.rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
        swipeContainer.setColorSchemeColors(Color.rgb(190,18,33));

        // The initial load passes clear true, so the grey progress indicator fades in while the
        // list is hidden.
        getData(true);

        return this.rootView;
    }

    @Override
    public void getData(Boolean clear) {
        lv.animate().alpha(0);
        if(clear) {
            activityIndicator.animate().alpha(1);
        }
        // Without a session, the login call answers through onWebServiceReturn, which then calls
        // getData(false) to fetch the bills, so one refresh can take two round trips.
        if(!AppGlobal.getInstance().getLogged()) {
            AppGlobal.getInstance().login(this);
        } else {
            // Request code 1 is what onWebServiceReturn checks to recognise the bills reply.
            WebService wss = new WebService(this, "account/bills", "", "GET", 1);
            wss.execute();
        }
    }

    @Override
    public void onWebServiceReturn(JSONObject result, String url, int requestCode) throws JSONException {

        // success arrives as a string and is compared with "true"; any other value, for the login
        // or the bills reply, goes to the alert branch at the end.
        if(result.getString("success").equals("true")) {

            if(requestCode == AppGlobal.RETURN_DATA_LOGIN) { // login
                AppGlobal.getInstance().setLogged(true);
                AppGlobal.getInstance().setUserJson(result);
                AppGlobal.getInstance().setUserId(result.getString("id"));
                getData(false);
            } else {
                if(requestCode == 1) { // get financial informations
                    list.clear();

                    // total sums amount_paid over the current run of paid bills sharing one
                    // payment date, and paymentDate holds that run's date; an empty paymentDate
                    // means no run is open.
                    Double total = 0.0;
                    String paymentDate = "";
                    for (int i = 0; i < result.getJSONArray("data").length(); i++) {
                        JSONObject o = result.getJSONArray("data").getJSONObject(i);
                        o.put("cellType", TYPE_FINANCE);
                        // A bill without a payment_date key is skipped and never shown; a key that
                        // is present but null marks the bill unpaid.
                        if(o.has("payment_date")) {
                            if(!o.isNull("payment_date")) {
                                o.put("total", "0");
                                o.put("topo", "N");
                                o.put("temProximo", "N");
                                // A date different from the open run's starts a new group, and the
                                // previous group is closed first. Example: rows of 100 and 50 on
                                // the same day give a total of 150; when the next date arrives,
                                // 150 differs from the last row's 50, so that row gets total 150.
                                // A lone row of 100 gives a total of 100, equal to its own amount,
                                // so its total stays "0" and no total bar is drawn.
                                if(!paymentDate.equalsIgnoreCase(o.getString("payment_date"))) {
                                    o.put("primeiro", "S");
                                    if (list.size() > 0) {
                                        if (total > 0) {
                                            if (total != ((JSONObject) list.get(list.size()-1)).getDouble("amount_paid"))
                                                ((JSONObject) list.get(list.size()-1)).put("total", total);
                                        }
                                    } else {
                                        // Only a bill that lands first in the list is marked topo,
                                        // which makes the adapter draw the header area above it.
                                        o.put("topo", "S");
                                    }
                                    total = 0.0;
                                    paymentDate = o.getString("payment_date");
                                } else {
                                    // Same date as the previous row: that row now has a successor,
                                    // so the adapter keeps its bottom corners square, and this row
                                    // is drawn as a continuation without its own date bar.
                                    if(list.size() > 0) {
                                        ((JSONObject) list.get(list.size() - 1)).put("temProximo", "S");
                                    }
                                    o.put("primeiro", "N");
                                }
                                list.add(o);
                                // The amount is added after the close check above, so a new
                                // group's first amount never counts toward the previous group's
                                // total.
                                total = total + o.getDouble("amount_paid");
                            } else {
                                // Unpaid bill: it always starts its own card, and resetting
                                // paymentDate keeps a paid row after it from joining a group
                                // across it. A paid group before it is closed first, as a new
                                // date closes one.
                                if (total > 0 && total != ((JSONObject) list.get(list.size() - 1)).getDouble("amount_paid"))
                                    ((JSONObject) list.get(list.size() - 1)).put("total", total);
                                total = 0.0;
                                o.put("primeiro", "S");
                                o.put("valor_pago", 0);
                                o.put("total", 0);
                                o.put("temProximo", "N");
                                o.put("vencido", "S");
                                // An unpaid bill is topo only if it is the first row in the list.
                                if(list.size() < 1) {
                                    o.put("topo", "S");
                                } else {
                                    o.put("topo", "N");
                                }
                                list.add(o);
                                paymentDate = "";
                            }
                        }
                    }
                    // Closes the last group the same way a new date would, since no later row
                    // triggers it.
                    if(list.size() > 0) {
                        if(((JSONObject) list.get(list.size() - 1)).getString("amount_paid") != null) {
                            // Skips a last row whose amount_paid is a JSON null, which getString
                            // returns as the text "null", before getDouble is reached.
                            if (!((JSONObject) list.get(list.size() - 1)).getString("amount_paid").equalsIgnoreCase("null")) {
                                if (total > 0) {
                                    if (total != ((JSONObject) list.get(list.size() - 1)).getDouble("amount_paid")) {
                                        ((JSONObject) list.get(list.size()-1)).put("total", total);
                                    }
                                }
                            }
                        }
                    } else {
                        // No bill had a payment_date key, so a single TYPE_MESSAGE row makes the
                        // adapter inflate its message cell instead of leaving the list blank.
                        JSONObject oMessage = new JSONObject();
                        oMessage.put("cellType", TYPE_MESSAGE);
                        list.add(oMessage);
                    }

                    // Rebinding, fading the list in and stopping both spinners happen only on the
                    // bills reply; the login branch leaves them to the getData call it makes.
                    listAdapter.notifyDataSetChanged();
                    lv.animate().alpha(1);
                    swipeContainer.setRefreshing(false);
                    activityIndicator.animate().alpha(0);
                }
            }
        } else {
            // A failure stops both loading indicators but leaves the list faded out from getData,
            // so old rows stay hidden until a later successful load.
            AppGlobal.getInstance().showAlert(this.rootView.getContext(), result.getString("message"), "Erro", "Fechar");
            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0);
        }
    }
}
