/*
 * Builds the rows of a module's lesson list from JSON objects: a module header, collapsible lesson
 * rows and activity rows. The adapter holds a full row list, a visible subset that it actually
 * displays, and a flat activity list that it hands to the activity screen. Tapping an expandable
 * lesson flips the isExpanded flag on the lesson and the isVisible flags on the rows below it in
 * the full list, then rebuilds the visible subset and refreshes. The header's switch checks
 * storage permission, then looks up each video activity on Vimeo and feeds the download links into
 * one shared download manager.
 */
package br.com.ixrenor.EADIM.Curso;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.DownloadEADIMManager;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import com.google.android.material.snackbar.Snackbar;
import com.vimeo.networking.VimeoClient;
import com.vimeo.networking.callbacks.ModelCallback;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.error.VimeoError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position 0 of the visible list is always treated as the module header. Later rows are typed by
 * their cellType field.
 */
public class AulaListAdapter extends ArrayAdapter<JSONObject> {
    /**
     * View type codes returned by getItemViewType. getViewTypeCount reports 4, so each code must
     * stay in the range 0 to 3 for view recycling to work.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_AULA = 1;
    private static final int TYPE_SECAO = 2;
    private static final int TYPE_ATIVIDADE = 3;
    private LayoutInflater layoutInflater;
    /**
     * Full row list with the header at index 0. The expand logic edits the isExpanded and
     * isVisible flags of these JSON objects in place.
     */
    private ArrayList<JSONObject> items;
    /**
     * Rows actually shown. getCount and getItem read this list, and updateAdapter clears and
     * refills it in place, so the caller's list object is the one that changes.
     */
    private ArrayList<JSONObject> itemsVisivel;
    /**
     * Flat activity list passed as is to AtividadeFragment, together with an index into it.
     */
    private ArrayList<JSONObject> itemsAtividade;
    private MainActivity activity;
    private AulaFragment aulaFragmentRef;

