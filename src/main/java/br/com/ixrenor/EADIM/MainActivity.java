package br.com.ixrenor.EADIM;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.ConfiguracoesFragment;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Base.MenuAdapter;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Financas.FinancasFragment;
import br.com.ixrenor.EADIM.IMCast.IMCastFragment;
import br.com.ixrenor.EADIM.Inicio.InicioFragment;
import br.com.ixrenor.EADIM.Inicio.MediaGeralFragment;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Opcoes.OpcoesFragment;
import br.com.ixrenor.EADIM.Opcoes.PesquisaActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and main screen: a top bar, a side menu and one page at a time, with screens pushed
 * over the page. Início and Cursos are kept for the whole session (hidden when not current); the
 * other pages are built anew each time they are chosen.
 */
public class MainActivity extends AppCompatActivity implements MenuAdapter.MenuListener {

    /**
     * Page numbers, as getCurrentFragment returns them and changePage takes them. They are not the
     * AppGlobal.MENU_ values.
     */
    public static final int PAGE_INICIO = 1;
    public static final int PAGE_CURSOS = 2;
    public static final int PAGE_MINHAS_NOTAS = 3;
    public static final int PAGE_FINANCAS = 4;
    public static final int PAGE_IMCAST = 5;
    public static final int PAGE_OPCOES = 6;

    public static final int REQUEST_LOGIN = 1;
    /**
     * Request codes for startActivityForResult. The password reply is told apart by result code
     * 100 rather than RESULT_OK.
     */
    public static final int REQUEST_SENHA = 100;
    public static final int REQUEST_NOME = 101;

    private DrawerLayout drawerLayout;
    private LinearLayout llMenu;
    private RelativeLayout rlTopo;
    private ImageView ivMenu;
    private ImageView ivVoltar;
    private ImageView ivLogo;
    private ImageView ivPesquisa;
    private TextView tvTitulo;
    private TextView tvNomeAluno;
    private TextView tvCodigoAluno;

    private InicioFragment inicioFragment;
    private CursoFragment cursoFragment;
    private CustomFragment pageFragment;
    /**
     * 0 until showPages runs, and again after resetData; changePage compares against it.
     */
    private int currentPage = 0;

    /**
     * Screens pushed over the current page, top last, with the title shown under each of them.
     */
    private ArrayList<CustomFragment> screens = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages and screens keep their data in fields the system cannot restore, so a
        // recreated activity starts without them instead of restoring empty copies.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        AppGlobal.getInstance().setMainActivity(this);
        // Both are registered before any page is built in showPages.
        AppGlobal.getInstance().setImageLoader(this);

        loadObjectsView();
        loadObjectsEvents();

        // Locked from the start, so the menu cannot be opened during login or before the home list
        // loads.
        blockMenuItems(true);

        // Without a session the login screen comes first, so the home page never starts its own
        // login with empty credentials.
        if (AppGlobal.getInstance().getLogged())
            showPages();
        else
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    private void loadObjectsView() {
        drawerLayout = findViewById(R.id.drawerLayout);
        llMenu = findViewById(R.id.llMenu);
        rlTopo = findViewById(R.id.rlTopo);
        ivMenu = findViewById(R.id.ivMenu);
        ivVoltar = findViewById(R.id.ivVoltar);
        ivLogo = findViewById(R.id.ivLogo);
        ivPesquisa = findViewById(R.id.ivPesquisa);
        tvTitulo = findViewById(R.id.tvTitulo);
        tvNomeAluno = findViewById(R.id.tvNomeAluno);
        tvCodigoAluno = findViewById(R.id.tvCodigoAluno);

        RecyclerView rvMenu = findViewById(R.id.rvMenu);
        rvMenu.setLayoutManager(new LinearLayoutManager(this));
        rvMenu.setAdapter(new MenuAdapter(this, this));
    }

