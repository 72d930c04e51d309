/*
 * Binds a list of course JSON objects into three row layouts for a ListView: a summary header, a
 * course card, and module rows. getItemViewType picks the layout for each position from the item's
 * keys and the tipo mode. getView inflates or recycles a row and fills it through a ViewHolder
 * kept in the view's tag. estimativa writes the duration line that course and module rows share.
 * Click listeners read the row's ViewHolder back from the clicked view's tag and pass course or
 * module JSON to new fragments, which the owning MainActivity opens; the tipo value set at
 * construction changes margins, corners, visible parts and click targets of course rows.
 */
package br.com.ixrenor.EADIM.Curso;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixrenor.EADIM.Base.AjudaActivity;
import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Inicio.MinhasNotasFragment;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows are org.json objects; the same list is handed to ArrayAdapter and kept in
 * items, and getCount, getItem and getItemViewType all read that field.
 */
public class CursoListAdapter extends ArrayAdapter<JSONObject> {

    /**
     * View type codes; they must stay between 0 and getViewTypeCount() minus one, because the
     * ListView uses them to index its per-type pools of recycled views.
     */
    private static final int TYPE_HEADER  = 1;
    private static final int TYPE_ITEM    = 0;
    private static final int TYPE_MODULO  = 2;

    /**
     * Backing rows; a row counts as the header when it has both a status and a data key, whatever
     * its position.
     */
    private List<JSONObject> items;
    private LayoutInflater layoutInflater;
    /**
     * Owning activity, used to open fragments, switch pages and reach the home and courses
     * fragments from the click listeners.
     */
    private MainActivity activity;
    /**
     * Display mode read in getView: 0, 1 and 2 each give course rows different margins, parts and
     * tap behaviour; 2 also turns every row after the first into a module row.
     */
    private int tipo;
    /**
     * Turns on the support material entry of the course card; only read when tipo is 2.
     */
    private boolean hasAttachments = false;

    /**
     * Builds an adapter with hasAttachments off; the context must be a MainActivity, or the cast
     * throws ClassCastException.
     */
    public CursoListAdapter (Context context, List<JSONObject> items, int tipo) {
        super(context, 0, items);
        this.items          = items;
        this.activity       = (MainActivity) context;
        this.tipo           = tipo;
        this.layoutInflater = LayoutInflater.from(context);
        this.hasAttachments = false;
    }

    /**
     * Same as the other constructor, but the caller chooses whether the tipo 2 course card shows
     * the support material entry.
     */
    public CursoListAdapter (Context context, List<JSONObject> items, int tipo, boolean hasAttachments) {
        super(context, 0, items);
        this.items          = items;
        this.activity       = (MainActivity) context;
        this.tipo           = tipo;
        this.layoutInflater = LayoutInflater.from(context);
        this.hasAttachments = hasAttachments;
    }

