/*
 * Shows a grade result with the action bar hidden: a red circle and a retry button when isBad is
 * set, otherwise a green circle and a continue button. Each button closes this screen and then
 * calls resetLesson or forward on the AtividadeFragment held by AppGlobal. The back link instead
 * sets closeFragment, so that onDestroy asks the main activity to go back once this screen is torn
 * down.
 */
package br.com.ixrenor.EADIM.Curso;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;

public class MessageGradeActivity extends AppCompatActivity {

    /**
     * grade and isBad stay 0 and false when their extras are absent, so a missing isBad shows the
     * good-result layout.
     */
    private double grade;
    private boolean isBad, closeFragment;
    private ConstraintLayout clGrade;
    private TextView tvGrade,
                     tvMessage1,
                     tvMessage2,
                     tvVoltar;

    private Button btnTentarNovamente,
                   btnContinuar;

    private AtividadeFragment atividadeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_grade);
        setTitle("");
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent().getExtras().containsKey("grade")) {
            grade = getIntent().getExtras().getDouble("grade");
        }
        if (getIntent().getExtras().containsKey("isBad")) {
            isBad = getIntent().getExtras().getBoolean("isBad");
        }
        closeFragment = false;

        // Needs grade and isBad read first, since it fills the text, buttons and circle color from
        // them.
        loadObjectsView();
        loadObjectEvents();
    }

    private void loadObjectsView(){
        clGrade = findViewById(R.id.clGrade);
        tvGrade = findViewById(R.id.tvGrade);
        tvMessage1 = findViewById(R.id.tvMessage1);
        tvMessage2 = findViewById(R.id.tvMessage2);
        btnTentarNovamente = findViewById(R.id.btnTentarNovamente);
        btnContinuar = findViewById(R.id.btnContinuar);
        tvVoltar = findViewById(R.id.tvVoltar);

        tvGrade.setText(AppGlobal.formataNota(grade));
        // The bad branch keeps tvMessage2 and only the retry button; the good branch hides
        // tvMessage2 and keeps only the continue button.
        if(isBad){
            btnContinuar.setVisibility(View.GONE);
            tvMessage1.setText("Você não foi bem dessa vez.");
            clGrade.setBackground(getResources().getDrawable(R.drawable.background_circle_red));
        }else{
            btnTentarNovamente.setVisibility(View.GONE);
            tvMessage1.setText("Você fez um bom trabalho!");
            tvMessage2.setVisibility(View.GONE);
            clGrade.setBackground(getResources().getDrawable(R.drawable.background_circle_green));
        }
    }

    private void loadObjectEvents(){
        btnTentarNovamente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // finish only schedules the close, so resetLesson still runs in this click; a
                    // JSONException from it is printed and the screen closes anyway.
                    finish();
                    AppGlobal.getInstance().getAtividadeFragment().resetLesson();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                    AppGlobal.getInstance().getAtividadeFragment().forward();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        tvVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this link sets the flag, so the two buttons close the screen without
                // leaving the calling fragment.
                closeFragment = true;
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // goBack runs after super.onDestroy, once this activity is already being removed.
        if(closeFragment){
            AppGlobal.getInstance().getMainActivity().goBack();
        }
    }
}
