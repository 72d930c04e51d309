/*
 * Steps a learner through the ordered learning objects in listAtividade, one at a time, with
 * indexAtual pointing at the current one. For each object it GETs details from the web service,
 * sends a start PUT first when a non-video object is still NotStarted, merges the reply into the
 * list entry, and then mostraAtividade shows one of four panels: video, PDF, objective question or
 * multiple choice. The four continue buttons share one listener, which reads a mode (verify,
 * advance, conclude) stored in the tapped button's tag and sends an end PUT or moves indexAtual
 * forward. Every reply comes back through onWebServiceReturn and is dispatched by its return code,
 * except the course and reset requests, which have their own anonymous listeners. setListAtividade
 * and setIndexAtual must be called before the view is created, because onViewCreated reads the
 * entry at indexAtual right away.
 */
package br.com.ixrenor.EADIM.Curso;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.vimeo.networking.VimeoClient;
import com.vimeo.networking.callbacks.ModelCallback;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.error.VimeoError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtividadeFragment extends CustomFragment implements WebService.WebServiceListener, AtividadeMultipleChoiceAdapter.AtividadeMultipleChoiceListener {

    //codigos de retorno das requisicoes
    private static final int RETURN_LO_DATA = 1;
    /**
     * Sent by startLearningObject; its reply renders atividadeAtual as saved from the earlier GET,
     * not the body of the start reply.
     */
    private static final int RETURN_LO_START = 2;
    private static final int RETURN_LO_END_OBJECTIVE = 3;
    private static final int RETURN_LO_END_MULTIPLE_CHOICE = 4;
    /**
     * Sent when the thumbnail of a NotStarted video is tapped; its reply refetches the object so
     * the new status reaches the buttons.
     */
    private static final int RETURN_LO_START_VIDEO = 5;
    /**
     * Also reused for Incomplete objects of other types, PDF included, in advance mode; its reply
     * moves indexAtual forward.
     */
    private static final int RETURN_LO_END_VIDEO = 6;
    /**
     * The two CONCLUIR codes end the object and then leave the screen with a back press instead of
     * loading another object.
     */
    private static final int RETURN_LO_END_VIDEO_CONCLUIR = 7;
    private static final int RETURN_LO_END_PDF_CONCLUIR = 8;

    //modos dos botoes de continuar (guardados na tag do botao)
    private static final int MODO_VERIFICAR = 1;
    /**
     * A mode is compared through Integer.parseInt(tag.toString()), so the tag may be an Integer or
     * a numeric String such as "1".
     */
    private static final int MODO_AVANCAR = 2;
    private static final int MODO_CONCLUIR = 3;

    /**
     * Kept across view recreation, so onCreateView can hand back the same hierarchy and its
     * listeners without inflating again.
     */
    private View rootView;

    /**
     * Options of the current object, refilled from "items" by returnData; the same list instance
     * is handed to the multiple choice adapter.
     */
    private ArrayList<JSONObject> listRespostas = new ArrayList<>();
    /**
     * Options the learner has marked; the objective panel keeps at most one, multiple choice any
     * number, and mostraAtividade empties it for each new object.
     */
    private ArrayList<JSONObject> listRespostasSelecionadas = new ArrayList<>();
    /**
     * Entries are changed in place by returnData, which copies status, data, resource, name and
     * description from each reply into them.
     */
    private ArrayList<JSONObject> listAtividade = new ArrayList<>();
    /**
     * Raised before the next object is fetched, and lowered again in onWebServiceReturn when that
     * fetch or its start request fails.
     */
    private int indexAtual = 0;
    /**
     * Index of the first object of the current lesson; resetLesson returns here, and it moves to
     * the next index whenever an object with isLastOfLesson "S" is passed.
     */
    private int indexStart = 0;
    /**
     * Empty until the Vimeo callback picks a download link; taps on the thumbnail are ignored
     * while it is empty.
     */
    private String videoURL = "";
    /**
     * Normally the listAtividade entry on screen; while a start PUT is pending it holds the raw
     * data object from the GET instead.
     */
    private JSONObject atividadeAtual;
    /**
     * Needed by goBack, which dereferences it without a null check.
     */
    private AulaFragment aulaFragmentRef;

    public void setAulaFragmentRef(AulaFragment aulaFragmentRef){
        this.aulaFragmentRef = aulaFragmentRef;
    }

    /**
     * The list is kept by reference, so the caller's list also sees the fields that returnData
     * writes into each entry.
     */
    public void setListAtividade(ArrayList<JSONObject> listAtividade){
        this.listAtividade = listAtividade;
    }

    public void setIndexAtual(int indexAtual){
        this.indexAtual = indexAtual;
    }

    public void setIndexStart(int indexStart){
        this.indexStart = indexStart;
    }

    /**
     * When the fragment comes back from the back stack the cached rootView is returned as is;
     * otherwise the layout is inflated, views are bound and then listeners are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view keeps the panel state, though onViewCreated still runs and
        // fetches the current object again.
        if (rootView != null)
        {
            return rootView;
        }

        ((MainActivity)getActivity()).setFragmentTitle("Atividade");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_atividade, container, false);
        // Must run before loadObjectsEvents, whose listeners are attached to the views bound here.
        loadObjectsView();
        loadObjectsEvents();
        return rootView;
    }

    /**
     * Runs on every view creation, cached or not, so the current object is always fetched again
     * when the screen reappears.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // indexFirstLo is read from the entry at indexAtual, so the lesson start follows
            // whichever object the caller chose to open.
            indexStart = listAtividade.get(indexAtual).getInt("indexFirstLo");
            getData(true);
        } catch (JSONException e) {
            AppGlobal.getInstance().showSnackBar(rootView, "Erro ao carregar atividade. (JSONException).");
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e){
            // An empty list or an index past its end ends up here, with the bad index shown in the
            // message.
            AppGlobal.getInstance().showSnackBar(rootView, String.format("Erro ao carregar atividade. (IndexOutOfBoundsException - %d).", indexAtual));
            e.printStackTrace();
        }

    }

    //Atividade completa
    private ProgressBar activityIndicator;
    /**
     * llProgresso's width is set in mostraAtividade as a share of llProgressoFundo's measured
     * width.
     */
    private LinearLayout llProgressoFundo, llProgresso;

    //Multipla escolha
    private TextView tvAula;
    private LinearLayout llMultiplaEscolha;
    private TextView tvMultiplaEscolhaTitulo;
    private TextView tvMultiplaEscolhaDescricao;
    private RecyclerView recyclerMultipleChoice;
    /**
     * Each continue button holds its current mode in its tag, which is set when the object is
     * rendered and again when an answer reply arrives.
     */
    private Button btnMultiplaEscolhaContinuar;
    private ProgressBar aiMultiplaEscolha;
    private TextView tvMultiplaEscolhaParcial, tvMultiplaEscolhaCerta, tvMultiplaEscolhaErrada;

    //ObjetivaQuestion
    private LinearLayout llObjetiva;
    private TextView tvObjetivaTitulo;
    private TextView tvObjetivaDescricao;
    private TextView tvObjetiva1;
    private TextView tvObjetiva2;
    private Button btnObjetivaContinuar;
    private ProgressBar aiIndicatorObjetiva;
    private TextView tvObjetivaCerta, tvObjetivaErrada;

    //Video
    private LinearLayout llVideo;
    private TextView tvVideoTitulo;
    private ImageView ivVideo;
    private Button btnVideoContinuar;
    private ProgressBar aiIndicatorVideo;

    //PDF
    private RelativeLayout rlPDF;
    private TextView tvPDFTitulo;
    private PDFView pdfView;
    private Button btnPDFContinuar;
    private ProgressBar aiPDF;
    private ImageView ivOpenFull;

    /**
     * Binds every view field, tints the full-screen indicator gray and hides three of the panels
     * so mostraAtividade can fade them in.
     */
    private void loadObjectsView(){
        //Atividade completa
        activityIndicator = rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198,198,198), PorterDuff.Mode.SRC_IN);
        llProgressoFundo = rootView.findViewById(R.id.llProgressoFundo);
        llProgresso = rootView.findViewById(R.id.llProgresso);

        //Multipla escolha
        tvAula = rootView.findViewById(R.id.tvAula);
        llMultiplaEscolha = rootView.findViewById(R.id.llMultiplaEscolha);
        tvMultiplaEscolhaTitulo = rootView.findViewById(R.id.tvMultiplaEscolhaTitulo);
        tvMultiplaEscolhaDescricao = rootView.findViewById(R.id.tvMultiplaEscolhaDescricao);
        recyclerMultipleChoice = rootView.findViewById(R.id.recyclerMultipleChoice);
        // The RecyclerView needs a layout manager before the adapter set in mostraAtividade can
        // lay out any rows.
        recyclerMultipleChoice.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnMultiplaEscolhaContinuar = rootView.findViewById(R.id.btnMultiplaEscolhaContinuar);
        aiMultiplaEscolha = rootView.findViewById(R.id.aiMultiplaEscolha);
        tvMultiplaEscolhaCerta = rootView.findViewById(R.id.tvMultiplaEscolhaCerta);
        tvMultiplaEscolhaErrada = rootView.findViewById(R.id.tvMultiplaEscolhaErrada);
        tvMultiplaEscolhaParcial = rootView.findViewById(R.id.tvMultiplaEscolhaParcial);

        //ObjetivaQuestion
        llObjetiva = rootView.findViewById(R.id.llObjetiva);
        tvObjetivaTitulo = rootView.findViewById(R.id.tvObjetivaTitulo);
        tvObjetivaDescricao = rootView.findViewById(R.id.tvObjetivaDescricao);
        tvObjetiva1 = rootView.findViewById(R.id.tvObjetiva1);
        tvObjetiva2 = rootView.findViewById(R.id.tvObjetiva2);
        btnObjetivaContinuar = rootView.findViewById(R.id.btnObjetivaContinuar);
        aiIndicatorObjetiva = rootView.findViewById(R.id.aiObjetiva);
        tvObjetivaCerta = rootView.findViewById(R.id.tvObjetivaCerta);
        tvObjetivaErrada = rootView.findViewById(R.id.tvObjetivaErrada);

        //Video
        llVideo = rootView.findViewById(R.id.llVideo);
        tvVideoTitulo = rootView.findViewById(R.id.tvVideoTitulo);
        ivVideo = rootView.findViewById(R.id.ivVideo);
        btnVideoContinuar = rootView.findViewById(R.id.btnVideoContinuar);
        aiIndicatorVideo = rootView.findViewById(R.id.aiVideo);

        //PDF
        rlPDF = rootView.findViewById(R.id.rlPDF);
        tvPDFTitulo = rootView.findViewById(R.id.tvPDFTitulo);
        pdfView = rootView.findViewById(R.id.pdfView);
        btnPDFContinuar = rootView.findViewById(R.id.btnPDFContinuar);
        aiPDF = rootView.findViewById(R.id.aiPDF);
        ivOpenFull = rootView.findViewById(R.id.ivOpenFull);

        // Panels start GONE and fully transparent so that the later animate().alpha(1f) calls
        // produce a fade-in.
        llVideo.setVisibility(View.GONE);
        llVideo.setAlpha(0f);
        llObjetiva.setVisibility(View.GONE);
        llObjetiva.setAlpha(0f);
        llMultiplaEscolha.setVisibility(View.GONE);
        llMultiplaEscolha.setAlpha(0f);
    }

    /**
     * Attaches the video thumbnail click, one shared listener for the two objective options and
     * one shared listener for the four continue buttons.
     */
    private void loadObjectsEvents()
    {
        // Opens the chosen video in VideoActivity and, for a video that has not been started yet,
        // also sends the start request.
        ivVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The AppGlobal flag is set right after launch, so a second tap while a video
                    // is marked as playing does not open another player.
                    if (videoURL.length() > 0 && !AppGlobal.getInstance().isPlayingVideo()){
                        String endPoint;
                        // Only a NotStarted video sends start; the request runs on its own, so the
                        // player opens whatever the reply turns out to be.
                        if (atividadeAtual.getString("status").equalsIgnoreCase("NotStarted")){
                            endPoint = String.format("lms/learningObjects/%d/start", listAtividade.get(indexAtual).getInt("id"));
                            new WebService(AtividadeFragment.this, endPoint, "", "PUT", RETURN_LO_START_VIDEO).execute();
                        }

                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("videoUrl", videoURL);
                        startActivity(intent);

                        AppGlobal.getInstance().setPlayingVideo(true);
                    }
                } catch (JSONException e) {
                    AppGlobal.getInstance().showSnackBar(rootView, "Não foi possível iniciar o vídeo.");
                    e.printStackTrace();
                }
            }
        });

        // The tapped view's tag is read as a 1-based option number: tag "2" gives posicao 1 and
        // therefore listRespostas.get(1).
        View.OnClickListener opcaoObjetivaListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int posicao = Integer.valueOf(String.valueOf(view.getTag()))-1;
                // Options only change while the button is in verify mode; once the answer has been
                // sent the panel is read-only.
                if (Integer.parseInt(btnObjetivaContinuar.getTag().toString()) == MODO_VERIFICAR){
                    Drawable desmarcar = getResources().getDrawable(R.drawable.ic_objetiva_off);
                    desmarcar.setBounds(0,0,desmarcar.getIntrinsicWidth(),desmarcar.getIntrinsicHeight());

                    // Tapping the marked option clears it and leaves nothing selected; tapping the
                    // other one unmarks both views and then marks only the tapped one, so this
                    // works as a single choice.
                    if (listRespostasSelecionadas.contains(listRespostas.get(posicao))){
                        ((TextView)view).setCompoundDrawables(desmarcar, null, null, null);
                        listRespostasSelecionadas.remove(listRespostas.get(posicao));
                    } else {
                        tvObjetiva1.setCompoundDrawables(desmarcar, null, null, null);
                        tvObjetiva2.setCompoundDrawables(desmarcar, null, null, null);

                        Drawable marcar = getResources().getDrawable(R.drawable.ic_objetiva_on);
                        marcar.setBounds(0,0,marcar.getIntrinsicWidth(),marcar.getIntrinsicHeight());
                        ((TextView)view).setCompoundDrawables(marcar, null, null, null);

                        listRespostasSelecionadas.clear();
                        listRespostasSelecionadas.add(listRespostas.get(posicao));
                    }
                }
            }
        };
        tvObjetiva1.setOnClickListener(opcaoObjetivaListener);
        tvObjetiva2.setOnClickListener(opcaoObjetivaListener);

        // One listener for all four continue buttons; the tapped button's tag chooses the mode and
        // atividadeAtual's type chooses the branch inside it.
        View.OnClickListener continuarListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With nothing selected a verify tap does nothing at all, and no request is
                    // sent.
                    if (Integer.parseInt(view.getTag().toString()) == MODO_VERIFICAR){
                        if (listRespostasSelecionadas.size() > 0) {
                            // Only the first selected option is sent, as a number: an option with
                            // id 17 gives the body {"data":17}.
                            if (atividadeAtual.getString("type").equalsIgnoreCase("ObjectiveQuestion")) {
                                // The button stays hidden and disabled until the end reply
                                // re-enables it, or until cancelaProcessamento does so after a
                                // failure.
                                aiIndicatorObjetiva.animate().alpha(1f);
                                btnObjetivaContinuar.animate().alpha(0f);
                                btnObjetivaContinuar.setEnabled(false);

                                JSONObject jsonRespostas = new JSONObject();
                                jsonRespostas.put("data", listRespostasSelecionadas.get(0).getInt("id"));

                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, jsonRespostas.toString(), "PUT", RETURN_LO_END_OBJECTIVE).execute();
                            } else if (atividadeAtual.getString("type").equalsIgnoreCase("MultipleChoiceQuestion")) {
                                aiMultiplaEscolha.animate().alpha(1f);
                                btnMultiplaEscolhaContinuar.animate().alpha(0f);
                                btnMultiplaEscolhaContinuar.setEnabled(false);

                                // Ids are sent in the order they were marked, as an array: marking
                                // options 5 and then 3 gives {"data":[5,3]}.
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < listRespostasSelecionadas.size(); i++) {
                                    jsonArray.put(listRespostasSelecionadas.get(i).getInt("id"));
                                }

                                JSONObject jsonRespostas = new JSONObject();
                                jsonRespostas.put("data", jsonArray);

                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, jsonRespostas.toString(), "PUT", RETURN_LO_END_MULTIPLE_CHOICE).execute();
                            }
                        }
                    } else if (Integer.parseInt(view.getTag().toString()) == MODO_AVANCAR){
                        // Advance on a video: NotStarted puts the button back and warns that it
                        // was not watched, Incomplete sends end and advances when the reply
                        // arrives, and any other status advances at once.
                        if (atividadeAtual.getString("type").equalsIgnoreCase("Video")){
                            aiIndicatorVideo.animate().alpha(1f);
                            btnVideoContinuar.animate().alpha(0f);
                            btnVideoContinuar.setEnabled(false);

                            if (atividadeAtual.getString("status").equalsIgnoreCase("NotStarted")) {
                                aiIndicatorVideo.animate().alpha(0f);
                                btnVideoContinuar.animate().alpha(1f);
                                btnVideoContinuar.setEnabled(true);
                                AppGlobal.getInstance().showAlert(getActivity(), "Você ainda não assistiu ao vídeo da aula.", getString(R.string.app_name), getString(R.string.text_ok));
                            }else if (atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")){
                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, "", "PUT", RETURN_LO_END_VIDEO).execute();
                            } else {
                                // The index moves first; if the object just left ends its lesson,
                                // the new index becomes the lesson start used by resetLesson.
                                indexAtual++;
                                if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                                    indexStart = indexAtual;
                                }
                                getData(false);
                            }
                        } else if (atividadeAtual.getString("type").equalsIgnoreCase("ObjectiveQuestion")){
                            aiIndicatorObjetiva.animate().alpha(1f);
                            btnObjetivaContinuar.animate().alpha(0f);
                            btnObjetivaContinuar.setEnabled(false);

                            // At the end of a lesson the grade check decides what happens next;
                            // verifyLesson itself advances when the course requires no minimum
                            // grade.
                            if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                                verifyLesson();
                            } else {
                                indexAtual++;
                                getData(false);
                            }
                        } else if (atividadeAtual.getString("type").equalsIgnoreCase("MultipleChoiceQuestion")){
                            aiMultiplaEscolha.animate().alpha(1f);
                            btnMultiplaEscolhaContinuar.animate().alpha(0f);
                            btnMultiplaEscolhaContinuar.setEnabled(false);

                            if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                                verifyLesson();
                            } else {
                                indexAtual++;
                                getData(false);
                            }
                        } else {
                            // PDF and unsupported types: an Incomplete object is ended with the
                            // video end code, so the reply advances the index in the same way as
                            // for a video.
                            if (atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")){
                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, "", "PUT", RETURN_LO_END_VIDEO).execute();
                            } else {
                                indexAtual++;
                                if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                                    indexStart = indexAtual;
                                }
                                getData(false);
                            }
                        }
                    } else if (Integer.parseInt(view.getTag().toString()) == MODO_CONCLUIR){
                        // Conclude on the last object: same status checks as advance, but the end
                        // request uses the CONCLUIR code and a completed video simply closes the
                        // screen.
                        if (atividadeAtual.getString("type").equalsIgnoreCase("Video")){
                            aiIndicatorVideo.animate().alpha(1f);
                            btnVideoContinuar.animate().alpha(0f);
                            btnVideoContinuar.setEnabled(false);

                            if (atividadeAtual.getString("status").equalsIgnoreCase("NotStarted")) {
                                aiIndicatorVideo.animate().alpha(0f);
                                btnVideoContinuar.animate().alpha(1f);
                                btnVideoContinuar.setEnabled(true);

                                AppGlobal.getInstance().showAlert(getActivity(), "Você ainda não assistiu ao vídeo da aula.", getString(R.string.app_name), getString(R.string.text_ok));
                            } else if (atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")) {
                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, "", "PUT", RETURN_LO_END_VIDEO_CONCLUIR).execute();
                            } else {
                                getActivity().onBackPressed();
                            }
                        } else if (atividadeAtual.getString("type").equalsIgnoreCase("PDF")){
                            if (atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")) {
                                String endPoint = String.format("lms/learningObjects/%d/end", listAtividade.get(indexAtual).getInt("id"));
                                new WebService(AtividadeFragment.this, endPoint, "", "PUT", RETURN_LO_END_PDF_CONCLUIR).execute();
                            } else {
                                getActivity().onBackPressed();
                            }
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        btnMultiplaEscolhaContinuar.setOnClickListener(continuarListener);
        btnObjetivaContinuar.setOnClickListener(continuarListener);
        btnVideoContinuar.setOnClickListener(continuarListener);
        btnPDFContinuar.setOnClickListener(continuarListener);
    }

    /**
     * Called by the multiple choice adapter for each option tap; it toggles the option in and out
     * of the selection with no limit on how many are marked.
     */
    @Override
    public void onTouchMultipleChoiceOption(TextView textView, JSONObject jsonObject) {
        // Once the answer has been sent the button leaves verify mode and further taps are
        // ignored.
        if (Integer.parseInt(btnMultiplaEscolhaContinuar.getTag().toString()) == MODO_VERIFICAR){
            if (listRespostasSelecionadas.contains(jsonObject)) {
                Drawable desmarcar = getResources().getDrawable(R.drawable.ic_multipla_escolha_off);
                desmarcar.setBounds(0, 0, desmarcar.getIntrinsicWidth(), desmarcar.getIntrinsicHeight());
                textView.setCompoundDrawables(desmarcar, null, null, null);
                listRespostasSelecionadas.remove(jsonObject);
            } else {
                Drawable marcar = getResources().getDrawable(R.drawable.ic_multipla_escolha_on);
                marcar.setBounds(0, 0, marcar.getIntrinsicWidth(), marcar.getIntrinsicHeight());
                textView.setCompoundDrawables(marcar, null, null, null);
                listRespostasSelecionadas.add(jsonObject);
            }
        }
    }

    /**
     * Requests the object at indexAtual by its id, and the reply comes back as RETURN_LO_DATA;
     * advancing calls pass false because the button spinner is already showing.
     */
    @Override
    public void getData(Boolean mostrarCarregando) {
        // Passing null fails when the Boolean is unboxed here.
        if (mostrarCarregando){
            activityIndicator.animate().alpha(1f);
        }

        try {
            // The entry must have an int "id"; a missing id is reported in a snackbar, while an
            // index past the end is not caught in this method.
            String endPoint = String.format("lms/learningObjects/%d", listAtividade.get(indexAtual).getInt("id"));
            new WebService(this, endPoint, "", "GET", RETURN_LO_DATA).execute();
        } catch (JSONException e) {
            activityIndicator.animate().alpha(0f);
            AppGlobal.getInstance().showSnackBar(rootView, "Não foi possível recuperar os dados da atividade.");
        }
    }

    /**
     * Refills listRespostas from "items", copies the reply's fields into the current entry so
     * later renders and button checks see them, then hides the indicator and renders.
     */
    private void returnData(JSONObject object) throws JSONException {
        // The list is cleared in place, so any adapter still holding it sees the same instance
        // being refilled.
        if (listRespostas != null){
            listRespostas.clear();
        }

        if (object.has("items")){
            for (int i = 0; i < object.getJSONArray("items").length(); i++){
                JSONObject jsonObject = object.getJSONArray("items").getJSONObject(i);
                listRespostas.add(jsonObject);
            }
        }
        if (object.has("data")){
            // A JSON null in "data" reads as the string "null" and is skipped; otherwise it must
            // be an array, such as [17], the id of the submitted option.
            if (!object.getString("data").equals("null")){
                listAtividade.get(indexAtual).put("data", object.getJSONArray("data"));
            }
        }
        if (object.has("resource")){
            listAtividade.get(indexAtual).put("resource", object.getString("resource"));
        }
        if (object.has("status")){
            listAtividade.get(indexAtual).put("status", object.getString("status"));
        }
        if (object.has("description")){
            listAtividade.get(indexAtual).put("description", object.getString("description"));
        }
        if (object.has("name")){
            listAtividade.get(indexAtual).put("name", object.getString("name"));
        }

        activityIndicator.animate().alpha(0f);
        mostraAtividade(indexAtual);
    }

    /**
     * Marks the object as started; the reply body is not read, and RETURN_LO_START then renders
     * the data saved from the GET.
     */
    private void startLearningObject(JSONObject object, boolean lerNovamente) throws JSONException {
        String endPoint = String.format("lms/learningObjects/%d/start", object.getInt("id"));
        new WebService(this, endPoint, "", "PUT", RETURN_LO_START).execute();
    }

    /**
     * Does nothing when the index is past the end of the list. Otherwise it fades out the panels,
     * fills in the right panel once the fade has finished, sets that panel's button mode, updates
     * the progress bar and restores the buttons.
     */
    private void mostraAtividade(final int indexAtividade) {
        if (indexAtividade < listAtividade.size()){
            atividadeAtual = listAtividade.get(indexAtividade);
            listRespostasSelecionadas.clear();

            //encerra qualquer atividade anterior
            llVideo.animate().alpha(0f);
            llObjetiva.animate().alpha(0f);
            // The new content is built only in this end action, so the old panel is faded out
            // before its texts, icons and tags are replaced.
            llMultiplaEscolha.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each entry must carry nameAula, otherwise the JSONException aborts the
                        // whole render and is only printed below.
                        tvAula.setText(atividadeAtual.getString("nameAula"));

                        // Video and the question types are matched case-sensitively, while PDF is
                        // matched ignoring case.
                        if (atividadeAtual.getString("type").equals("Video")){
                            //obtem infos e mostra na tela
                            if (atividadeAtual.has("description")){
                                tvVideoTitulo.setText(atividadeAtual.getString("description"));
                            } else {
                                tvVideoTitulo.setText("");
                            }
                            // The last path segment, slash included, becomes the Vimeo path:
                            // ".../videos/12345" gives "/videos/12345". A resource with no "/"
                            // makes substring throw.
                            String resourceVideo = atividadeAtual.getString("resource");
                            String parametro = "/videos"+resourceVideo.substring(resourceVideo.lastIndexOf("/"));
                            // Clearing the URL and the image first means that, until the callback
                            // arrives, a tap cannot reopen the previous object's video.
                            videoURL = "";
                            ivVideo.setImageBitmap(null);

                            try {
                                VimeoClient.getInstance().fetchNetworkContent(parametro, new ModelCallback<Video>(Video.class) {
                                    @Override
                                    public void success(Video video) {
                                        try {
                                            // Keeps the last download no taller than 360, so the
                                            // choice depends on list order: heights 240, 360, 720
                                            // give the 360 link, and if none qualifies the first
                                            // entry is used.
                                            for (int i = 0; i < video.download.size(); i++) {
                                                if (video.download.get(i).getHeight() <= 360) {
                                                    videoURL = video.download.get(i).getLink();
                                                }
                                            }
                                            if (videoURL.equalsIgnoreCase("") && video.download.size() > 0) {
                                                videoURL = video.download.get(0).getLink();
                                            }

                                            // Chooses the smallest thumbnail taller than 200:
                                            // sizes 100, 295 and 640 give 295. If none qualifies
                                            // the link stays empty, the task fails to open it and
                                            // the image is set to null.
                                            if(video.pictures != null) {
                                                Integer menor = 99999;
                                                String link = "";
                                                for (int i = 0; i < video.pictures.sizes.size(); i++) {
                                                    if (video.pictures.sizes.get(i).height < menor && video.pictures.sizes.get(i).height > 200) {
                                                        menor = video.pictures.sizes.get(i).height;
                                                        link = video.pictures.sizes.get(i).link;
                                                    }
                                                }
                                                new DownloadImageTask(ivVideo).execute(link);
                                            }
                                        }catch (NullPointerException e){
                                            e.printStackTrace();

                                            Toast.makeText(rootView.getContext(), "Não foi possível carregar o vídeo.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    @Override
                                    public void failure(VimeoError error) {
                                        Toast.makeText(getActivity(), "Erro ao carregar video", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (AssertionError e){
                                Toast.makeText(getActivity(), "Erro ao carregar video", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }

                            //modo do botao - AVANCAR ou CONCLUIR
                            if (indexAtividade == listAtividade.size()-1){
                                btnVideoContinuar.setText("CONCLUIR");
                                btnVideoContinuar.setTag(MODO_CONCLUIR);
                            } else {
                                btnVideoContinuar.setText("AVANÇAR");

                                // A non-empty status gives advance mode; an empty one gives verify
                                // mode, in which a tap does nothing since no option can be
                                // selected.
                                if (atividadeAtual.getString("status").length() > 0) {
                                    btnVideoContinuar.setTag(MODO_AVANCAR);
                                } else {
                                    btnVideoContinuar.setTag(MODO_VERIFICAR);
                                }

                                aiIndicatorVideo.animate().alpha(0f);
                                btnVideoContinuar.animate().alpha(1f);
                                btnVideoContinuar.setEnabled(true);
                            }

                        }else if(atividadeAtual.getString("type").equalsIgnoreCase("PDF")){
                            if (atividadeAtual.has("description")){
                                tvPDFTitulo.setText(atividadeAtual.getString("description"));
                            } else {
                                tvPDFTitulo.setText("");
                            }
                            // The cached file is named after the URL's last segment, so
                            // ".../docs/apostila.pdf" becomes "apostila.pdf" and two resources
                            // ending in the same segment share one file.
                            String resource = atividadeAtual.getString("resource");
                            String nomeArquivo[] = resource.split("/");
                            ivOpenFull.setVisibility(View.GONE);
                            pdfView.setAlpha(0.0f);
                            activityIndicator.animate().alpha(1);
                            File filePDF = new File(getActivity().getFilesDir(), nomeArquivo[nomeArquivo.length-1]);
                            //usa o arquivo salvo se tiver menos de 30 dias
                            float diferencaTempo = System.currentTimeMillis() - filePDF.lastModified();
                            float dias = diferencaTempo/(1000 * 60 * 60 * 24);
                            if (filePDF.exists() && dias < 30) {
                                ivOpenFull.setVisibility(View.VISIBLE);
                                pdfView.fromFile(filePDF).load();
                                activityIndicator.animate().alpha(0.0f);

                                pdfView.animate().alpha(1f);
                            } else {
                                // Downloads the PDF into filePDF off the main thread; the stream
                                // it returns is already closed and only serves as a non-null
                                // success flag for onPostExecute.
                                new AsyncTask<Void, String, InputStream>() {
                                    @Override
                                    protected InputStream doInBackground(Void... voids) {
                                        try {
                                            URL url = new URL(resource);
                                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                            urlConnection.connect();

                                            InputStream inputStream = urlConnection.getInputStream();

                                            // Copies in 1024-byte chunks; try-with-resources
                                            // closes the file, and the finally block closes the
                                            // network stream and disconnects even when a write
                                            // fails.
                                            try (FileOutputStream fos = new FileOutputStream(filePDF)) {
                                                int bytesLidos;
                                                byte[] buffer = new byte[1024];
                                                while ((bytesLidos = inputStream.read(buffer)) != -1) {
                                                    fos.write(buffer, 0, bytesLidos);
                                                }
                                            } finally {
                                                inputStream.close();
                                                urlConnection.disconnect();
                                            }

                                            return inputStream;
                                        } catch (FileNotFoundException e) {
                                            publishProgress("FileNotFoundException: Arquivo não encontrado.");
                                        } catch (MalformedURLException e) {
                                            publishProgress("MalformedURLException: URL inválida.");
                                        } catch (IOException e) {
                                            // A download cut short leaves no partial file for the
                                            // 30-day cache to load.
                                            filePDF.delete();
                                            publishProgress("IOException: URL inválida.");
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onProgressUpdate(String... values) {
                                        super.onProgressUpdate(values);

                                        // Runs on the main thread, so the snackbar can be shown
                                        // from the download's error messages.
                                        AppGlobal.getInstance().showSnackBar(rootView, values[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(InputStream inputStream) {
                                        super.onPostExecute(inputStream);
                                        // A null result means the download failed: the PDF stays
                                        // hidden and only the indicator is turned off.
                                        if (inputStream != null) {
                                            pdfView.fromFile(filePDF).load();

                                            ivOpenFull.setVisibility(View.VISIBLE);

                                            pdfView.animate().alpha(1f);
                                        }

                                        activityIndicator.animate().alpha(0);
                                    }
                                }.execute();
                            }
                            // optString gives "" when there is no description; the listener is
                            // rebuilt on every PDF render so it always opens the current resource.
                            final String title = atividadeAtual.optString("description");
                            ivOpenFull.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), MaterialApoioActivity.class);
                                    intent.putExtra("title", title);
                                    intent.putExtra("resource", resource);
                                    intent.putExtra("isLocal", true);
                                    startActivity(intent);
                                }
                            });

                            //modo do botao - AVANCAR ou CONCLUIR
                            if (indexAtividade == listAtividade.size()-1){
                                btnPDFContinuar.setText("CONCLUIR");
                                btnPDFContinuar.setTag(MODO_CONCLUIR);
                            } else {
                                btnPDFContinuar.setText("AVANÇAR");

                                // PDF follows the same rule as video: advance when the status is
                                // set, verify when it is empty.
                                if (atividadeAtual.getString("status").length() > 0) {
                                    btnPDFContinuar.setTag(MODO_AVANCAR);
                                } else {
                                    btnPDFContinuar.setTag(MODO_VERIFICAR);
                                }

                                btnPDFContinuar.animate().alpha(1f);
                                btnPDFContinuar.setEnabled(true);
                            }
                        } else if (atividadeAtual.getString("type").equals("ObjectiveQuestion")){
                            //Objetiva esta com descricao, resposta 1  e resposta 2
                            tvObjetivaTitulo.setText(atividadeAtual.getString("name"));
                            tvObjetivaDescricao.setText(atividadeAtual.getString("description"));
                            tvObjetiva1.setText(listRespostas.get(0).getString("description"));
                            tvObjetiva2.setText(listRespostas.get(1).getString("description"));

                            // The two option views are reused across objects, so colour, icons and
                            // result labels are reset before the status is applied.
                            tvObjetiva1.setTextColor(Color.BLACK);
                            tvObjetiva2.setTextColor(Color.BLACK);

                            Drawable desmarcar = getResources().getDrawable(R.drawable.ic_objetiva_off);
                            desmarcar.setBounds(0,0,desmarcar.getIntrinsicWidth(),desmarcar.getIntrinsicHeight());
                            Drawable marcar = getResources().getDrawable(R.drawable.ic_objetiva_on);
                            marcar.setBounds(0,0,marcar.getIntrinsicWidth(),marcar.getIntrinsicHeight());
                            tvObjetiva1.setCompoundDrawables(desmarcar, null, null, null);
                            tvObjetiva2.setCompoundDrawables(desmarcar, null, null, null);

                            tvObjetivaCerta.setAlpha(0f);
                            tvObjetivaErrada.setAlpha(0f);

                            // An unanswered object gets verify mode; the String tag "1" parses to
                            // MODO_VERIFICAR.
                            if (atividadeAtual.getString("status").equalsIgnoreCase("NotStarted") || atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")) {
                                btnObjetivaContinuar.setText("VERIFICAR");
                                btnObjetivaContinuar.setTag("1");
                            } else{
                                // Passed shows the "right" label; any other answered status shows
                                // the "wrong" one.
                                if (atividadeAtual.getString("status").equalsIgnoreCase("Passed")) {
                                    tvObjetivaCerta.setAlpha(1f);
                                } else {
                                    tvObjetivaErrada.setAlpha(1f);
                                }

                                //marca a alternativa respondida e destaca em verde a correta
                                if (atividadeAtual.has("data")) {
                                    if (listRespostas.get(0).getInt("id") == atividadeAtual.getJSONArray("data").getInt(0)) {
                                        if (atividadeAtual.getString("status").equalsIgnoreCase("Passed")) {
                                            tvObjetiva1.setTextColor(Color.rgb(76, 175, 80));
                                        } else {
                                            tvObjetiva2.setTextColor(Color.rgb(76, 175, 80));
                                        }
                                        tvObjetiva1.setCompoundDrawables(marcar, null, null, null);
                                    }
                                    if (listRespostas.get(1).getInt("id") == atividadeAtual.getJSONArray("data").getInt(0)) {
                                        if (atividadeAtual.getString("status").equalsIgnoreCase("Passed")) {
                                            tvObjetiva2.setTextColor(Color.rgb(76, 175, 80));
                                        } else {
                                            tvObjetiva1.setTextColor(Color.rgb(76, 175, 80));
                                        }
                                        tvObjetiva2.setCompoundDrawables(marcar, null, null, null);
                                    }
                                }

                                if (indexAtividade == listAtividade.size()-1){
                                    btnObjetivaContinuar.setText("CONCLUIR");
                                    btnObjetivaContinuar.setTag(MODO_CONCLUIR);
                                } else {
                                    btnObjetivaContinuar.setText("AVANÇAR");
                                    btnObjetivaContinuar.setTag(MODO_AVANCAR);
                                }
                            }
                        } else if (atividadeAtual.getString("type").equals("MultipleChoiceQuestion")){
                            tvMultiplaEscolhaTitulo.setText(atividadeAtual.getString("name"));
                            tvMultiplaEscolhaDescricao.setText(atividadeAtual.getString("description"));

                            recyclerMultipleChoice.setAdapter(new AtividadeMultipleChoiceAdapter(getActivity(), AtividadeFragment.this, atividadeAtual, listRespostas));

                            tvMultiplaEscolhaCerta.setAlpha(0f);
                            tvMultiplaEscolhaErrada.setAlpha(0f);
                            tvMultiplaEscolhaParcial.setAlpha(0f);

                            // PassedPartially has its own label; any status other than Passed,
                            // PassedPartially or the two unanswered states counts as wrong.
                            if (atividadeAtual.getString("status").equalsIgnoreCase("NotStarted") || atividadeAtual.getString("status").equalsIgnoreCase("Incomplete")) {
                                btnMultiplaEscolhaContinuar.setText("VERIFICAR");
                                btnMultiplaEscolhaContinuar.setTag(MODO_VERIFICAR);
                            } else {
                                if (atividadeAtual.getString("status").equalsIgnoreCase("Passed")) {
                                    tvMultiplaEscolhaCerta.setAlpha(1f);
                                } else if (atividadeAtual.getString("status").equalsIgnoreCase("PassedPartially")) {
                                    tvMultiplaEscolhaParcial.setAlpha(1f);
                                } else {
                                    tvMultiplaEscolhaErrada.setAlpha(1f);
                                }

                                if (indexAtividade == listAtividade.size()-1){
                                    btnMultiplaEscolhaContinuar.setText("CONCLUIR");
                                    btnMultiplaEscolhaContinuar.setTag(MODO_CONCLUIR);
                                } else {
                                    btnMultiplaEscolhaContinuar.setText("AVANÇAR");
                                    btnMultiplaEscolhaContinuar.setTag(MODO_AVANCAR);
                                }
                            }
                        } else {
                            //atividade nao suportada
                            AppGlobal.getInstance().showAlert(getActivity(), "Atividade em manutenção. Pule para a próxima.", getString(R.string.app_name), getString(R.string.text_ok));
                            tvVideoTitulo.setText("Atividade em manuteção.");
                            ivVideo.setImageBitmap(null);
                            //modo do botao - AVANCAR ou CONCLUIR
                            if (indexAtividade == listAtividade.size()-1){
                                btnVideoContinuar.setText("CONCLUIR");
                                btnVideoContinuar.setTag(MODO_CONCLUIR);
                            } else {
                                btnVideoContinuar.setText("AVANÇAR");
                                btnVideoContinuar.setTag(MODO_AVANCAR);

                                aiIndicatorVideo.animate().alpha(0f);
                                btnVideoContinuar.animate().alpha(1f);
                                btnVideoContinuar.setEnabled(true);
                            }
                        }

                        //confere qual mostra
                        llObjetiva.setVisibility(View.GONE);
                        llVideo.setVisibility(View.GONE);
                        llMultiplaEscolha.setVisibility(View.GONE);
                        rlPDF.setVisibility(View.GONE);
                        if (atividadeAtual.getString("type").equals("Video")) {
                            llVideo.setVisibility(View.VISIBLE);
                            llVideo.animate().alpha(1f);
                        } else if (atividadeAtual.getString("type").equalsIgnoreCase("PDF")){
                            rlPDF.setVisibility(View.VISIBLE);
                            rlPDF.animate().alpha(1f);
                        } else if (atividadeAtual.getString("type").equals("ObjectiveQuestion")) {
                            llObjetiva.setVisibility(View.VISIBLE);
                            llObjetiva.animate().alpha(1f);
                        } else if (atividadeAtual.getString("type").equals("MultipleChoiceQuestion")) {
                            llMultiplaEscolha.setVisibility(View.VISIBLE);
                            llMultiplaEscolha.animate().alpha(1f);
                        } else {
                            llVideo.setVisibility(View.VISIBLE);
                            llVideo.animate().alpha(1f);
                        }

                        //progresso da aula em geral
                        double porcentagem = 0;
                        if (indexAtual > 0 && listAtividade.size() > 0) {
                            double jaPassou = (double) indexAtual + 1;
                            double total = (double) listAtividade.size();
                            porcentagem = (jaPassou / total) * 100;
                        }

                        // getWidth is 0 before the first layout pass, and in that case the bar
                        // width is 0.
                        double larguraFundo = llProgressoFundo.getWidth();
                        porcentagem = (porcentagem * larguraFundo)/100;
                        llProgresso.getLayoutParams().width = (int)porcentagem;
                        llProgresso.requestLayout();

                        // Restores the spinner and button of the panel now shown, since an advance
                        // had hidden them.
                        cancelaProcessamento();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches a bitmap off the main thread and puts it on the given ImageView; any failure yields
     * null, which clears the image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                try (InputStream in = new URL(urldisplay).openStream()) {
                    // decodeStream also returns null for data that is not an image.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Hides the spinner and re-enables the button for video, objective and multiple choice panels;
     * PDF and other types are left as they are, and nothing happens before any object has been
     * set.
     */
    private void cancelaProcessamento() {
        try {
            if (atividadeAtual == null){
                return;
            }

            if (atividadeAtual.getString("type").equals("Video")) {
                aiIndicatorVideo.animate().alpha(0f);
                btnVideoContinuar.animate().alpha(1f);
                btnVideoContinuar.setEnabled(true);
            } else if (atividadeAtual.getString("type").equals("ObjectiveQuestion")) {
                aiIndicatorObjetiva.animate().alpha(0f);
                btnObjetivaContinuar.animate().alpha(1f);
                btnObjetivaContinuar.setEnabled(true);
            } else if (atividadeAtual.getString("type").equals("MultipleChoiceQuestion")) {
                aiMultiplaEscolha.animate().alpha(0f);
                btnMultiplaEscolhaContinuar.animate().alpha(1f);
                btnMultiplaEscolhaContinuar.setEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reply first hides the full-screen indicator; "success" is compared as the string
     * "true", and anything else goes to the failure branch.
     */
    @Override
    public void onWebServiceReturn(JSONObject object, String url, int  returnCode) throws JSONException {
        activityIndicator.animate().alpha(0f);

        if (object.getString("success").equals("true")) {
            switch (returnCode) {
                case RETURN_LO_DATA:
                    // A non-video object still NotStarted is started before it is shown; videos
                    // are started only when their thumbnail is tapped.
                    if (object.getJSONObject("data").getString("status").equals("NotStarted") && !object.getJSONObject("data").getString("type").equals("Video")) {
                        // Saved so that the RETURN_LO_START reply can render this same data, whose
                        // status still reads NotStarted, so the panel opens in verify mode.
                        atividadeAtual = object.getJSONObject("data");
                        startLearningObject(object.getJSONObject("data"), true);
                    } else {
                        returnData(object.getJSONObject("data"));
                    }
                    break;
                case RETURN_LO_START:
                    returnData(atividadeAtual);
                    break;
                // After an answer, the last object switches to conclude and runs the grade check
                // at once; any other object switches to advance.
                case RETURN_LO_END_OBJECTIVE:
                    if (indexAtual == listAtividade.size()-1){
                        btnObjetivaContinuar.setText("CONCLUIR");
                        btnObjetivaContinuar.setTag(MODO_CONCLUIR);

                        verifyLesson();
                    } else {
                        btnObjetivaContinuar.setText("AVANÇAR");
                        btnObjetivaContinuar.setTag(MODO_AVANCAR);
                    }

                    if (object.getJSONObject("data").getString("status").equalsIgnoreCase("Passed")){
                        tvObjetivaCerta.animate().alpha(1f);
                    } else {
                        tvObjetivaErrada.animate().alpha(1f);
                    }

                    btnObjetivaContinuar.animate().alpha(1f);
                    btnObjetivaContinuar.setEnabled(true);
                    break;
                case RETURN_LO_END_MULTIPLE_CHOICE:
                    if (indexAtual == listAtividade.size()-1){
                        btnMultiplaEscolhaContinuar.setText("CONCLUIR");
                        btnMultiplaEscolhaContinuar.setTag(MODO_CONCLUIR);

                        verifyLesson();
                    } else {
                        btnMultiplaEscolhaContinuar.setText("AVANÇAR");
                        btnMultiplaEscolhaContinuar.setTag(MODO_AVANCAR);
                    }

                    if (object.getJSONObject("data").getString("status").equalsIgnoreCase("Passed")){
                        tvMultiplaEscolhaCerta.animate().alpha(1f);
                    } else if (object.getJSONObject("data").getString("status").equalsIgnoreCase("PassedPartially")){
                        tvMultiplaEscolhaParcial.animate().alpha(1f);
                    } else {
                        tvMultiplaEscolhaErrada.animate().alpha(1f);
                    }

                    btnMultiplaEscolhaContinuar.animate().alpha(1f);
                    btnMultiplaEscolhaContinuar.setEnabled(true);
                    break;
                // Fetching the object again brings in its new status, so a later advance no longer
                // warns that the video was not watched.
                case RETURN_LO_START_VIDEO:
                    aiIndicatorVideo.animate().alpha(0f);
                    btnVideoContinuar.animate().alpha(1f);
                    btnVideoContinuar.setEnabled(true);
                    getData(false);
                    break;
                // atividadeAtual is still the object that was just ended, so its isLastOfLesson
                // decides whether the lesson start moves.
                case RETURN_LO_END_VIDEO:
                    indexAtual ++;
                    if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                        indexStart = indexAtual;
                    }
                    getData(false);
                    break;
                case RETURN_LO_END_VIDEO_CONCLUIR:
                    getActivity().onBackPressed();
                    break;
                case RETURN_LO_END_PDF_CONCLUIR:
                    getActivity().onBackPressed();
                    break;
            }
        } else {
            boolean verifica = false;
            // A failed first fetch, before any object has been rendered, is reported as not found.
            if (returnCode == RETURN_LO_DATA && atividadeAtual == null){
                AppGlobal.getInstance().showAlert(rootView.getContext(), "Atividade não encontrada.", getString(R.string.app_name), getString(R.string.text_ok));
            } else {
                //se falhar ao avancar, volta o index para a atividade anterior
                if (atividadeAtual != null && atividadeAtual.getString("type") != null){
                    if (atividadeAtual.getString("type").equals("Video")) {
                        if (Integer.parseInt(btnVideoContinuar.getTag().toString()) == MODO_AVANCAR){
                            verifica = true;
                        }
                    } else if (atividadeAtual.getString("type").equals("ObjectiveQuestion")) {
                        if (Integer.parseInt(btnObjetivaContinuar.getTag().toString()) == MODO_AVANCAR){
                            verifica = true;
                        }
                    } else if (atividadeAtual.getString("type").equals("MultipleChoiceQuestion")) {
                        if (Integer.parseInt(btnMultiplaEscolhaContinuar.getTag().toString()) == MODO_AVANCAR){
                            verifica = true;
                        }
                    } else if (atividadeAtual.getString("type").equals("PDF")) {
                        if (Integer.parseInt(btnPDFContinuar.getTag().toString()) == MODO_AVANCAR){
                            verifica = true;
                        }
                    }
                }
                // Example: at index 4 the learner advances, indexAtual becomes 5 and that GET
                // fails; the index goes back to 4, so the next advance tries 5 again.
                if (verifica){
                    // Only the load of the next object (its GET or its start) follows an
                    // increment; a rejected end or video start comes before one.
                    if (indexAtual > 0 && (returnCode == RETURN_LO_DATA || returnCode == RETURN_LO_START)){
                        indexAtual--;
                    }
                    AppGlobal.getInstance().showAlert(rootView.getContext(), "Não foi possível avançar para a próxima atividade.", getString(R.string.app_name), getString(R.string.text_ok));
                } else {
                    // Any other failure shows the server's own message.
                    AppGlobal.getInstance().showAlert(rootView.getContext(), object.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
                }
            }

            // Every failure restores the current panel's button so the learner can try again.
            cancelaProcessamento();
        }
    }

    /**
     * Loads the course to check the grade of the lesson just finished; the reply goes to its own
     * listener instead of the main switch, so its return code 0 is never read.
     */
    private void verifyLesson() throws JSONException {
        String endPoint = String.format("lms/courses/%d", atividadeAtual.getInt("idCourse"));
        new WebService(new WebService.WebServiceListener(){
            @Override
            public void onWebServiceReturn(JSONObject object, String url, int returnCode) throws JSONException {
                if (object.getString("success").equals("true")) {
                    // With a minimum grade, the module matching idModule is looked up first; if it
                    // is absent a JSONException is thrown out of the listener.
                    if (object.getJSONObject("data").getBoolean("is_minimum_grade_required")) {
                        JSONObject jsonModulo = null;
                        for (int i = 0; i < object.getJSONObject("data").getJSONArray("modules").length(); i++){
                            JSONObject jsonObject = object.getJSONObject("data").getJSONArray("modules").getJSONObject(i);
                            if (atividadeAtual.getInt("idModule") == jsonObject.getInt("id")){
                                jsonModulo = jsonObject;
                                break;
                            }
                        }

                        if (jsonModulo == null){
                            throw new JSONException(String.format("Módulo %d não encontrado no curso.", atividadeAtual.getInt("idModule")));
                        }

                        // A lesson missing from the module leaves the grade at 0, which counts as
                        // bad whenever the minimum is above 0.
                        double nota = 0;
                        for (int i = 0; i < jsonModulo.getJSONArray("lessons").length(); i ++){
                            JSONObject jsonObject = jsonModulo.getJSONArray("lessons").getJSONObject(i);
                            if (atividadeAtual.getInt("idLesson") == jsonObject.getInt("id")){
                                nota = jsonObject.getDouble("grade");
                                break;
                            }
                        }

                        Intent intent = new Intent(AppGlobal.getInstance().getApplicationContext(), MessageGradeActivity.class);
                        intent.putExtra("grade", nota);

                        // The comparison is strict: minimum 7.0 with grade 6.5 sets isBad, while a
                        // grade of exactly 7.0 does not.
                        if (object.getJSONObject("data").getDouble("minimum_grade") > nota){
                            intent.putExtra("isBad", true);
                        } else {
                            intent.putExtra("isBad", false);
                        }
                        // The launch is skipped when the fragment is no longer attached, since
                        // startActivity on a detached fragment throws.
                        AppGlobal.getInstance().setAtividadeFragment(AtividadeFragment.this);
                        if (isAdded()){
                            startActivity(intent);
                        }
                    } else {
                        // With no minimum grade this advances just like forward, and does nothing
                        // on the last object.
                        if (indexAtual < listAtividade.size() - 1) {
                            indexAtual++;
                            if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                                indexStart = indexAtual;
                            }
                            getData(false);
                        }
                    }
                } else {
                    AppGlobal.getInstance().showAlert(rootView.getContext(), object.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
                }
            }
        }, endPoint, "&pgl=1", "GET", 0).execute();
    }

    /**
     * Asks the server to reset the current lesson and, on success, goes back to indexStart and
     * fetches that object; atividadeAtual must already be set.
     */
    public void resetLesson() throws JSONException {
        String endPoint = String.format("lms/lessons/%d/reset", atividadeAtual.getInt("idLesson"));
        new WebService(new WebService.WebServiceListener(){
            @Override
            public void onWebServiceReturn(JSONObject object, String url, int returnCode) throws JSONException {
                if (object.getString("success").equals("true")) {
                    indexAtual = indexStart;
                    getData(false);
                } else {
                    AppGlobal.getInstance().showAlert(rootView.getContext(), object.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
                }
            }
        }, endPoint, "", "PUT", 0).execute();
    }

    /**
     * Advances one object unless the last is showing, moving the lesson start when the current
     * object ends its lesson.
     */
    public void forward() throws JSONException {
        if (indexAtual < listAtividade.size() - 1) {
            indexAtual++;
            if (atividadeAtual.getString("isLastOfLesson").equalsIgnoreCase("S")) {
                indexStart = indexAtual;
            }
            getData(false);
        }
    }

    /**
     * Besides the base back action, flags the lesson screen as changed and reloads it with its
     * indicator; aulaFragmentRef must have been set.
     */
    @Override
    public void goBack(){
        super.goBack();

        aulaFragmentRef.setAlterado(true);
        aulaFragmentRef.getData(true);
    }
}