    /**
     * On a fresh view it inflates the layout for the position's type and caches its children in a
     * ViewHolder set as the tag. On a recycled view it reuses that holder, which comes from a row
     * of the same type because Android recycles per view type. Each bind then resets visibility,
     * images and listeners, since a recycled holder still shows the previous row's state.
     */
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (type == TYPE_HEADER) {
                // Each branch looks up only the views its own layout has, so holder fields meant
                // for other types stay null and must not be used for this type.
                convertView = this.layoutInflater.inflate(R.layout.list_curso_topo, null);
                viewHolder.viewHolder = convertView;
                viewHolder.tvNome   = convertView.findViewById(R.id.tvNome);
                viewHolder.tvSelos  = convertView.findViewById(R.id.tvSelos);
                viewHolder.tvLicoes = convertView.findViewById(R.id.tvLicoes);
            }
            else if (type == TYPE_ITEM) {
                convertView = this.layoutInflater.inflate(R.layout.list_curso_item, null);
                viewHolder.viewHolder = convertView;
                viewHolder.ivAjuda          = convertView.findViewById(R.id.ivAjuda);
                viewHolder.rlTopo           = convertView.findViewById(R.id.rlTopo);
                viewHolder.rlFundo          = convertView.findViewById(R.id.rlFundo);
                viewHolder.llEstimado       = convertView.findViewById(R.id.llEstimado);
                viewHolder.tvEstimado       = convertView.findViewById(R.id.tvEstimado);
                viewHolder.tvTitulo         = convertView.findViewById(R.id.tvTitulo);
                viewHolder.tvNumeroAulas    = convertView.findViewById(R.id.tvNumeroAulas);
                viewHolder.tvPercentual     = convertView.findViewById(R.id.tvPercentual);
                viewHolder.btnContinuar     = convertView.findViewById(R.id.btnContinuar);
                viewHolder.btnIniciar       = convertView.findViewById(R.id.btnIniciar);
                viewHolder.btnRevisar       = convertView.findViewById(R.id.btnRevisar);
                viewHolder.rlCertificado    = convertView.findViewById(R.id.rlCertificado);
                viewHolder.progressBar      = convertView.findViewById(R.id.progressBar);
                viewHolder.llProgressoFundo = convertView.findViewById(R.id.llProgressoFundo);
                viewHolder.llProgresso      = convertView.findViewById(R.id.llProgresso);
                viewHolder.ivMedalha1       = convertView.findViewById(R.id.ivMedalha1);
                viewHolder.ivMedalha2       = convertView.findViewById(R.id.ivMedalha2);
                viewHolder.ivMedalha3       = convertView.findViewById(R.id.ivMedalha3);
                viewHolder.ivMedalha4       = convertView.findViewById(R.id.ivMedalha4);
                viewHolder.ivMedalha5       = convertView.findViewById(R.id.ivMedalha5);
                viewHolder.ivMedalha6       = convertView.findViewById(R.id.ivMedalha6);
                viewHolder.rlNotas          = convertView.findViewById(R.id.rlNotas);
                viewHolder.tvNotaMedia      = convertView.findViewById(R.id.tvNotaMedia);
                viewHolder.llMaterialApoio  = convertView.findViewById(R.id.llMaterialApoio);
            }
            else if (type == TYPE_MODULO) {
                convertView = this.layoutInflater.inflate(R.layout.list_curso_modulo, null);
                viewHolder.viewHolder = convertView;
                viewHolder.rlTopo             = convertView.findViewById(R.id.rlTopo);
                viewHolder.rlFundo            = convertView.findViewById(R.id.rlFundo);
                viewHolder.tvTitulo           = convertView.findViewById(R.id.tvTitulo);
                viewHolder.ivEstimado         = convertView.findViewById(R.id.ivEstimado);
                viewHolder.tvEstimado         = convertView.findViewById(R.id.tvEstimado);
                viewHolder.tvPercentual       = convertView.findViewById(R.id.tvPercentual);
                viewHolder.btnContinuar       = convertView.findViewById(R.id.btnContinuar);
                viewHolder.btnIniciar         = convertView.findViewById(R.id.btnIniciar);
                viewHolder.btnRevisar         = convertView.findViewById(R.id.btnRevisar);
                viewHolder.btnIndisponivel    = convertView.findViewById(R.id.btnIndisponivel);
                viewHolder.llProgressoFundo   = convertView.findViewById(R.id.llProgressoFundo);
                viewHolder.llProgresso        = convertView.findViewById(R.id.llProgresso);
                viewHolder.progressBar        = convertView.findViewById(R.id.progressBar);
                viewHolder.ivMedalha          = convertView.findViewById(R.id.ivMedalha);
                viewHolder.tvNota             = convertView.findViewById(R.id.tvNota);
                viewHolder.ivIndicadorSatisfacao = convertView.findViewById(R.id.ivIndicadorSatisfacao);
            }

            // Storing the holder on the row lets later binds of the recycled view skip every
            // findViewById lookup.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled holder still points at the JSON of the row it
        // showed before; the click listeners read this field at click time.
        viewHolder.object = getItem(position);

