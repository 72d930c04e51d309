/*
 * Feeds a RecyclerView home screen made of one header row, one dashboard row and one row per
 * course, all built from the same list of course JSON objects. getItemViewType maps positions to
 * the three row kinds, onCreateViewHolder inflates the matching layout, and onBindViewHolder walks
 * the courses' modules and lessons to count progress, grades and time estimates. The constructor
 * also starts a finance request whose answer, through onWebServiceReturn, sets possuiAtrasos and
 * rebinds the rows so the dashboard can show a late payment banner. Course rows send taps to
 * MainActivity, which switches to the courses page and opens lesson, module, grade or certificate
 * screens.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Base.AjudaActivity;
import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.Curso.AulaFragment;
import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;
import br.com.ixrenor.EADIM.Curso.ModuloFragment;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own WebService listener, so the finance answer for verificaFinanceiro comes back
 * into this adapter.
 */
public class InicioAdapter extends RecyclerView.Adapter<InicioAdapter.ViewHolder> implements WebService.WebServiceListener {

    /**
     * Serves as the inflation and intent context and as the navigator: changePage, openFragment
     * and the fragment getters all go through it.
     */
    private MainActivity activity;

    /**
     * View type ids; they also match positions, since position 0 is the header and position 1 the
     * dashboard, with courses from position 2 on.
     */
    private static final int HEADER = 0;
    private static final int DASHBOARD = 1;
    private static final int COURSE = 2;

    /**
     * One JSONObject per course, each read for "modules" (with "lessons"), "progress",
     * "is_completed" and similar keys; the list reference itself is handed to MinhasNotasFragment.
     */
    private List<JSONObject> data;
    /**
     * Videos for the horizontal strip in the header; an empty list hides that strip.
     */
    private List<ContentValues> videos;
    /**
     * False until onWebServiceReturn finds an unpaid bill past its due date; the dashboard reads
     * it each time it is bound.
     */
    private boolean possuiAtrasos;

