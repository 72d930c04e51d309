/*
 * Collects a new password plus one challenge answer and posts them to the auth service's
 * change-password endpoint, then hands the password back to the caller on success. onCreate reads
 * the optional "message", "type" and "login" extras. loadObjectsView then shapes the form for the
 * chosen challenge, and loadObjectsEvents wires the button to alterarSenha. alterarSenha validates
 * the input, locks the form through blockFields, builds the JSON body and sends it with
 * WebService. Its listener unlocks the form before choosing between finishing and showing an error
 * snackbar. loadObjectsView calls equals on type, so the caller must pass the "type" extra.
 */
package br.com.ixrenor.EADIM.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetActivity extends AppCompatActivity {

    /**
     * Values for the "type" extra: TYPE_CODE selects the emailed-code challenge, and any other
     * value selects the full-name-plus-CPF challenge.
     */
    public static final String TYPE_CODE = "CODE";
    public static final String TYPE_NAME = "NAME";

    /**
     * Optional text shown in an alert once the screen is built; a null or empty value shows
     * nothing.
     */
    private String message;
    private String type;
    /**
     * Login from the caller, used as the last segment of the username sent to the service.
     */
    private String login;

    private EditText edtNovaSenha;
    private TextView tvCampo;
    private EditText edtCampo;
    private LinearLayout llCPF;
    private EditText edtCPF;
    private Button btnAlterar;
    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        setTitle("Nova senha");

        // Each extra is read only when present, so a missing one leaves its field null.
        if (getIntent().hasExtra("message"))
            message = getIntent().getStringExtra("message");

        if (getIntent().hasExtra("type"))
            type = getIntent().getStringExtra("type");

        if (getIntent().hasExtra("login"))
            login = getIntent().getStringExtra("login");

        // Views must be bound before the listener is attached and before the alert, because
        // loadObjectsView also adjusts the layout by type.
        loadObjectsView();
        loadObjectsEvents();

        if (message != null && message.length() > 0)
            AppGlobal.getInstance().showAlert(PasswordResetActivity.this, message, getString(R.string.app_name), getString(R.string.text_ok));
    }

    private void loadObjectsView() {
        edtNovaSenha = findViewById(R.id.edtNovaSenha);
        tvCampo = findViewById(R.id.tvCampo);
        edtCampo = findViewById(R.id.edtCampo);
        llCPF = findViewById(R.id.llCPF);
        edtCPF = findViewById(R.id.edtCPF);
        btnAlterar = findViewById(R.id.btnAlterar);
        progress = findViewById(R.id.progress);

        // The code challenge needs only one answer field, so the CPF row is hidden; otherwise
        // edtCampo takes the full name and the CPF row is shown.
        if (type.equals(TYPE_CODE)) {
            tvCampo.setText("Código");
            llCPF.setVisibility(View.GONE);
        } else {
            tvCampo.setText("Nome completo");
            llCPF.setVisibility(View.VISIBLE);
        }

    }

    private void loadObjectsEvents() {
        btnAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterarSenha();
            }
        });
    }

    /**
     * Validates the fields, then sends one request whose challenge_type follows type; the answer
     * arrives asynchronously in the listener, which finishes with result 100 on success.
     */
    private void alterarSenha() {
        final String novaSenha = edtNovaSenha.getText().toString();
        // Passwords shorter than 6 characters are rejected locally: "12345" shows the snackbar,
        // refocuses the field and sends nothing.
        if (novaSenha == null || novaSenha.length() < 6) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "A senha deve ter no mínimo 6 caracteres!");
            edtNovaSenha.requestFocus();
            return;
        }

        // Username as expected by the auth service: <bundle>:<country>:<login>
        String username = String.format("%s:%s:%s", getString(R.string.app_bundle), "BRA", login);

        if (type.equalsIgnoreCase(PasswordResetActivity.TYPE_CODE)) {
            String code = edtCampo.getText().toString();
            // Any non-empty code is accepted here; checking its content is left to the server.
            if (code == null || code.length() < 1) {
                AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Informe o código!");
                edtCampo.requestFocus();
                return;
            }

            // Locking before the request keeps a second tap from starting a parallel change; the
            // listener unlocks on every outcome.
            blockFields(true);

            // JSONObject.quote adds the surrounding quotes and escapes the user's text, so those
            // placeholders are unquoted in the template; the client id is inserted raw between
            // literal quotes.
            String params = String.format("{\"client_id\": \"%s\", \"username\": %s,\"new_password\": %s,\"challenge_type\": \"EmailCode\",\"challenge_response\": %s}",
                    getString(R.string.client_id),
                    JSONObject.quote(username),
                    JSONObject.quote(novaSenha),
                    JSONObject.quote(code));

            WebService webService = new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject json, String baseURL, int tag) throws JSONException {
                    // Unlocking first leaves the form usable whichever branch follows.
                    blockFields(false);
                    // success is read as a string and compared ignoring case, so a JSON boolean
                    // true (converted to "true") and the string "TRUE" both pass.
                    if (json.has("success") && json.getString("success").equalsIgnoreCase("true")) {
                        Intent intent = new Intent();
                        intent.putExtra("password", novaSenha);
                        // Result code 100 and the "password" extra let the calling screen pick up
                        // the new password.
                        setResult(100,intent);
                        finish();
                    }
                    else if (json.has("error") && json.getString("error") != null && json.getString("error").length() > 0)
                        AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), json.getString("error"));
                    else
                        AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Erro desconhecido.");
                }
            }, "https://auth.learning-platform.example/api/v1/changePassword", params, "POST", 1);
            webService.execute();

        } else  {
            String nome = edtCampo.getText().toString();
            if (nome == null || nome.length() < 1) {
                AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Informe o nome completo!");
                edtCampo.requestFocus();
                return;
            }

            String cpf = edtCPF.getText().toString();
            if (cpf == null || cpf.length() < 1) {
                AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Informe o CPF!");
                edtCPF.requestFocus();
                return;
            }

            blockFields(true);
            // The DocumentFullName answer joins CPF and name with a colon, for example CPF "111"
            // and name "Full Name" give "111:Full Name".
            String challenge_response = String.format("%s:%s", cpf, nome);
            String params = String.format("{\"client_id\": \"%s\", \"username\": %s,\"new_password\": %s,\"challenge_type\": \"DocumentFullName\",\"challenge_response\": %s}",
                    getString(R.string.client_id),
                    JSONObject.quote(username),
                    JSONObject.quote(novaSenha),
                    JSONObject.quote(challenge_response));

            WebService webService = new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject json, String baseURL, int tag) throws JSONException {
                    blockFields(false);
                    if (json.has("success") && json.getString("success").equalsIgnoreCase("true")) {
                        Intent intent = new Intent();
                        intent.putExtra("password", novaSenha);
                        setResult(100,intent);
                        finish();
                    }
                    else if (json.has("error") && json.getString("error") != null && json.getString("error").length() > 0)
                        AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), json.getString("error"));
                    else
                        AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Erro desconhecido.");
                }
            }, "https://auth.learning-platform.example/api/v1/changePassword", params, "POST", 1);
            webService.execute();
        }

    }

    /**
     * true disables every input and the button, shows the progress bar and dims the container to
     * half opacity; false restores all of it.
     */
    private void blockFields(boolean value) {
        edtNovaSenha.setEnabled(!value);
        edtCampo.setEnabled(!value);
        edtCPF.setEnabled(!value);
        btnAlterar.setEnabled(!value);
        if (value) {
            progress.setVisibility(View.VISIBLE);
            progress.animate();
            findViewById(R.id.container).setAlpha(0.5f);
        }
        else {
            progress.setVisibility(View.GONE);
            findViewById(R.id.container).setAlpha(1);
        }
    }
}
