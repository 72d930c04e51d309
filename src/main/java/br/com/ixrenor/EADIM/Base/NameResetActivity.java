/*
 * Lets the user change their display name. The field is pre-filled from AppGlobal's user JSON, and
 * a tap on the button sends a PUT to "users/self" through WebService. On success the user data is
 * reloaded, RESULT_OK is set and the screen closes. On failure the fields are unlocked and the
 * reply's error or message text appears in a snackbar. blockFields disables input and dims the
 * container while the request is running.
 */
package br.com.ixrenor.EADIM.Base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixrenor.EADIM.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class NameResetActivity extends AppCompatActivity {

    private EditText edtNome;
    private Button btnAlterar;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_name_reset);
        setTitle("Alterar nome");

        loadObjectsView();
        loadObjectsEvents();
    }

    private void loadObjectsView() {
        edtNome = findViewById(R.id.edtNome);
        btnAlterar = findViewById(R.id.btnAlterar);

        progress = findViewById(R.id.progress);

        // If the user JSON has no "name" key, the exception is only logged and the field stays
        // empty.
        try {
            JSONObject userJson = AppGlobal.getInstance().getUserJson();
            String name = userJson.getString("name");

            edtNome.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadObjectsEvents() {
        btnAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterarNome();
            }
        });
    }

    private void alterarNome() {
        String nome = edtNome.getText().toString();

        // Only an empty name is rejected, so a name made of spaces is still sent.
        if (nome == null || nome.length() < 1) {
            AppGlobal.getInstance().showSnackBar(findViewById(R.id.container), "Informe o nome!");
            edtNome.requestFocus();
            return;
        }

        blockFields(true);

        // JSONObject.quote wraps and escapes the text, so the name Ana "B" becomes {"name":"Ana
        // \"B\""} and the body stays valid JSON.
        String param = "{\"name\":" + JSONObject.quote(nome) + "}";

        // Passed to WebService, which hands it back as the callback's tag; the listener here does
        // not read it.
        int reqType = 1;
        WebService.WebServiceListener listener = new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {

                // The fields are unlocked before the reply is checked, so they are usable again
                // whichever branch runs.
                blockFields(false);

                // The "success" key is added by WebService: it is "true" only when the reply had
                // no "error" or "message" key.
                if (json.has("success") && json.getString("success").equalsIgnoreCase("true")) {
                    // The user data is reloaded before finishing so the caller sees the new name
                    // after RESULT_OK.
                    AppGlobal.getInstance().loadUserData();

                    Intent data = new Intent();
                    setResult(RESULT_OK, data);

                    finish();
                }
                else if (json.has("error") && json.getString("error") != null && json.getString("error").length() > 0) {
                    // The server's "error" text wins over "message", and a generic text is shown
                    // when neither key has a value.
                    AppGlobal.getInstance().showSnackBar(findViewById(R.id.container),
                            json.getString("error"));
                }
                else if (json.has("message") && json.getString("message") != null && json.getString("message").length() > 0) {
                    AppGlobal.getInstance().showSnackBar(findViewById(R.id.container),
                            json.getString("message"));
                }
                else
                    AppGlobal.getInstance().showSnackBar(findViewById(R.id.container),
                            "Erro desconhecido.");
            }
        };
        WebService webService = new WebService(listener, "users/self", param, "PUT", reqType);
        webService.execute();
    }

    private void blockFields(boolean block) {
        edtNome.setEnabled(!block);

        btnAlterar.setEnabled(!block);

        // Dimming the container to half opacity and showing the progress bar marks the form as
        // busy until blockFields(false) is called.
        if (block) {
            progress.setVisibility(View.VISIBLE);
            progress.animate();
            findViewById(R.id.container).setAlpha(0.5f);
        }
        else {
            progress.setVisibility(View.GONE);
            findViewById(R.id.container).setAlpha(1f);
        }
    }
}