    private void loadObjectsEvents() {
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(llMenu);
            }
        });

        ivVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        ivPesquisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PesquisaActivity.class));
            }
        });

        // The menu header is the only way into the settings screen.
        findViewById(R.id.llMenuHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(llMenu);
                openFragment(new ConfiguracoesFragment());
            }
        });
    }

    /**
     * Builds Início and Cursos with their views (Cursos hidden), so other screens can reach the
     * course page before it is first shown, and stores the logged user's id.
     */
    private void showPages() {
        try {
            // If the user JSON has no "sub", the exception is only printed and the user id keeps
            // its previous value; the pages are still shown.
            AppGlobal.getInstance().setUserId(AppGlobal.getInstance().getUserJson().getString("sub"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        inicioFragment = new InicioFragment();
        cursoFragment = new CursoFragment();
        // Both go in the same container and the later add lies on top. Hiding Cursos in the same
        // transaction keeps Início the only one visible.
        getFragmentManager().beginTransaction()
                .add(R.id.flContainer, inicioFragment)
                .add(R.id.flContainer, cursoFragment)
                .hide(cursoFragment)
                .commit();

        // showPage hides or removes pageFragment before switching, so it must point at a page from
        // here on.
        pageFragment = inicioFragment;
        currentPage = PAGE_INICIO;
        setFragmentTitle("Início");
    }

    /**
     * Shows the page, discarding the screens pushed over the current one. Choosing the current
     * page again brings back its root (and rebuilds pages other than Início and Cursos).
     */
    private void showPage(int page) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Pushed screens are removed in the same transaction as the page change, so none is left
        // over the new page.
        closeScreens(ft);

        // Início and Cursos are only hidden so they keep their state. Any other page is removed
        // and built fresh on its next choice.
        if (pageFragment == inicioFragment || pageFragment == cursoFragment)
            ft.hide(pageFragment);
        else
            ft.remove(pageFragment);

        String title = "";
        switch (page) {
            case PAGE_INICIO:
                pageFragment = inicioFragment;
                title = "Início";
                break;
            case PAGE_CURSOS:
                pageFragment = cursoFragment;
                title = "Cursos";
                break;
            case PAGE_MINHAS_NOTAS:
                MediaGeralFragment mediaGeralFragment = new MediaGeralFragment();
                // The course list is handed over when the page is chosen.
                mediaGeralFragment.setDataCursos(AppGlobal.getInstance().getCursosArray());
                pageFragment = mediaGeralFragment;
                title = "Minhas notas";
                break;
            case PAGE_FINANCAS:
                pageFragment = new FinancasFragment();
                title = "Finanças";
                break;
            case PAGE_IMCAST:
                pageFragment = new IMCastFragment();
                title = "IMCast";
                break;
            case PAGE_OPCOES:
                pageFragment = new OpcoesFragment();
                title = "Opções";
                break;
        }

        if (pageFragment == inicioFragment || pageFragment == cursoFragment)
            ft.show(pageFragment);
        else
            ft.add(R.id.flContainer, pageFragment);
        ft.commit();

        currentPage = page;
        // Set before the page's view is built, so a page that names itself (Média geral) wins.
        setFragmentTitle(title);
        // A previous page may have recoloured the top bar, so every page change starts from the
        // default look.
        resetTopo();
    }

    /**
     * Removes every pushed screen. A discarded module screen must stop getting the course list's
     * updates.
     */
    private void closeScreens(FragmentTransaction ft) {
        // Removes screens at every depth, including those hidden under the top one.
        for (CustomFragment screen : screens) {
            ft.remove(screen);
        }
        screens.clear();
        titles.clear();
        cursoFragment.setCursoAberto(null);
        updateVoltar();
    }

    /**
     * Undoes what MinhasNotasFragment does to the top bar.
     */
    private void resetTopo() {
        rlTopo.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ivLogo.setImageResource(R.drawable.logo);
        ivVoltar.getDrawable().clearColorFilter();
        ivPesquisa.setVisibility(View.VISIBLE);
    }

    private void updateVoltar() {
        // The back arrow and the menu button are never shown together: back while screens are
        // pushed, menu otherwise.
        ivVoltar.setVisibility(screens.isEmpty() ? View.GONE : View.VISIBLE);
        ivMenu.setVisibility(screens.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private CustomFragment getShownFragment() {
        // The last entry of screens is the one on top.
        return screens.isEmpty() ? pageFragment : screens.get(screens.size() - 1);
    }

    @Override
    public void onMenuSelected(int position) {
        // Menu positions are AppGlobal.MENU_ values, translated here into page numbers. Any other
        // position changes no page, but the drawer still closes.
        switch (position) {
            case AppGlobal.MENU_INICIO:
                showPage(PAGE_INICIO);
                break;
            case AppGlobal.MENU_CURSOS:
                showPage(PAGE_CURSOS);
                break;
            case AppGlobal.MENU_MINHAS_NOTAS:
                showPage(PAGE_MINHAS_NOTAS);
                break;
            case AppGlobal.MENU_FINANCAS:
                showPage(PAGE_FINANCAS);
                break;
            case AppGlobal.MENU_IMCAST:
                showPage(PAGE_IMCAST);
                break;
            case AppGlobal.MENU_OPCOES:
                showPage(PAGE_OPCOES);
                break;
        }
        drawerLayout.closeDrawer(llMenu);
    }

    /**
     * Switches to the page (1 Início, 2 Cursos); on the current page it changes nothing, so a
     * screen pushed there stays. The flag is unused: every caller passes false.
     */
    public void changePage(int page, boolean flag) {
        if (page != currentPage)
            showPage(page);
    }

    /**
     * Returns the current page number: 1 Início, 2 Cursos, 3 Minhas notas, 4 Finanças, 5 IMCast,
     * 6 Opções, 0 before the pages are shown.
     */
    public int getCurrentFragment() {
        return currentPage;
    }

    /**
     * Pushes a screen over the current page; its title is restored by goBack.
     */
    public void openFragment(CustomFragment fragment) {
        // The shown fragment, which is either the page or the top screen, is hidden rather than
        // removed, so goBack can show it again with its state.
        getFragmentManager().beginTransaction()
                .hide(getShownFragment())
                .add(R.id.flContainer, fragment)
                .commit();

        // The title is saved before the new screen sets its own. titles and screens grow and
        // shrink together and stay the same size.
        titles.add(tvTitulo.getText().toString());
        screens.add(fragment);
        updateVoltar();
    }

    /**
     * Closes the top screen after its own goBack, and shows the one beneath with its title.
     */
    public void goBack() {
        // With no pushed screen there is nothing to close; onBackPressed leaves the activity in
        // that case.
        if (screens.isEmpty())
            return;

        CustomFragment screen = screens.remove(screens.size() - 1);
        // The screen's own goBack runs before it is removed, while its view still exists.
        screen.goBack();

        // The screen is already off the list, so getShownFragment now gives the one beneath, or
        // the page.
        getFragmentManager().beginTransaction()
                .remove(screen)
                .show(getShownFragment())
                .commit();

        setFragmentTitle(titles.remove(titles.size() - 1));
        updateVoltar();
    }

    @Override
    public void onBackPressed() {
        // Only when no screen is pushed does back reach the system and leave the activity.
        if (screens.isEmpty())
            super.onBackPressed();
        else
            goBack();
    }

    public void setFragmentTitle(String title) {
        tvTitulo.setText(title);
    }

    /**
     * Locks the side menu closed; it stays locked until the home list has loaded.
     */
    public void blockMenuItems(boolean block) {
        drawerLayout.setDrawerLockMode(block ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        // The menu button is disabled along with the drawer lock, so it cannot open the locked
        // drawer.
        ivMenu.setEnabled(!block);
    }

    /**
     * Logout: clears the session and the pages, so the next login starts clean. The old Início and
     * Cursos stay returned by the getters until the next login replaces them.
     */
    public void resetData() {
        // The session is cleared before the fragments go.
        AppGlobal.getInstance().setToken(null);
        AppGlobal.getInstance().setUserJson(null);
        AppGlobal.getInstance().setUserId(null);
        AppGlobal.getInstance().setIdUserERP(0);
        AppGlobal.getInstance().setCursosArray(null);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        closeScreens(ft);
        // A page other than Início and Cursos is removed here. Those two are removed just below,
        // so neither is removed twice.
        if (pageFragment != inicioFragment && pageFragment != cursoFragment)
            ft.remove(pageFragment);
        ft.remove(inicioFragment);
        ft.remove(cursoFragment);
        ft.commit();

        // A null pageFragment marks that no pages are shown; onActivityResult checks it to rebuild
        // them after the next login.
        pageFragment = null;
        currentPage = 0;

        setFragmentTitle("");
        tvNomeAluno.setText("");
        tvCodigoAluno.setText("");
        resetTopo();
        blockMenuItems(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // An activity recreated while the login screen was open has shown the pages already.
            if (pageFragment == null)
                showPages();
        } else if (requestCode == REQUEST_SENHA && resultCode == 100) {
            // PasswordResetActivity answers with code 100; auto-login reads the saved password.
            SharedPreferences.Editor editor = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
            // commit writes before returning, so the new password is stored before anything reads
            // it.
            editor.putString("login_pass", data.getStringExtra("password"));
            editor.commit();
        } else if (requestCode == REQUEST_NOME && resultCode == RESULT_OK) {
            loadNome();
        }
    }

    /**
     * NameResetActivity returns no name, so the saved user is read back to show the new one.
     */
    private void loadNome() {
        new WebService(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                // getString also turns a JSON boolean true into "true", so either form passes the
                // check.
                if (json.getString("success").equals("true")) {
                    String nome = json.getJSONObject("data").getString("name");
                    // The in-memory user JSON is updated too, so later reads of getUserJson return
                    // the new name.
                    AppGlobal.getInstance().getUserJson().put("name", nome);
                    tvNomeAluno.setText(nome);
                }
            }
        }, "users/self", "", "GET", 0).execute();
    }

    /**
     * Hands each granted permission to the screen that is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults share indexes. Denied permissions are not passed on, and a
        // granted one goes to the screen shown at that moment.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                getShownFragment().onRequestPermissionsResult(requestCode, permissions[i]);
        }
    }

    public InicioFragment getInicioFragment() {
        return inicioFragment;
    }

    public CursoFragment getCursoFragment() {
        return cursoFragment;
    }

    /**
     * The side menu panel; InicioFragment enables it once the courses load.
     */
    public View getNavigation() {
        return llMenu;
    }

    public RelativeLayout getRlTopo() {
        return rlTopo;
    }

    public ImageView getIvVoltar() {
        return ivVoltar;
    }

    public ImageView getIvPesquisa() {
        return ivPesquisa;
    }

    public TextView getTvNomeAluno() {
        return tvNomeAluno;
    }

    public TextView getTvCodigoAluno() {
        return tvCodigoAluno;
    }
}
