/*
 * Checks the grade screens: Minhas notas, opened from a home card or from a course card on Cursos,
 * and the Média geral page reached from menu row 2. Each screen's list is fetched through grades,
 * which also asserts its row count, and rows are read by their text and drawable ids. The tests
 * also follow how the top bar's color, the title and the search icon change on entering a grade
 * screen, and how back restores them for the page left.
 */
package br.com.ixrenor.EADIM;

import static br.com.ixrenor.EADIM.Steps.image;
import static br.com.ixrenor.EADIM.Steps.row;
import static br.com.ixrenor.EADIM.Steps.tap;
import static br.com.ixrenor.EADIM.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: Minhas notas (MinhasNotasFragment) and the Minhas notas menu page (Média geral). */
@RunWith(RobolectricTestRunner.class)
public class NotasTest {

    /**
     * The row-count assertion runs on every call, so each use also checks how many rows the
     * adapter holds.
     */
    private static RecyclerView grades(MainActivity main, int rows) {
        RecyclerView list = Steps.screen(main).findViewById(R.id.recycler);
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    @Test
    public void minhasNotasListsGradedCoursesWithModuleGradesAndBackRestoresTheTopBar() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        tap(row(Steps.home(main), 1), R.id.viewMinhasNotas);
        assertEquals("Minhas notas", Steps.title(main));
        assertEquals(main.getResources().getColor(R.color.colorGrayTop), Steps.topBarColor(main));
        assertEquals(View.GONE, main.getIvPesquisa().getVisibility());
        // Comunicação no Trabalho requires no grade and is left out.
        RecyclerView list = grades(main, 4);
        // Row 0 is the course summary; 8.75 matches the mean of the two module grades below, (7.50
        // + 10.00) / 2.
        assertEquals("Nota média: 8.75", text(row(list, 0), R.id.tvMedia));
        View completed = row(list, 1);
        assertEquals("7.50", text(completed, R.id.tvMediaModulo));
        // A finished module gets the full progress icon and a grade face, and a started one gets
        // the half icon and the no-grade face; row 3 has not been started.
        assertEquals(R.drawable.ic_muito_satisfeito, image(completed, R.id.ivIndicadorSatisfacao));
        assertEquals(R.drawable.ic_curso_100, image(completed, R.id.ivProgressoModulo));
        View started = row(list, 2);
        assertEquals("10.00", text(started, R.id.tvMediaModulo));
        assertEquals(R.drawable.ic_sem_nota, image(started, R.id.ivIndicadorSatisfacao));
        assertEquals(R.drawable.ic_curso_50, image(started, R.id.ivProgressoModulo));
        assertEquals(R.drawable.ic_curso_0, image(row(list, 3), R.id.ivProgressoModulo));

        main.getIvVoltar().performClick();
        // Idling lets the back navigation finish before the restored title, bar color and search
        // icon are read.
        Device.idle();
        assertEquals("Início", Steps.title(main));
        assertNotEquals(main.getResources().getColor(R.color.colorGrayTop), Steps.topBarColor(main));
        assertEquals(View.VISIBLE, main.getIvPesquisa().getVisibility());
    }

    @Test
    public void theGradeBlockOfACardOnCursosOpensThatCourseAndBackTurnsTheBarWhite() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.menu(main, 1);
        tap(row(Steps.list(main), 0), R.id.rlNotas);
        // The grade block of the first Cursos card opens that course's grade list, with four rows
        // as on the home route.
        assertEquals("Fundamentos de Programação", text(row(grades(main, 4), 0), R.id.tvCurso));

        main.getIvVoltar().performClick();
        Device.idle();
        assertEquals("Cursos", Steps.title(main));
        // Back returns to Cursos with a white bar, not the gray one the grade screen set.
        assertEquals(main.getResources().getColor(R.color.colorWhite), Steps.topBarColor(main));
    }

    @Test
    public void mediaGeralShowsEachCoursesAverageAndTheIncentive() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.menu(main, 2);
        assertEquals("Média geral", Steps.title(main));
        RecyclerView list = grades(main, 3);
        assertEquals("Fundamentos de Programação", text(row(list, 0), R.id.tvCurso));
        // The 8.75 average shows here with one decimal, and a course with no grades shows 0.0.
        assertEquals("8.8", text(row(list, 0), R.id.tvMedia));
        assertEquals("0.0", text(row(list, 1), R.id.tvMedia));
        // The third row lacks tvCurso, so it is not a course row.
        assertNull(row(list, 2).findViewById(R.id.tvCurso));
    }

    @Test
    public void mediaGeralWithoutAnyGradeHasNoIncentive() {
        MainActivity main = Steps.logIn("ana@example.com", "ana12345");
        Steps.menu(main, 2);
        // The list has only two course rows and no extra row, since this account has no grades.
        grades(main, 2);
    }
}