    public InicioAdapter (MainActivity activity, List<JSONObject> data, List<ContentValues> videos) {
        this.activity = activity;
        this.data = data;
        this.videos = videos;
        // Runs last so the fields are set before the finance answer can trigger
        // notifyDataSetChanged.
        verificaFinanceiro();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

        // Stays null only for a view type other than the three constants, which getItemViewType
        // never returns.
        ViewHolder viewHolder = null;

        switch (viewType) {
            case HEADER:
                // Inflates with the global main activity as context and does not attach to parent,
                // as RecyclerView requires.
                View viewTopo = LayoutInflater.from(AppGlobal.getInstance().getMainActivity()).inflate(R.layout.list_curso_topo, parent, false);
                viewHolder = new ViewHolder(viewTopo, viewType);
                break;

            case DASHBOARD:
                View viewDashboard = LayoutInflater.from(AppGlobal.getInstance().getMainActivity()).inflate(R.layout.cell_dashboard, parent, false);
                viewHolder = new ViewHolder(viewDashboard, viewType);
                break;

            case COURSE:
                View view = LayoutInflater.from(AppGlobal.getInstance().getMainActivity()).inflate(R.layout.list_curso_item, parent, false);
                viewHolder = new ViewHolder(view, viewType);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {

        // Branches on the row kind from getItemViewType, matching the holder's own type, since
        // each holder only found the views of its layout.
        switch (getItemViewType(position)) {

            case HEADER:
                try {

                    // A new InicioVideosAdapter and layout manager are set on every bind of the
                    // header, so the strip always reflects the current videos list.
                    if (videos.size() > 0) {
                        viewHolder.rvVideos.setVisibility(View.VISIBLE);
                        viewHolder.rvVideos.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL , false));
                        viewHolder.rvVideos.setAdapter(new InicioVideosAdapter(activity, videos));
                    } else {
                        viewHolder.rvVideos.setVisibility(View.GONE);
                    }

                    // Falls back to an empty name when no user JSON is loaded, which also clears
                    // any earlier text on a reused holder.
                    if (AppGlobal.getInstance().getUserJson() != null) {
                        viewHolder.tvNome.setText(AppGlobal.getInstance().getUserJson().getString("name"));
                    } else {
                        viewHolder.tvNome.setText("");
                    }

                    int selosTotal = 0;
                    int selosConcluidos = 0;
                    int licoesTotal = 0;
                    int licoesConcluidas = 0;

                    // Counts across all courses: a seal is a completed module, and lessons are
                    // counted completed and in total, module by module. Example: two courses with
                    // 3 and 4 modules give selosTotal 7.
                    for (int o = 0; o < data.size() ; o++) {
                        JSONObject object = data.get(o);
                        // A course without "modules", or a module without "lessons", throws
                        // JSONException and leaves the later header labels unset.
                        for (int k = 0; k < object.getJSONArray("modules").length(); k++) {
                            JSONObject jsonObject = object.getJSONArray("modules").getJSONObject(k);
                            if (jsonObject.getBoolean("is_completed")) {
                                selosConcluidos++;
                            }

                            for (int j = 0; j < jsonObject.getJSONArray("lessons").length(); j++) {
                                if (jsonObject.getJSONArray("lessons").getJSONObject(j).getBoolean("is_completed")) {
                                    licoesConcluidas++;
                                }
                            }
                            licoesTotal = licoesTotal + jsonObject.getJSONArray("lessons").length();
                        }
                        selosTotal = selosTotal + object.getJSONArray("modules").length();
                    }

                    String totalConcluidos = String.valueOf(selosConcluidos);
                    String selosString = String.valueOf(selosTotal);

                    // Pads the completed count with leading zeros to match the total's width
                    if (selosString.length() == 1) {
                        selosString = "0"+selosString;
                        if (selosConcluidos > 0) {
                            totalConcluidos = "0"+totalConcluidos;
                        }
                    } else if (totalConcluidos.length() < selosString.length()) {
                        while (totalConcluidos.length() < selosString.length()) {
                            totalConcluidos = "0"+totalConcluidos;
                        }
                    }
                    viewHolder.tvSelos.setText("Selos "+totalConcluidos+"/"+selosString);

                    String licoesConcluidasString = String.valueOf(licoesConcluidas);
                    String licoesTotalString = String.valueOf(licoesTotal);

                    // Same padding rule as the seals. Example: 40 lessons with 7 done gives
                    // "Lições 07/40".
                    if (licoesTotalString.length() == 1) {
                        licoesTotalString = "0"+licoesTotalString;

                        if (licoesConcluidas > 0) {
                            licoesConcluidasString = "0" + licoesConcluidasString;
                        }
                    } else if (licoesConcluidasString.length() < licoesTotalString.length()) {
                        while (licoesConcluidasString.length() < licoesTotalString.length()) {
                            licoesConcluidasString = "0" + licoesConcluidasString;
                        }
                    }
                    viewHolder.tvLicoes.setText("Lições "+licoesConcluidasString+"/"+licoesTotalString);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            // The braces scope the dashboard's counters so names such as modulos can be reused in
            // the course branch.
            case DASHBOARD: {

                int selos = 0;
                int certificados = 0;
                int modulos = 0;
                double nota = 0;
                int qtnotas = 0;

                try {

                    // The percentage below is completed modules over all modules. Example: 3 of 12
                    // modules complete gives 25%.
                    for (int o = 0; o < data.size() ; o++) {
                        JSONObject object = data.get(o);
                        // certificados counts whole courses marked completed; shown below as
                        // completed over data.size(), e.g. "2/5 concluídos".
                        if (object.getBoolean("is_completed")) {
                            certificados++;
                        }
                        for (int k = 0; k < object.getJSONArray("modules").length(); k++) {
                            JSONObject jsonObject = object.getJSONArray("modules").getJSONObject(k);
                            if (jsonObject.getBoolean("is_completed")) {
                                // Only completed modules of courses that require a minimum grade
                                // add to the average. Example: grades 8.0 and 6.0 in two such
                                // modules give qtnotas 2 and an average of 7.0.
                                if (object.getBoolean("is_minimum_grade_required")) {
                                    nota = nota + jsonObject.getDouble("grade");
                                    qtnotas++;
                                }
                                selos++;
                            }
                            modulos++;
                        }

                    }

                    // Guards the division, since no graded completed module leaves qtnotas at 0.
                    if (qtnotas > 0) {
                        nota = nota / qtnotas;
                        viewHolder.tvNotaMedia.setText(String.format("Nota média: %s", AppGlobal.formataNota(nota)));
                    } else {
                        viewHolder.tvNotaMedia.setText("Nota média: 0");
                    }

                    viewHolder.tvCursosConcluidos.setText(String.format("%d/%d concluídos", certificados, data.size()) );

                    // Every medal is reset to off first because holders are reused; the checks
                    // below then light only those earned.
                    viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha_off);

                    // With no modules at all, the percentage is shown as "0%" and all medals stay
                    // off.
                    if (modulos > 0) {
                        // The thresholds below light medals by completed share. Example: 25%
                        // passes only 16.66 and lights one medal; 50% passes 16.66, 32.32 and
                        // 48.98 and lights three; the sixth needs more than 99%.
                        double resultado = ((double) selos / modulos) * 100;
                        // "%.0f" rounds to a whole percent, e.g. 33.33 becomes "33%".
                        viewHolder.tvPercentualDashboard.setText(String.format("%.0f%s", resultado, "%") );

                        if (resultado > 16.66) {
                            viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha);
                        }

                        if (resultado > 32.32) {
                            viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha);
                        }

                        if (resultado > 48.98) {
                            viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha);
                        }

                        if (resultado > 65.64) {
                            viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha);
                        }

                        if (resultado > 82.30) {
                            viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha);
                        }

