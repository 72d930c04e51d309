/*
 * Settings list with four fixed rows: change name, change password, a divider at position 2, and
 * logout. Each menu row starts a screen for result on the host activity, using MainActivity
 * request codes. The password row first posts a reset request and opens the reset screen in a mode
 * picked from the reply. The logout row turns off auto-login, marks the session logged out and
 * opens the login screen.
 */
package br.com.ixrenor.EADIM.Base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Login.PasswordResetActivity;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracoesAdapter extends RecyclerView.Adapter<ConfiguracoesAdapter.ViewHolder> {

    /**
     * TYPE_MENU inflates a text row and TYPE_DIVIDER inflates a divider row; getItemViewType maps
     * positions to these two types.
     */
    private static final int TYPE_MENU = 0;
    private static final int TYPE_DIVIDER = 1;

    /**
     * Each constant equals the adapter position of its row; position 2 is the divider, so no
     * constant uses it.
     */
    private static final int MENU_ALTERAR_NOME = 0;
    private static final int MENU_ALTERAR_SENHA = 1;
    private static final int MENU_LOGOUT = 3;

    private Context context;
    private Activity activity;

    public ConfiguracoesAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == TYPE_MENU) {
            view = LayoutInflater.from(context).inflate(R.layout.cell_menu, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.cell_menu_divider, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Divider rows have no tvMenuOption, hence the null check. Every text row is reset to
        // black because a recycled holder may still carry the logout row's red.
        if (holder.tvMenuOption != null) {
            holder.tvMenuOption.setTextColor(context.getResources().getColor(R.color.colorBlack));
        }

        // Position 2 matches no case, so the divider row gets neither text nor a click listener.
        switch (position) {
            case MENU_ALTERAR_NOME:
                holder.tvMenuOption.setText("Alterar nome");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, NameResetActivity.class);
                        activity.startActivityForResult(intent, MainActivity.REQUEST_NOME);
                    }
                });
                break;
            case MENU_ALTERAR_SENHA:
                holder.tvMenuOption.setText("Alterar senha");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Strips the staging prefix and builds the same "<bundle>:BRA:<user>"
                        // account name that AppGlobal.login sends.
                        String login = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("login_user", "").replace("stage.", "");
                        String username = String.format("%s:%s:%s", context.getString(R.string.app_bundle), "BRA", login);

                        String parameter = String.format("{\"client_id\": %s, \"username\": %s}", JSONObject.quote(context.getString(R.string.client_id)), JSONObject.quote(username));
                        // The host follows the staging flag set at login. Tag 1 is passed, but
                        // this listener does not read it.
                        WebService web = new WebService(new WebService.WebServiceListener() {
                            @Override
                            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                                // A "message" in the reply means a reset challenge was issued. An
                                // "error" is shown as is, and anything else gets a generic alert.
                                if (json.has("message")) {
                                    Intent intent = new Intent(context, PasswordResetActivity.class);
                                    intent.putExtra("message", json.getString("message"));
                                    // A challenge type of "EmailCode", in any letter case, opens
                                    // the reset screen in "CODE" mode; any other reply opens it in
                                    // "NAME" mode.
                                    if (json.has("challenge_type") && json.getString("challenge_type").equalsIgnoreCase("EmailCode")) {
                                        intent.putExtra("type", "CODE");
                                    } else {
                                        intent.putExtra("type", "NAME");
                                    }
                                    intent.putExtra("login", login);
                                    activity.startActivityForResult(intent, MainActivity.REQUEST_SENHA);
                                } else if (json.has("error")) {
                                    AppGlobal.getInstance().showAlert(context, json.getString("error"), context.getString(R.string.app_name), context.getString(R.string.text_ok));
                                } else {
                                    AppGlobal.getInstance().showAlert(context, "Erro desconhecido.", context.getString(R.string.app_name), context.getString(R.string.text_ok));
                                }
                            }
                        }, AppGlobal.getInstance().getModoStage() ? "https://staging.auth.lms-app.example/api/v1/resetPassword"
                                : "https://auth.lms-app.example/api/v1/resetPassword", parameter, "POST", 1);
                        web.execute();
                    }
                });
                break;
            case MENU_LOGOUT:
                holder.tvMenuOption.setText("Logout");
                holder.tvMenuOption.setTextColor(context.getResources().getColor(R.color.carbon_red_900));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit writes synchronously, so auto-login is already off when the login
                        // screen opens.
                        SharedPreferences.Editor editor = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
                        editor.putString("login_auto", "false");
                        editor.commit();
                        // This also calls MainActivity.resetData through AppGlobal.setLogged.
                        AppGlobal.getInstance().setLogged(false);
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The row count is fixed; it must stay in step with the switch in onBindViewHolder and the
        // divider check in getItemViewType.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 2) {
            return TYPE_DIVIDER;
        }
        return TYPE_MENU;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvMenuOption;

        public ViewHolder(@NonNull View item) {
            super(item);

            tvMenuOption = item.findViewById(R.id.tvMenuOption);
        }
    }
}
