/*
 * Registers a new user with two chained requests. onCreate runs loadUF before loadObjectsView
 * because the state spinner is fed from arrayUF. enroll checks the fields in order and stops at
 * the first failure. It then locks the form, asks the auth service for a client-credentials token
 * and, inside that response, posts the user record to the create endpoint with the token in the
 * query string. On success it returns result 99 with the CPF as username and the password; every
 * failure unlocks the form and shows a snackbar.
 */
package br.com.ixrenor.EADIM.Login;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.SpinnerPopup;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import carbon.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    private EditText edtNome;
    private EditText edtCPF;
    private EditText edtCidade;
    private EditText edtEmail;
    private EditText edtSenha;
    private EditText edtConfirmaSenha;

    /**
     * Spinner fed from arrayUF: each entry's "dataValue" is the two-letter code sent to the
     * server, and "displayValue" is the label shown.
     */
    private SpinnerPopup spinnerUF;
    private List<ContentValues> arrayUF;

    private Button btnCadastrar;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setTitle("Cadastro");

        // Must run before loadObjectsView, which hands arrayUF to the spinner.
        loadUF();

        loadObjectsView();
        loadObjectsEvents();
    }

    private void loadObjectsView() {
        edtNome = findViewById(R.id.edtNome);
        edtCPF = findViewById(R.id.edtCPF);
        edtCidade = findViewById(R.id.edtCidade);
        edtEmail = findViewById(R.id.edtEmail);
        edtSenha = findViewById(R.id.edtSenha);
        edtConfirmaSenha = findViewById(R.id.edtConfirmaSenha);

        spinnerUF = findViewById(R.id.spinnerUF);
        spinnerUF.setData(0, arrayUF);
        // Preselects "AC", the first entry in arrayUF.
        spinnerUF.setDataValue("AC");

        btnCadastrar = findViewById(R.id.btnCadastrar);
        progress = findViewById(R.id.progress);

        edtNome.requestFocus();
    }

    private void loadObjectsEvents() {
        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enroll();
            }
        });
    }

    /**
     * The button is locked too, so no second sign-up starts while a request runs.
     */
    private void blockFields(boolean value) {
        edtNome.setEnabled(!value);
        edtCPF.setEnabled(!value);
        edtCidade.setEnabled(!value);
        edtEmail.setEnabled(!value);
        edtSenha.setEnabled(!value);
        edtConfirmaSenha.setEnabled(!value);

        spinnerUF.setEnabled(!value);
        btnCadastrar.setEnabled(!value);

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

    /**
     * Runs the checks in field order, then starts the token request; the user request runs only
     * from inside the token listener, so the two never overlap.
     */
    private void enroll() {
        final String nome = edtNome.getText().toString();
        final String cpf = edtCPF.getText().toString();
        final String cidade = edtCidade.getText().toString();
        final String email = edtEmail.getText().toString();
        final String senha = edtSenha.getText().toString();
        String confirmaSenha = edtConfirmaSenha.getText().toString();

        // Text that is blank after trimming counts as empty, so "   " is rejected; the first
        // failing check focuses its field and returns without any request.
        if (nome == null || nome.trim().equalsIgnoreCase("")) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe o nome.");
            edtNome.requestFocus();
            return;
        }

        if (cpf == null || cpf.trim().equalsIgnoreCase("")) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe o CPF.");
            edtCPF.requestFocus();
            return;
        }

        if (cidade == null || cidade.trim().equalsIgnoreCase("")) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe a cidade.");
            edtCidade.requestFocus();
            return;
        }

        if (email == null || email.trim().equalsIgnoreCase("")) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe o e-mail.");
            edtEmail.requestFocus();
            return;
        }

        if (senha == null || senha.trim().equalsIgnoreCase("")) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe a senha.");
            edtSenha.requestFocus();
            return;
        }

        // The length check uses the untrimmed text, so spaces count: " abcde" has 6 characters and
        // passes.
        if (senha.length() < 6) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Informe a senha com no mínimo 6 caracteres.");
            edtSenha.requestFocus();
            return;
        }

        // The confirmation must match exactly, including case and spaces.
        if (confirmaSenha == null || !confirmaSenha.equals(senha)) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), "Confirmação de senha incorreta.");
            edtConfirmaSenha.requestFocus();
            return;
        }

        // The form is locked once for both requests; the success path, the error-message paths and
        // the JSONException path all unlock it.
        blockFields(true);

        // First obtain a client-credentials token, then create the user with it
        String requestBodyJson = "{" +
                "\"client_id\": " + '"' + "YOUR_CLIENT_ID" + '"' +
                ", \"client_secret\": " + '"' + "YOUR_CLIENT_SECRET" + '"' +
                ", \"grant_type\": \"client_credentials\", \"scope\": \"user.create\"}";

        // Receives the token response; the user is created only when it contains access_token.
        WebService webService = new WebService(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(final JSONObject resultToken, String baseURL, int tag) throws JSONException {
                if (resultToken.has("access_token")) {
                    try {
                        // The token travels as the access-token query parameter, not in a header.
                        String url = String.format("%s?access-token=%s", "https://apilms.learning-platform.example/api/v1/users/create",
                                resultToken.getString("access_token"));
                        // User-typed values go through JSONObject.quote, while the state code and
                        // app bundle are inserted raw between quotes; the CPF fills both document
                        // and username.
                        String json = "{\"name\": " + JSONObject.quote(nome) + ", \"document\": " + JSONObject.quote(cpf) + ", \"username\": " + JSONObject.quote(cpf) + ", \"email\": " + JSONObject.quote(email) + ", \"password\": " + JSONObject.quote(senha) + ", \"country_code\": \"BRA\", \"state_code\": \"" + spinnerUF.getSelectedDataValue() + "\", \"city_name\": " + JSONObject.quote(cidade) + ", \"platform_id\": \"" + getString(R.string.app_bundle) + "\", \"is_news_letter_enabled\": \"1\"}";
                        WebService webService = new WebService(new WebService.WebServiceListener() {
                            @Override
                            public void onWebServiceReturn(JSONObject result, String baseURL, int tag) throws JSONException {
                                blockFields(false);
                                // Here success is read with getBoolean, which accepts a JSON
                                // boolean or the strings "true"/"false".
                                if (result.has("success") && result.getBoolean("success")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("username", cpf);
                                    intent.putExtra("password", senha);
                                    // Result code 99 with username (the CPF) and password lets the
                                    // caller sign in without retyping.
                                    setResult(99, intent);
                                    finish();
                                }
                                else
                                    AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), result.getString("message"));
                            }
                        }, url, json, "POST", 1);
                        webService.execute();
                    }
                    catch (JSONException exception) {
                        blockFields(false);
                        AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), exception.getMessage());
                    }
                }
                else {
                    blockFields(false);
                    // Without a token, no user request is sent and the service's "message" is
                    // shown.
                    AppGlobal.getInstance().showSnackBar(findViewById(R.id.contentView), resultToken.getString("message"));
                }
            }
        }, "https://auth.learning-platform.example/api/v1/token", requestBodyJson, "POST", 1);
        webService.execute();
    }

    /**
     * Fills arrayUF with 27 state entries in list order. A new ContentValues is created for each
     * one, so entries never share their values.
     */
    private void loadUF() {
        // Creates a fresh list, so a repeated call replaces the states instead of appending to
        // them.
        arrayUF = new ArrayList<ContentValues>();
        ContentValues value = new ContentValues();
        value.put("dataValue","AC");
        value.put("displayValue","Acre");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","AL");
        value.put("displayValue","Alagoas");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","AP");
        value.put("displayValue","Amapá");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","AM");
        value.put("displayValue","Amazonas");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","BA");
        value.put("displayValue","Bahia");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","CE");
        value.put("displayValue","Ceará");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","DF");
        value.put("displayValue","Distrito Federal");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","ES");
        value.put("displayValue","Espírito Santo");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","GO");
        value.put("displayValue","Goiás");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","MA");
        value.put("displayValue","Maranhão");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","MT");
        value.put("displayValue","Mato Grosso");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","MS");
        value.put("displayValue","Mato Grosso do Sul");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","MG");
        value.put("displayValue","Minas Gerais");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","PA");
        value.put("displayValue","Pará");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","PB");
        value.put("displayValue","Paraíba");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","PR");
        value.put("displayValue","Paraná");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","PE");
        value.put("displayValue","Pernambuco");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","PI");
        value.put("displayValue","Piauí");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","RJ");
        value.put("displayValue","Rio de Janeiro");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","RN");
        value.put("displayValue","Rio Grande do Norte");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","RS");
        value.put("displayValue","Rio Grande do Sul");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","RO");
        value.put("displayValue","Rondônia");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","RR");
        value.put("displayValue","Roraima");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","SC");
        value.put("displayValue","Santa Catarina");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","SP");
        value.put("displayValue","São Paulo");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","SE");
        value.put("displayValue","Sergipe");
        arrayUF.add(value);
        value = new ContentValues();
        value.put("dataValue","TO");
        value.put("displayValue","Tocantins");
        // Tocantins is the last entry; the spinner shows the states in this order.
        arrayUF.add(value);
    }


}