                        if (resultado > 99) {
                            viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha);
                        }

                    } else {
                        viewHolder.tvPercentualDashboard.setText("0%");
                    }

                    // The grades screen gets the full course list, with the flag telling it was
                    // opened from this home screen.
                    viewHolder.itemView.findViewById(R.id.viewMinhasNotas).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MinhasNotasFragment fragment = new MinhasNotasFragment();
                            fragment.setDataCursos(data);
                            fragment.setOrigemInicio(true);
                            activity.openFragment(fragment);
                        }
                    });

                    // Visibility and alpha are both set so the banner appears or hides on rebind
                    // after the finance answer arrives.
                    if (possuiAtrasos) {
                        viewHolder.rlNotPagamento.setVisibility(View.VISIBLE);
                        viewHolder.rlNotPagamento.animate().alpha(1f);
                    } else {
                        viewHolder.rlNotPagamento.animate().alpha(0f);
                        viewHolder.rlNotPagamento.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }

            case COURSE: {
                try {
                    // Subtracts 2, the number of header and dashboard rows above the first course,
                    // so position 2 reads data.get(0).
                    final JSONObject course = data.get(position-COURSE);
                    // The course layout's top section is hidden and the estimate line shown for
                    // every course row on the home screen.
                    viewHolder.rlTopo.setVisibility(View.GONE);
                    viewHolder.llEstimado.setVisibility(View.VISIBLE);

                    // The margins are in dp and multiplied by screen density to get pixels.
                    // Example: density 2.0 turns 20dp into a 40px top margin and 17dp into 34px on
                    // the other sides.
                    float scale = activity.getResources().getDisplayMetrics().density;
                    float marginTop = 20f;
                    float margin = 17f;

                    RelativeLayout.LayoutParams rlFundoParams = (RelativeLayout.LayoutParams) viewHolder.rlFundo.getLayoutParams();
                    rlFundoParams.setMargins((int) (margin * scale), (int) (marginTop * scale), (int) (margin * scale), (int) (margin * scale));
                    // Tapping the card switches to the courses page, marks the module screen as
                    // the open course and then opens it, in that order.
                    viewHolder.rlFundo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.changePage(MainActivity.PAGE_CURSOS, false);
                            ModuloFragment moduloFragment = new ModuloFragment();
                            moduloFragment.setDetalhe(course);
                            activity.getCursoFragment().setCursoAberto(moduloFragment);
                            activity.openFragment(moduloFragment);
                        }
                    });

                    // The holder is stored as the tag on the help icon and the three action
                    // buttons, so a listener can reach it from the clicked view.
                    viewHolder.ivAjuda.setTag(viewHolder);
                    viewHolder.ivAjuda.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(activity, AjudaActivity.class);
                                String msg;
                                // getString returns the literal text "null" for a JSON null, so
                                // the text check is what sends such courses to the default
                                // message.
                                if (course.getString("description") != null &&
                                    !course.getString("description").equalsIgnoreCase("null")
                                ) {
                                    msg = course.getString("description");
                                } else {
                                    msg = "Sem descritivo informado para o curso.";
                                }
                                intent.putExtra("mensagem", msg);
                                activity.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    viewHolder.tvTitulo.setText(course.getString("name"));

                    // Counters are doubles because they go straight to estimativa, which takes
                    // doubles; licoes is compared with the int licoesConcluidas below.
                    double modulos = 0;
                    double licoes = 0;
                    double minutos = 0;
                    int licoesConcluidas = 0;

                    for (int k = 0; k < course.getJSONArray("modules").length(); k++) {
                        JSONObject jsonObject = course.getJSONArray("modules").getJSONObject(k);
                        for (int j = 0; j < jsonObject.getJSONArray("lessons").length(); j++) {
                            JSONObject licao = jsonObject.getJSONArray("lessons").getJSONObject(j);
                            licoes++;
                            // Lessons with a null duration add nothing to the minutes; each other
                            // lesson adds its whole number of minutes. Example: durations 30, null
                            // and 45 give 75 minutes.
                            if (!licao.isNull("estimated_duration")) {
                                double estimado = licao.getInt("estimated_duration");
                                minutos = minutos + estimado;
                            }
                            if  (licao.getBoolean("is_completed")) {
                                licoesConcluidas++;
                            }
                        }
                        modulos++;
                    }

                    viewHolder.tvNumeroAulas.setText("O aluno terá conhecimento de "+ (int) licoes +" aulas diferentes");
                    // The progress value from the course object drives the label, the bar and the
                    // medals, independent of the lesson counts above.
                    double progress = course.getDouble("progress");
                    viewHolder.tvPercentual.setText(String.format("%.0f%s completo", progress, "%") );
                    viewHolder.progressBar.setProgress((int) progress);
                    viewHolder.progressBar.requestLayout();

                    // All three action buttons start hidden and the certificate row gone, so a
                    // reused holder never keeps an earlier course's state.
                    viewHolder.btnContinuar.setVisibility(View.INVISIBLE);
                    viewHolder.btnIniciar.setVisibility(View.INVISIBLE);
                    viewHolder.btnRevisar.setVisibility(View.INVISIBLE);
                    viewHolder.rlCertificado.setVisibility(View.GONE);

                    if (course.getBoolean("is_certifiable")) {
                        viewHolder.rlCertificado.setVisibility(View.VISIBLE);
                    }

                    // Exactly one button is shown: Revisar when every lesson is complete (also
                    // when the course has no lessons, as 0 equals 0), otherwise Iniciar at
                    // progress 0 and Continuar for any other progress.
                    if (licoesConcluidas == licoes) {
                        viewHolder.btnRevisar.setVisibility(View.VISIBLE);
                    } else {
                        if (progress == 0) {
                            viewHolder.btnIniciar.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.btnContinuar.setVisibility(View.VISIBLE);
                        }
                    }

                    viewHolder.btnIniciar.setTag(viewHolder);
                    viewHolder.btnContinuar.setTag(viewHolder);
                    viewHolder.btnRevisar.setTag(viewHolder);

                    // One listener serves all three buttons; each opens the lesson screen for this
                    // course at the module the server's pointer gives.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                int id = course.getInt("id");

                                int moduleIndex = 0;

                                // module_index is first read as text so a JSON null, which reads
                                // as "null", keeps the default of module 0 instead of failing
                                // getInt.
                                if (course.has("pointer")) {
                                    if (
                                        !course.getJSONObject("pointer").getString("module_index").equalsIgnoreCase("null")
                                    ) {
                                        moduleIndex = course.getJSONObject("pointer").getInt("module_index");
                                    }
                                }

                                activity.changePage(MainActivity.PAGE_CURSOS, false);
                                AulaFragment fragment = new AulaFragment();
                                fragment.setIdCourse(id);
                                fragment.setModuleIndex(moduleIndex);
                                activity.openFragment(fragment);

                            } catch (JSONException e) {
                                // Uses the home fragment's view for the error message, or the
                                // courses fragment's view when the home one has none.
                                View view = activity.getInicioFragment().getView()!=null ?
                                        activity.getInicioFragment().getView() :
                                        activity.getCursoFragment().getView();
                                AppGlobal.getInstance().showSnackBar(
                                    view, "Não foi possível executar a ação."
                                );
                                e.printStackTrace();
                            }
                        }
                    };

                    // Same reset-then-light pattern as the dashboard, here driven by this course's
                    // own progress value.
                    viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha_off);
                    viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha_off);

                    if (progress > 16.66) {
                        viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha);
                    }

                    if (progress > 32.32) {
                        viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha);
                    }

                    if (progress > 48.98) {
                        viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha);
                    }

                    if (progress > 65.64) {
                        viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha);
                    }

                    if (progress > 82.30) {
                        viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha);
                    }

                    if (progress > 99) {
                        viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha);
                    }

                    // The grade row appears only once some progress exists and the course requires
                    // a minimum grade; it shows the course's own "grade" value.
                    if (progress > 0 && course.getBoolean("is_minimum_grade_required")) {
                        viewHolder.rlNotas.setVisibility(View.VISIBLE);
                        viewHolder.tvNotaMedia.setText(
                            String.format("Nota média: %s", AppGlobal.formataNota(course.getDouble("grade")))
                        );
                    } else {
                        viewHolder.rlNotas.setVisibility(View.GONE);
                    }

                    viewHolder.rlNotas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MinhasNotasFragment fragment = new MinhasNotasFragment();
                            List<JSONObject> list = new ArrayList<>();
                            // Reads the course again by the position captured at bind time and
                            // wraps it in a one-item list for the grades screen.
                            list.add(data.get(position-COURSE));
                            fragment.setDataCursos(list);
                            fragment.setOrigemInicio(true);
                            activity.openFragment(fragment);
                        }
                    });

                    viewHolder.btnIniciar.setOnClickListener(listener);
                    viewHolder.btnContinuar.setOnClickListener(listener);
                    viewHolder.btnRevisar.setOnClickListener(listener);

                    // The certificate row opens MaterialApoioActivity with a URL built from the
                    // course id and the current access token, a title and download allowed.
                    viewHolder.rlCertificado.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String url = String.format("https://api.certificados.example/certificates/%d/view?access-token=%s", course.getInt("id"), AppGlobal.getInstance().getToken());
                                Intent intent = new Intent(activity, MaterialApoioActivity.class);
                                intent.putExtra("title", String.format("Certificado %s", course.getString("name")));
                                intent.putExtra("resource", url);
                                intent.putExtra("canDownload", true);
                                activity.startActivity(intent);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        }
                    });

                    // Called with mostraModulos true, so course rows always show the module count
                    // before the time estimate.
                    estimativa(modulos, minutos, viewHolder, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

        }

    }

    @Override
    public int getItemCount() {
        // Two fixed rows, header and dashboard, plus one per course; an empty list still yields 2
        // rows.
        return this.data.size() + 2;
    }

    /**
     * Holds view references for all three row kinds; which of them are set depends on the view
     * type passed in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The six medal images exist in both the dashboard and course layouts and are looked up
         * under the same ids in each.
         */
        private ImageView
                ivMedalha1,
                ivMedalha2,
                ivMedalha3,
                ivMedalha4,
                ivMedalha5,
                ivMedalha6,
                ivAjuda;

        private LinearLayout
                llEstimado,
                llProgresso,
                llProgressoFundo;

        private RelativeLayout
                rlCertificado,
                rlNotPagamento,
                rlTopo,
                rlNotas,
                rlFundo;

        private RecyclerView
                rvVideos,
                recyclerCursos;

        private ProgressBar progressBar;

        private Button
                btnContinuar,
                btnIniciar,
                btnRevisar;

        private TextView
                tvPercentualDashboard,
                tvCursosConcluidos,
                tvEstimado,
                tvPercentual,
                tvNumeroAulas,
                tvLicoes,
                tvSelos,
                tvNotaMedia,
                tvTitulo,
                tvNome;

        /**
         * Only the views of the view type's layout are looked up, and every other field stays
         * null. A holder must therefore only be bound with the branch of its own type.
         */
        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case HEADER:
                    tvNome = itemView.findViewById(R.id.tvNome);
                    tvSelos = itemView.findViewById(R.id.tvSelos);
                    tvLicoes = itemView.findViewById(R.id.tvLicoes);
                    rvVideos = itemView.findViewById(R.id.rvVideos);
                    break;

                case DASHBOARD:
                    tvNotaMedia = itemView.findViewById(R.id.tvNotaMedia);
                    tvCursosConcluidos = itemView.findViewById(R.id.tvCursosConcluidos);
                    recyclerCursos = itemView.findViewById(R.id.recyclerCursos);
                    recyclerCursos.setLayoutManager(new LinearLayoutManager(activity));
                    rlNotPagamento = itemView.findViewById(R.id.rlNotPagamento);
                    tvPercentualDashboard = itemView.findViewById(R.id.tvPercentualDashboard);
                    ivMedalha1 = itemView.findViewById(R.id.ivMedalha1);
                    ivMedalha2 = itemView.findViewById(R.id.ivMedalha2);
                    ivMedalha3 = itemView.findViewById(R.id.ivMedalha3);
                    ivMedalha4 = itemView.findViewById(R.id.ivMedalha4);
                    ivMedalha5 = itemView.findViewById(R.id.ivMedalha5);
                    ivMedalha6 = itemView.findViewById(R.id.ivMedalha6);
                    break;

                case COURSE:
                    ivAjuda = itemView.findViewById(R.id.ivAjuda);
                    rlTopo = itemView.findViewById(R.id.rlTopo);
                    rlFundo = itemView.findViewById(R.id.rlFundo);
                    llEstimado = itemView.findViewById(R.id.llEstimado);
                    tvEstimado = itemView.findViewById(R.id.tvEstimado);
                    tvTitulo = itemView.findViewById(R.id.tvTitulo);
                    tvNumeroAulas = itemView.findViewById(R.id.tvNumeroAulas);
                    tvPercentual = itemView.findViewById(R.id.tvPercentual);
                    btnContinuar = itemView.findViewById(R.id.btnContinuar);
                    btnIniciar = itemView.findViewById(R.id.btnIniciar);
                    btnRevisar = itemView.findViewById(R.id.btnRevisar);
                    progressBar = itemView.findViewById(R.id.progressBar);
                    llProgressoFundo = itemView.findViewById(R.id.llProgressoFundo);
                    llProgresso = itemView.findViewById(R.id.llProgresso);
                    ivMedalha1 = itemView.findViewById(R.id.ivMedalha1);
                    ivMedalha2 = itemView.findViewById(R.id.ivMedalha2);
                    ivMedalha3 = itemView.findViewById(R.id.ivMedalha3);
                    ivMedalha4 = itemView.findViewById(R.id.ivMedalha4);
                    ivMedalha5 = itemView.findViewById(R.id.ivMedalha5);
                    ivMedalha6 = itemView.findViewById(R.id.ivMedalha6);
                    rlNotas = itemView.findViewById(R.id.rlNotas);
                    tvNotaMedia = itemView.findViewById(R.id.tvNotaMedia);
                    rlCertificado = itemView.findViewById(R.id.rlCertificado);
                    break;
            }
        }
    }

    /**
     * Resets the flag, then sends a GET for the user's finance entries to the stage or production
     * path depending on the global mode, with this adapter as listener and tag 0.
     */
    private void verificaFinanceiro() {
        possuiAtrasos = false;
        String modo = AppGlobal.getInstance().getModoStage() ? "erp-stg" : "erp";
        String url = String.format("https://api.ensino.example/%s/lms/finances/%d", modo, AppGlobal.getInstance().getIdUserERP() );
        WebService webService = new WebService(this, url, "", "GET", 0);
        webService.execute();
    }

    @Override
    public void onWebServiceReturn(JSONObject jsonObject, String url, int tag) throws JSONException {
        // The success field is compared as text, so both a JSON true and the string "true" pass.
        if (jsonObject.getString("success").equals("true")) {
            try {
                for (int i = 0; i < jsonObject.getJSONArray("data").length(); i++) {
                    JSONObject objeto = jsonObject.getJSONArray("data").getJSONObject(i);

                    // A bill counts as late when its parsed due date lies before the current
                    // moment and its status is not "Pago", in any letter case; the first such bill
                    // ends the loop.
                    Date currentData = new Date();
                    // Dates are expected as day/month/year; a parsed date falls at the start of
                    // that day, so a bill due today is already before the current moment.
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

                    // A date that fails to parse throws ParseException, which ends the whole loop,
                    // so later entries are not checked.
                    Date dataVencimento = df.parse(objeto.getString("data_vencimento"));

                    if (dataVencimento.before(currentData)) {
                        String status = objeto.getString("status");
                        if (!status.equalsIgnoreCase("Pago")) {
                            possuiAtrasos = true;
                            break;
                        }
                    }
                }

                // Only rebinding when late bills were found is enough because the flag starts
                // false and the banner starts hidden.
                if (possuiAtrasos) {
                    this.notifyDataSetChanged();
                }

            } catch (ParseException e) {
                AppGlobal.getInstance().showSnackBar(new View(activity), "Não foi possível verificar o financeiro."
                );
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the estimate line, for example "4 módulos | Estimativa de 2 Horas e 15 minutos" for 4
     * modules and 135 minutes. When mostraModulos is false, the module prefix is left out.
     */
    private void estimativa(double modulos, double minutos, InicioAdapter.ViewHolder holder, boolean mostraModulos) {
        // Example traces: 135 minutes and 4 modules give hours 2 and min 15; 45 minutes give only
        // "45 minutos"; zero minutes give "Sem estimativa de tempo." with no module prefix.
        String estimativa = "";

        if (mostraModulos) {
            // The "|" separator is only added when a time estimate will follow it.
            if (minutos > 0) {
                estimativa = String.valueOf((int) modulos) + " módulos |";
            } else {
                estimativa = String.valueOf((int) modulos) + " módulos";
            }
        }

        if (minutos > 0) {
            // Only the modules prefix is shown in bold
            String modulosTexto = estimativa;
            estimativa += " Estimativa de ";
            int horas = 0;
            int min = 0;

            // The split into hours starts only above 60, so exactly 60 minutes shows as "60
            // minutos" and 61 shows as 1 Hora and 1 minutos.
            if (minutos > 60) {
                horas = (int) minutos / 60;
                min = (int) minutos % 60;
            } else {
                min = (int) minutos;
            }

            if (horas > 0) {
                if (horas > 1) {
                    estimativa += String.valueOf(horas) + " Horas ";
                } else {
                    estimativa += String.valueOf(horas) + " Hora ";
                }

            }
            if (min > 0) {
                if (horas > 0) {
                    // The "e " joiner is only added when both an hour part and a minute part are
                    // present; whole hours such as 120 minutes end as "2 Horas ".
                    estimativa = estimativa.concat("e ");
                }

                estimativa += String.valueOf(min) + " minutos";
            }

            Spannable spannable = new SpannableStringBuilder(estimativa);
            // indexOf finds the prefix at position 0, where it was built; with mostraModulos false
            // the prefix is empty and the bold span has zero length.
            spannable.setSpan(new StyleSpan(Typeface.BOLD),
                    estimativa.indexOf(modulosTexto), estimativa.indexOf(modulosTexto) + modulosTexto.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            holder.tvEstimado.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {

            estimativa = "Sem estimativa de tempo.";

            final Spannable spannable = new SpannableStringBuilder(estimativa);
            holder.tvEstimado.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are fixed rows; every later position maps to a course at position
        // minus 2.
        if (position == 0) {
            return HEADER;
        } else if (position == 1) {
            return DASHBOARD;
        } else {
            return COURSE;
        }
    }

}