    /**
     * The list given to super is items, but getCount and getItem are overridden to use
     * itemsVisivel, so the base list matters only to base methods not overridden here.
     */
    public AulaListAdapter(@NonNull Context context, @NonNull AulaFragment aulaFragmentRef, ArrayList<JSONObject> items, ArrayList<JSONObject> itemsVisivel, ArrayList<JSONObject> itemsAtividade) {
        super(context, 0, items);
        this.aulaFragmentRef = aulaFragmentRef;
        this.items = items;
        this.itemsVisivel = itemsVisivel;
        this.itemsAtividade = itemsAtividade;
        // The context must be a MainActivity, or this cast throws ClassCastException. It is used
        // to open fragments and read resources.
        activity = (MainActivity) context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        // The type comes from the visible row. ListView only offers a convertView inflated for the
        // same type, so the holder in its tag can be reused without checking its layout.
        int type = getItemViewType(position);
        // reuse views
        final ViewHolder holder;
        // A new row gets a holder that fills only the views of its own layout. Fields for the
        // other layouts stay null.
        if (rowView == null) {
            holder = new ViewHolder();
            if (type == TYPE_HEADER) {
                rowView = layoutInflater.inflate(R.layout.list_aula_topo, null);
                holder.viewHolder = rowView;
                holder.tvDescricao = rowView.findViewById(R.id.tvDescricao);
                holder.tvPercentual = rowView.findViewById(R.id.tvPercentual);
                holder.ivMedalha = rowView.findViewById(R.id.ivMedalha);
                holder.llProgressoFundo = rowView.findViewById(R.id.llProgressoFundo);
                holder.llProgresso = rowView.findViewById(R.id.llProgresso);
                holder.tvTotalAtividades = rowView.findViewById(R.id.tvTotalAtividades);
                holder.tvTotalAulas = rowView.findViewById(R.id.tvTotalAulas);
                holder.swBaixarVideos = rowView.findViewById(R.id.swBaixarVideos);
                holder.llMaterialApoio = rowView.findViewById(R.id.llMaterialApoio);
            } else {
                if (type == TYPE_AULA) {
                    rowView = layoutInflater.inflate(R.layout.list_aula_aula, null);
                    holder.ivSeta = rowView.findViewById(R.id.ivSeta);
                    holder.rlPainel = rowView.findViewById(R.id.rlPainel);
                    holder.tvNotaMedia = rowView.findViewById(R.id.tvNotaMedia);
                    holder.tvTotal = rowView.findViewById(R.id.tvTotal);
                    holder.tvSucesso = rowView.findViewById(R.id.tvSucesso);
                    holder.tvFalha = rowView.findViewById(R.id.tvFalha);
                    holder.ivSucesso = rowView.findViewById(R.id.ivSucesso);
                    holder.tvMessage = rowView.findViewById(R.id.tvMessage);
                    holder.btnTentarNovamente = rowView.findViewById(R.id.btnTentarNovamente);
                    holder.btnContinuar = rowView.findViewById(R.id.btnContinuar);
                    holder.btnIniciar = rowView.findViewById(R.id.btnIniciar);
                    holder.progress = rowView.findViewById(R.id.progress);
                } else if (type == TYPE_ATIVIDADE) {
                    rowView = layoutInflater.inflate(R.layout.list_aula_atividade, null);
                }
                // Lesson and activity layouts both have an icon; the header has none.
                holder.ivIco = rowView.findViewById(R.id.ivIco);
            }
            // Every inflated layout supplies a background panel and a title.
            holder.rlFundo = rowView.findViewById(R.id.rlFundo);
            holder.tvTitulo = rowView.findViewById(R.id.tvTitulo);

            // The holder is stored on the row so that a recycled row skips the findViewById
            // lookups.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Object and position are rebound on every call, because a recycled holder still points at
        // the row it showed before.
        holder.object = getItem(position);
        holder.position = position;
        try {
            // Density converts the 10 dp corner radius to pixels. For example, 10 × 2.0 gives 20
            // px on a 2.0 density screen.
            float scale = getContext().getResources().getDisplayMetrics().density;
            if (type == TYPE_HEADER) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                float radius = scale * 10;
                // Radii come in pairs for top-left, top-right, bottom-right and bottom-left. Only
                // the top corners are rounded here, so the header caps the white card.
                gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
                holder.rlFundo.setBackground(gradientDrawable);

                holder.tvTitulo.setText(holder.object.getString("name"));
                // Android's org.json returns a JSON null from getString as the text "null", so
                // that text also gets the default message.
                String description = holder.object.getString("description") != null && !holder.object.getString("description").equalsIgnoreCase("null")
                        ? holder.object.getString("description")
                        : "Sem descritivo informado para o módulo.";
                holder.tvDescricao.setText(description);
                // Lessons are counted as entries of the lessons array. Activities are the learning
                // objects whose type is not video, ignoring case. For example, lessons [video,
                // quiz] and [pdf] give 2 lessons and 2 activities.
                int totalAulas = holder.object.getJSONArray("lessons").length();
                int totalAtividade = 0;
                for (int i = 0; i < holder.object.getJSONArray("lessons").length(); i++) {
                    JSONObject object = holder.object.getJSONArray("lessons").getJSONObject(i);
                    for (int j = 0; j < object.getJSONArray("learning_objects").length(); j++) {
                        if (!object.getJSONArray("learning_objects").getJSONObject(j).getString("type").equalsIgnoreCase("video")) {
                            totalAtividade++;
                        }
                    }
                }

                holder.tvTotalAulas.setText(String.format("Total de aulas: %d", totalAulas));
                holder.tvTotalAtividades.setText(String.format("Total de atividades: %d", totalAtividade));

                final double progress = holder.object.getDouble("progress");
                // %.0f rounds the percentage, so a progress of 37.6 shows as "38% completo".
                holder.tvPercentual.setText(String.format("%.0f%s completo", progress, "%"));
                if (holder.object.getBoolean("is_completed")) {
                    holder.ivMedalha.setImageResource(R.drawable.ic_medalha);
                } else {
                    holder.ivMedalha.setImageResource(R.drawable.ic_medalha_off);
                }

                // The track's width is known only after layout, so the fill width is set on the
                // first layout pass. For example, a 300 px track at progress 40 gets a 120 px
                // fill.
                holder.llProgressoFundo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        holder.llProgresso.getLayoutParams().width = (int) ((holder.llProgressoFundo.getWidth() * progress) / 100);
                        // The listener is removed before requestLayout so that the layout it
                        // triggers does not run this callback again.
                        holder.llProgressoFundo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        holder.llProgresso.requestLayout();
                    }
                });

