/*
 * Home screen that lists the user's courses and a strip of short videos, and drives login when no
 * session exists yet. getData either starts the API version check when logged out or requests the
 * courses. onWebServiceReturn routes each reply by request code through a chain: a version check
 * leads to login, and login stores the user and then loads the videos, the courses and the
 * push-token registration. The courses reply fills the list and updates the main activity's
 * header, navigation and menu. list and listVideos are handed to InicioAdapter once, and every
 * later update clears and refills them before notifying it.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.vimeo.networking.Configuration;
import com.vimeo.networking.VimeoClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InicioFragment extends CustomFragment implements WebService.WebServiceListener {

    /**
     * Kept across view recreation so that onCreateView can return the same view tree without
     * reloading anything.
     */
    private View rootView;
    private InicioAdapter inicioAdapter;
    /**
     * Course objects taken from the last courses reply or from AppGlobal's shared array, always
     * refilled in place.
     */
    private ArrayList<JSONObject> list = new ArrayList<>();
    private ArrayList<ContentValues> listVideos = new ArrayList<>();
    private JSONObject jsonTopo;

    private RecyclerView recycler;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;

    /**
     * The switch in onWebServiceReturn also handles code 100 for device registration and
     * AppGlobal's login and version-check codes, so this value must stay different from all of
     * them.
     */
    private static final int RETURN_DATA_COURSES = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_inicio, container, false);

        // Views must be looked up before the listeners are attached and before getData uses them.
        loadObjectsView();
        loadObjectsEvents();

        getData(true);

        // A logged-in session loads videos at once; otherwise videos wait until the login reply
        // runs refreshVideos.
        if (AppGlobal.getInstance().getLogged() == true)
            refreshVideos();

        return rootView;
    }

    private void loadObjectsView(){

        this.activityIndicator = rootView.findViewById(R.id.activityIndicator);
        this.activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        this.recycler = rootView.findViewById(R.id.recycler);
        this.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recycler.setAlpha(0);

        this.swipeContainer = rootView.findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeColors(Color.rgb(190,18,33));
    }

    private void loadObjectsEvents(){
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the courses without the centred spinner and fetches the
                // videos again.
                getData(false);
                refreshVideos();
            }
        });
    }

    /**
     * Holds the new token between the registration request and its reply, so the branch for
     * request code 100 saves it as registration_id only after the server has accepted it.
     */
    private String saveRegistrationId;
    /**
     * Reads the Firebase instance token and sends it to the backend only when it differs from the
     * registration_id saved in preferences, for example on a first run when none has been saved
     * yet.
     */
    private void checkNotificationToken(){

        try {
            if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getInstanceId() != null) {
                FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        // The token task finishes asynchronously, so by then the fragment may be
                        // detached or its activity destroyed.
                        if (getActivity() == null) return;
                        if (getActivity().isDestroyed()) return;

                        String newToken = instanceIdResult.getToken();

                        SharedPreferences pref_id = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        String registration_id = pref_id.getString("registration_id", "");

                        if (!registration_id.equals(newToken)) {

                            saveRegistrationId = newToken;

                            // Posted on the main looper with zero delay, so the request starts
                            // after this callback returns rather than inside it.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("device_token", newToken);
                                        params.put("app_type", "LmsStudent");
                                        params.put("device_type", "Android");

                                        // Request code 100 sends the reply to the branch that
                                        // saves saveRegistrationId.
                                        WebService ws = new WebService(InicioFragment.this, "users/self/registerMobileDevice", params.toString(), "POST", 100);
                                        ws.execute();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 0);
                        }
                    }
                });
            }
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * When logged out, this starts the version check, which leads to login and then back here with
     * logged set. Otherwise it requests the course list, whose reply comes back with
     * RETURN_DATA_COURSES.
     */
    @Override
    public void getData(Boolean showLoading) {

        recycler.animate().alpha(0);
        if (showLoading)
            activityIndicator.animate().alpha(1);

        if (AppGlobal.getInstance().getLogged() == false) {
            SharedPreferences pref = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // A saved login that starts with "stage." makes the version check use the staging
            // setting.
            boolean isHomolog = pref.getString("login_user", "").startsWith("stage.");

            AppGlobal.getInstance().checkAPIVersion(this, isHomolog);
        }
        else {
            WebService ws = new WebService(this, "lms/courses", "&pgl=0", "GET", RETURN_DATA_COURSES);
            ws.execute();
        }

    }

    /**
     * Loads the short-video list when a video token is known. Otherwise it first fetches the
     * platform settings to get the token and then calls itself again.
     */
    public void refreshVideos(){

        // Refilled in place: InicioAdapter keeps this same list object.
        listVideos.clear();
        if (AppGlobal.getInstance().getTokenVimeo() != null && !AppGlobal.getInstance().getTokenVimeo().equalsIgnoreCase("")){

            // The client is set up with the current token before each fetch, and the thumbnail
            // requests in InicioVideosAdapter later use this same client through getInstance.
            VimeoClient.initialize(new Configuration.Builder(AppGlobal.getInstance().getTokenVimeo()).build());
            WebService ws = new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject json, String urlPath, int requestCode) throws JSONException {

                    // A reply without success leaves listVideos empty, since it was cleared above,
                    // and the adapter is still notified so the strip empties.
                    if (json.getString("success").equals("true")) {

                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject video = jsonArray.getJSONObject(i);

                            ContentValues _video = new ContentValues();
                            // Each entry keeps only these five fields. InicioVideosAdapter later
                            // adds urlImage, urlVideo and landscape to the same ContentValues
                            // objects.
                            _video.put("id", video.getInt("id"));
                            _video.put("name", video.getString("name"));
                            _video.put("resource", video.getString("resource"));
                            _video.put("started_at", video.getString("started_at"));
                            // getString throws when a field is missing, which ends the loop with
                            // the entries added so far and skips the notify below.
                            _video.put("ended_at", video.getString("ended_at"));

                            listVideos.add(_video);
                        }
                    }

                    // The adapter is created only by the first courses reply, so videos that
                    // arrive before it exists appear when it is built around this same list.
                    if (inicioAdapter != null) {
                        inicioAdapter.notifyDataSetChanged();
                    }
                }
            }, "shortVideos", "", "GET", 1);
            ws.execute();
        }
        else {
            WebService ws = new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject json, String urlPath, int requestCode) throws JSONException {
                    if (json.getString("success").equals("true")) {

                        String tokenWSEncoded = null;
                        try {
                            tokenWSEncoded = json.getJSONObject("data").getString("video_api_access_token");

                            // The settings deliver the token Base64-encoded, and the decoded bytes
                            // are read as UTF-8 text.
                            byte[] data = Base64.decode(tokenWSEncoded, Base64.DEFAULT);
                            String tokenVimeo = new String(data, "UTF-8");

                            AppGlobal.getInstance().setTokenVimeo(tokenVimeo);
                            if (!tokenVimeo.equalsIgnoreCase("")){
                                VimeoClient.initialize(new Configuration.Builder(AppGlobal.getInstance().getTokenVimeo()).build());

                                // The token is now set, so this repeat call takes the fetch
                                // branch; without a token there are no videos to fetch.
                                refreshVideos();
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, String.format("platforms/%s/settings", AppGlobal.getInstance().getMainActivity().getString(R.string.app_bundle)), "", "GET", 0);
            ws.execute();
        }

    }

    @Override
    public void onWebServiceReturn(JSONObject json, String urlPath, int requestCode) throws JSONException {

        // Every request code this fragment uses shares this handler, so a reply without success
        // goes to the error branch whichever request it answers.
        if (json.getString("success").equals("true")) {

            switch (requestCode) {
                case 100:
                    // The token is saved only now that the server has accepted it, so a failed
                    // registration is tried again on the next check because the saved value still
                    // differs.
                    SharedPreferences pref_id = rootView.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    if (pref_id != null) {
                        SharedPreferences.Editor editor = pref_id.edit();
                        editor.putString("registration_id", saveRegistrationId);
                        editor.commit();
                    }
                    break;
                case AppGlobal.RETURN_DATA_LOGIN:
                    // If decoding gives null, the previous user JSON stays in place, while loading
                    // the user data and setting the logged flag still go ahead.
                    JSONObject user = AppGlobal.getInstance().decodeToken(getActivity(), json.getString("access_token"));
                    if (user != null)
                        AppGlobal.getInstance().setUserJson(user);
                    AppGlobal.getInstance().loadUserData();
                    // Setting logged before the calls below makes getData take the courses branch
                    // instead of starting the version check again.
                    AppGlobal.getInstance().setLogged(true);

                    refreshVideos();
                    getData(false);
                    checkNotificationToken();

                    break;
                case AppGlobal.RETURN_DATA_VERSION_CHECK:
                    // A successful version check moves on to login, whose reply comes back here as
                    // RETURN_DATA_LOGIN.
                    AppGlobal.getInstance().login(this);
                    break;
                case RETURN_DATA_COURSES:

                    this.jsonTopo = json;
                    // Also stored globally, so updateAdapter and the course tab can rebuild their
                    // lists from it.
                    AppGlobal.getInstance().setCursosArray(json.getJSONArray("data"));

                    list.clear();
                    for (int i = 0; i < json.getJSONArray("data").length(); i++) {
                        list.add(json.getJSONArray("data").getJSONObject(i));
                    }

                    // The adapter is created once, around list and listVideos, and later replies
                    // only refill list and notify it.
                    if (inicioAdapter == null) {
                        inicioAdapter = new InicioAdapter((MainActivity) getActivity(), list, listVideos);
                        recycler.setAdapter(inicioAdapter);
                    } else {
                        inicioAdapter.notifyDataSetChanged();
                    }
                    // Each successful courses reply returns the list to the top.
                    recycler.scrollTo(0, 0);

                    recycler.animate().alpha(1);
                    swipeContainer.setRefreshing(false);
                    activityIndicator.animate().alpha(0);

                    // The course tab rebuilds from the global array set above. Then navigation is
                    // enabled and the header shows the user's id and name, for example sub 42
                    // becomes "ID: 42".
                    AppGlobal.getInstance().getMainActivity().getCursoFragment().updateAdapter();

                    AppGlobal.getInstance().getMainActivity().getNavigation().setEnabled(true);
                    AppGlobal.getInstance().getMainActivity().getTvCodigoAluno().setText(String.format("ID: %d", AppGlobal.getInstance().getUserJson().getInt("sub")));
                    AppGlobal.getInstance().getMainActivity().getTvNomeAluno().setText(AppGlobal.getInstance().getUserJson().getString("name"));

                    if (AppGlobal.getInstance().getMainActivity() != null)
                        AppGlobal.getInstance().getMainActivity().blockMenuItems(false);

                    break;
            }
        }
        else {
            // Errors are handled in two ways. A login error while saved auto-login is "true" turns
            // auto-login off and quits after an alert. Any other error shows its message and stops
            // both loaders.
            SharedPreferences pref = rootView.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            if (json.has("errorFromLogin") && pref != null && pref.contains("login_auto") && pref.getString("login_auto", "false").equals("true")) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("login_auto", "false");
                editor.commit();

                String message = String.format("%s\n\n%s", json.getString("message"), "O aplicativo será finalizado. Reabra o aplicativo e faça o login novamente.");
                AppGlobal.getInstance().showAlert(rootView.getContext(), message, getString(R.string.app_name), "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The process ends when the dialog is confirmed, and the flag was
                        // committed before this point so that it is stored first.
                        System.exit(0);
                    }
                });
            }
            else {
                // The list keeps its current alpha, so a refresh that fails after an earlier
                // success still shows the old courses.
                AppGlobal.getInstance().showAlert(this.rootView.getContext(), json.getString("message"), "Erro", "Fechar");

                swipeContainer.setRefreshing(false);
                activityIndicator.animate().alpha(0);
            }
        }

    }

    /**
     * Rebuilds list from AppGlobal's course array for use by other screens. A JSONException stops
     * the copy partway, and the entries copied so far stay in the list.
     */
    public void updateAdapter(){

        list.clear();
        try {
            for (int i = 0; i < AppGlobal.getInstance().getCursosArray().length(); i++) {
                list.add(AppGlobal.getInstance().getCursosArray().getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (inicioAdapter != null) {
            inicioAdapter.notifyDataSetChanged();
        }
    }
}
