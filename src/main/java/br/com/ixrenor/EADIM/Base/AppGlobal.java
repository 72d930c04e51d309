/*
 * Application subclass that holds app-wide session state: login flag, tokens, user JSON and id,
 * course array, and references to the main activity, home video adapter and activity fragment.
 * Code without a Context reaches it through the static instance set in onCreate. It builds and
 * sends requests through WebService: a version check, a password-grant login from the stored
 * credentials, and a user-data fetch that stores the ERP user id. Login sets the staging flag, and
 * later calls use it to choose between staging and production hosts. It also offers small UI
 * helpers: alert dialogs, snackbars, number formatting and dp-to-pixel conversion.
 */
package br.com.ixrenor.EADIM.Base;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import br.com.ixrenor.EADIM.Curso.AtividadeFragment;
import br.com.ixrenor.EADIM.Image.ImageLoader;
import br.com.ixrenor.EADIM.Inicio.InicioVideosAdapter;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobal extends Application {

    /**
     * Main menu identifiers; the values are not contiguous (0, 1, 2, 4, 6, 8).
     */
    public static final int MENU_INICIO = 0;
    public static final int MENU_CURSOS = 1;
    public static final int MENU_MINHAS_NOTAS = 2;
    public static final int MENU_FINANCAS = 4;
    public static final int MENU_IMCAST = 6;
    public static final int MENU_OPCOES = 8;

    /**
     * Tags handed to WebService and passed back to onWebServiceReturn, so one listener can tell a
     * login reply from a version-check reply.
     */
    public static final int RETURN_DATA_LOGIN = 1000;
    public static final int RETURN_DATA_VERSION_CHECK = 1001;

    private ImageLoader imageLoader;

    /**
     * Assigned in onCreate so that code without a Context can reach the application object.
     */
    public static AppGlobal instance;
    private Boolean logged = false;
    private String token;
    private String tokenVimeo;
    private JSONObject userJson;
    private String userId;
    private JSONArray cursosArray;
    private InicioVideosAdapter inicioVideosAdapter;
    private MainActivity mainActivity;
    private AtividadeFragment atividadeFragment;
    private List<ContentValues> listVideos;

    private int idUserERP;

    /**
     * Set by login from the stored user name; loadUserData and the settings adapter read it to
     * choose staging or production hosts.
     */
    private Boolean modoStage = false;

    private boolean playingVideo = false;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // ProviderInstaller updates the security provider through Google Play services; its
        // failures are ignored so the app still starts on devices where it cannot run.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignored) {
        }
    }

    public void setModoStage(Boolean modo) {
        modoStage = modo;
    }

    public Boolean getModoStage() {
        return modoStage;
    }

    public int getIdUserERP() {
        return idUserERP;
    }

    public void setIdUserERP(int idUserERP) {
        this.idUserERP = idUserERP;
    }

    public boolean isPlayingVideo() {
        return playingVideo;
    }

    public void setPlayingVideo(boolean playingVideo) {
        this.playingVideo = playingVideo;
    }

    /**
     * Returns the object stored by onCreate; if none is stored yet, a new one is created and kept.
     */
    public static AppGlobal getInstance() {
        if (instance == null) {
            instance = new AppGlobal();
        }

        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void setImageLoader(Context context) {
        imageLoader = new ImageLoader(context);
    }

    /**
     * Passing false first makes the main activity reset its data, so setMainActivity must have
     * been called before any logout.
     */
    public void setLogged(Boolean value) {
        if (!value) {
            getMainActivity().resetData();
        }

        logged = value;
    }

    public Boolean getLogged() {
        return logged;
    }

    public void setUserJson(JSONObject json) {
        this.userJson = json;
    }

    public JSONObject getUserJson() {
        return this.userJson;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getLoggedUserId() {
        return this.userId;
    }

    public void setCursosArray(JSONArray array) {
        this.cursosArray = array;
    }

    public JSONArray getCursosArray() {
        return this.cursosArray;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public String getToken() {
        return this.token;
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    public InicioVideosAdapter getInicioVideosAdapter() {
        return inicioVideosAdapter;
    }

    public void setInicioVideosAdapter(InicioVideosAdapter adapter) {
        this.inicioVideosAdapter = adapter;
    }

    public AtividadeFragment getAtividadeFragment() {
        return this.atividadeFragment;
    }

    public void setAtividadeFragment(AtividadeFragment fragment) {
        this.atividadeFragment = fragment;
    }

    public List<ContentValues> getListVideos() {
        return listVideos;
    }

    public void setListVideos(List<ContentValues> listVideos) {
        this.listVideos = listVideos;
    }

    public String getTokenVimeo() {
        return tokenVimeo;
    }

    public void setTokenVimeo(String token) {
        this.tokenVimeo = token;
    }

    public void showAlert(Context context, String message, String title, String textCancel) {
        showAlert(context, message, title, textCancel, null);
    }

    /**
     * Shows a dialog with a single negative button, using the custom dialog theme on Lollipop and
     * later. With no listener given, a listener that does nothing is attached, and the button just
     * dismisses the dialog.
     */
    public void showAlert(Context context, String message, String title, String textCancel, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.ThemeDialogCustom);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        if (onClickListener != null) {
            builder.setNegativeButton(textCancel, onClickListener);
        } else {
            builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { // do nothing

                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts a fixed client-version payload to the staging or production host chosen by isStage;
     * the reply reaches the listener with tag RETURN_DATA_VERSION_CHECK.
     */
    public void checkAPIVersion(WebService.WebServiceListener listener, boolean isStage) {
        String url;
        if (isStage) {
            url = "https://staging.api.lms-app.example/api/version/check";
        } else {
            url = "https://api.lms-app.example/api/version/check";
        }

        String parameters = "{\"client_version\": \"v1\"}";
        WebService web = new WebService(listener, url, parameters, "POST", RETURN_DATA_VERSION_CHECK);
        web.execute();
    }

    /**
     * Reads the saved user and password, which are empty strings when nothing is saved. A user
     * saved as "stage.abc" turns staging mode on and logs in as "abc"; any other user turns it
     * off. The reply reaches the listener with tag RETURN_DATA_LOGIN.
     */
    public void login(WebService.WebServiceListener listener) {
        String user = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("login_user", "");
        String pass = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("login_pass", "");
        String url = "";
        String username;
        if (user.startsWith("stage.")) {
            user = user.replace("stage.", "");
            getInstance().setModoStage(true);
            url = "https://staging.auth.lms-app.example/api/v1/token";
        } else {
            getInstance().setModoStage(false);
            url = "https://auth.lms-app.example/api/v1/token";
        }

        // The account name joins the app bundle string, "BRA" and the user with colons, such as
        // "<bundle>:BRA:abc".
        username = String.format("%s:%s:%s", getString(R.string.app_bundle), "BRA", user);

        String template = "{\"client_id\": " +
                "\"" + "YOUR_CLIENT_ID" + "\"" +
                ", \"client_secret\": " + "\"" + "YOUR_CLIENT_SECRET" + "\"" +
                ", \"username\": %s, \"password\": %s, \"grant_type\": \"password\", \"scope\": \"mobile lms\"}";
        // JSONObject.quote adds the surrounding quotes and escapes, which is why the template's %s
        // placeholders have no quotes of their own.
        String parameters = String.format(template, JSONObject.quote(username), JSONObject.quote(pass));
        WebService web = new WebService(listener, url, parameters, "POST", RETURN_DATA_LOGIN);
        web.execute();
    }

    /**
     * Fetches the current user with the stored token as a query parameter, using the host picked
     * by the staging flag. It stores data.erp_user_id, or 0 when the reply has no "data" object.
     */
    public void loadUserData() {
        WebService.WebServiceListener listener = new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                if (json.has("data")) {
                    AppGlobal.getInstance().setIdUserERP(json.getJSONObject("data").getInt("erp_user_id"));
                } else {
                    AppGlobal.getInstance().setIdUserERP(0);
                }
            }
        };
        String url;
        if (getModoStage()) {
            url = String.format("https://staging.api.lms-app.example/api/v1/users/self?access-token=%s", getInstance().getToken());
        } else {
            url = String.format("https://api.lms-app.example/api/v1/users/self?access-token=%s", getInstance().getToken());
        }
        WebService web = new WebService(listener, url, "", "GET", 0);
        web.execute();
    }

    /**
     * Returns the JWT payload as JSON. It returns null when the token has fewer than two
     * dot-separated parts, and also after showing an alert when the payload cannot be turned into
     * JSON.
     */
    public JSONObject decodeToken(Context context, String jwtToken) {
        String[] splitString = jwtToken.split("\\.");
        // the payload is the second part of the token
        if (splitString.length <= 1) return null;

        try {
            // JWT segments are base64url: "-" and "_" instead of "+" and "/", padding left out.
            byte[] decoded = Base64.decode(splitString[1], Base64.URL_SAFE);
            String retorno = new String(decoded, "UTF-8");

            return new JSONObject(retorno);
        } catch (UnsupportedEncodingException | JSONException e) {
            AppGlobal.getInstance().showAlert(context, "Não foi possível validar dados do usuário.", getString(R.string.app_name), getString(R.string.text_ok));
            return null;
        }
    }

    /**
     * Parses valor as a double and formats it with the given pattern, cutting extra digits instead
     * of rounding: "3.789" with "0.00" gives "3.78", with the separator taken from the default
     * locale. A non-numeric valor throws NumberFormatException.
     */
    public String formatAdd(String valor, String formatPattern) {
        DecimalFormat df = new DecimalFormat(formatPattern);
        df.setRoundingMode(RoundingMode.DOWN);

        return df.format(Double.valueOf(valor));
    }

    /**
     * Long snackbar whose background is the app's primary colour, taken from the anchor view's
     * resources.
     */
    public void showSnackBar(View view, String text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(view.getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Always two decimals, rounded half-up, with the default locale's separator: 7.5 gives "7.50",
     * or "7,50" in a comma locale.
     */
    public static String formataNota(double d) {
        return String.format("%.2f", d);
    }

    /**
     * Needs setMainActivity to have run first. Adding 0.5 before the int cast rounds to the
     * nearest pixel: 10 dips at density 1.75 gives 17.5 + 0.5 = 18.
     */
    public int getPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = this.mainActivity.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
}
