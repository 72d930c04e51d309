/*
 * Shows the lessons and activities of one course module as an expandable list. getData requests
 * the course, and onWebServiceReturn takes the module at moduleIndex and tags each lesson and
 * learning object with display flags, names and counters. It fills list with the module, each
 * lesson and that lesson's learning objects, while listAtividade holds the learning objects alone
 * in the same order. mountAdapter then copies the visible rows into listVisivel for
 * AulaListAdapter. A successful lesson reset reloads the data and opens AtividadeFragment at the
 * next activity.
 */
package br.com.ixrenor.EADIM.Curso;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import com.vimeo.networking.Configuration;
import com.vimeo.networking.VimeoClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AulaFragment extends CustomFragment implements WebService.WebServiceListener {
    private static final int RETURN_DATA = 1;

    private View rootView;

    /**
     * Module first, then each lesson followed by its learning objects, in response order. The
     * adapter holds this same instance, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<JSONObject> list = new ArrayList<>();
    /**
     * Rows the adapter actually shows, rebuilt from list by mountAdapter; also held by the
     * adapter.
     */
    private ArrayList<JSONObject> listVisivel = new ArrayList<>();
    /**
     * NOVA LISTA CONTENDO O MESMO CONTEÚDO DA list PARA QUE A AtividadeFragment VISUALIZE TODAS AS ATIVIDADES DA MESMA AULA
     */
    private ArrayList<JSONObject> listAtividade = new ArrayList<>();

    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeContainer;
    private ListView lv;
    private AulaListAdapter aulaListAdapter;

    private  boolean alterado;
    /**
     * Used to build the request path, so it must be set before onCreateView runs getData.
     */
    private int idCourse;
    /**
     * Index into the course's "modules" array; it must be set before the first response arrives.
     */
    private int moduleIndex;
    /**
     * True once the platform settings response has been handled, so later refreshes skip that
     * request; a failed request leaves it false and the next refresh tries again.
     */
    private boolean carregouVimeoKey;
    /**
     * Set by a successful resetLesson so that the following mountAdapter opens AtividadeFragment;
     * mountAdapter clears it.
     */
    private boolean isReseting;



    public void setAlterado(boolean alterado) {
        this.alterado = alterado;
    }

    public void setIdCourse(int idCourse) {
        this.idCourse = idCourse;
    }

    public void setModuleIndex(int moduleIndex) {
        this.moduleIndex = moduleIndex;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so coming back to this fragment reuses the built list without
        // a new request.
        if (rootView != null) {
            return rootView;
        }

        ((MainActivity) getActivity()).setFragmentTitle("Aula");

        rootView = inflater.inflate(R.layout.fragment_curso, container, false);


        carregouVimeoKey = false;
        isReseting = false;
        loadObjectsView();
        loadObjectsEvents();

        getData(true);

        return rootView;
    }

    private void loadObjectsView() {
        TextView tv = rootView.findViewById(R.id.tvTitulo);
        tv.setText("Aulas e atividades");

        aulaListAdapter = new AulaListAdapter(getActivity(), this, list, listVisivel, listAtividade);

        activityIndicator = rootView.findViewById(R.id.activityIndicator);
        activityIndicator.getIndeterminateDrawable().setColorFilter(Color.rgb(198, 198, 198), PorterDuff.Mode.SRC_IN);

        lv = rootView.findViewById(R.id.listView);
        lv.setAdapter(aulaListAdapter);

        // Gerenciando o refresh do scroll
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeColors(Color.rgb(190, 18, 33));
    }

    private void loadObjectsEvents() {
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
    }

    @Override
    public void getData(Boolean showIndicator){
        // The list fades out while loading; onWebServiceReturn fades it back in on success or
        // failure.
        lv.animate().alpha(0.0f);

        if (showIndicator) {
            activityIndicator.animate().alpha(1.0f);
        }

        // Example: idCourse 12 gives "lms/courses/12".
        String wsGetMethod = String.format("lms/courses/%d", idCourse);
        // RETURN_DATA tags this response so onWebServiceReturn treats it as course data.
        WebService ws = new WebService(this, wsGetMethod, "&pgl=1", "GET", RETURN_DATA);
        ws.execute();
    }

    @Override
    public void onWebServiceReturn(JSONObject jsonObject, String webserviceMethod, int returnTag) throws JSONException {
        if (jsonObject.getString("success").equals("true")) {
            if (returnTag == RETURN_DATA) { // getData -> Busca por minicursos
                // Cleared first so a refresh does not append a second copy; listVisivel is rebuilt
                // later in mountAdapter.
                list.clear();
                listAtividade.clear();
                JSONObject course = jsonObject.getJSONObject("data");

                // The settings request is made only after the first course response, since its
                // path needs the course's original_platform_id.
                if (!carregouVimeoKey) {
                    // Carregando vimeo key
                    WebService wsVimeoKey = new WebService(new WebService.WebServiceListener() {
                        @Override
                        public void onWebServiceReturn(JSONObject jsonObject, String webserviceMethod, int returnTag) throws JSONException {
                            if (jsonObject.getString("success").equals("true")) {
                                try {
                                    // The token arrives Base64 encoded and is read as UTF-8 bytes;
                                    // a token that decodes to empty leaves VimeoClient
                                    // uninitialized.
                                    byte[] data = Base64.decode(jsonObject.getJSONObject("data").getString("video_api_access_token"), Base64.DEFAULT);
                                    String tokenVimeo = new String(data, "UTF-8");
                                    if (!tokenVimeo.equalsIgnoreCase("")) {
                                        VimeoClient.initialize(new Configuration.Builder(tokenVimeo).build());
                                    }

                                    AppGlobal.getInstance().setTokenVimeo(null);
                                    carregouVimeoKey = true;
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, String.format("platforms/%d/settings", course.getInt("original_platform_id")), "", "GET", 0);
                    wsVimeoKey.execute();
                }

                double minimumGrade = course.getDouble("minimum_grade");
                boolean is_minimum_grade_required = course.getBoolean("is_minimum_grade_required");
                // An index outside "modules" throws JSONException, which leaves this method before
                // the list and indicator are updated.
                JSONObject module = course.getJSONArray("modules").getJSONObject(moduleIndex);

                // adiciona o módulo selecionado como o primeiro indice da lista
                list.add(module);

                // Defaults used when the pointer or its field is missing or JSON null. A module
                // pointer of 999999 is above any real index, so every lesson falls into the
                // "earlier module" branch below. The object pointer stays -1 and is compared with
                // object ids further down.
                int indexLessonPointer = 999999;
                int indexModulePointer = 999999;
                int indexLearningObjectPointer = -1;

                // The string test catches JSON null, since JSONObject.NULL prints as "null" and
                // getInt would throw on it.
                if (course.has("pointer") && course.getJSONObject("pointer").has("lesson_index") && !course.getJSONObject("pointer").get("lesson_index").toString().equalsIgnoreCase("null"))
                    indexLessonPointer = course.getJSONObject("pointer").getInt("lesson_index");
                if (course.has("pointer") && course.getJSONObject("pointer").has("module_index") && !course.getJSONObject("pointer").get("module_index").toString().equalsIgnoreCase("null"))
                    indexModulePointer = course.getJSONObject("pointer").getInt("module_index");
                if (course.has("pointer") && course.getJSONObject("pointer").has("learning_object_id") && !course.getJSONObject("pointer").get("learning_object_id").toString().equalsIgnoreCase("null"))
                    indexLearningObjectPointer = course.getJSONObject("pointer").getInt("learning_object_id");

                // Numbering runs across all lessons of the module and counts only objects that are
                // neither Video nor PDF. Example: lesson 0 with Video and Quiz, lesson 1 with Quiz
                // and PDF gives "Vídeo", "Atividade 1", "Atividade 2", "Material de apoio - …".
                int numeroAtividade = 1;

                for (int l = 0; l < module.getJSONArray("lessons").length(); l++) {
                    // Counters start over for each lesson; indexAtual is set when the lesson's
                    // first object is added.
                    int totalActivity = 0, totalSuccess = 0, totalFail = 0, indexAtual = 0;
                    JSONObject lesson = module.getJSONArray("lessons").getJSONObject(l);

                    list.add(lesson);
                    // Lesson defaults are collapsed, not expandable and always visible; the object
                    // loop below may make it expandable or expanded, so a lesson without objects
                    // keeps these values.
                    lesson.put("isExpandable", "N");
                    lesson.put("isExpanded", "N");
                    lesson.put("isVisible", "S");
                    lesson.put("cellType", "AULA");
                    lesson.put("additionalRows", 0);
                    lesson.put("minimumGrade", minimumGrade);
                    lesson.put("is_minimum_grade_required", is_minimum_grade_required);
                    // Re-putting through getDouble and getBoolean makes both fields required,
                    // since a missing one throws JSONException. It also turns convertible strings
                    // such as "1.0" or "true" into a number and a boolean.
                    lesson.put("grade", lesson.getDouble("grade"));
                    lesson.put("is_completed", lesson.getBoolean("is_completed"));

                    lesson.put("idLesson", lesson.getInt("id"));

                    for (int a = 0; a < lesson.getJSONArray("learning_objects").length(); a++) {
                        JSONObject selectedActivity = new JSONObject();

                        JSONObject json = lesson.getJSONArray("learning_objects").getJSONObject(a);

                        // Contabilizando Sucessos e Falhas de atividades de cada aula
                        if (json.getString("status").equalsIgnoreCase("Passed") || json.getString("status").equalsIgnoreCase("PassedPartially")) {
                            totalSuccess++;
                        } else if (json.getString("status").equalsIgnoreCase("Failed")) {
                            totalFail++;
                        }

                        json.put("isExpandable", "N");
                        json.put("isExpanded", "N");
                        json.put("cellType", "ATIVIDADE");

                        // Definindo a primeira aula como visível caso não esteja em configuração alguma anterior

                        if (moduleIndex == indexModulePointer) { // Se estiver no modulo correto
                            if (indexLessonPointer == l) { // Se a aula for a mesma marcada pelo pointer da atividade no webmentor
                                lesson.put("isExpanded", "S");
                                lesson.put("isExpandable", "S");

                                json.put("isVisible", "S");
                            } else if (l < indexLessonPointer) { // Se a aula estiver com indice abaixo da aula que contém a próxima atividade
                                lesson.put("isExpanded", "N");
                                lesson.put("isExpandable", "S");

                                json.put("isVisible", "N");
                            } else {
                                json.put("isVisible", "N");
                            }
                        } else if (moduleIndex < indexModulePointer) { // Se o módulo for antecessor ao módulo que contém a próxima atividade
                            lesson.put("isExpanded", "N");
                            lesson.put("isExpandable", "S");

                            json.put("isVisible", "N");
                        } else {
                            json.put("isVisible", "N");
                        }

                        // Only an object whose id equals the pointer is marked, and only while its
                        // lesson is not completed.
                        if (indexLearningObjectPointer == json.getInt("id") && !lesson.getBoolean("is_completed")) {
                            json.put("nextActivity", "S");
                        } else {
                            json.put("nextActivity", "N");
                        }

                        try {
                            // "Video" must match exactly while "PDF" is matched in any case; a
                            // missing "type" throws, and the catch names the object "Indefinido"
                            // without counting it.
                            if (json.getString("type").equals("Video")) {
                                json.put("name", "Vídeo");
                            } else {
                                if (json.getString("type").toUpperCase().equals("PDF")) {
                                    json.put("name", String.format("Material de apoio - %s", json.getString("name")));
                                } else {
                                    totalActivity++;
                                    json.put("name", String.format("Atividade %d", numeroAtividade++));
                                }
                            }
                        } catch (JSONException e) {
                            json.put("name", "Indefinido");
                        }

                        // Each object keeps its lesson, course and module so it can be shown alone
                        // from listAtividade. idLesson is stored as a string here but as an int on
                        // the lesson.
                        json.put("nameOriginal", json.getString("name"));
                        json.put("nameAula", lesson.getString("name"));
                        json.put("idLesson", lesson.getString("id"));
                        json.put("idCourse", course.getInt("id"));
                        json.put("idModule", module.getInt("id"));

                        // Verificando se é a última atividade da aula
                        if (a == lesson.getJSONArray("learning_objects").length() - 1) {
                            json.put("isLastOfLesson", "S");
                        } else {
                            json.put("isLastOfLesson", "N");
                        }

                        list.add(json);

                        // Adicionando a atividade na lista de atividades para que elas possam ser observadas pela AtividadeFragment
                        listAtividade.add(json);

                        // Every object of a lesson gets the listAtividade position of that
                        // lesson's first object. Example: lessons of 3 and 2 objects give 0, 0, 0,
                        // 3, 3.
                        if (a == 0) {
                            indexAtual = listAtividade.size() - 1;
                        }
                        json.put("indexFirstLo", indexAtual);
                    }

                    // Only activities numbered above count towards totalActivity, while success
                    // and failure count every object, videos and PDFs included.
                    lesson.put("totalActivity", totalActivity);
                    lesson.put("totalActivitySuccess", totalSuccess);
                    lesson.put("totalActivityFail", totalFail);
                }

                // Reached only when the loop finishes; a JSONException in the loop skips this and
                // mountAdapter, leaving list half built.
                activityIndicator.animate().alpha(0.0f);
                lv.animate().alpha(1.0f);
                swipeContainer.setRefreshing(false);

                mountAdapter();
            }
        } else {
            // On failure the previous list contents stay as they were; only the loading visuals
            // are undone.
            AppGlobal.getInstance().showAlert(rootView.getContext(), jsonObject.getString("message"), "Erro", "Fechar");
            swipeContainer.setRefreshing(false);
            activityIndicator.animate().alpha(0.0f);
            lv.animate().alpha(1.0f);
        }
    }

    /**
     * Função para carregar a lista visível da lista original para o adaptador (contendo apenas os itens visíveis)
     */
    private void mountAdapter() {
        // list must not be empty here; its first entry, the module, is always kept, and every
        // other row needs an "isVisible" value.
        listVisivel.clear();
        listVisivel.add(list.get(0));

        for (int i = 1; i < list.size(); i++) {
            JSONObject json = list.get(i);
            try {
                // Lessons are always "S", so only learning objects can be filtered out.
                if (json.getString("isVisible").equalsIgnoreCase("S")) {
                    listVisivel.add(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        aulaListAdapter.notifyDataSetChanged();

        // After a lesson reset the rebuilt listAtividade is handed to a new AtividadeFragment,
        // which opens at the next activity.
        if (isReseting) {
            AtividadeFragment atividadeFragment = new AtividadeFragment();
            atividadeFragment.setAulaFragmentRef(this);
            atividadeFragment.setListAtividade(listAtividade);

            int indexAtual = 0;
            try {
                // Stops at the first object marked "nextActivity"; when none is marked, indexAtual
                // ends equal to listAtividade.size().
                for (; indexAtual < listAtividade.size(); indexAtual++) {
                    JSONObject item = listAtividade.get(indexAtual);

                    if (item.getString("nextActivity").equalsIgnoreCase("S")) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            atividadeFragment.setIndexAtual(indexAtual);
            AppGlobal.getInstance().getMainActivity().openFragment(atividadeFragment);

            // Cleared so ordinary refreshes do not open AtividadeFragment again.
            isReseting = false;
        }
    }

    /**
     * Resetando a aula
     *
     * @param idLesson
     * @throws JSONException
     */
    public void resetLesson(int idLesson) throws JSONException {
        // Example: idLesson 42 gives "lms/lessons/42/reset", sent as PUT.
        String wsMethod = String.format("lms/lessons/%d/reset", idLesson);
        WebService ws = new WebService(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject jsonObject, String webserviceMethod, int returnTag) throws JSONException {
                if (jsonObject.getString("success").equals("true")) {
                    // The flag is set before getData so that the mountAdapter run by that reload
                    // opens the activity screen.
                    isReseting = true;
                    getData(true);
                } else {
                    AppGlobal.getInstance().showAlert(rootView.getContext(), jsonObject.getString("message"), getString(R.string.app_name), getString(R.string.text_ok));
                }
            }
        }, wsMethod, "", "PUT", 0);
        ws.execute();
    }

    @Override
    public void goBack() {
        // On leaving, the course list and the home screen are reloaded so they reflect progress
        // made here.
        super.goBack();

        ((MainActivity)getActivity()).getCursoFragment().getData(true);
        ((MainActivity)getActivity()).getInicioFragment().getData(true);
        ((MainActivity)getActivity()).getInicioFragment().refreshVideos();
    }
}
