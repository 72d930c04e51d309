/*
 * Drives the Cursos page as a logged-in user and the screens it leads to. Every test starts from
 * cursos(), which logs in, picks menu entry 1 and checks the title. One test follows a started
 * course into Módulos, where rows show completed, started and locked states, and then into its
 * support material. Another checks a course not yet started. The last shows that pull-to-refresh
 * picks up progress changed on the server outside the app.
 */
package br.com.ixrenor.EADIM;

import static br.com.ixrenor.EADIM.Steps.image;
import static br.com.ixrenor.EADIM.Steps.row;
import static br.com.ixrenor.EADIM.Steps.shown;
import static br.com.ixrenor.EADIM.Steps.tap;
import static br.com.ixrenor.EADIM.Steps.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the Cursos page and a course's Módulos screen. */
@RunWith(RobolectricTestRunner.class)
public class CursosTest {

    private static MainActivity cursos() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.menu(main, 1);
        assertEquals("Cursos", Steps.title(main));
        return main;
    }

    @Test
    public void aCourseOpensItsModulesAsThePointerSaysAndItsMaterial() {
        MainActivity main = cursos();
        View card = row(Steps.list(main), 0);
        assertEquals("Fundamentos de Programação", text(card, R.id.tvTitulo));
        assertEquals("58% completo", text(card, R.id.tvPercentual));

        tap(card, R.id.rlFundo);
        assertEquals("Módulos", Steps.title(main));
        ListView modules = Steps.list(main);
        // Row 0 of Módulos holds the support-material link, so modules begin at row 1. A completed
        // module shows Revisar, its grade with two decimals and a medal.
        View completed = row(modules, 1);
        assertEquals(View.VISIBLE, shown(completed, R.id.btnRevisar));
        assertEquals("Nota: 7.50", text(completed, R.id.tvNota));
        assertEquals(R.drawable.ic_muito_satisfeito, image(completed, R.id.ivIndicadorSatisfacao));
        assertEquals(R.drawable.ic_medalha, image(completed, R.id.ivMedalha));
        View started = row(modules, 2);
        assertEquals(View.VISIBLE, shown(started, R.id.btnContinuar));
        assertEquals("40% completo", text(started, R.id.tvPercentual));
        assertEquals(R.drawable.ic_sem_nota, image(started, R.id.ivIndicadorSatisfacao));
        View locked = row(modules, 3);
        assertEquals(View.VISIBLE, shown(locked, R.id.btnIndisponivel));
        // A locked module shows btnIndisponivel and hides its progress bar entirely.
        assertEquals(View.GONE, shown(locked, R.id.progressBar));

        tap(row(modules, 0), R.id.llMaterialApoio);
        assertEquals("Material de apoio", Steps.title(main));
        RecyclerView material = Steps.screen(main).findViewById(R.id.recycler);
        // The material list fills after a network call, so the test waits for both items before
        // reading them; only the first shows ivChecked.
        Device.idleUntil(() -> material.getAdapter().getItemCount() == 2);
        assertEquals("Plano de ensino", text(row(material, 0), R.id.tvTitulo));
        assertEquals(View.VISIBLE, shown(row(material, 0), R.id.ivChecked));
        assertEquals(View.GONE, shown(row(material, 1), R.id.ivChecked));
    }

    @Test
    public void aCourseNotStartedOffersOnlyItsFirstModuleAndNoMaterial() {
        MainActivity main = cursos();
        tap(row(Steps.list(main), 1), R.id.rlFundo);
        ListView modules = Steps.list(main);
        // A course not started has no material link. Its first module offers Iniciar with no
        // satisfaction icon, and the next module is unavailable.
        assertEquals(View.GONE, shown(row(modules, 0), R.id.llMaterialApoio));
        View first = row(modules, 1);
        assertEquals(View.VISIBLE, shown(first, R.id.btnIniciar));
        assertEquals(View.GONE, shown(first, R.id.ivIndicadorSatisfacao));
        assertEquals(View.VISIBLE, shown(row(modules, 2), R.id.btnIndisponivel));

        // Tapping Iniciar opens the Aula screen, whose first row is "Comunicação clara".
        tap(row(modules, 1), R.id.btnIniciar);
        assertEquals("Aula", Steps.title(main));
        assertEquals("Comunicação clara", text(row(Steps.list(main), 0), R.id.tvTitulo));
    }

    @Test
    public void pullToRefreshShowsProgressMadeElsewhere() throws Exception {
        MainActivity main = cursos();
        Steps.list(main);
        Steps.putElsewhere("lms/learningObjects/408/start", "");
        Steps.pull(Steps.screen(main).findViewById(R.id.swipeContainer));
        // Progress is changed on the server without the app's knowledge, so the card is expected
        // to move from 58% to 67% after the pull.
        Device.idleUntil(() -> text(row(Steps.list(main), 0), R.id.tvPercentual).equals("67% completo"));
    }
}