        // Preenche o topo com o nome do usuario e os totais de selos e licoes
        if (type == TYPE_HEADER) {

            try {

                // Reads the user's name from the JSON kept by AppGlobal; a missing name key throws
                // and skips the rest of the header.
                viewHolder.tvNome.setText(AppGlobal.getInstance().getUserJson().getString("name"));

                // Walks data, then modules, then lessons. A seal is a completed module,
                // totalModulos counts all modules, totalLicoes counts every lesson and totalAulas
                // only the completed ones.
                int totalSelos   = 0;
                int totalModulos = 0;
                int totalLicoes  = 0;
                int totalAulas   = 0;


                for (int i = 0; i < viewHolder.object.getJSONArray("data").length(); i++) {

                    JSONObject curso = viewHolder.object.getJSONArray("data").getJSONObject(i);

                    for (int j = 0; j < curso.getJSONArray("modules").length(); j++) {

                        JSONObject modulo = curso.getJSONArray("modules").getJSONObject(j);

                        if (modulo.getBoolean("is_completed"))
                            totalSelos++;

                        for (int k = 0; k < modulo.getJSONArray("lessons").length(); k++) {

                            JSONObject aula = modulo.getJSONArray("lessons").getJSONObject(k);

                            if (aula.getBoolean("is_completed"))
                                totalAulas++;

                        }

                        totalLicoes += modulo.getJSONArray("lessons").length();

                    }
                    totalModulos += curso.getJSONArray("modules").length();
                }

                String stSelos   = String.valueOf(totalSelos);
                String stModulos = String.valueOf(totalModulos);

                // Pads the completed count to the width of the total. With a one-digit total both
                // get one leading zero, so 3 of 7 reads 03/07, but a completed count of zero stays
                // 0, giving 0/07. With 4 of 12 the while loop pads to 04/12.
                if (stModulos.length() == 1) {
                    stModulos = "0" + stModulos;
                    if (totalSelos > 0)
                        stSelos = "0" + stSelos;
                } else if (stSelos.length() < stModulos.length())
                    while (stSelos.length() < stModulos.length())
                        stSelos = "0" + stSelos;

                viewHolder.tvSelos.setText("Selos " + stSelos + "/" + stModulos);

                String stAulas  = String.valueOf(totalAulas);
                String stLicoes = String.valueOf(totalLicoes);

                // Same padding rule for lessons, e.g. 9 completed of 120 becomes 009/120.
                if (stLicoes.length() == 1) {
                    stLicoes = "0" + stLicoes;
                    if (totalAulas > 0)
                        stAulas = "0" + stAulas;
                } else if (stAulas.length() < stLicoes.length())
                    while (stAulas.length() < stLicoes.length())
                        stAulas = "0" + stAulas;

                viewHolder.tvLicoes.setText("Lições " + stAulas + "/" + stLicoes);

            } catch (JSONException e) {
                // A missing key or wrong type stops the header fill at that point; views already
                // set keep their new text.
                e.printStackTrace();
            }

        }
        else if (type == TYPE_ITEM) {

            try {

                // Screen density turns the dp margins and corner radii below into pixels, e.g. 17
                // dp at density 2.0 is 34 px.
                float scale = getContext().getResources().getDisplayMetrics().density;

                // tipo 1: the first row shows the top block and gets a 70 dp top margin, the last
                // row has no bottom margin, and the rest get 15 dp above and 17 dp below. Tapping
                // the card opens a ModuloFragment for this course.
                if (tipo == 1) {

                    viewHolder.llEstimado.setVisibility(View.VISIBLE);

                    if (position == 0) {
                        viewHolder.rlTopo.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), (int) (70 * scale), (int) (17 * scale), (int) (17 * scale));
                    }
                    else {
                        viewHolder.rlTopo.setVisibility(View.GONE);
                        if (position == items.size() - 1)
                            ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), (int) (15 * scale), (int) (17 * scale), 0);
                        else
                            ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), (int) (15 * scale), (int) (17 * scale), (int) (17 * scale));
                    }

                    // The holder goes on the tapped view so the listener finds this row's current
                    // JSON when the tap happens, not at bind time.
                    viewHolder.rlFundo.setTag(viewHolder);

                    viewHolder.rlFundo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ViewHolder viewHolder = (ViewHolder) v.getTag();

                            ModuloFragment moduloFragment = new ModuloFragment();

                            moduloFragment.setDetalhe(viewHolder.object);

                            // The new fragment is registered as the open course on the courses
                            // fragment before it is shown.
                            activity.getCursoFragment().setCursoAberto(moduloFragment);

                            activity.openFragment(moduloFragment);

                        }
                    });

                } else if (tipo == 2) {

                    // tipo 2 shows the course card above its module rows; its white background
                    // rounds only the top corners, which meets the bottom-rounded last module row
                    // to form a single card.
                    if (position == 0) {

                        viewHolder.rlTopo.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), (int) (70 * scale), (int) (17 * scale), 0);

                    }


                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
                    // Radii come as pairs per corner in the order top-left, top-right,
                    // bottom-right, bottom-left, so only the two top corners get 10 dp.
                    gd.setCornerRadii(new float[]{10*scale,10*scale,10*scale,10*scale,0,0,0,0});

                    viewHolder.rlFundo.setBackground(gd);

                } else if (tipo == 0) {

                    // tipo 0 hides the top block and the duration line. A tap first calls
                    // changePage with PAGE_CURSOS, then registers and opens the ModuloFragment
                    // like tipo 1.
                    viewHolder.rlTopo.setVisibility(View.GONE);

                    viewHolder.llEstimado.setVisibility(View.GONE);

                    ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), 0, (int) (17 * scale), (int) (16 * scale));

                    viewHolder.rlFundo.setTag(viewHolder);

                    viewHolder.rlFundo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ViewHolder viewHolder = (ViewHolder) v.getTag();

                            activity.changePage(MainActivity.PAGE_CURSOS, false);

                            ModuloFragment moduloFragment = new ModuloFragment();

                            moduloFragment.setDetalhe(viewHolder.object);

                            activity.getCursoFragment().setCursoAberto(moduloFragment);

                            activity.openFragment(moduloFragment);

                        }
                    });

                }

                // Abre o modal de ajuda
                viewHolder.ivAjuda.setTag(viewHolder);
                // Opens AjudaActivity with the course description as its mensagem extra.
                viewHolder.ivAjuda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        try {
                            Intent i = new Intent(getContext(), AjudaActivity.class);
                            // org.json returns a JSON null as the text null, so that text falls
                            // back to the default message; a missing description key throws and is
                            // only logged.
                            i.putExtra("mensagem", (viewHolder.object.getString("description") != null && !viewHolder.object.getString("description").equalsIgnoreCase("null") ? viewHolder.object.getString("description") : "Sem descritivo informado para o curso."));
                            getContext().startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Exibe o titulo
                viewHolder.tvTitulo.setText(viewHolder.object.getString("name"));

                // Counts modules and lessons and sums estimated minutes for the lesson text and
                // estimativa; a lesson whose duration is null adds nothing to the sum.
                int lessonsCompleted = 0;
                double modules  = 0;
                double lessons  = 0;
                double estimadas   = 0; // em minutos

                // Calcula o total de aulas
                for (int i = 0; i < viewHolder.object.getJSONArray("modules").length(); i++) {

                    JSONObject modulo = viewHolder.object.getJSONArray("modules").getJSONObject(i);

                    modules++;

                    for (int j = 0; j < modulo.getJSONArray("lessons").length(); j++) {

                        JSONObject aula = modulo.getJSONArray("lessons").getJSONObject(j);

                        lessons++;

                        if (!aula.isNull("estimated_duration"))
                            estimadas += aula.getInt("estimated_duration");

                        if (aula.getBoolean("is_completed"))
                            lessonsCompleted++;

                    }

                }

                // Exibe o total de aulas
                viewHolder.tvNumeroAulas.setText("O aluno terá conhecimento de " + (int)lessons + " aulas diferentes");

                // progress is read as a percentage; the label rounds while the bar truncates, so
                // 49.6 shows 50% completo and a bar at 49.
                double percentual = viewHolder.object.getDouble("progress");

                // Exibe o percentual
                viewHolder.tvPercentual.setText(String.format("%.0f%s completo", percentual, "%"));

                // Preenche o progresso
                viewHolder.progressBar.setProgress((int)percentual);
                viewHolder.progressBar.requestLayout();

                // Esconde os botoes
                viewHolder.btnContinuar.setVisibility(View.INVISIBLE);
                // The three action buttons are hidden with INVISIBLE, so they keep their space,
                // and the certificate block is removed; the checks below turn the needed parts
                // back on.
                viewHolder.btnIniciar.setVisibility(View.INVISIBLE);
                viewHolder.btnRevisar.setVisibility(View.INVISIBLE);
                // The certificate block comes back only for certifiable courses outside tipo 2.
                viewHolder.rlCertificado.setVisibility(View.GONE);

                // Verifica se deve habilidar o botao de obter o certificado
                if (viewHolder.object.getBoolean("is_certifiable") && tipo != 2)
                    viewHolder.rlCertificado.setVisibility(View.VISIBLE);

                // Exactly one button shows. All lessons completed gives Revisar, which also holds
                // for a course with no lessons since 0 equals 0. Otherwise zero progress gives
                // Iniciar, and anything else gives Continuar.
                if (lessonsCompleted == lessons) // Revisar
                    viewHolder.btnRevisar.setVisibility(View.VISIBLE);
                else if (percentual == 0) // Inicar
                    viewHolder.btnIniciar.setVisibility(View.VISIBLE);
                else // Continuar
                    viewHolder.btnContinuar.setVisibility(View.VISIBLE);

                // The three buttons share one listener, which reads the holder from the tapped
                // button's tag.
                viewHolder.btnIniciar.setTag(viewHolder);
                viewHolder.btnContinuar.setTag(viewHolder);
                viewHolder.btnRevisar.setTag(viewHolder);

                // Final copy for the listeners below that do not use a tag; listeners are set
                // again on every bind, so it always matches the row's current JSON.
                final ViewHolder holderRef = viewHolder;

                // Opens the lesson screen for this course, starting at the pointer's module index,
                // or at module 0 when there is no pointer or its index is the text null.
                View.OnClickListener onClickIniciarListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewHolder viewHolder = (ViewHolder)v.getTag();

                        try {

                            int id = viewHolder.object.getInt("id");

                            int moduloIndex = 0;

                            if (viewHolder.object.has("pointer") && !viewHolder.object.getJSONObject("pointer").getString("module_index").equalsIgnoreCase("null"))
                                moduloIndex = viewHolder.object.getJSONObject("pointer").getInt("module_index");

                            activity.changePage(MainActivity.PAGE_CURSOS, false);

                            AulaFragment afCurso;

                            afCurso = new AulaFragment();
                            afCurso.setIdCourse(id);
                            afCurso.setModuleIndex(moduloIndex);

                            activity.openFragment(afCurso);

                        } catch (JSONException e) {

                            // The error snackbar is anchored on the home fragment's view when that
                            // view exists, and on the courses fragment's view otherwise.
                            View view;

                            if (activity.getInicioFragment().getView() != null)
                                view = activity.getInicioFragment().getView();
                            else
                                view = activity.getCursoFragment().getView();

                            AppGlobal.getInstance().showSnackBar(view, "Não foi possível executar a ação.");
                            e.printStackTrace();

                        }

                    }
                };

                // Preenche as medalhinhas
                viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha_off);
                // Medals are switched off first so a recycled row does not keep lit medals; each
                // threshold passed then lights one more, e.g. progress 50 lights the first three
                // and 100 lights all six.
                viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha_off);
                viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha_off);
                viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha_off);
                viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha_off);
                viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha_off);

                // Every check is strictly greater-than, so progress of exactly 16.66 leaves the
                // first medal off, and the sixth needs more than 99.
                if (percentual > 16.66)
                    viewHolder.ivMedalha1.setImageResource(R.drawable.ic_medalha);
                if (percentual > 32.32)
                    viewHolder.ivMedalha2.setImageResource(R.drawable.ic_medalha);
                if (percentual > 48.98)
                    viewHolder.ivMedalha3.setImageResource(R.drawable.ic_medalha);
                if (percentual > 65.64)
                    viewHolder.ivMedalha4.setImageResource(R.drawable.ic_medalha);
                if (percentual > 82.3)
                    viewHolder.ivMedalha5.setImageResource(R.drawable.ic_medalha);
                if (percentual > 99.0)
                    viewHolder.ivMedalha6.setImageResource(R.drawable.ic_medalha);

                // The average grade block appears only outside tipo 2, after some progress, and
                // when the course requires a minimum grade; AppGlobal.formataNota formats the
                // grade text.
                if (tipo != 2 && percentual > 0) {
                    // Exibe a nota média
                    if (viewHolder.object.getBoolean("is_minimum_grade_required")) {
                        viewHolder.rlNotas.setVisibility(View.VISIBLE);
                        viewHolder.tvNotaMedia.setText(String.format("Nota média: %s", AppGlobal.formataNota(viewHolder.object.getDouble("grade"))));
                    }
                    else
                        viewHolder.rlNotas.setVisibility(View.GONE);
                }
                else
                    viewHolder.rlNotas.setVisibility(View.GONE);

                // Opens the grades screen with a one-course list, marked as coming from home when
                // the activity's current page is PAGE_INICIO.
                viewHolder.rlNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MinhasNotasFragment mnFragmentCurso = new MinhasNotasFragment();

                        List<JSONObject> cursos = new ArrayList<JSONObject>();

                        cursos.add(holderRef.object);

                        mnFragmentCurso.setDataCursos(cursos);

                        if (activity.getCurrentFragment() == MainActivity.PAGE_INICIO)
                            mnFragmentCurso.setOrigemInicio(true);
                        else
                            mnFragmentCurso.setOrigemInicio(false);

                        activity.openFragment(mnFragmentCurso);

                    }
                });

                viewHolder.btnIniciar.setOnClickListener(onClickIniciarListener);
                viewHolder.btnContinuar.setOnClickListener(onClickIniciarListener);
                viewHolder.btnRevisar.setOnClickListener(onClickIniciarListener);


                // Opens the certificate in MaterialApoioActivity with downloading allowed; the
                // address carries the course id and the token from AppGlobal.
                viewHolder.rlCertificado.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            String url = String.format("https://api.cursos.example/certificates/%d/view?access-token=%s", holderRef.object.getInt("id"), AppGlobal.getInstance().getToken());

                            Intent detailIntent = new Intent(activity, MaterialApoioActivity.class);
                            detailIntent.putExtra("title", String.format("Certificado %s", holderRef.object.getString("name")));
                            detailIntent.putExtra("resource", url);
                            detailIntent.putExtra("canDownload", true);
                            activity.startActivity(detailIntent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The support material entry is offered only on the tipo 2 course card of an
                // adapter built with hasAttachments, and opens a MaterialApoioFragment of course
                // type for this course id.
                if (hasAttachments && tipo == 2) {

                    viewHolder.llMaterialApoio.setVisibility(View.VISIBLE);

                    viewHolder.llMaterialApoio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {

                                MaterialApoioFragment materialApoio = new MaterialApoioFragment();

                                materialApoio.setType(MaterialApoioFragment.TYPE_COURSE);
                                materialApoio.setIdObject(holderRef.object.getInt("id"));

                                activity.openFragment(materialApoio);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } else
                    viewHolder.llMaterialApoio.setVisibility(View.GONE);

                // tipo 0 rows skip the duration text, since their duration line was hidden above;
                // the other modes write the module count and time.
                if (tipo != 0)
                    estimativa(modules, estimadas, viewHolder, true);

            } catch (JSONException e) {
                // A JSON error ends the bind at the failing read, so views after it keep what they
                // showed before.
                e.printStackTrace();
            }

        }
        else if (type == TYPE_MODULO) {

            // Module rows sit flush against each other with 17 dp side margins; only the last one
            // rounds its bottom corners, closing the card opened by the course row.
            float scale = getContext().getResources().getDisplayMetrics().density;

            if (position == items.size()-1) {

                ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), 0, (int) (17 * scale), 0);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadii(new float[]{0,0,0,0,10*scale,10*scale,10*scale,10*scale});

                viewHolder.rlFundo.setBackground(gd);

            }
            else {

                ((RelativeLayout.LayoutParams)viewHolder.rlFundo.getLayoutParams()).setMargins((int) (17 * scale), 0, (int) (17 * scale), 0);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadii(new float[]{0,0,0,0,0,0,0,0});

                viewHolder.rlFundo.setBackground(gd);

            }

            try {

                // Exibe o titulo
                viewHolder.tvTitulo.setText(viewHolder.object.getString("name"));

                // Lesson count and summed minutes of this module only; estimativa shows the time
                // without a module count.
                double lessons = 0;
                double estimadas = 0; // em minutos

                // Calcula o total de aulas
                for (int i = 0; i < viewHolder.object.getJSONArray("lessons").length(); i++) {

                    JSONObject aula = viewHolder.object.getJSONArray("lessons").getJSONObject(i);

                    lessons++;

                    if (!aula.isNull("estimated_duration"))
                        estimadas += aula.getInt("estimated_duration");

                }

                estimativa(lessons, estimadas, viewHolder, false);

                // Visibility is restored because the unavailable branch below hides these views,
                // and a recycled row would otherwise keep them hidden.
                viewHolder.ivEstimado.setVisibility(View.VISIBLE);
                viewHolder.tvPercentual.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.ivMedalha.setVisibility(View.VISIBLE);

                // Esconde os botoes
                viewHolder.ivMedalha.setImageResource(R.drawable.ic_medalha_off);
                viewHolder.btnContinuar.setVisibility(View.GONE);
                viewHolder.btnIniciar.setVisibility(View.GONE);
                viewHolder.btnRevisar.setVisibility(View.GONE);
                viewHolder.btnIndisponivel.setVisibility(View.GONE);

                // Default header is blue with a white title; only modules not yet started switch
                // to grey below.
                viewHolder.rlTopo.setBackgroundColor(Color.rgb(23, 135, 224));
                viewHolder.tvTitulo.setTextColor(Color.WHITE);

                // Verifica se o modulo foi concluido
                if (viewHolder.object.getBoolean("is_completed")) {

                    // A completed module shows Revisar and a lit medal.
                    viewHolder.btnRevisar.setVisibility(View.VISIBLE);
                    viewHolder.ivMedalha.setImageResource(R.drawable.ic_medalha);

                    // exibe a nota
                    if (viewHolder.object.getBoolean("is_minimum_grade_required")) {

                        // The grade picks a satisfaction icon: up to 3 the sad one, then bands up
                        // to 4, up to 5 and up to 7, and above 7 the top icon; e.g. 4.5 picks
                        // ic_consegue_melhorar and 8 picks ic_muito_satisfeito.
                        double nota = viewHolder.object.getDouble("grade");

                        viewHolder.tvNota.setText(String.format("Nota: %s", AppGlobal.formataNota(nota)));

                        // Escolhe o indicador de satisfacao conforme a faixa da nota
                        if (nota <= 3)
                            viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_triste);
                        else if (nota > 3 && nota <= 4)
                            viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_pouco_satisfeito);
                        else if (nota > 4 && nota <= 5)
                            viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_consegue_melhorar);
                        else if (nota > 5 && nota <= 7)
                            viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_satisfeito);
                        else
                            viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_muito_satisfeito);

                        viewHolder.ivIndicadorSatisfacao.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.tvNota.setText("Sem nota");
                        viewHolder.ivIndicadorSatisfacao.setVisibility(View.GONE);
                    }
                }
                else {

                    // For an unfinished module, started shows Continuar. Not started greys the
                    // header and either offers Iniciar when permiteIniciar is true or shows the
                    // unavailable button and hides the percentage, bar and medal.
                    if (viewHolder.object.getBoolean("started"))
                        viewHolder.btnContinuar.setVisibility(View.VISIBLE);
                    else {

                        viewHolder.rlTopo.setBackgroundColor(Color.rgb(232, 232, 232));
                        viewHolder.tvTitulo.setTextColor(Color.rgb(138, 138, 138));

                        if (viewHolder.object.getBoolean("permiteIniciar"))
                            viewHolder.btnIniciar.setVisibility(View.VISIBLE);
                        else {
                            viewHolder.btnIndisponivel.setVisibility(View.VISIBLE);
                            viewHolder.tvPercentual.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.ivMedalha.setVisibility(View.GONE);
                        }

                    }

                    // Unfinished modules always read Sem nota with the no-grade icon, shown only
                    // when the module requires a minimum grade.
                    viewHolder.tvNota.setText("Sem nota");
                    viewHolder.ivIndicadorSatisfacao.setImageResource(R.drawable.ic_sem_nota);

                    if (viewHolder.object.getBoolean("is_minimum_grade_required"))
                        viewHolder.ivIndicadorSatisfacao.setVisibility(View.VISIBLE);
                    else
                        viewHolder.ivIndicadorSatisfacao.setVisibility(View.GONE);

                }

                // Same rounding versus truncation as on the course card: the label rounds, the bar
                // cuts off the fraction.
                double percentual = viewHolder.object.getDouble("progress");

                // Exibe o percentual
                viewHolder.tvPercentual.setText(String.format("%.0f%s completo", percentual, "%"));

                // Preenche o progresso
                viewHolder.progressBar.setProgress((int) percentual);
                viewHolder.progressBar.requestLayout();

                // Abre a aula do modulo
                View.OnClickListener onClickIniciarListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewHolder viewHolder = (ViewHolder)v.getTag();

                        try {

                            AulaFragment afCurso;

                            afCurso = new AulaFragment();

                            afCurso.setModuleIndex(position-1);
                            afCurso.setIdCourse(viewHolder.object.getInt("idCourse"));

                            activity.openFragment(afCurso);

                        } catch (JSONException e) {
                            AppGlobal.getInstance().showSnackBar(activity.getCursoFragment().getView(), "Não foi possível abrir o módulo.");
                            e.printStackTrace();
                        }

                    }
                };

                // Tags are set on every bind so the shared listener reads the holder of the row
                // that is shown now.
                viewHolder.btnRevisar.setTag(viewHolder);
                viewHolder.btnIniciar.setTag(viewHolder);
                viewHolder.btnContinuar.setTag(viewHolder);

                viewHolder.btnRevisar.setOnClickListener(onClickIniciarListener);
                viewHolder.btnIniciar.setOnClickListener(onClickIniciarListener);
                viewHolder.btnContinuar.setOnClickListener(onClickIniciarListener);

            } catch (JSONException e) {
                // Any JSON error while filling a module row shows a snackbar on the courses
                // fragment's view and leaves the rest of the row unfilled.
                AppGlobal.getInstance().showSnackBar(activity.getCursoFragment().getView(), "Não foi possível abrir o módulo.");
                e.printStackTrace();
            }

        }

        return convertView;

    }

    /**
     * Writes the duration line. With mostraModulos it puts the module count first, adding a bar
     * separator only when there is a duration. Minutes turn into hours only above 60, so 135 gives
     * 2 Horas e 15 minutos, 61 gives 1 Hora e 1 minutos, and exactly 60 stays 60 minutos. With no
     * duration the whole line becomes Sem estimativa de tempo, module count included.
     */
    private void estimativa(double qtd, double estimated, ViewHolder viewHolder, boolean mostraModulos) {

        String tempoEstimado = "";

        if (mostraModulos) {

            if (estimated > 0)
                tempoEstimado = String.valueOf((int)qtd) + " módulos |";
            else
                tempoEstimado = String.valueOf((int)qtd) + " módulos";
        }

        if (estimated > 0) {

            boolean and = false;

            String texto = tempoEstimado + " Estimativa de ";

            int horas, minutos;

            if (estimated > 60) {
                horas = (int)estimated / 60;
                minutos = (int)estimated % 60;
            }
            else {
                horas = 0;
                minutos = (int)estimated;
            }

            if (horas > 0) {

                and = true;

                if (horas > 1)
                    texto += String.valueOf(horas) + " Horas ";
                else
                    texto += String.valueOf(horas) + " Hora ";

            }

            if (minutos > 0) {
                // The e joins minutes only after an hour part; 120 gives 2 Horas with no minute
                // part, since the remainder is 0.
                texto += (and ? "e " : "") + String.valueOf(minutos) + " minutos";
            }

            // Destaca em negrito o total de modulos
            SpannableStringBuilder str = new SpannableStringBuilder(texto);
            // The prefix starts the text, so the bold span runs from 0 over its length; when the
            // prefix is empty the span is empty and nothing turns bold.
            str.setSpan(new StyleSpan(Typeface.BOLD), texto.indexOf(tempoEstimado), texto.indexOf(tempoEstimado) + tempoEstimado.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            viewHolder.tvEstimado.setText(str, TextView.BufferType.SPANNABLE);

        }
        else {

            SpannableStringBuilder str = new SpannableStringBuilder("Sem estimativa de tempo.");

            viewHolder.tvEstimado.setText(str, TextView.BufferType.SPANNABLE);

        }

    }

    /**
     * A header row is picked by its keys first; in tipo 2 the first row is the course card and
     * every later one a module row; all other rows are course cards.
     */
    @Override
    public int getItemViewType (int position) {

        if (items.get(position).has("status") && items.get(position).has("data"))
            return TYPE_HEADER;
        else if (tipo == 2)
            return (position == 0 ? TYPE_ITEM : TYPE_MODULO);

        return TYPE_ITEM;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    /**
     * Must cover all three type codes so the ListView keeps a separate recycling pool for each
     * layout.
     */
    @Override
    public int getViewTypeCount () {
        return 3;
    }

    /**
     * Cached child views of one row plus the JSON it shows; only the fields of that row's layout
     * are filled, and viewHolder holds the row view itself.
     */
    public class ViewHolder {
        public View viewHolder;
        public JSONObject object;

        public TextView tvNome;
        public TextView tvSelos;
        public TextView tvLicoes;

        public RelativeLayout rlTopo;
        public RelativeLayout rlFundo;
        public RelativeLayout rlCertificado;
        public RelativeLayout rlNotas;

        public LinearLayout llProgressoFundo;
        public LinearLayout llProgresso;
        public LinearLayout llEstimado;
        public LinearLayout llMaterialApoio;

        public TextView tvEstimado;
        public TextView tvTitulo;
        public TextView tvPercentual;
        public TextView tvNotaMedia;
        public TextView tvNumeroAulas;
        public TextView tvNota;

        public Button btnContinuar;
        public Button btnIniciar;
        public Button btnRevisar;
        public Button btnIndisponivel;

        public ProgressBar progressBar;

        public ImageView ivAjuda;
        public ImageView ivEstimado;
        public ImageView ivMedalha;
        public ImageView ivMedalha1;
        public ImageView ivMedalha2;
        public ImageView ivMedalha3;
        public ImageView ivMedalha4;
        public ImageView ivMedalha5;
        public ImageView ivMedalha6;
        public ImageView ivIndicadorSatisfacao;

    }

}
