/*
 * Collects a 1–5 rating and a written comment and posts them as a createRate GraphQL mutation.
 * onCreate hides the five selection marks and the progress indicator. touchOpcao reads the grade
 * from the touched view's tag and shows only that grade's mark. touchEnviar checks that a grade
 * and a comment exist, swaps the send button for the spinner and starts a WebService POST with
 * this activity as listener. onWebServiceReturn swaps them back, then either thanks the user and
 * closes or shows the server's message.
 */
package br.com.ixrenor.EADIM.Opcoes;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PesquisaActivity extends AppCompatActivity implements WebService.WebServiceListener {
    /**
     * Selected grade. 0 means nothing has been chosen yet, which touchEnviar rejects.
     */
    private int opcao = 0;
    private Button btnEnviar;
    private ProgressBar activityIndicator;

    private ImageView ivOpcao1;
    private ImageView ivOpcao2;
    private ImageView ivOpcao3;
    private ImageView ivOpcao4;
    private ImageView ivOpcao5;
    private EditText etMensagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisa);

        setTitle("");
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        activityIndicator = findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);
        activityIndicator.setVisibility(View.GONE);

        ivOpcao1 = findViewById(R.id.ivOpcao1);
        ivOpcao2 = findViewById(R.id.ivOpcao2);
        ivOpcao3 = findViewById(R.id.ivOpcao3);
        ivOpcao4 = findViewById(R.id.ivOpcao4);
        ivOpcao5 = findViewById(R.id.ivOpcao5);

        // All marks start hidden so no grade appears selected until touchOpcao runs.
        ivOpcao1.setVisibility(View.INVISIBLE);
        ivOpcao2.setVisibility(View.INVISIBLE);
        ivOpcao3.setVisibility(View.INVISIBLE);
        ivOpcao4.setVisibility(View.INVISIBLE);
        ivOpcao5.setVisibility(View.INVISIBLE);

        etMensagem = findViewById(R.id.etMensagem);
        btnEnviar = findViewById(R.id.btnEnviar);
    }

    public void touchFechar(View v){
        onBackPressed();
    }

    public void touchOpcao(View v){
        // Clearing every mark first leaves at most one visible after the switch.
        ivOpcao1.setVisibility(View.INVISIBLE);
        ivOpcao2.setVisibility(View.INVISIBLE);
        ivOpcao3.setVisibility(View.INVISIBLE);
        ivOpcao4.setVisibility(View.INVISIBLE);
        ivOpcao5.setVisibility(View.INVISIBLE);

        // The tag is read as text and parsed, so a view tagged "3" sets opcao to 3. A non-numeric
        // tag throws NumberFormatException, and a number outside 1–5 is stored but shows no mark.
        opcao = Integer.valueOf(String.valueOf(v.getTag()));
        switch (opcao){
            case 1:
                ivOpcao1.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivOpcao2.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivOpcao3.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivOpcao4.setVisibility(View.VISIBLE);
                break;
            case 5:
                ivOpcao5.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void touchEnviar(View v){
        if (opcao==0) {
            AppGlobal.getInstance().showAlert(this, "Selecione uma opção", "", "Fechar");
        } else if (etMensagem.getText().toString().length()==0){
            AppGlobal.getInstance().showAlert(this, "Digite um comentário", "", "Fechar");
        } else {
            // Hiding the button while the request runs blocks a second submission until
            // onWebServiceReturn restores it.
            btnEnviar.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.VISIBLE);

            String url = AppGlobal.getInstance().getModoStage() ?
                    "https://api.school.example/lms-stg/graphql" :
                    "https://api.school.example/lms/graphql";

            // escape the comment for the GraphQL string literal nested inside the JSON body
            String texto = etMensagem.getText().toString()
                    .replace("\\", "\\\\\\\\")
                    .replace("\"", "\\\\\\\"")
                    .replace("\n", "\\\\n")
                    .replace("\r", "\\\\r");

            // The comment is decoded twice, first as JSON and then as GraphQL, hence the doubled
            // escapes. A typed quote is sent as three backslashes plus a quote; JSON reduces that
            // to backslash-quote, and GraphQL to a plain quote. Likewise, the backslash-quote
            // around texto becomes a bare quote after JSON and delimits the GraphQL string. The
            // user id and grade are inserted unquoted.
            String mutation = "mutation createRate {  createRate(idUser: " + AppGlobal.getInstance().getLoggedUserId() +
                    ", grade: " + String.valueOf(opcao) + ", text: \\\"" + texto + "\\\") }";
            // The mutation goes into the query field of a JSON object, and request code 2 tags
            // this call.
            WebService ws = new WebService(this, url, "{\"query\": \"" + mutation + "\" }", "POST", 2);
            ws.execute();
        }
    }

    @Override
    public void onWebServiceReturn(JSONObject object, String nomeFuncao, int requestCode) throws JSONException {
        // The button and spinner are restored before the result is checked, so the user can send
        // again after an error.
        activityIndicator.setVisibility(View.GONE);
        btnEnviar.setVisibility(View.VISIBLE);

        // getString coerces a boolean success flag to "true" or "false", so this comparison works
        // whether the server sends a boolean or a string.
        if (object.getString("success").equals("true")){
            // Dismissing the thank-you dialog leaves the screen through onBackPressed, while the
            // error alert keeps it open for another attempt.
            AppGlobal.getInstance().showAlert(this, "Agradecemos muito por compartilhar conosco a sua experiência.", "", "Fechar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    onBackPressed();
                }
            });
        } else {
            AppGlobal.getInstance().showAlert(this, object.getString("message"), "Erro", "Fechar");
        }
    }
}