                //region SWITCH
                holder.swBaixarVideos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            try {
                                // Before API 23 the permission is granted at install time, so the
                                // download starts directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    //Verificar permissao
                                    int hasWriteExternalPermission = aulaFragmentRef.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {
                                        startDownloadVideos();
                                    } else {
                                        // When the permission is missing, it is requested with
                                        // code 0 and this call starts no download.
                                        ActivityCompat.requestPermissions(aulaFragmentRef.getActivity(),
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                    }
                                } else {
                                    startDownloadVideos();
                                }
                            } catch (Exception ex) {
                                String msg = String.format("Erro ao fazer download. %s", ex.getMessage());
                                Snackbar snackbar = Snackbar.make(aulaFragmentRef.getView(), msg, Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(aulaFragmentRef.getResources().getColor(R.color.colorPrimary));
                                snackbar.show();
                            }
                        }
                    }
                });
                //endregion

                //region CLICK MATERIAL
                if (holder.object.has("has_attachments") && holder.object.getBoolean("has_attachments")) {
                    holder.llMaterialApoio.setVisibility(View.VISIBLE);
                    holder.llMaterialApoio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MaterialApoioFragment apoioFragment = new MaterialApoioFragment();
                                // The material screen is opened in module mode with this module's
                                // id.
                                apoioFragment.setType(MaterialApoioFragment.TYPE_MODULE);
                                apoioFragment.setIdObject(holder.object.getInt("id"));
                                activity.openFragment(apoioFragment);
                            } catch (JSONException e) {
                                AppGlobal.getInstance().showSnackBar(aulaFragmentRef.getView(), e.getMessage());
                            }
                        }
                    });
                } else {
                    // Hidden explicitly because a recycled header row may have had it shown.
                    holder.llMaterialApoio.setVisibility(View.GONE);
                }
                //endregion
            } else if (type == TYPE_AULA) {
                // Only the last visible row rounds its bottom corners to close the card. Every
                // other lesson row gets square corners, set each time because a recycled row may
                // still carry the rounded background.
                if (position == itemsVisivel.size() - 1) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.WHITE);
                    float radius = scale * 10;
                    gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
                    holder.rlFundo.setBackground(gradientDrawable);
                } else {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                    holder.rlFundo.setBackground(gradientDrawable);
                }

                holder.tvTitulo.setText(holder.object.getString("name"));
                // A collapsed lesson hides the whole grade panel and all three buttons.
                if (holder.object.getString("isExpanded").equalsIgnoreCase("N")) {
                    holder.ivSeta.setImageResource(R.drawable.ic_down);
                    holder.rlPainel.setVisibility(View.GONE);
                    holder.tvMessage.setVisibility(View.GONE);
                    holder.btnTentarNovamente.setVisibility(View.GONE);
                    holder.btnContinuar.setVisibility(View.GONE);
                    holder.btnIniciar.setVisibility(View.GONE);
                } else {
                    holder.ivSeta.setImageResource(R.drawable.ic_up);

                    // The grade panel appears only for lessons that both require a minimum grade
                    // and are graded.
                    boolean visivel = holder.object.getBoolean("is_minimum_grade_required") && holder.object.getBoolean("is_graduable");
                    if (visivel) {
                        holder.rlPainel.setVisibility(View.VISIBLE);
                        holder.tvMessage.setVisibility(View.VISIBLE);
                        holder.tvNotaMedia.setText(AppGlobal.formataNota(holder.object.getDouble("grade")));
                        holder.tvTotal.setText(String.format("%d", holder.object.getInt("totalActivity")));
                        holder.tvSucesso.setText(String.format("%d", holder.object.getInt("totalActivitySuccess")));
                        holder.tvFalha.setText(String.format("%d", holder.object.getInt("totalActivityFail")));

                        // pct is one minus the failures divided by a tenth of totalActivity ×
                        // minimumGrade, rounded. For example, 10 activities with minimumGrade 7
                        // give a minimum of 70 and a str of "7", and 2 failures then give 1 − 2/7
                        // ≈ 0.714, shown as 71.
                        double minimum = holder.object.getDouble("totalActivity") * holder.object.getDouble("minimumGrade");
                        // %.0f rounds half up before the value is parsed back, so a minimum of 65
                        // gives 6.5 and then "7".
                        String str = String.format("%.0f", minimum / 10.0);
                        double pct = 1.0 - (holder.object.getDouble("totalActivityFail") / Double.parseDouble(str));
                        // The cast truncates toward zero, so 71.4 becomes 71.
                        int nPct = (int) (pct * 100);
                        holder.progress.setProgress(nPct);

                        // Exactly one button shows. No progress yet shows Start, a completed
                        // lesson shows Retry, and anything in between shows Continue.
                        if (holder.object.getDouble("progress") <= 0) {
                            holder.btnIniciar.setVisibility(View.VISIBLE);
                            holder.btnTentarNovamente.setVisibility(View.GONE);
                            holder.btnContinuar.setVisibility(View.GONE);
                            holder.tvMessage.setText("Siga com sua jornada de aprendizagem");
                            holder.ivSucesso.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_medalha_inativa));
                        } else {
                            if (holder.object.getBoolean("is_completed")) {
                                holder.btnIniciar.setVisibility(View.GONE);
                                holder.btnTentarNovamente.setVisibility(View.VISIBLE);
                                holder.btnContinuar.setVisibility(View.GONE);
                                // Success needs a grade strictly above minimumGrade. A grade equal
                                // to it takes the Game Over branch.
                                if (holder.object.getDouble("grade") > holder.object.getDouble("minimumGrade")) {
                                    holder.tvMessage.setText("Sucesso!\nVocê conquistou seu objetivo!");
                                    holder.ivSucesso.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_medalha_sucesso));
                                } else {
                                    holder.tvMessage.setText("Game Over\nRepita as etapas e conquiste a medalha de ouro");
                                    holder.ivSucesso.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_medalha_falha));
                                }
                            } else {
                                holder.btnIniciar.setVisibility(View.GONE);
                                holder.btnTentarNovamente.setVisibility(View.GONE);
                                holder.btnContinuar.setVisibility(View.VISIBLE);
                                holder.tvMessage.setText("Siga com sua jornada de aprendizagem");
                                holder.ivSucesso.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_medalha_inativa));
                            }
                        }

                        // Retry passes the lesson's idLesson to the fragment's resetLesson. A
                        // missing key is only logged.
                        holder.btnTentarNovamente.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    aulaFragmentRef.resetLesson(holder.object.getInt("idLesson"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        //region GOTO ATIVIDADE

                        View.OnClickListener gotoAtividade = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AtividadeFragment fragment = new AtividadeFragment();
                                fragment.setAulaFragmentRef(aulaFragmentRef);
                                fragment.setListAtividade(itemsAtividade);
                                int indexAtual = 0;
                                try {
                                    // If reading a row throws, the index stays at that row.
                                    for (; indexAtual < itemsAtividade.size(); indexAtual++) {
                                        if (itemsAtividade.get(indexAtual).getString("nextActivity").equalsIgnoreCase("S"))    {
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                fragment.setIndexAtual(indexAtual);
                                activity.openFragment(fragment);
                            }
                        };
                        holder.btnIniciar.setOnClickListener(gotoAtividade);
                        holder.btnContinuar.setOnClickListener(gotoAtividade);
                        //endregion
                    } else {
                        // An expanded lesson without grade rules only shows the up arrow; its
                        // panel and buttons stay hidden.
                        holder.rlPainel.setVisibility(View.GONE);
                        holder.tvMessage.setVisibility(View.GONE);
                        holder.btnTentarNovamente.setVisibility(View.GONE);
                        holder.btnContinuar.setVisibility(View.GONE);
                        holder.btnIniciar.setVisibility(View.GONE);
                    }
                }

                // The holder is tagged on the background so the click listener reads the row's
                // current object at tap time.
                holder.rlFundo.setTag(holder);
                // Expandable lessons get a green star when completed and either no minimum grade
                // is required, the grade is above minimumGrade, or the lesson is not graded.
                // Otherwise they get a yellow star, as does any lesson not yet completed.
                if (holder.object.getString("isExpandable").equalsIgnoreCase("S")) {
                    if (holder.object.getBoolean("is_completed")) {
                        if (holder.object.getBoolean("is_minimum_grade_required")) {
                            if (holder.object.getDouble("grade") > holder.object.getDouble("minimumGrade")
                                    || !holder.object.getBoolean("is_graduable")) {
                                holder.ivIco.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_estrela_green));
                            } else {
                                holder.ivIco.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_estrela_yellow));
                            }
                        } else {
                            holder.ivIco.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_estrela_green));
                        }
                    } else {
                        holder.ivIco.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_estrela_yellow));
                    }
                    holder.ivSeta.setVisibility(View.VISIBLE);
                    holder.rlFundo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ViewHolder tagHolder = (ViewHolder) view.getTag();
                                // The new state is the opposite of the stored one: N becomes S,
                                // and any other value becomes N.
                                String isExpanded = "S";
                                if (tagHolder.object.getString("isExpanded").equalsIgnoreCase("N")) {
                                    isExpanded = "S";
                                } else {
                                    isExpanded = "N";
                                }

                                int i;
                                // The search starts at 1 to skip the header. JSONObject keeps
                                // Object's equals, so this finds the same instance in items.
                                for (i = 1; i < items.size(); i++) {
                                    if (items.get(i).equals(tagHolder.object)) {
                                        tagHolder.object.put("isExpanded", isExpanded);
                                        break;
                                    }
                                }

                                int j;
                                // Walks the rows after the lesson, up to the next lesson.
                                // Expanding makes visible only the rows whose cellType matches the
                                // first row after the lesson; if that first row is an activity,
                                // the walk stops at the first row of another type. Collapsing
                                // hides and collapses every row up to the next lesson. For
                                // [header, AULA A, SECAO s1, ATIVIDADE a1, SECAO s2, AULA B],
                                // expanding A shows s1 and s2 and leaves a1 as it was, and
                                // collapsing A hides s1, a1 and s2.
                                for (j = i + 1; j < items.size(); j++) {
                                    if (items.get(j).getString("cellType").equalsIgnoreCase("AULA")) {
                                        break;
                                    }
                                    if (items.get(i + 1).getString("cellType").equalsIgnoreCase(items.get(j).getString("cellType"))
                                            || (isExpanded.equalsIgnoreCase("N") && tagHolder.object.getString("cellType").equalsIgnoreCase("AULA"))) {
                                        items.get(j).put("isVisible", isExpanded);
                                        if (isExpanded.equalsIgnoreCase("N")) {
                                            items.get(j).put("isExpanded", isExpanded);
                                        }
                                    } else if (items.get(i + 1).getString("cellType").equalsIgnoreCase("ATIVIDADE")) {
                                        break;
                                    }
                                }
                                // Rebuilding the visible list after the flags change is what makes
                                // the tap show up on screen.
                                updateAdapter();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Non-expandable lessons get the disabled star, no arrow and no click handler.
                    // The handler is cleared because a recycled row may still hold one.
                    holder.ivIco.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_estrela_disable));
                    holder.ivSeta.setVisibility(View.GONE);
                    holder.rlFundo.setOnClickListener(null);
                }
            } else if (type == TYPE_ATIVIDADE) {
                // Same corner rule as lesson rows: only the last visible row is rounded at the
                // bottom.
                if (position == itemsVisivel.size() - 1) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.WHITE);
                    float radius = scale * 10;
                    gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
                    holder.rlFundo.setBackground(gradientDrawable);
                } else {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                    holder.rlFundo.setBackground(gradientDrawable);
                }

                holder.tvTitulo.setText(holder.object.getString("name"));

                // Status codes: 3 when this is the next activity, which wins over status; 0 for
                // NotStarted or Incomplete; 1 for Completed or Passed; 4 for PassedPartially; and
                // 2 for any other status.
                int statusAtividade = 0;
                if (holder.object.getString("nextActivity").equalsIgnoreCase("S")) {
                    statusAtividade = 3;
                } else if (holder.object.getString("status").equals("NotStarted")
                        || holder.object.getString("status").equals("Incomplete")) {
                    statusAtividade = 0;
                } else if (holder.object.getString("status").equals("Completed") || holder.object.getString("status").equals("Passed")) {
                    statusAtividade = 1;
                } else if (holder.object.getString("status").equals("PassedPartially")) {
                    statusAtividade = 4;
                } else {
                    statusAtividade = 2;
                }

                int idImage = 0;
                // Videos have a colour and an icon only for codes 0, 1 and 3. For codes 2 and 4 no
                // colour is set and idImage stays 0.
                if (holder.object.getString("type").equalsIgnoreCase("Video")) {
                    switch (statusAtividade) {
                        case 0:
                            holder.tvTitulo.setTextColor(Color.rgb(153, 153, 154));
                            idImage = R.drawable.ic_video_cinza;
                            break;
                        case 1:
                            holder.tvTitulo.setTextColor(Color.rgb(0, 173, 155));
                            idImage = R.drawable.ic_video_verde;
                            break;
                        case 3:
                            holder.tvTitulo.setTextColor(Color.rgb(32, 150, 243));
                            idImage = R.drawable.ic_video_azul;
                            break;
                    }
                } else if (holder.object.getString("type").equalsIgnoreCase("PDF")) {
                    switch (statusAtividade) {
                        case 0:
                            holder.tvTitulo.setTextColor(Color.rgb(153, 153, 154));
                            break;
                        case 1:
                            holder.tvTitulo.setTextColor(Color.rgb(0, 173, 155));
                            break;
                        case 3:
                            holder.tvTitulo.setTextColor(Color.rgb(32, 150, 243));
                            break;
                    }
                    idImage = R.drawable.ic_material_apoio;
                } else {
                    // Every other type covers all five status codes, each with its own colour and
                    // icon.
                    switch (statusAtividade) {
                        case 0:
                            holder.tvTitulo.setTextColor(Color.rgb(153, 153, 154));
                            idImage = R.drawable.ic_atividade_cinza;
                            break;
                        case 1:
                            holder.tvTitulo.setTextColor(Color.rgb(0, 173, 155));
                            idImage = R.drawable.ic_atividade_verde;
                            break;
                        case 2:
                            holder.tvTitulo.setTextColor(Color.rgb(244, 67, 54));
                            idImage = R.drawable.ic_atividade_vermelho;
                            break;
                        case 4:
                            holder.tvTitulo.setTextColor(Color.rgb(255, 152, 0));
                            idImage = R.drawable.ic_atividade_yellow;
                            break;
                        case 3:
                            holder.tvTitulo.setTextColor(Color.rgb(32, 150, 243));
                            idImage = R.drawable.ic_atividade_azul;
                            break;
                    }
                }
                holder.ivIco.setImageResource(idImage);

                holder.rlFundo.setTag(holder);
                // Rows with status code 0 cannot be opened. The listener is cleared because a
                // recycled row may still carry one.
                if (statusAtividade == 0) {
                    holder.rlFundo.setOnClickListener(null);

                } else {
                    // Opens the activity screen at the entry of the flat list whose id matches
                    // this row's id, ignoring case. With no match, the index ends equal to the
                    // list size.
                    holder.rlFundo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewHolder tag = (ViewHolder) view.getTag();
                            AtividadeFragment fragment = new AtividadeFragment();
                            fragment.setAulaFragmentRef(aulaFragmentRef);
                            fragment.setListAtividade(itemsAtividade);
                            int indexAtual = 0;
                            try {
                                for (; indexAtual < itemsAtividade.size(); indexAtual++) {
                                    if (itemsAtividade.get(indexAtual).getString("id").equalsIgnoreCase(tag.object.getString("id")))  {
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fragment.setIndexAtual(indexAtual);
                            activity.openFragment(fragment);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Looks up each video activity on Vimeo and queues its first download link. The Vimeo lookups
     * finish asynchronously, so the "started" message comes from the lookup that starts the run.
     */
    private void startDownloadVideos() throws Exception {
        // This listener is shared by every video of the run. Only a successful finish shows a
        // message, and onError shows nothing.
        DownloadEADIMManager.DownloadListener downloadListener = new DownloadEADIMManager.DownloadListener() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    Snackbar snackbar = Snackbar.make(aulaFragmentRef.getView(), aulaFragmentRef.getString(R.string.text_msg_dwn_concluido), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
                    snackbar.show();
                }
            }
            @Override
            public void onError(String msg) {
            }
        };

        String path, key;
        // One manager is created each time the download runs and is captured by every Vimeo
        // callback, so all videos of the run share its busy state and queue.
        DownloadEADIMManager downloadEADIMManager = new DownloadEADIMManager(aulaFragmentRef.getActivity());
        // Walks the full row list rather than the visible one, so videos inside collapsed lessons
        // are included.
        for (JSONObject jsonData : items) {
            // Rows lacking either key are skipped.
            if (jsonData.has("cellType") && jsonData.has("type")) {
                String cellType = jsonData.getString("cellType");
                String loTypeDesc = jsonData.getString("type");

                cellType = cellType != null ? cellType : "";
                loTypeDesc = loTypeDesc != null ? loTypeDesc : "";

                if (cellType.equalsIgnoreCase("ATIVIDADE") && loTypeDesc.equalsIgnoreCase("Video")) {
                    path = jsonData.getString("resource");
                    // The key is the last path segment of the resource, with its leading slash,
                    // under "/videos". For example, ".../123" becomes "/videos/123".
                    key = path.substring(path.lastIndexOf("/"));
                    key = "/videos" + key;
                    // Each lookup completes on its own, and its callback decides whether to start
                    // the manager or add to its queue.
                    VimeoClient.getInstance().fetchNetworkContent(key, new ModelCallback<Video>(Video.class) {
                        @Override
                        public void success(Video video) {
                            // Only the first download link of the video is used.
                            final String link = video.download.get(0).getLink();
                            // The file name is the last segment of the video uri, with its slash,
                            // plus .mp4. For example, "/videos/123" gives "/123.mp4".
                            final String newFileName = String.format("%s.mp4", video.uri.substring(video.uri.lastIndexOf("/")));

                            final ContentValues values = new ContentValues();
                            values.put("fileAliasName", video.name);
                            values.put("fileName", newFileName);
                            values.put("url", link);

                            // A lookup that finds the manager idle starts a run with a one-element
                            // list at index 0. Lookups that find it busy join its queue.
                            if (downloadEADIMManager.isDownloading()) {
                                downloadEADIMManager.addFileToQueue(values);
                            } else {
                                final List<ContentValues> listData = new ArrayList<>();
                                listData.add(values);
                                downloadEADIMManager.downloadList(downloadListener, listData, 0);

                                // The started message shows only if the manager reports
                                // downloading after downloadList returns.
                                if (downloadEADIMManager.isDownloading()) {
                                    Snackbar snackbar = Snackbar.make(aulaFragmentRef.getView(), aulaFragmentRef.getString(R.string.text_msg_dwn_iniciado_seg_plano), Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    sbView.setBackgroundColor(aulaFragmentRef.getResources().getColor(R.color.colorGreen));
                                    snackbar.show();
                                }
                            }
                        }

                        @Override
                        public void failure(VimeoError error) {
                            // Each failed lookup shows its own message, and the other lookups
                            // carry on.
                            Snackbar.make(aulaFragmentRef.getView(), aulaFragmentRef.getString(R.string.text_msg_erro_download_video), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds the visible list in place. The header at index 0 is always kept, followed by each
     * later row whose isVisible is S, in items order. items must hold at least the header, or
     * get(0) throws.
     */
    private void updateAdapter() {
        itemsVisivel.clear();
        itemsVisivel.add(items.get(0));
        for (int i = 1; i < items.size(); i++) {
            JSONObject obj = items.get(i);
            try {
                // A row without isVisible throws here, is logged and is left out of the visible
                // list.
                if (obj.getString("isVisible").equalsIgnoreCase("S")) {
                    itemsVisivel.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, whatever its cellType.
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            try {
                if (itemsVisivel.get(position).getString("cellType").equalsIgnoreCase("AULA")) {
                    return TYPE_AULA;
                } else if (itemsVisivel.get(position).getString("cellType").equalsIgnoreCase("SECAO")) {
                    return TYPE_SECAO;
                } else if (itemsVisivel.get(position).getString("cellType").equalsIgnoreCase("ATIVIDADE")) {
                    return TYPE_ATIVIDADE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An unknown cellType, or a row that fails to parse, falls back to the lesson type.
            return TYPE_AULA;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getCount() {
        // Count and items come from the visible list, so collapsing rows shortens the list on
        // screen without removing anything from items.
        return itemsVisivel.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return itemsVisivel.get(position);
    }

    /**
     * Caches the views of one row plus the object and position it currently shows. Which view
     * fields are set depends on the row's layout.
     */
    public class ViewHolder {
        /**
         * Set only for header rows.
         */
        public View viewHolder;
        private RelativeLayout rlFundo;
        public ImageView ivSeta;
        public ImageView ivIco;
        public TextView tvTitulo;
        /**
         * Rebound in every getView call; the click listeners read it through the row's tag.
         */
        public JSONObject object;
        public Integer position;
        private RelativeLayout rlPainel;
        private TextView tvNotaMedia;
        private TextView tvTotal;
        private TextView tvSucesso;
        private TextView tvFalha;
        private ImageView ivSucesso;
        private TextView tvMessage;
        private Button btnTentarNovamente;
        private Button btnContinuar;
        private Button btnIniciar;
        private ProgressBar progress;
        public TextView tvDescricao;
        public TextView tvPercentual;
        public ImageView ivMedalha;
        public LinearLayout llProgressoFundo;
        public LinearLayout llProgresso;
        public TextView tvTotalAtividades;
        public TextView tvTotalAulas;
        public SwitchCompat swBaixarVideos;
        public LinearLayout llMaterialApoio;
    }
}
