/*
 * Shows a login form whose user and password fields are prefilled from saved preferences, with a
 * four-page intro pager shown once on first launch for some bundles. On later launches it logs in
 * by itself when auto-login was saved. Pressing login first calls AppGlobal's API version check.
 * The RETURN_DATA_VERSION_CHECK branch of onWebServiceReturn then validates the fields and posts a
 * password-grant token request, to staging or production depending on a "stage." prefix. Other
 * successful replies save the credentials and turn on auto-login, then either run a survey check
 * or call finishLogin, which stores the decoded token in AppGlobal and returns the raw response
 * through setResult. Results with request codes 99 and 100 refill the fields after sign-up or a
 * password reset.
 */
package br.com.ixrenor.EADIM.Login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.Message;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements WebService.WebServiceListener,
        Message.MessageListener {

    /**
     * Set to this in loadObjectsView and used by the error alerts in onWebServiceReturn, so it has
     * to be assigned before any web service reply arrives.
     */
    private Context context;

    private EditText edtLogin;
    private EditText edtPassword;
    private Button btnLogin;
    private LinearLayout llSignUp;
    private Button btnEsqueceu;
    private ProgressBar activityIndicator;
    private ViewPager mPager;
    /**
     * The adapter reports this many pages. The last index, 3, is where onPageSelected fades the
     * pager out, and onBackPressed treats indices 0 to 2 as still inside the intro.
     */
    private static final int NUM_PAGES = 4;
    private PagerAdapter mPagerAdapter;
    /**
     * True while onCreate's automatic login runs, so onResume leaves the spinner up instead of
     * re-enabling the button. It is only set back to false at the start of onCreate.
     */
    private boolean loggingAuto;
    private Button btnSkip;
    private Button btnNext;
    /**
     * Set by the skip button so that later back presses fade the pager out instead of stepping
     * back a page.
     */
    private boolean skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Must be cleared before the auto-login branch below can set it, because onResume runs
        // after onCreate and reads it.
        loggingAuto = false;

        setTitle("");

        //LoginActivity não deve mostrar menu de voltar.
        getSupportActionBar().hide();

        // Views must be bound before loadObjectsEvents attaches listeners and before the saved
        // credentials are written into the fields.
        loadObjectsView();
        loadObjectsEvents();

        // The same file is written after a successful login (login_user, login_pass, login_auto).
        // Keys that were never saved prefill empty strings.
        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        edtLogin.setText(settings.getString("login_user", ""));
        edtPassword.setText(settings.getString("login_pass", ""));

        // get navigation params from intent
        Bundle extras = getIntent().getExtras();
        // The null check guards the equals calls that follow. The session-token error gets a fixed
        // longer text, and any other error string is shown as given.
        if (extras != null && extras.getString("error") != null) {

            if (extras.getString("error").equals("Invalid session token")) {

                new Message(
                        this,
                        this,
                        3,
                        "Invalid session token\nYou may have logged into another device",
                        "",
                        "OK",
                        ""
                );

            } else {

                new Message(
                        this,
                        this,
                        3,
                        extras.getString("error"),
                        "",
                        "OK",
                        ""
                );

            }

        }

        // The pager is used only when the app_bundle string matches one of three names, ignoring
        // case. Any other bundle always takes the else branch.
        boolean use_the_viewpager = getString(R.string.app_bundle).equalsIgnoreCase("EADIM") ||
                getString(R.string.app_bundle).equalsIgnoreCase("UCIM") ||
                getString(R.string.app_bundle).equalsIgnoreCase("IMTALKING");

        // isFirstLaunch defaults to "Y", so a pager bundle shows the intro once and flips the flag
        // to "N". Auto-login is not attempted on that launch.
        if (use_the_viewpager && settings.getString("isFirstLaunch", "Y").equals("Y")) {

            // View appears for first time launch
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("isFirstLaunch", "N");
            // commit writes synchronously, so the flag is stored before the user can leave the
            // screen.
            editor.commit();

        } else {
            // Hides the pager and its buttons immediately with alpha 0, unlike the animated fades
            // used by skip, back and the last page.
            mPager.setVisibility(View.INVISIBLE);
            btnSkip.setAlpha(0);
            btnNext.setAlpha(0);

            if (settings.getString("login_auto", "false").equals("true")) {
                loggingAuto = true;
                // callOnClick runs the same listener as a tap and starts the version check with
                // the prefilled credentials. loggingAuto is set first so that onResume keeps the
                // spinner visible.
                btnLogin.callOnClick();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 99 fills both fields. Code 100 comes from PasswordResetActivity and only replaces
        // the password. A result without data is ignored.
        if (requestCode == 99 && data != null) {
            edtLogin.setText(data.getStringExtra("username"));
            edtPassword.setText(data.getStringExtra("password"));
            AppGlobal.getInstance().showAlert(this, "Seu cadastro está pronto!", getString(R.string.app_name), getString(R.string.text_ok));
        } else if (requestCode == 100 && data != null) {
            edtPassword.setText(data.getStringExtra("password"));
            AppGlobal.getInstance().showAlert(this, "Senha atualizada com sucesso!", getString(R.string.app_name), getString(R.string.text_ok));
        }

    }

    private void loadObjectsView() {
        context = this;

        edtLogin = findViewById(R.id.edtLogin);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        llSignUp = findViewById(R.id.llSignUp);
        btnEsqueceu = findViewById(R.id.btnEsqueceu);
        activityIndicator = findViewById(R.id.activityIndicator);
        // Tints the indeterminate spinner light grey, RGB 198,198,198.
        activityIndicator.getIndeterminateDrawable().setColorFilter(
                Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);

        btnSkip = findViewById(R.id.btnSkip);
        btnNext = findViewById(R.id.btnNext);
        skip = false;

        // The adapter is attached even when onCreate later hides the pager.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    private void loadObjectsEvents() {

        llSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("projetoconectar".equalsIgnoreCase("projetoconectar")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signup-portal.example"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                    // Request code 99 matches the branch in onActivityResult that fills both login
                    // fields.
                    startActivityForResult(intent, 99);
                }

            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the button for the spinner and disables it so repeated taps cannot start a
                // second request. Each validation and error branch of onWebServiceReturn undoes
                // these three steps.
                btnLogin.animate().alpha(0);
                activityIndicator.animate().alpha(1);
                btnLogin.setEnabled(false);

                final InputMethodManager inputManager = (InputMethodManager)
                        LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        edtLogin.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(
                        edtPassword.getWindowToken(), 0);

                // Stage mode is judged from the login as typed, so "stage.123" selects staging.
                // The prefix is stripped only later, before the token request. The check receives
                // this activity, whose onWebServiceReturn has the RETURN_DATA_VERSION_CHECK
                // branch.
                boolean modo_stage = edtLogin.getText().toString().startsWith("stage.");
                AppGlobal.getInstance().checkAPIVersion(LoginActivity.this, modo_stage);

            }
        });

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reaching the last page hides the pager.
                if (position == NUM_PAGES - 1) {
                    mPager.setEnabled(false);
                    btnSkip.animate().alpha(0);
                    btnNext.animate().alpha(0);
                    mPager.animate().alpha(0).withEndAction(new Runnable() {
                        @Override
                        public void run() {

                            mPager.setVisibility(View.INVISIBLE);

                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps the index to the adapter's range. Moving from page 2 to page 3
                // triggers the hide in onPageSelected.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSkip.animate().alpha(0);
                btnNext.animate().alpha(0);
                mPager.animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        mPager.setVisibility(View.INVISIBLE);

                    }
                });

                // Marks the intro as dismissed so onBackPressed fades instead of paging back.
                skip = true;
            }
        });

        btnEsqueceu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

    }

    private void resetPassword() {

        String login = edtLogin.getText().toString();

        // An empty login field only shows an alert, and no request is sent.
        if (login == null || login.length() < 1) {
            AppGlobal.getInstance().showAlert(this, "Informe seu CPF!", getString(R.string.app_name), getString(R.string.text_ok));
        }
        else {

            String url = "https://auth.login-service.example/api/v1/resetPassword";
            // The username joins the app bundle, the literal BRA and the typed login with colons:
            // bundle X and login 123 give X:BRA:123. The token request builds it the same way.
            String username = String.format("%s:%s:%s",
                    getString(R.string.app_bundle),
                    "BRA",
                    login
            );
            // JSONObject.quote adds the surrounding quotes and escapes inner characters, so values
            // containing quotes or backslashes still form valid JSON.
            String params = String.format("{\"client_id\": %s, \"username\": %s}",
                    JSONObject.quote(getString(R.string.client_id)),
                    JSONObject.quote(username)
            );

            WebService webService = new WebService(
                    new WebService.WebServiceListener() {
                        @Override
                        public void onWebServiceReturn(JSONObject responseObject, String url, int requestCode) throws JSONException {

                            // A reply with message opens the reset screen and passes it the
                            // message, the typed login and a type. EmailCode, in any case, becomes
                            // CODE and anything else NAME. The screen reports back under code 100.
                            if (responseObject.has("message")) {

                                Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
                                intent.putExtra("message", responseObject.getString("message"));

                                if (responseObject.has("challenge_type") && responseObject.getString("challenge_type").equalsIgnoreCase("EmailCode")) {
                                    intent.putExtra("type", "CODE");
                                } else {
                                    intent.putExtra("type", "NAME");
                                }

                                intent.putExtra("login", edtLogin.getText().toString());
                                startActivityForResult(intent, 100);

                            } else if (responseObject.has("error")) {
                                // Without message, the server's error text is shown, or a generic
                                // text if neither key exists.
                                AppGlobal.getInstance().showAlert(LoginActivity.this, responseObject.getString("error"), getString(R.string.app_name), getString(R.string.text_ok));
                            } else {
                                AppGlobal.getInstance().showAlert(LoginActivity.this, "Erro desconhecido.", getString(R.string.app_name), getString(R.string.text_ok));
                            }

                        }

                    },
                    url,
                    params,
                    "POST",
                    1
            );

            webService.execute();

        }

    }

    @Override
    public void onBackPressed() {

        // Pages 0 to 2 before any skip step back one page, for example 2 to 1. Page 0 does
        // nothing. On the last page or after skip, the pager fades out again. super is never
        // called, so back never closes this screen.
        if (mPager.getCurrentItem() <= NUM_PAGES - 2 && !skip) {

            if (mPager.getCurrentItem() > 0) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }

        } else {
            btnSkip.animate().alpha(0);
            btnNext.animate().alpha(0);
            mPager.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    mPager.setVisibility(View.INVISIBLE);

                }
            });
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {

        // Restores the idle login button on each resume, for example after returning from the
        // reset screen. It is skipped during an automatic login so the spinner stays visible.
        if (!loggingAuto) {
            activityIndicator.animate().alpha(0);
            btnLogin.setAlpha(1);
            btnLogin.setEnabled(true);
        }

        super.onResume();

    }

    @Override
    public void onWebServiceReturn(JSONObject response, String path, int requestCode) throws JSONException {

        // A null response shows a generic alert. Otherwise success must be the string "true".
        // getString throws JSONException if that key is absent.
        if (response != null) {

            if (response.getString("success").equals("true")) {

                // The version-check reply is the first stage: it validates both fields and, if
                // both are filled, sends the token request.
                if (requestCode == AppGlobal.RETURN_DATA_VERSION_CHECK) {

                    if (edtLogin.getText().toString().equals("")) {

                        AppGlobal.getInstance().showAlert(LoginActivity.this, "E-mail não informado.", getString(R.string.app_name), getString(R.string.text_ok));
                        btnLogin.animate().alpha(1);
                        activityIndicator.animate().alpha(0);
                        btnLogin.setEnabled(true);

                    } else if (edtPassword.getText().toString().equals("")) {

                        AppGlobal.getInstance().showAlert(LoginActivity.this, "Senha não informada.", getString(R.string.app_name), getString(R.string.text_ok));
                        btnLogin.animate().alpha(1);
                        activityIndicator.animate().alpha(0);
                        btnLogin.setEnabled(true);

                    } else {

                        String url;
                        String username;
                        String login = edtLogin.getText().toString();

                        // For example, stage.123 becomes 123, AppGlobal's stage mode turns on and
                        // the staging endpoint is used. replace removes every occurrence of
                        // "stage.", not only the prefix. Any other login turns stage mode off and
                        // uses production.
                        if (login.startsWith("stage.")) {

                            login = login.replace("stage.", "");
                            AppGlobal.getInstance().setModoStage(true);
                            url = "https://staging.auth.login-service.example/api/v1/token";

                        } else {

                            AppGlobal.getInstance().setModoStage(false);
                            url = "https://auth.login-service.example/api/v1/token";

                        }

                        username = String.format(
                                "%s:%s:%s",
                                getString(R.string.app_bundle),
                                "BRA",
                                login
                        );

                        // A format template: only its two %s slots are filled, with the
                        // JSON-quoted username and password. The grant type and scope are fixed.
                        String params = "{\"client_id\": " + "\"YOUR_CLIENT_ID\"" + ", \"client_secret\": " + "\"YOUR_CLIENT_SECRET\"" + ", \"username\": %s, \"password\": %s, \"grant_type\": \"password\", \"scope\": \"mobile lms\"}";
                        params = String.format(params, JSONObject.quote(username), JSONObject.quote(edtPassword.getText().toString()));

                        // Passing this activity as the listener sends the token reply to
                        // onWebServiceReturn as well.
                        WebService webService = new WebService(this, url, params, "POST", 1);
                        webService.execute();

                    }

                } else {

                    // Armazena o login realizado com sucesso para acessos futuros
                    SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    // Saves the credentials exactly as typed, including any stage. prefix, and
                    // turns on auto-login so a later onCreate can log in without a tap.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("login_user", edtLogin.getText().toString());
                    editor.putString("login_pass", edtPassword.getText().toString());
                    editor.putString("login_auto", "true");
                    editor.commit();

                    // One bundle name must pass the survey check before finishing. Every other
                    // bundle finishes at once.
                    if (getString(R.string.app_bundle).equalsIgnoreCase("CONECTARBAHIA")) {
                        verifyStudentSurvey(response);
                    } else {
                        finishLogin(response);
                    }

                }

            } else {
                // When success is not "true", the server's message is shown and the button is
                // restored. A missing message key throws JSONException out of this method.
                AppGlobal.getInstance().showAlert(context, response.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
                btnLogin.animate().alpha(1);
                activityIndicator.animate().alpha(0);
                btnLogin.setEnabled(true);

            }

        } else {
            AppGlobal.getInstance().showAlert(context, "Unknown error JSON", getString(R.string.app_name), getString(R.string.text_ok));
            btnLogin.animate().alpha(1);
            activityIndicator.animate().alpha(0);
            btnLogin.setEnabled(true);

        }

    }

    /**
     * Marks AppGlobal as logged in and stores the decoded access_token payload as the user JSON
     * only when decoding returns non-null. It then loads user data, passes the whole login
     * response back as the json extra with RESULT_OK and closes the activity.
     */
    private void finishLogin(JSONObject jsonFromLoginReturn) throws JSONException {

        AppGlobal.getInstance().setLogged(true);
        JSONObject jsonPayload = AppGlobal.getInstance().decodeToken(this, jsonFromLoginReturn.getString("access_token"));

        if (jsonPayload != null) {

            AppGlobal.getInstance().setUserJson(jsonPayload);

        }

        AppGlobal.getInstance().loadUserData();

        // Send the login response back to the calling activity
        Intent returnIntent = new Intent();
        returnIntent.putExtra("json", jsonFromLoginReturn.toString());
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * GETs users/self with request code 0 and no body. It calls finishLogin only when
     * has_unanswered_survey is false or the reply fails to parse. The listener restores the login
     * button before anything else.
     */
    private void verifyStudentSurvey(final JSONObject jsonFromLoginReturn) {

        WebService.WebServiceListener listener = new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(final JSONObject json, String path, int request) throws JSONException {

                btnLogin.animate().alpha(1);
                activityIndicator.animate().alpha(0);
                btnLogin.setEnabled(true);

                try {

                    if (json.has("success") && json.getString("success").equalsIgnoreCase("true")) {

                        // getJSONObject and getBoolean throw if data or the flag is missing. The
                        // catch below then finishes the login anyway.
                        boolean has_unanswered_survey = json.getJSONObject("data").getBoolean("has_unanswered_survey");

                        // A pending survey turns auto-login off, so the next launch waits for a
                        // manual tap. The alert's button opens survey_url through ACTION_VIEW, and
                        // the login is left unfinished.
                        if (has_unanswered_survey) {

                            // Desativa o login automático
                            SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("login_auto", "false");
                            editor.commit();

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getJSONObject("data").getString("survey_url")));
                                        startActivity(intent);

                                    } catch (JSONException e) {
                                        AppGlobal.getInstance().showAlert(LoginActivity.this, "Não foi possível abrir o questionário.", getString(R.string.app_name), getString(R.string.text_ok));
                                        e.printStackTrace();
                                    }

                                }
                            };

                            AppGlobal.getInstance().showAlert(LoginActivity.this, "Para continuar a usar o aplicativo é necessário responder um questionário. Não se preocupe, após respondê-lo você poderá utilizá-lo normalmente!", getString(R.string.app_name), "Responder Questionário", listener);

                        } else {
                            finishLogin(jsonFromLoginReturn);
                        }

                    } else {

                        // error takes precedence over message. If both are absent or empty, the
                        // alert shows an empty string and the login stays unfinished.
                        String errorMessage = "";

                        if (json.has("error") && !json.getString("error").equalsIgnoreCase("")) {
                            errorMessage = json.getString("error");
                        } else if (json.has("message") && !json.getString("message").equalsIgnoreCase("")) {
                            errorMessage = json.getString("message");
                        }

                        AppGlobal.getInstance().showAlert(LoginActivity.this, errorMessage, getString(R.string.app_name), "OK");

                    }

                } catch (JSONException e) {
                    // A malformed reply falls back to completing the login, so a parse failure
                    // does not block the user.
                    e.printStackTrace();
                    finishLogin(jsonFromLoginReturn);
                }

            }
        };

        WebService webService = new WebService(listener, "users/self", "", "GET", 0);

        webService.execute();

    }

    @Override
    public void onMessageReturn(int idAlert, int button) {

        // Settings alert
        if (idAlert == 1) {


            if (button == 0) {
                // Open the app settings screen
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI points the settings action at this app's details page.
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                // NEW_TASK is required because the start goes through the application context
                // rather than the activity. The other two flags keep the settings screen out of
                // the back stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                getApplicationContext().startActivity(intent);
            }

        }

        else if (idAlert == 2) {

            if (button == 0) {
                onBackPressed();
            }

        }

    }

    /**
     * FragmentStatePagerAdapter keeps only nearby page fragments and saves the state of the rest.
     * Each page comes from ScreenSlidePageFragment.create with its index, 0 to 3.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
