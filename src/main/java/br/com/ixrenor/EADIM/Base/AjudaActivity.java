/*
 * Shows a full-screen help message taken from the launching intent, with the action bar hidden and
 * a close icon that acts like the back button.
 */
package br.com.ixrenor.EADIM.Base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixrenor.EADIM.R;

public class AjudaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajuda);
        setTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Closing goes through onBackPressed, so leaving this screen behaves the same as the
        // system back button.
        findViewById(R.id.ivFechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The launching intent must carry extras with a "mensagem" string; its text is shown as
        // is.
        String mensagem = getIntent().getExtras().getString("mensagem");
        TextView tvMensagem = findViewById(R.id.tvMensagem);
        tvMensagem.setText(mensagem);
    }
}
